/*
 * Shadows android.hardware.Camera for the tests. open records the camera it returns in a static
 * field, so tests can reach the camera that CameraSource opened. takePicture calls the JPEG
 * callback at once with the bytes held in jpeg.
 */
package com.jaldador.cameraoverlay;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera for the tests: Robolectric's, which here also keeps the camera last opened
 * and hands a picture the JPEG that a test sets, as a device's camera hands its own.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * Replaced on every open, so it always holds the most recently opened camera.
     */
    static Camera opened;
    /**
     * Empty until a test sets it before taking a picture.
     */
    static byte[] jpeg = new byte[0];

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpegCallback) {
        // The callback runs inside takePicture, before it returns; the shutter and raw callbacks
        // are never called, and the camera passed is the last one opened.
        jpegCallback.onPictureTaken(jpeg, opened);
    }
}
