/*
 * Drives JavanaBase under Robolectric through the canvas-backed holder and the shadowed camera.
 * emitSurfaceChanged opens the camera, and Frames.deliver pushes an NV21 frame into its preview
 * callback. Client records the order of the view's calls, the last frame and the last touch, so
 * each test can check what reached the client and what was painted on the surface bitmap.
 */
package com.soltavex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.soltavex.camera.CameraViewBase.FrameSource;
import com.soltavex.javana.JavanaBase;
import com.soltavex.javana.JavanaClientInterface;
import com.soltavex.javana.ShadowCanvasSurfaceView.CanvasHolder;
import com.soltavex.javana.nativejni.JavanaNativeInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * Keeps what the view tells it; onDraw marks the surface's centre green.
     */
    static class Client implements JavanaClientInterface {
        /**
         * Entries are added in call order, so the tests can assert the sequence of start, frame
         * and draw.
         */
        final List<String> calls = new ArrayList<>();
        Mat frame = null;
        PointF touch = null;

        @Override
        public void onViewStarted(int width, int height) {
            calls.add("started " + width + "x" + height);
        }

        @Override
        public Mat[] processFrame(FrameSource inputFrame) {
            calls.add("frame");
            frame = inputFrame.rgba();
            return new Mat[] {null, frame};
        }

        @Override
        public boolean onDraw(Canvas canvas) {
            calls.add("draw");
            Paint green = new Paint();
            green.setColor(Color.GREEN);
            // The 20x20 square covers (540, 360), the centre of a 1080x720 surface. Because it is
            // drawn after the frame, it proves onDraw runs on top of the frame.
            canvas.drawRect(530, 350, 550, 370, green);
            return true;
        }

        @Override
        public boolean onTouch(MotionEvent motionEvent) {
            touch = new PointF(motionEvent.getX(), motionEvent.getY());
            return true;
        }
    }

    private JavanaBase view;
    private CanvasHolder holder;
    private final Client client = new Client();

    @Before
    public void setUp() {
        // The natives are loaded before any view is built.
        JavanaNativeInterface.preload();
        view = new JavanaBase(RuntimeEnvironment.getApplication(), null);
        view.setJavanaClientInterface(client);
        // The cast holds because ShadowCanvasSurfaceView gives every SurfaceView a CanvasHolder.
        holder = (CanvasHolder) view.getHolder();
    }

    @After
    public void tearDown() {
        view.release();
    }

    @Test
    public void framesReachTheClientAndAreDrawnCentredAndScaled() {
        // On a 1080x720 surface the camera settles on 640x480, as the "started 640x480" entry
        // confirms.
        holder.emitSurfaceChanged(0, 1080, 720);
        Frames.deliver(view, Frames.red(640, 480));

        assertEquals(List.of("started 640x480", "frame", "draw"), client.calls);
        assertEquals(480, client.frame.rows());
        assertEquals(640, client.frame.cols());
        assertEquals(CvType.CV_8UC4, client.frame.type());
        // The NV21 red frame converts to pure red at full alpha.
        assertArrayEquals(new double[] {255, 0, 0, 255}, client.frame.get(240, 320), 0);
        // Scaled by 1.5 to 960x720 and centred: 60 black columns on each side.
        Bitmap surface = holder.surface;
        assertEquals(Color.BLACK, surface.getPixel(50, 360));
        // Column 70 is just inside the frame's left edge at 60. Column 1010 is just inside its
        // right edge at 60 + 960 = 1020.
        assertEquals(Color.RED, surface.getPixel(70, 360));
        assertEquals(Color.RED, surface.getPixel(1010, 360));
        assertEquals(Color.BLACK, surface.getPixel(1030, 360));
        assertEquals(Color.GREEN, surface.getPixel(540, 360));
    }

    @Test
    public void touchesAreMappedOntoTheFrameOnceOneIsDrawn() {
        // No frame has been drawn yet, so the touch is not handled and never reaches the client.
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 300, 0)));
        assertNull(client.touch);

        holder.emitSurfaceChanged(0, 1080, 720);
        Frames.deliver(view, Frames.red(640, 480));
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 300, 0)));
        // The frame sits 60 pixels in from the left and 0 from the top at scale 1.5. So (360, 300)
        // maps to ((360 - 60) / 1.5, 300 / 1.5) = (200, 200).
        assertEquals(new PointF(200, 200), client.touch);
    }

    @Test
    public void settingsReachTheCameraAndReinitOpensItAtTheChosenSize() {
        holder.emitSurfaceChanged(0, 1080, 720);
        Camera.Size other = null;
        // Picks any supported size other than the current one; when several qualify, the last one
        // listed wins.
        for (Camera.Size size : view.getResolutionList()) {
            if (!size.equals(view.getResolution())) {
                other = size;
            }
        }
        view.setResolution(other);
        view.reinit(1080, 720);
        // Frames now have to be of the chosen size, because the NV21 buffer was rebuilt for it on
        // reopening.
        Frames.deliver(view, Frames.red(other.width, other.height));

        assertEquals(other, view.getResolution());
        assertTrue(client.calls.contains("started " + other.width + "x" + other.height));
        assertEquals(other.height, client.frame.rows());
        assertEquals(other.width, client.frame.cols());
        assertEquals(30, view.getFrameRate());
        // 1000 / 30 in integer division.
        assertEquals(33, view.getTimeLapse());

        view.setEffect(Camera.Parameters.EFFECT_MONO);
        assertEquals(Camera.Parameters.EFFECT_MONO, view.getEffect());
    }

    @Test
    public void releaseReleasesTheCamera() {
        holder.emitSurfaceChanged(0, 1080, 720);
        // The camera is kept before release, because release leaves view.camera null.
        Camera camera = view.camera;
        view.release();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.camera);
    }
}
