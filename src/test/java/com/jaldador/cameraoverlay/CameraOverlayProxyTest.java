/*
 * Drives the CameraOverlay plugin through the Cordova bridge as the web page would, using Page and
 * the DeviceCamera shadow. Starting shows a camera fragment in a container and opens the camera
 * once the surface exists. Stopping by call, by the cancel button or by a denied permission
 * removes both and releases the camera. Rotation recreates the fragment at the new screen size,
 * and pause and resume reopen the camera. Replies are checked as bridge messages such as "S01
 * sOK", and listener events as lists of status strings.
 */
package com.jaldador.cameraoverlay;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.allevo.dermacompareapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraOverlayProxyTest {
    /**
     * Built anew by each test.
     */
    private Page page;
    /**
     * Callback id of the statusListener call, under which the plugin's status events arrive.
     */
    private String listener;

    /** The page registers its status listener and starts the camera with the surface made. */
    private void startedCamera(String side) throws Exception {
        // The permission is granted, so the fragment can open the camera as soon as the surface
        // exists.
        page = new Page(true);
        listener = page.exec("statusListener", "[]");
        // The side string picks the camera: the tests show "back" opens id 0 and any other value
        // opens id 1.
        page.exec("startCamera", "[0, 0, \"" + side + "\"]");
        // Only now does the preview's surfaceCreated run, and that opens the camera.
        page.createSurface();
    }

    private View container() {
        return page.activity.getWindow().getDecorView().findViewById(R.id.camera_container);
    }

    @Test
    public void startCameraShowsTheBackCameraOverTheWebView() throws Exception {
        page = new Page(true);
        listener = page.exec("statusListener", "[]");
        String start = page.exec("startCamera", "[0, 0, \"back\"]");

        // The call already succeeds before any surface exists, when no camera is open yet.
        assertEquals(singletonList("S01 sOK"), page.replies(start));
        assertNotNull(container());
        assertNotNull(page.fragment());
        // The camera opens only once the surface exists, as the next assertions show.
        page.createSurface();
        assertEquals(Page.BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
        // Exactly one started status, sent when the preview reports that it has loaded.
        assertEquals(singletonList("started"), page.statuses(listener));
    }

    @Test
    public void anyOtherSideOpensTheFrontCameraAndASecondStartIsRefused() throws Exception {
        startedCamera("selfie");
        // "selfie" is not "back", so the front camera, id 1, is opened.
        assertEquals(Page.FRONT, ShadowCamera.getLastOpenedCameraId());

        String again = page.exec("startCamera", "[0, 0, \"back\"]");
        // F07 marks an error reply carrying "Invalid action"; the open front camera is not
        // replaced by the back one.
        assertEquals(singletonList("F07 sInvalid action"), page.replies(again));
        assertEquals(Page.FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void stopCameraRemovesTheCamera() throws Exception {
        startedCamera("back");
        Camera camera = DeviceCamera.opened;

        String stop = page.exec("stopCamera", "[]");
        assertEquals(singletonList("S01 sOK"), page.replies(stop));
        assertNull(page.fragment());
        assertNull(container());
        assertTrue(shadowOf(camera).isReleased());
        // Stopping adds a done status after started.
        assertEquals(asList("started", "done"), page.statuses(listener));

        // A second stop still succeeds, but with a different message.
        String again = page.exec("stopCamera", "[]");
        assertEquals("S01 sCamera is already stopped.", page.replies(again).get(0));
    }

    @Test
    public void theCancelButtonStopsTheCamera() throws Exception {
        startedCamera("back");

        // The cancel button lives on the fragment's own view.
        page.fragment().getView().findViewById(R.id.button_cancel).performClick();
        assertNull(page.fragment());
        assertNull(container());
        assertTrue(shadowOf(DeviceCamera.opened).isReleased());
        // Index 1, because started came first.
        assertEquals("done", page.statuses(listener).get(1));
    }

    @Test
    public void aDeniedCameraPermissionStopsTheCamera() throws Exception {
        // Without the permission the fragment requests it, and Robolectric records that request as
        // an activity started for a result.
        page = new Page(false);
        listener = page.exec("statusListener", "[]");
        page.exec("startCamera", "[0, 0, \"back\"]");
        // fragment() runs the main looper, so the fragment is added and makes its permission
        // request.
        page.fragment();

        // The system's permission dialog answers the fragment's request.
        ShadowActivity.IntentForResult request = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        Intent denial = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        // Delivering the denial as that activity's result drives the fragment's permission
        // callback.
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, denial);

        assertEquals("Cannot run application because camera service permission have not been granted",
                ShadowToast.getTextOfLatestToast());
        assertNull(page.fragment());
        assertNull(container());
        // done is the very first status, because the camera never started.
        assertEquals("done", page.statuses(listener).get(0));
    }

    @Test
    public void rotationRestartsTheCameraAtTheNewScreenSize() throws Exception {
        startedCamera("back");
        CameraOverlayFragment before = page.fragment();

        // Switching to landscape and applying the configuration change recreates the camera
        // fragment.
        RuntimeEnvironment.setQualifiers("+land");
        page.controller.configurationChange();
        CameraOverlayFragment after = page.fragment();
        // A new fragment instance, not the old one kept.
        assertNotSame(before, after);
        DisplayMetrics screen = new DisplayMetrics();
        page.activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        ViewGroup.LayoutParams size = container().getLayoutParams();
        assertTrue(screen.widthPixels > screen.heightPixels);
        // The container takes the full real screen size in both dimensions.
        assertEquals(screen.widthPixels, size.width);
        assertEquals(screen.heightPixels, size.height);

        // The new fragment needs its own surface before the camera opens again.
        page.createSurface();
        assertEquals(Page.BACK, ShadowCamera.getLastOpenedCameraId());
        // done comes from the old fragment and the second started from the new one.
        assertEquals(asList("started", "done", "started"), page.statuses(listener));
    }

    @Test
    public void pauseStopsThePreviewAndResumeStartsItAgain() throws Exception {
        startedCamera("back");
        Camera first = DeviceCamera.opened;

        // Pausing releases the camera; resuming opens a new Camera object and starts its preview.
        page.controller.pause();
        assertTrue(shadowOf(first).isReleased());
        page.controller.resume();
        assertNotSame(first, DeviceCamera.opened);
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
        // Resume reports started again, and pause sends no done in between.
        assertEquals(asList("started", "started"), page.statuses(listener));
        // No Play services app is installed: the real library says so in its dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.activity.getString(com.google.android.gms.R.string.common_google_play_services_install_title),
                shadowOf(dialog).getTitle());
    }
}
