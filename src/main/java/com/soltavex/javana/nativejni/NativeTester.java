/*
 * Loads a small native library when the class initializes and exposes a single native NEON check.
 */
package com.soltavex.javana.nativejni;

public class NativeTester {
  static {
      System.loadLibrary("nativetester-jni");
  }

  public native boolean isNeon();
}
