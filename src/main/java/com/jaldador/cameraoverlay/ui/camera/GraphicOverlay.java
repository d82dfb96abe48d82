/*
 * Keeps a list of graphics under a lock and draws them in insertion order on each draw pass. add
 * and clear may run on any thread. They change the list under the lock and call postInvalidate to
 * schedule a redraw on the UI thread, where onDraw reads the list under the same lock.
 */
package com.jaldador.cameraoverlay.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws each of its graphics. Graphics may be added and
 * cleared from any thread.
 */
public class GraphicOverlay extends View {
    private final Object mLock = new Object();
    private final List<Graphic> mGraphics = new ArrayList<>();

    /**
     * Something drawn on the overlay.
     */
    public abstract static class Graphic {
        /**
         * Kept for subclasses, set once by the constructor.
         */
        protected GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        // postInvalidate rather than invalidate, so callers off the UI thread can use it.
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            // Later graphics paint over earlier ones; each draw runs with the lock held, so add
            // and clear block until the pass ends.
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
