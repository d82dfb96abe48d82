/*
 * Draws a single bitmap scaled to a square whose side is the overlay's shorter dimension, centred
 * on the overlay; updateResource swaps the bitmap, and nothing is drawn while it is null.
 */
package com.jaldador.cameraoverlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.jaldador.cameraoverlay.ui.camera.GraphicOverlay;

class OverlayGraphic extends GraphicOverlay.Graphic {
    private static final String TAG = OverlayGraphic.class.getSimpleName();

    private Bitmap mResourceBitmap;

    OverlayGraphic(GraphicOverlay overlay) {
        super(overlay);
    }

    void updateResource(Bitmap bitmap) {
        mResourceBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {

        if (mResourceBitmap != null) {
            float cy = mOverlay.getHeight() / 2.0f;
            float cx = mOverlay.getWidth() / 2.0f;
            int goal = Math.min(mOverlay.getHeight(), mOverlay.getWidth());
            // The bitmap is rescaled on every draw and its aspect ratio is not kept.
            Bitmap bit = Bitmap.createScaledBitmap(mResourceBitmap, goal, goal, true);
            float bCx = bit.getWidth() / 2f;
            float bCy = bit.getHeight() / 2f;
            // The offsets centre the square; e.g. a 1080x1920 overlay gives a 1080 square drawn at
            // (0, 420).
            float shiftX = cx - bCx;
            float shiftY = cy - bCy;
            canvas.drawBitmap(bit, shiftX, shiftY, null);
        }
    }
}
