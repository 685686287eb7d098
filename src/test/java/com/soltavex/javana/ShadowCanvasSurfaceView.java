/*
 * Makes every SurfaceView in these tests draw into an in-memory bitmap, so tests can read drawn
 * pixels. The view's holder is a CanvasHolder. Announcing a surface size allocates the bitmap
 * before the holder's callbacks run, so the camera opening and the first draw find it ready.
 */
package com.soltavex.javana;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's surface standing in: the holder's canvas draws into a bitmap of the size the
 * surface last reported.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

    public static class CanvasHolder extends FakeSurfaceHolder {
        public Bitmap surface = null;
        private final Rect frame = new Rect();

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            frame.set(0, 0, width, height);
            // A fresh bitmap on each change, so the earlier drawing is gone.
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public Canvas lockCanvas() {
            // Null before any surface change, and deliverAndDraw then skips drawing.
            return surface == null ? null : new Canvas(surface);
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }
    }

    private final CanvasHolder holder = new CanvasHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
