/*
 * Tests two image rules with real native graphics. CameraOverlayProxy.resizeBitMapImage decodes a
 * JPEG file with a power-of-two sample size and turns it a quarter turn. OverlayGraphic draws its
 * bitmap stretched to fill a square on the view's shorter side, centred along the longer one.
 */
package com.jaldador.cameraoverlay;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.jaldador.cameraoverlay.ui.camera.GraphicOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** resizeBitMapImage's sample size and turn, and OverlayGraphic's scale and centre. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a blank JPEG of the given size into the temporary folder, which is removed after each
     * test, and returns its path.
     */
    private String jpegFile(int width, int height) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void resizeSamplesDownByPowersOfTwoAndTurns() throws Exception {
        // The width differs more from the target: 4096 / 2000 = 2.
        Bitmap wide = CameraOverlayProxy.resizeBitMapImage(jpegFile(4096, 2048), 2000, 2000);
        // 4096x2048 sampled by 2 gives 2048x1024, which turned becomes 1024x2048.
        assertEquals(1024, wide.getWidth());
        assertEquals(2048, wide.getHeight());
        // The height differs more: 6100 / 2000 = 3, rounded down to 2.
        Bitmap tall = CameraOverlayProxy.resizeBitMapImage(jpegFile(2000, 6100), 2000, 2000);
        // 2000x6100 sampled by 2 gives 1000x3050, which turned becomes 3050x1000.
        assertEquals(3050, tall.getWidth());
        assertEquals(1000, tall.getHeight());
        // Smaller than the target: decoded whole.
        Bitmap small = CameraOverlayProxy.resizeBitMapImage(jpegFile(300, 200), 2000, 2000);
        // Sample size 1: 300x200 is only turned, to 200x300.
        assertEquals(200, small.getWidth());
        assertEquals(300, small.getHeight());
    }

    @Test
    public void theOverlayIsASquareOnTheShorterSideInTheMiddle() {
        // A null AttributeSet is enough for the view constructor.
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // A 100x200 view: its shorter side is 100, so the square is 100x100 and covers rows 50 to
        // 149.
        overlay.layout(0, 0, 100, 200);
        // Not square: the 10x30 bitmap still fills the whole square, as its corner pixels show.
        Bitmap red = Bitmap.createBitmap(10, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        OverlayGraphic graphic = new OverlayGraphic(overlay);
        graphic.updateResource(red);

        Bitmap shown = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        graphic.draw(new Canvas(shown));
        // Row 49 lies just above the square and row 150 just below it, while (0, 50) and (99, 149)
        // are its opposite corners.
        assertEquals(Color.TRANSPARENT, shown.getPixel(50, 49));
        assertEquals(Color.RED, shown.getPixel(0, 50));
        assertEquals(Color.RED, shown.getPixel(99, 149));
        assertEquals(Color.TRANSPARENT, shown.getPixel(50, 150));
    }
}
