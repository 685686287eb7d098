/*
 * Runs ExampleActivity through its lifecycle with CountingMicrophone as the microphone. The test
 * opens a 640x480 surface and taps once to start recording. It then feeds about one second of
 * frames and taps again to stop. Finally it checks that the video and its .audio file exist in the
 * external cache directory, and that destroying the activity released the camera.
 */
package com.soltavex.javana.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.soltavex.camera.Frames;
import com.soltavex.javana.CountingMicrophone;
import com.soltavex.javana.JavanaBase;
import com.soltavex.javana.ShadowCanvasSurfaceView.CanvasHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/**
 * Runs the example app: README's command for it runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void tapsRecordTheFramesIntoTheCacheDirectory() throws Exception {
        ShadowAudioRecord.setSource(new CountingMicrophone());
        // setup() creates, starts and resumes the activity, so the view is attached by the time
        // the test looks it up.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The first child of the content frame is the view that onCreate passed to setContentView.
        JavanaBase view = (JavanaBase) content.getChildAt(0);
        ((CanvasHolder) view.getHolder()).emitSurfaceChanged(0, 640, 480);
        // One frame is drawn before the first tap, because CameraViewTest shows that touches are
        // not passed to the client until a frame has been drawn.
        Frames.deliver(view, Frames.red(640, 480));

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 240, 0));
        // 30 frames at 33 ms each, about one second of recording.
        for (int i = 0; i < 30; i++) {
            Frames.deliver(view, Frames.red(640, 480));
            Thread.sleep(view.getTimeLapse());
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 240, 0));

        File video = new File(controller.get().getExternalCacheDir(), "javana.mp4");
        assertTrue(video.length() > 0);
        assertTrue(new File(video.getPath() + ".audio").length() > 0);
        // The camera is fetched before destroy, since release leaves view.camera null.
        Camera camera = Frames.cameraOf(view);
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }
}
