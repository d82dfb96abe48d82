/*
 * Runs a real startCamera call on Robolectric's camera and checks how CameraSource picks the
 * preview size, fps range and focus mode from what the camera supports. It also checks that a
 * pause and resume, or a rotation, applies the choice again on a newly opened camera.
 */
package com.jaldador.cameraoverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The camera settings that CameraSource picks from those the camera supports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraSourceTest {
    @Test
    public void takesTheNearestSizeAndFpsAndTheFocusModeOnlyWhereSupported() throws Exception {
        Page page = new Page(true);
        page.exec("startCamera", "[0, 0, \"back\"]");
        page.createSurface();

        // The 320x470 screen asks for 320x470 at 30 fps; Robolectric's camera has 320x240 and
        // 640x480, (15, 15) and (10, 30) fps, and only the "auto" focus mode.
        Camera.Parameters parameters = DeviceCamera.opened.getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(240, parameters.getPreviewSize().height);
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        // (10, 30) beats (15, 15), being 20000 off in total against 30000.
        assertArrayEquals(new int[]{10000, 30000}, fps);
        // The requested continuous-picture mode is not supported yet, so the camera keeps auto.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

        page.controller.pause();
        // The supported modes are widened while paused, so the camera opened on resume finds the
        // requested mode.
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        page.controller.resume();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, DeviceCamera.opened.getParameters().getFocusMode());

        // Turned, the 470x320 screen asks for 470x320, and a 480x320 size is the nearest.
        shadowOf(parameters).addSupportedPreviewSize(480, 320);
        RuntimeEnvironment.setQualifiers("+land");
        // Rotation recreates the fragment, which requests the turned size once its new surface
        // exists.
        page.controller.configurationChange();
        page.createSurface();
        // 480x320 is 10 off, against 230 for 320x240 and 330 for 640x480.
        assertEquals(480, DeviceCamera.opened.getParameters().getPreviewSize().width);
        assertEquals(320, DeviceCamera.opened.getParameters().getPreviewSize().height);
    }
}
