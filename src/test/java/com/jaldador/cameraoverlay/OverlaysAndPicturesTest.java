/*
 * Tests the overlay and picture actions end to end through the bridge. changeOverlay draws a named
 * mipmap icon over the preview, fails without a started camera, and is remembered for the next
 * camera. The capture button saves the camera's JPEG in the app's files directory under a
 * camerapreview_ name of digit groups. It then sends the listener a pictureTaken event with the
 * picture turned and Base64-encoded. Overlay checks compare the middle pixel of what the overlay
 * draws with the middle pixel of the icon itself.
 */
package com.jaldador.cameraoverlay;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.allevo.dermacompareapp.R;
import com.jaldador.cameraoverlay.ui.camera.GraphicOverlay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysAndPicturesTest {
    private Page page;
    private String listener;

    private void startedCamera() throws Exception {
        page = new Page(true);
        listener = page.exec("statusListener", "[]");
        page.exec("startCamera", "[0, 0, \"back\"]");
        page.createSurface();
    }

    /** The colour at the middle of what the camera screen's overlay shows. */
    private int overlayMiddle() {
        // Draws the fragment's overlay view into a bitmap of the same size so that its pixels can
        // be read.
        GraphicOverlay overlay = page.fragment().getView().findViewById(R.id.gifOverlay);
        Bitmap shown = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(shown));
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static int iconMiddle(int mipmap) {
        // The icon decoded on its own gives the colour expected at the overlay's middle, where the
        // centred icon's middle lands.
        Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), mipmap);
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Solid blue, so the sent picture can be recognised after JPEG loss by a blue channel
        // above 200.
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void changeOverlayDrawsTheChosenIconOverThePreview() throws Exception {
        startedCamera();
        // Before any changeOverlay the overlay draws nothing at its middle.
        assertEquals(Color.TRANSPARENT, overlayMiddle());

        String change = page.exec("changeOverlay", "[\"icon_5\"]");
        assertEquals(singletonList("S01 sOK"), page.replies(change));
        assertEquals(iconMiddle(R.mipmap.icon_5), overlayMiddle());
    }

    @Test
    public void changeOverlayNeedsACameraAndANewCameraGetsTheLastOverlay() throws Exception {
        page = new Page(true);
        String change = page.exec("changeOverlay", "[\"icon_5\"]");
        // Without a started camera the call fails with F09 and this message.
        assertEquals(singletonList("F09 sNo camera to draw to."), page.replies(change));

        page.exec("startCamera", "[0, 0, \"back\"]");
        page.createSurface();
        page.exec("changeOverlay", "[\"icon_28\"]");
        page.exec("stopCamera", "[]");
        Page.idle(); // the camera is gone once the UI thread has run the stop
        page.exec("startCamera", "[0, 0, \"back\"]");
        page.createSurface();
        // The new camera fragment shows icon_28 without another changeOverlay call.
        assertEquals(iconMiddle(R.mipmap.icon_28), overlayMiddle());
    }

    @Test
    public void theCaptureButtonSavesThePictureAndSendsItTurned() throws Exception {
        // Set before the camera starts, so DeviceCamera hands these bytes to the capture.
        DeviceCamera.jpeg = jpeg(300, 200);
        startedCamera();

        // DeviceCamera answers the picture request at once, so the file is checked right after the
        // click.
        page.fragment().getView().findViewById(R.id.button_capture).performClick();
        File[] saved = page.activity.getFilesDir().listFiles((dir, name) ->
                name.matches("camerapreview_\\d\\d_\\d\\d_\\d{4}_\\d{4}_\\d\\d\\.jpg"));
        assertEquals(1, saved.length);
        // The file holds exactly the camera's bytes.
        assertArrayEquals(DeviceCamera.jpeg, Files.readAllBytes(saved[0].toPath()));

        List<JSONObject> events = page.events(listener);
        JSONObject taken = events.get(events.size() - 1);
        assertEquals("pictureTaken", taken.getString("status"));
        // picturePath is decoded as Base64 image bytes.
        byte[] sent = Base64.decode(taken.getString("picturePath"), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(200, picture.getWidth());
        // The 300x200 picture arrives as 200x300, turned a quarter turn.
        assertEquals(300, picture.getHeight());
        assertTrue(Color.blue(picture.getPixel(100, 150)) > 200);

        // The camera cannot be opened again on resume: capture then takes nothing.
        page.controller.pause();
        // With no camera info left, the resumed start finds no back camera and throws, so no
        // camera is open.
        ShadowCamera.clearCameraInfo();
        page.controller.resume();
        page.fragment().getView().findViewById(R.id.button_capture).performClick();
        // takePicture returns without calling back, so no new event arrives.
        assertEquals(events.size(), page.events(listener).size());
    }
}
