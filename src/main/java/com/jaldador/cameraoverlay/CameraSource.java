/*
 * Wraps android.hardware.Camera for the one camera whose facing matches the request. The Builder
 * fills in the requested facing, preview size, fps and focus mode. start opens the first camera
 * with that facing and picks the supported preview size and fps range nearest the request. It sets
 * the focus mode only if the camera lists it, then starts the preview on the given surface. stop
 * and release free the camera so that a later start opens it again, and takePicture works only
 * between start and stop.
 */
package com.jaldador.cameraoverlay;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the requested camera with android.hardware.Camera, shows its preview on a surface and
 * takes JPEG pictures.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    /**
     * Defaults to the back camera; the builder may set any int, which openCamera compares with
     * each camera's CameraInfo.facing.
     */
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Zero unless the builder sets it; with a 0x0 request the size search favours the supported
     * size with the smallest width plus height.
     */
    private int mRequestedPreviewWidth;
    private int mRequestedPreviewHeight;
    /**
     * Frames per second, zero unless set; nearestFpsRange multiplies it by 1000 to match the
     * camera's range units.
     */
    private float mRequestedFps;
    /**
     * Applied only when the camera lists it among its supported focus modes; otherwise the camera
     * keeps its own mode.
     */
    private String mFocusMode;
    /**
     * Non-null exactly while a camera is open; start, stop and takePicture use it as the open
     * flag, always under the instance lock.
     */
    private Camera mCamera;

    /**
     * Private, so instances come only from Builder.
     */
    private CameraSource() {
    }

    /**
     * Opens the camera and starts its preview on the given surface.
     */
    public synchronized void start(SurfaceHolder surfaceHolder) throws IOException {
        // A second start while a camera is open is ignored, keeping that camera, its settings and
        // its surface.
        if (mCamera != null) {
            return;
        }
        // Throws IOException when no camera has the requested facing, and mCamera then stays null.
        mCamera = openCamera();
        Camera.Parameters parameters = mCamera.getParameters();
        // With a 320x470 request and sizes 320x240 and 640x480, the distances are 0+230=230 and
        // 320+10=330, so 320x240 is chosen.
        Camera.Size previewSize = nearestPreviewSize(parameters.getSupportedPreviewSizes(),
                mRequestedPreviewWidth, mRequestedPreviewHeight);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // At 30 fps the request is 30000; the range (15000, 15000) is 30000 away in total and
        // (10000, 30000) is 20000 away, so the latter is chosen.
        int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange(), mRequestedFps);
        parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        // All choices reach the camera in one setParameters call, before the surface is attached
        // and the preview starts.
        mCamera.setParameters(parameters);
        mCamera.setPreviewDisplay(surfaceHolder);
        mCamera.startPreview();
    }

    /**
     * Stops the preview and frees the camera; start opens it again.
     */
    public synchronized void stop() {
        // With no camera open this does nothing, so repeated stops simply return.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the field lets a later start open a camera again and makes takePicture
            // return without doing anything.
            mCamera = null;
        }
    }

    /**
     * Frees the camera.
     */
    public void release() {
        // Same as stop, which takes the lock itself.
        stop();
    }

    /**
     * Takes a picture and hands its JPEG bytes to the callback. Does nothing while no camera is
     * open.
     */
    public synchronized void takePicture(Camera.ShutterCallback shutter, final PictureCallback jpeg) {
        // With no camera open, no callback ever fires, so the caller gets no bytes and no error.
        if (mCamera == null) {
            return;
        }
        // Only the JPEG callback is passed; the raw callback is null.
        mCamera.takePicture(shutter, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Taking a picture stops the preview; bring it back for the next one.
                camera.startPreview();
                // The preview is restarted before the caller receives the bytes.
                jpeg.onPictureTaken(data);
            }
        });
    }

    /**
     * Scans camera ids in ascending order and opens the first one whose facing matches, so the
     * lowest matching id wins.
     */
    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                return Camera.open(id);
            }
        }
        // Also reached when the device reports no cameras at all.
        throw new IOException("No camera facing " + mFacing + ".");
    }

    /**
     * The supported size whose width and height differ least from the requested ones.
     */
    private static Camera.Size nearestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // Returned as null for an empty list.
        Camera.Size nearest = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sums the pixel distances of width and height; the strict less-than keeps the first
            // of several equally near sizes.
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < minDiff) {
                nearest = size;
                minDiff = diff;
            }
        }
        return nearest;
    }

    /**
     * The supported range (in frames per 1000 seconds) whose ends lie nearest the requested fps.
     */
    private static int[] nearestFpsRange(List<int[]> ranges, float fps) {
        // Camera fps ranges count frames per 1000 seconds, so 30 fps becomes 30000; the cast drops
        // any fraction below one unit.
        int scaled = (int) (fps * 1000.0f);
        int[] nearest = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            // Adds the distances of both ends, so a narrow range near the request on both ends can
            // beat a wider one that contains it.
            int diff = Math.abs(scaled - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(scaled - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                nearest = range;
                minDiff = diff;
            }
        }
        return nearest;
    }

    /**
     * Receives the JPEG bytes of a picture.
     */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    /**
     * Builds a CameraSource with the requested preview size, facing, fps and focus mode.
     */
    public static class Builder {
        /**
         * The builder fills in this single instance and build returns it, so repeated builds
         * return the same object and setters called after build still change it.
         */
        private final CameraSource mCameraSource = new CameraSource();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            // Not checked; a value that matches no camera makes start throw IOException.
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        /**
         * Hands out the instance this builder has been filling, not a copy.
         */
        public CameraSource build() {
            return mCameraSource;
        }
    }
}
