package com.jaldador.cameraoverlay;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jaldador.cameraoverlay.ui.camera.CameraSourcePreview;
import com.jaldador.cameraoverlay.ui.camera.GraphicOverlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the camera preview with a bitmap overlay.
 */
public final class CameraOverlayFragment extends Fragment {

    private static final String TAG = "FaceTracker";

    private GraphicOverlay mGraphicOverlay;

    private CameraSource mCameraSource = null;

    private CameraSourcePreview mPreview;
    /**
     * Passed unchanged to setFacing; it is read once in createCameraSource, so setCameraSide must
     * be called before onActivityCreated.
     */
    private int mCameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private CameraSourcePreview.OnLoadListener mOnLoadListener;
    private OnPictureTakenListener mOnPictureTakenListener;
    private OnDenyPermissions mOnDenyPermissions;
    /**
     * Requested preview size, read once when the camera source is built in onActivityCreated.
     */
    private int mWidth = 1280;
    private int mHeight = 720;
    private OnBackPressed mOnBackPressed;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // note we are passing the resources from the calling context.
        Resources mainResources = getActivity().getResources();
        // Resources are looked up by name in the host app's package, so the layout must be named
        // "main"; a missing name yields 0 and inflate then throws.
        int layoutID = mainResources.getIdentifier(
                "main", "layout", getActivity().getPackageName());
        View root = inflater.inflate(layoutID, container, false);
        // Sticky immersive mode keeps system bars hidden after swipes; below KITKAT the navigation
        // bar is hidden too, and below JELLY_BEAN no flags are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only null if onCreateView returned no view.
        if (getView() == null) {
            throw new IllegalStateException("getView is null inside onActivityCreated.");
        }
        // note we are passing the resources from the calling context.
        Resources mainResources = getActivity().getResources();
        int previewID =
                mainResources.getIdentifier("preview", "id", getActivity().getPackageName());
        int gifOverlayID =
                mainResources.getIdentifier("gifOverlay", "id", getActivity().getPackageName());
        // The layout must contain these ids with these exact view types, or findViewById returns
        // null or the cast fails.
        mPreview = getView().findViewById(previewID);
        mGraphicOverlay = getView().findViewById(gifOverlayID);

        // A load listener set after this point is stored but never reaches the preview.
        if (mOnLoadListener != null) {
            mPreview.setOnLoadListener(mOnLoadListener);
        }
        // Builds the source from the current size and facing; later setter calls do not change it.
        createCameraSource();

