/*
 * Callbacks JavanaBase makes to its client: the view size on start, per-frame processing that
 * returns the frame to record and the frame to show, and touches remapped to frame coordinates.
 */
package com.soltavex.javana;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.soltavex.camera.CameraViewBase.FrameSource;

import org.opencv.core.Mat;

public interface JavanaClientInterface {

        public void onViewStarted(int width, int height);
        public Mat [] processFrame(FrameSource inputFrame);
        public  boolean onDraw(Canvas canvas);
        public  boolean onTouch(MotionEvent motionEvent);
    }
