/*
 * Bridges Cordova actions to a full-screen camera fragment layered over the web view, and reports
 * the camera's lifecycle back to JavaScript. execute dispatches startCamera, stopCamera,
 * changeOverlay and statusListener. Starting builds a CameraOverlayFragment, makes this object its
 * load, picture, permission-denial and back-press listener, and mounts it in an inflated container
 * on the UI thread. Those callbacks become "cameraStatus" events pushed through the callback saved
 * by statusListener, so JavaScript must register that listener to receive them. mCamera marks
 * whether a fragment is live and is cleared only on the UI thread when the fragment is removed.
 */
package com.jaldador.cameraoverlay;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaldador.cameraoverlay.ui.camera.CameraSourcePreview;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraOverlayProxy extends CordovaPlugin implements CameraSourcePreview.OnLoadListener, CameraOverlayFragment.OnPictureTakenListener, CameraOverlayFragment.OnDenyPermissions, CameraOverlayFragment.OnBackPressed {
    private static final String TAG = CameraOverlayProxy.class.getSimpleName();
    /**
     * Set by the startCamera action and cleared by stopCamera, so a configuration change knows
     * whether to rebuild the camera.
     */
    private boolean mCameraRequested = false;
    /**
     * Kept open with keep-callback results so one JavaScript callback receives every status event;
     * null until statusListener runs.
     */
    private CallbackContext mMessageChannel;
    private CameraOverlayFragment mCamera;
    /**
     * Retained after changeOverlay so onLoad can reapply the overlay to a freshly created
     * fragment.
     */
    private Bitmap mResourceBitmap;
    /**
     * Arguments of the last startCamera action, reused when the camera is restarted after a
     * configuration change.
     */
    private JSONArray mCameraArgs;
    FrameLayout mContainerView;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // statusListener and changeOverlay leave this true; only an unknown action returns false,
        // which Cordova treats as an unrecognised action.
        boolean result = true;
        if ("startCamera".equals(action)) {
            mCameraArgs = args;
            mCameraRequested = true;
            result = startCamera(args, callbackContext);
        } else if ("stopCamera".equals(action)) {
            mCameraRequested = false;
            result = stopCamera(callbackContext);
        } else if ("statusListener".equals(action)) {
            // The callback is stored rather than answered, so it stays open for sendEventMessage.
            mMessageChannel = callbackContext;

            Log.d(TAG, "Received face listener exec");
        } else if ("changeOverlay".equals(action)) {
            drawOverlay(args, callbackContext);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Null callback contexts mean neither call reports back to JavaScript; the camera size
        // comes from display metrics read at start, so the view is torn down and rebuilt for the
        // new configuration.
        stopCamera(null);
        super.onConfigurationChanged(newConfig);
        if (mCameraRequested) {
            startCamera(mCameraArgs, null);
        }
    }

    private void drawOverlay(JSONArray message, CallbackContext callbackContext) {
        try {
            // The first argument is the name of a mipmap resource in the app package.
            String resource = message.getString(0);
            // An overlay is applied only while a fragment exists; otherwise the bitmap is not
            // stored and an error is returned.
            if (mCamera != null) {
                mResourceBitmap = getOverlayResourceBitmap(resource);
                mCamera.setOverlayResource(mResourceBitmap);
                callbackContext.success();
            } else {
                callbackContext.error("No camera to draw to.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    private Bitmap getOverlayResourceBitmap(String resource) {
        Resources cordovaResources = cordova.getActivity().getResources();

        // getIdentifier resolves the name at run time, so the overlay must ship as a mipmap in the
        // host app's package.
        int backResId = cordovaResources.getIdentifier(resource, "mipmap", cordova.getActivity().getPackageName());

        return BitmapFactory.decodeResource(cordovaResources, backResId);
    }


    private boolean startCamera(final JSONArray cameraOptions, final CallbackContext callbackContext) {

        boolean result = true;

        // A second start while a fragment exists returns false and never invokes the callback.
        if (mCamera != null) {
            // camera already started
            result = false;
        } else {

            // The fragment and its listeners are set up on the calling thread; all view and
            // fragment-manager work below is posted to the UI thread.
            mCamera = new CameraOverlayFragment();
            mCamera.setOnLoadListener(this);
            mCamera.setOnPictureTakenListener(this);
            mCamera.setOnDenyPermissions(this);
            mCamera.setOnBackPressed(this);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DisplayMetrics realMetrics = new DisplayMetrics();
                        int screenWidth, screenHeight;
                        // getRealMetrics includes system decoration areas and exists only from API
                        // 17; older devices fall back to getMetrics.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
                        } else {
                            cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
                        }

                        screenWidth = realMetrics.widthPixels;
                        screenHeight = realMetrics.heightPixels;
                        String cameraSide = cameraOptions.optString(2);
                        // Any value but exactly "back" selects the front camera, including a missing
                        // third argument.
                        int side = !("back".equals(cameraSide)) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                        mCamera.setCameraSide(side);
                        // The fragment and its container both take the full screen size measured
                        // above.
                        mCamera.setCameraSize(screenWidth, screenHeight);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);

                        Resources appResources = cordova.getActivity().getResources();
                        // The container layout is looked up by name, so the host app must provide
                        // a layout resource named fast_lane_container.
                        int containerLayoutID = appResources.getIdentifier("fast_lane_container", "layout", cordova.getActivity().getPackageName());

                        ViewGroup root = (ViewGroup) webView.getView().getRootView();
                        // Inflating against root with attachToRoot false only borrows its layout
                        // parameters; the view is attached explicitly below.
                        mContainerView = (FrameLayout) LayoutInflater.from(cordova.getActivity()).inflate(containerLayoutID, root, false);
                        mContainerView.setLayoutParams(params);
                        FrameLayout c = (FrameLayout) webView.getView().getRootView();
                        // Index -1 appends the container as the last child, so it is drawn above
                        // the web view.
                        c.addView(mContainerView, -1);
                        FragmentManager fragmentManager = cordova.getActivity().getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // The fragment goes into the container just added, which is why the
                        // container must be attached first.
                        transaction.add(mContainerView.getId(), mCamera);
                        // Adding to the back stack lets a back press pop this transaction.
                        transaction.addToBackStack(null);
                        transaction.commit();
                        // Success is reported once the transaction is committed; commit schedules
                        // the fragment asynchronously, so the preview may not be running yet, and
                        // its start is signalled later by onLoad's "started" event.
                        if (callbackContext != null) {
                            callbackContext.success();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (callbackContext != null) {
                            callbackContext.error(ex.getMessage());
                        }
                    }
                }
            });
        }
        return result;
    }

    private boolean stopCamera(CallbackContext callbackContext) {
        boolean result = true;
        // Stopping an already stopped camera still reports success, with a message, but returns
        // false.
        if (mCamera == null) {
            if (callbackContext != null) {
                callbackContext.success("Camera is already stopped.");
            }
            result = false;
        } else {
            // Removal runs later on the UI thread while the success callback below fires at once,
            // so callers cannot assume the view is gone when it returns.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An earlier queued stop may have removed the camera already.
                    if (mCamera == null) {
                        return;
                    }
                    FragmentManager fragmentManager = cordova.getActivity().getFragmentManager();
                    FragmentTransaction trans = fragmentManager.beginTransaction();
                    trans.remove(mCamera);
                    trans.commit();
                    // Clearing mCamera here, on the UI thread, is what allows a later startCamera
                    // to create a new fragment.
                    mCamera = null;
                    FrameLayout c = (FrameLayout) webView.getView().getRootView();
                    c.removeView(mContainerView);
                    JSONObject statusActionData = new JSONObject();
                    try {
                        statusActionData.put("status", "done");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to create status message", e);
                    }
                    sendEventMessage("cameraStatus", statusActionData);
                }
            });
            if (callbackContext != null)
                callbackContext.success();
        }
        return result;
    }

    /**
     * Builds an event keyed by the action name twice; e.g. ("cameraStatus", {"status":"done"})
     * becomes {"action":"cameraStatus","cameraStatus":{"status":"done"}}.
     */
    private void sendEventMessage(String action, JSONObject actionData) {
        JSONObject event = new JSONObject();
        try {
            event.put("action", action);
            if (actionData != null) {
                event.put(action, actionData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create event message", e);
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
        // Keeping the callback lets the same listener receive further events.
        pluginResult.setKeepCallback(true);
        // Events raised before statusListener is called are dropped.
        if (mMessageChannel != null) {
            mMessageChannel.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void onLoad() {
        // Runs when the preview has loaded; a bitmap kept from an earlier changeOverlay is pushed
        // onto the new fragment before "started" is announced.
        try {
            if (mResourceBitmap != null && mCamera != null)
                mCamera.setOverlayResource(mResourceBitmap);
        } catch (Exception e) {
            Log.e(TAG, "Failed load resource. Error:" + e.getMessage());
        }
        JSONObject statusActionData = new JSONObject();
        try {
            statusActionData.put("status", "started");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create status message", e);
        }
        sendEventMessage("cameraStatus", statusActionData);
    }

    @Override
    public void onDenyPermissions() {
        JSONObject statusActionData = new JSONObject();
        try {
            statusActionData.put("status", "done");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create status message", e);
        }
        // "done" is sent here and again by stopCamera's UI-thread removal, so the listener may see
        // it twice.
        sendEventMessage("cameraStatus", statusActionData);
        stopCamera(null);
    }

    @Override
    public void onPictureTaken(String absolutePath) {
        JSONObject statusActionData = new JSONObject();
        try {
            statusActionData.put("status", "pictureTaken");
            // The saved file is reduced, rotated and re-encoded at full JPEG quality; despite its
            // key, "picturePath" carries the Base64 image data, not a path.
            Bitmap bm = resizeBitMapImage(absolutePath, 2000, 2000);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            statusActionData.put("picturePath", encodedImage);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create status message", e);
        }
        sendEventMessage("cameraStatus", statusActionData);
    }

    /**
     * Decodes an image file at a power-of-two reduction near the target size and returns it
     * rotated by 90 degrees.
     */
    public static Bitmap resizeBitMapImage(String filePath, int targetWidth,
                                           int targetHeight) {
        Bitmap bitMapImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only reads dimensions into outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        double sampleSize = 0;
        // Scales by whichever dimension is farther from its target; e.g. 4000x3000 against
        // 2000x2000 gives a height gap of 1000 and a width gap of 2000, so width is used.
        Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math
                .abs(options.outWidth - targetWidth);
        if (options.outHeight * options.outWidth * 2 >= 1638) {
            // Integer division: 4000/2000 gives 2, which the rounding keeps at 2; an image smaller
            // than the target gives 0, whose logarithm is negative infinity, so the result stays
            // 0, which the decoder treats as no reduction.
            sampleSize = scaleByHeight ? options.outHeight / targetHeight
                    : options.outWidth / targetWidth;
            // round the sample size down to a power of two
            sampleSize = (int) Math.pow(2d,
                    Math.floor(Math.log(sampleSize) / Math.log(2d)));
        }
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[128];
        // on decode failure retry with a doubled sample size
        while (true) {
            try {
                options.inSampleSize = (int) sampleSize;
                bitMapImage = BitmapFactory.decodeFile(filePath, options);
                break;
            } catch (Exception | OutOfMemoryError ex) {
                // Math.max turns a sample size of 0 into 1 first, so retries go 2, 4, 8 and so on.
                sampleSize = Math.max(sampleSize, 1) * 2;
            }
        }
        Matrix matrix90 = new Matrix();
        matrix90.setRotate(90);
        // The rotation uses filtering and swaps the width and height of the returned bitmap.
        return Bitmap.createBitmap(bitMapImage, 0, 0, bitMapImage.getWidth(),
                bitMapImage.getHeight(), matrix90, true);
    }

    @Override
    public void onBackPressed() {
        JSONObject statusActionData = new JSONObject();
        try {
            statusActionData.put("status", "done");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create status message", e);
        }
        // As with permission denial, "done" is sent here and again when stopCamera removes the
        // fragment.
        sendEventMessage("cameraStatus", statusActionData);
        stopCamera(null);
    }
}
