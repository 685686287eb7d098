package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader, which Debian's desktop OpenCV does not have. JavanaBase
 * only constructs one; the natives are loaded by JavanaNativeInterface.
 */
public class OpenCVLoader {
}