        int buttonCaptureID =
                mainResources.getIdentifier("button_capture", "id", getActivity().getPackageName());
        int buttonCancelID =
                mainResources.getIdentifier("button_cancel", "id", getActivity().getPackageName());
        Button buttonCapture = getView().findViewById(buttonCaptureID);
        buttonCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        Button buttonCancel = getView().findViewById(buttonCancelID);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnBackPressed must have been called before cancel is tapped.
                mOnBackPressed.onBackPressed();
            }
        });
    }

    /**
     * Does nothing when no picture listener is registered.
     */
    public void takePicture() {
        if(mOnPictureTakenListener != null) {
            takePicture(mOnPictureTakenListener);
        }
    }

    public void takePicture(final OnPictureTakenListener pictureListener) {
        // The listener receives the absolute path only after the bytes are fully written; on any
        // write failure it is not called. Nothing is taken while the camera source failed to start.
        if (mCameraSource == null) {
            return;
        }
        mCameraSource.takePicture(null, new CameraSource.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes) {
                File pictureFile = getOutputMediaFile();
                if (pictureFile == null) {
                    Log.e(TAG,
                            "Media storage dir was not found and could not be created.");
                    return;
                } else {
                    try {
                        FileOutputStream fos = new FileOutputStream(pictureFile);
                        try {
                            fos.write(bytes);
                        } finally {
                            fos.close();
                        }
                        pictureListener.onPictureTaken(pictureFile.getAbsolutePath());
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Could not open picture file. Error:" + e.getMessage());
                    } catch (IOException e) {
                        Log.e(TAG, "Could not write picture to file. Error:"
                                + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns a timestamped picture file in the app's files directory, or null if the
     * directory is missing and cannot be created.
     */
    private File getOutputMediaFile() {
        // The files directory normally exists, so mkdirs is only a fallback.
        File mediaStorageDir = getActivity().getApplicationContext().getFilesDir();
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Day, month, year, hour-minute and seconds; two captures within the same second get the
        // same name, and the later write overwrites the earlier file.
        String timeStamp = new SimpleDateFormat("dd_MM_yyyy_HHmm_ss",
                Locale.getDefault()).format(new Date());
        String imageName="camerapreview_"+ timeStamp +".jpg";
        return (new File(mediaStorageDir.getPath() + File.separator + imageName));
    }

    /**
     * Creates the CameraSource with the defined attributes(_width,_height,camera position, fps, etc)
     */
    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();
        mCameraSource = new CameraSource.Builder(context)
                .setRequestedPreviewSize(mWidth, mHeight)
                .setFacing(mCameraPosition)
                .setRequestedFps(30.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, pairing with the stop in onPause.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview only; the camera source itself is kept until onDestroy.
        mPreview.stop();
    }

    /**
     * Releases the resources associated with the camera source.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The source is null if starting it failed earlier.
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_RESULT:
                // Empty results from an interrupted request are ignored. A grant needs no action
                // here because onResume runs again after the dialog and starts the camera.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Toast.makeText(getContext(), "Cannot run application because camera service permission have not been granted", Toast.LENGTH_SHORT).show();
                    }
                    // setOnDenyPermissions must have been called before a denial can arrive.
                    mOnDenyPermissions.onDenyPermissions();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Starts the camera; on API 23 and above it first requests the camera permission if needed.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        // The error dialog is shown, but camera startup still continues below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check for the camera permission before accessing the camera.  If the
                    // permission is not granted yet, request permission.
                    int rc = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
                    // Already granted, so the preview can start right away.
                    if (rc == PackageManager.PERMISSION_GRANTED) {
                        mPreview.start(mCameraSource, mGraphicOverlay);
                    } else {
                        // Checking whether user denied the permission.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            // Showing toast message when user denying the permission.
                            Toast.makeText(getContext(), "No Permission to use the Camera services", Toast.LENGTH_SHORT).show();
                        }
                        // The result comes back to onRequestPermissionsResult under this request
                        // code.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
                    }
                } else {
                    // Below API 23 the camera permission is granted at install time.
                    mPreview.start(mCameraSource, mGraphicOverlay);
                }
            } catch (IOException e) {
                // After a failed start the source is released and nulled, so later resumes skip
                // starting and onDestroy skips release.
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Sets the camera side for the camera preview.
     */
    public void setCameraSide(int cameraSide) {
        mCameraPosition = cameraSide;
    }

    /**
     * Replaces the overlay with a graphic showing the given bitmap.
     */
    public void setOverlayResource(Bitmap bitmap) {
        // Each call replaces any previous overlay graphic.
        if (!isAdded()) {
            throw new IllegalStateException("Tried to set the overlay resource before camera has bee fully loaded");
        }
        OverlayGraphic overlayGraphic = new OverlayGraphic(mGraphicOverlay);
        overlayGraphic.updateResource(bitmap);
        // Clearing first keeps exactly one overlay graphic on screen.
        mGraphicOverlay.clear();
        mGraphicOverlay.add(overlayGraphic);
    }

    public void setCameraSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public void setOnLoadListener(CameraSourcePreview.OnLoadListener onLoadListener) {
        this.mOnLoadListener = onLoadListener;
    }

    public void setOnPictureTakenListener(OnPictureTakenListener onPictureTakenListener) {
        this.mOnPictureTakenListener = onPictureTakenListener;
    }

    public void setOnDenyPermissions(OnDenyPermissions onDenyPermissions) {
        this.mOnDenyPermissions = onDenyPermissions;
    }

    public void setOnBackPressed(OnBackPressed onBackPressed) {
        this.mOnBackPressed = onBackPressed;
    }

    public interface OnPictureTakenListener {
        public void onPictureTaken(String path);
    }

    public interface OnDenyPermissions {
        public void onDenyPermissions();
    }

    public static interface OnBackPressed {
        public void onBackPressed();
    }

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    // request code for the camera permission
    private static final int REQUEST_CAMERA_RESULT = 1;
}
