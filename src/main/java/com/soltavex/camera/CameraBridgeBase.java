/*
 * Runs an android.hardware.Camera preview for the view it extends and passes each preview frame on
 * as an RGBA Mat. The view calls openCamera with the surface size. openCamera picks the preview
 * size, sets the drawing scale, sizes the NV21 buffer and starts the preview with this class as
 * its callback. onPreviewFrame then fills that buffer and hands frameSource to deliverAndDraw.
 * closeCamera clears the camera, so the next openCamera opens it again.
 */
package com.soltavex.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;

/**
 * Drives android.hardware.Camera for CameraViewBase: opens it at the surface's size and turns each
 * NV21 preview frame into a FrameSource.
 */
public class CameraBridgeBase extends CameraViewBase implements Camera.PreviewCallback {

    /**
     * Null while closed, and openCamera opens it only when null.
     */
    protected Camera camera = null;
    protected int cameraIndex = 0;

    /**
     * Set by setResolution; 0 lets openCamera pick a size that fits the surface.
     */
    protected int resolutionWidth = 0;
    protected int resolutionHeight = 0;

    /**
     * The preview size chosen by the last openCamera, which is also the size onCameraViewStarted
     * reports.
     */
    protected int currentWidth = 0;
    protected int currentHeight = 0;
    protected int frameRate = 0;
    protected long timeLapse = 0;

    private Mat yuvFrame = null;
    /**
     * One Mat is reused for every conversion, so a Mat a listener keeps is overwritten by the next
     * rgba() call.
     */
    private final Mat rgbaFrame = new Mat();
    // The preview needs a target on a device; the frames are drawn from the callback instead.
    private SurfaceTexture previewTexture = null;

    private final FrameSource frameSource = new FrameSource() {
        @Override
        public Mat rgba() {
            // The conversion runs only when rgba() is called, so a listener that never asks for
            // the frame costs no conversion.
            Imgproc.cvtColor(yuvFrame, rgbaFrame, Imgproc.COLOR_YUV2RGBA_NV21);
            return rgbaFrame;
        }
    };

    public CameraBridgeBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /**
     * Reuses the open camera, stopping its preview first. The preview size is the stored
     * resolution, else the largest supported size within width x height, else the smallest.
     */
    @Override
    protected void openCamera(int width, int height) {
        if (camera == null) {
            camera = Camera.open(cameraIndex);
        } else {
            // An open camera is stopped rather than reopened, because the preview size can only be
            // set while the preview is stopped.
            camera.stopPreview();
        }
        Camera.Parameters params = camera.getParameters();
        if (resolutionWidth > 0 && resolutionHeight > 0) {
            currentWidth = resolutionWidth;
            currentHeight = resolutionHeight;
        } else {
            Camera.Size best = null;
            Camera.Size smallest = null;
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                // The sizes are compared by area, and the strict > keeps the first of several
                // equal sizes. For example, with sizes 1920x1080, 1280x720, 640x480 and 320x240 on
                // a 1080x720 surface, only the last two fit, so 640x480 is chosen.
                if (size.width <= width && size.height <= height
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
                if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                    smallest = size;
                }
            }
            // No size fits, as on a 200x100 surface, so the smallest supported size is used even
            // though it overflows the surface.
            if (best == null) {
                best = smallest;
            }
            currentWidth = best.width;
            currentHeight = best.height;
        }
        params.setPreviewSize(currentWidth, currentHeight);
        camera.setParameters(params);
        frameRate = params.getPreviewFrameRate();
        // Integer milliseconds per frame: 30 fps gives 1000 / 30 = 33.
        timeLapse = 1000 / frameRate;
        // The largest factor at which the whole frame still fits the surface. For 640x480 on
        // 1080x720 it is min(1.6875, 1.5) = 1.5, which gives 960x720.
        scale = (width == 0 || height == 0) ? 0 : Math.min((float) width / currentWidth, (float) height / currentHeight);

        // An NV21 buffer holds full-size luma plus half-height chroma: for 640x480 that is 480 +
        // 240 = 720 rows of 640 bytes.
        yuvFrame = new Mat(currentHeight + currentHeight / 2, currentWidth, CvType.CV_8UC1);
        try {
            if (previewTexture == null) {
                // Created once and kept across reopenings.
                previewTexture = new SurfaceTexture(0);
            }
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        if (listener != null) {
            listener.onCameraViewStarted(currentWidth, currentHeight);
        }
    }

    protected void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    protected void closeCamera() {
        if (camera == null) {
            return;
        }
        // The callback is detached before release, so no frame reaches onPreviewFrame once the
        // camera is gone.
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
        if (listener != null) {
            listener.onCameraViewStopped();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera unused) {
        // Copies the bytes into the buffer sized at open, so each frame must match the current
        // preview size.
        yuvFrame.put(0, 0, data);
        deliverAndDraw(frameSource);
    }
}
