/*
 * Starts MainActivity as on a device with a back camera at id 0 and a front camera at id 1,
 * optionally with the camera permission, then talks to the CameraOverlay plugin the way the page's
 * script does. It first answers the bridge's gap_init prompt to learn the bridge secret. exec
 * calls go out on one background thread that stands in for the JavaBridge thread, and every reply
 * message is collected into one list. replies, events and statuses filter that list by callback id
 * after running the main looper. fragment and createSurface reach into the camera fragment's views
 * to do what the system would.
 */
package com.jaldador.cameraoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JsPromptResult;

import com.allevo.dermacompareapp.MainActivity;
import com.allevo.dermacompareapp.R;
import com.jaldador.cameraoverlay.ui.camera.CameraSourcePreview;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app started as on a device with a back and a front camera, and the start page's side of
 * Cordova's bridge: cordova.js opens the bridge through prompt(), answered by the web view's chrome
 * client, then calls the plugins through the _cordovaNative object on the web view's JavaBridge
 * thread and polls their replies.
 */
class Page {
    /**
     * Camera ids as registered below, which ShadowCamera reports as the last opened id.
     */
    static final int BACK = 0;
    static final int FRONT = 1;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final SystemWebView webView;
    private final ExposedJsApi bridge;
    /**
     * A single thread, so exec calls run in order and never on the main looper.
     */
    private final ExecutorService javaBridgeThread = Executors.newSingleThreadExecutor();
    /**
     * Returned by gap_init; every bridge call must pass it back.
     */
    private final int secret;
    /**
     * Every message read so far, in arrival order, for all callback ids.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Counts exec calls so that each callback id is unique.
     */
    private int calls = 0;

    Page(boolean cameraPermission) {
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (cameraPermission) {
            // Granted before the activity is built, so the fragment finds the permission already
            // held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // The prompt's answer is the secret in decimal.
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registered before the activity starts, so CameraSource's scan by facing finds this
        // camera.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Calls the CameraOverlay service as cordova.exec does; returns the callback id. */
    String exec(String action, String args) throws Exception {
        // For example, the third call gets the id CameraOverlay3.
        String callbackId = "CameraOverlay" + (++calls);
        // Waits for the call to finish on the bridge thread; its return value holds any messages
        // already queued, which collect stores.
        collect(javaBridgeThread.submit(() -> bridge.exec(secret, "CameraOverlay", action, callbackId, args)).get());
        return callbackId;
    }

    /** What reached a callback so far, each as "[SF][keep][status] payload". */
    List<String> replies(String callbackId) throws Exception {
        // Runs posted main-thread work first, so replies sent from there are queued before they
        // are retrieved.
        idle();
        collect(bridge.retrieveJsMessages(secret, false));
        List<String> replies = new ArrayList<>();
        for (String message : messages) {
            // Each message is flags, callback id and payload separated by spaces; the limit of 3
            // keeps spaces inside the payload, so "S01 CameraOverlay1 sOK" yields "S01 sOK".
            String[] parts = message.split(" ", 3);
            if (parts[1].equals(callbackId)) {
                replies.add(parts[0] + " " + parts[2]);
            }
        }
        return replies;
    }

    /** The cameraStatus events that reached a status listener. */
    List<JSONObject> events(String listenerId) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String reply : replies(listenerId)) {
            // Drops the three flag characters and the space, leaving the JSON payload.
            JSONObject event = new JSONObject(reply.substring(4));
            events.add(event.getJSONObject("cameraStatus"));
        }
        return events;
    }

    List<String> statuses(String listenerId) throws Exception {
        List<String> statuses = new ArrayList<>();
        for (JSONObject event : events(listenerId)) {
            statuses.add(event.getString("status"));
        }
        return statuses;
    }

    /** The camera fragment shown, or null. A removed one stays known to the back stack. */
    CameraOverlayFragment fragment() {
        idle();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.camera_container);
        // A fragment that the back stack still knows but that is no longer added counts as gone.
        return fragment != null && fragment.isAdded() ? (CameraOverlayFragment) fragment : null;
    }

    /** The system creates the preview's surface. */
    void createSurface() {
        CameraSourcePreview preview = fragment().getView().findViewById(R.id.preview);
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        // Calls each registered callback as the system would once the surface is ready, including
        // CameraSourcePreview's, which starts the camera.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
    }

    static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String prompt(String message, String defaultValue) {
        final String[] answer = new String[1];
        // The result's listener captures the string that the chrome client confirms with.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html",
                message, defaultValue, result);
        return answer[0];
    }

    /** Splits the bridge's "<length> <message>" records; a trailing '*' says that more wait. */
    private void collect(String encoded) {
        int at = 0;
        // Stops at the end of the text, at a '*' that says more messages wait, or at once on null
        // when nothing was queued.
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            // For "11 S01 CO1 sOK" the space is at 2, the length is 11, the message is "S01 CO1
            // sOK", and the next record starts at 14.
            int length = Integer.parseInt(encoded.substring(at, space));
            messages.add(encoded.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
    }
}
