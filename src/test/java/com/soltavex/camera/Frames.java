package com.soltavex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.Arrays;

/**
 * Camera frames for tests, handed in through the open camera's Robolectric stand-in.
 */
public final class Frames {

    /**
     * An NV21 frame of one colour that converts to pure red.
     */
    public static byte[] red(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 76);
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) 255;
            frame[i + 1] = (byte) 84;
        }
        return frame;
    }

    public static void deliver(CameraBridgeBase view, byte[] frame) {
        shadowOf(view.camera).invokePreviewCallback(frame);
    }

    public static Camera cameraOf(CameraBridgeBase view) {
        return view.camera;
    }
}
