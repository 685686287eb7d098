/*
 * Shows each camera frame unchanged and toggles recording on every tap. onCreate loads the natives
 * before building the view, then registers this activity as its client and content. Each press
 * starts recording to javana.mp4 under the cache directory or stops it. onDestroy releases the
 * view.
 */
package com.soltavex.javana.example;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;

import com.soltavex.camera.CameraViewBase.FrameSource;
import com.soltavex.javana.JavanaBase;
import com.soltavex.javana.JavanaClientInterface;
import com.soltavex.javana.StoragePaths;
import com.soltavex.javana.nativejni.JavanaNativeInterface;

import org.opencv.core.Mat;

/**
 * Example app: the view fills the window and shows each frame as it came; a tap starts recording
 * it into the cache directory, the next tap stops.
 */
public class ExampleActivity extends Activity implements JavanaClientInterface {

    private JavanaBase view;
    private boolean recording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JavanaNativeInterface.preload();
        view = new JavanaBase(this, null);
        view.setJavanaClientInterface(this);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        view.release();
        super.onDestroy();
    }

    @Override
    public void onViewStarted(int width, int height) {
    }

    @Override
    public Mat[] processFrame(FrameSource inputFrame) {
        Mat rgba = inputFrame.rgba();
        // The same RGBA Mat goes in both slots of the returned array.
        return new Mat[] {rgba, rgba};
    }

    @Override
    public boolean onDraw(Canvas canvas) {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        // Only the press counts, so the move and release events of the same tap do not toggle
        // again.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            recording = !recording;
            if (recording) {
                // Recording starts first and the record flag is set after it. Stopping reverses
                // the order, clearing the flag before stopRecording, the same order JavanaBaseTest
                // uses.
                view.startRecording(StoragePaths.getCacheDirectory(this) + "/javana.mp4");
                view.setIsRecord(true);
            } else {
                view.setIsRecord(false);
                view.stopRecording();
            }
        }
        // Every event is reported as handled.
        return true;
    }
}
