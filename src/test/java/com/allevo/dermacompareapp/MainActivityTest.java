/*
 * Builds the main activity under Robolectric and checks two things about its Cordova web view:
 * that it loaded the bundled start page, and that its plugin manager returns a CameraOverlayProxy
 * for the CameraOverlay service name.
 */
package com.allevo.dermacompareapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.jaldador.cameraoverlay.CameraOverlayProxy;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheStartPageWithTheCameraOverlayPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Looked up by the fixed id 100, the same one Page uses.
        SystemWebView webView = activity.findViewById(100);

        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView).getLastLoadedUrl());
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("CameraOverlay") instanceof CameraOverlayProxy);
    }
}
