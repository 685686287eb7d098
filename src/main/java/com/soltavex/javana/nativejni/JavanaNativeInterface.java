/*
 * Java declarations for the native decode and encode routines, plus a static block that loads
 * OpenCV and then the ffmpeg libraries that match the CPU. The libraries load once, when the class
 * is first initialized. preload is empty, so calling it only triggers that loading without calling
 * a native method.
 */
package com.soltavex.javana.nativejni;

import com.soltavex.javana.log.Logs;

public class JavanaNativeInterface {
    static {
        System.loadLibrary("opencv_java");

        Logs.Log.logDebug("TAG", "Check NEON");
        // Pick the ffmpeg build matching the CPU's NEON support
        if (new NativeTester().isNeon()) {
            Logs.Log.logDebug(JavanaNativeInterface.class.getName(), "NEON");
            System.loadLibrary("ffmpeg-neon");
            System.loadLibrary("ffmpeg-jni-neon");
        } else {
            Logs.Log.logDebug(JavanaNativeInterface.class.getName(),"NO NEON");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffmpeg-jni");
        }
    }

    public static void preload() {}

    public static native int GrabFrame(final long currentFrame, final long nextFrame);
    public static native void FinalizeDecoder();
    public static native void InitDecoder(final String path);
    public static native void InitEncoder(final String filename, final int width, final int height, final int fps, final int bitrate);
    public static native int PutFrame(final long outFrame);
    public static native void FinalizeEncoder();
    public static native void SetNull(final long input, final long output);
    public static native void ResetState();
}
