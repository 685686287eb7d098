package com.soltavex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.soltavex.javana.JavanaClientInterface;

import org.opencv.core.Mat;

/**
 * The view side of the camera: a SurfaceView that listens to its own holder, hands each frame to
 * the listener and draws the listener's answer centred on the surface.
 */
public abstract class CameraViewBase extends SurfaceView implements SurfaceHolder.Callback {

    public interface CameraListener {
        void onCameraViewStarted(int width, int height);
        void onCameraViewStopped();
        Mat onCameraFrame(FrameSource inputFrame);
    }

    public interface FrameSource {
        Mat rgba();
    }

    protected CameraListener listener = null;

    /**
     * The last frame drawn, null until the first one. scale is 0 when the frame is drawn unscaled.
     */
    protected Bitmap frameBitmap = null;
    protected float scale = 0;

    private JavanaClientInterface drawClient = null;
    private byte[] pixels = null;
    private int[] colors = null;

    public CameraViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * The client draws over each frame through onDraw.
     */
    public void setJavanaClientInterface(JavanaClientInterface client) {
        drawClient = client;
    }

    protected abstract void openCamera(int width, int height);

    protected abstract void closeCamera();

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        openCamera(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    /**
     * The listener's answer, an RGBA Mat, is copied into frameBitmap and drawn centred, then the
     * client draws over it.
     */
    protected void deliverAndDraw(FrameSource frame) {
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        if (frameBitmap == null || frameBitmap.getWidth() != modified.cols() || frameBitmap.getHeight() != modified.rows()) {
            frameBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
            pixels = new byte[(int) (modified.total() * modified.channels())];
            colors = new int[(int) modified.total()];
        }
        // RGBA bytes become ARGB colours, whatever byte order the bitmap keeps its pixels in.
        modified.get(0, 0, pixels);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (pixels[4 * i + 3] & 0xff) << 24 | (pixels[4 * i] & 0xff) << 16
                    | (pixels[4 * i + 1] & 0xff) << 8 | (pixels[4 * i + 2] & 0xff);
        }
        frameBitmap.setPixels(colors, 0, modified.cols(), 0, 0, modified.cols(), modified.rows());

        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        float factor = scale != 0 ? scale : 1;
        float width = factor * frameBitmap.getWidth();
        float height = factor * frameBitmap.getHeight();
        float left = (canvas.getWidth() - width) / 2;
        float top = (canvas.getHeight() - height) / 2;
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(frameBitmap, null, new RectF(left, top, left + width, top + height), null);
        if (drawClient != null) {
            drawClient.onDraw(canvas);
        }
        getHolder().unlockCanvasAndPost(canvas);
    }
}
