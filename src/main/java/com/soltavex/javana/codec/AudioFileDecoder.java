/*
 * Static wrapper over the native decoder. initDecoder stores the path, starts native decoding and
 * sets the flag. grabFrame forwards frame requests, and release clears the flag before finalizing.
 */
package com.soltavex.javana.codec;

import com.soltavex.javana.nativejni.JavanaNativeInterface;

public class AudioFileDecoder {
	private static String path = null;
    private static boolean initialized = false;

	public synchronized static int grabFrame(final long currentFrame, final long frameToDecode) {
		return JavanaNativeInterface.GrabFrame(currentFrame, frameToDecode);
	}

	public static void release() {
        initialized = false;
		JavanaNativeInterface.FinalizeDecoder();
	}

	public static void initDecoder(final String path) {
        AudioFileDecoder.path = path;
        JavanaNativeInterface.InitDecoder(AudioFileDecoder.path);
        // The flag is set only after the native call returns, so a throwing InitDecoder leaves it
        // false.
        initialized = true;
	}

    public static boolean getInitialized() {
        return initialized;
    }
}
