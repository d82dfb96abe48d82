/*
 * Hosts a SurfaceView and starts the CameraSource on it once two conditions hold: start has been
 * called and the surface has been created. Both start and surfaceCreated set their own flag and
 * call startIfReady, so the camera opens on whichever comes second. A successful start consumes
 * the request. stop clears the request and stops the camera, while a destroyed surface only clears
 * the availability flag.
 */
package com.jaldador.cameraoverlay.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.jaldador.cameraoverlay.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview on its own surface. The preview starts once both a start is requested
 * and the surface exists, whichever comes last.
 */
public class CameraSourcePreview extends FrameLayout {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    private boolean mStartRequested = false;
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private OnLoadListener mOnLoadListener;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        // Registered before the view is attached, so the first surfaceCreated is not missed.
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * Starts the camera preview on this view's surface, then tells the load listener. The overlay
     * is a sibling view that draws over the preview by itself.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // The overlay argument is not used here.
        mCameraSource = cameraSource;
        // If the surface already exists, the camera opens at once; otherwise surfaceCreated opens
        // it later.
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        // Clearing the request keeps a later surfaceCreated from reopening the camera.
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        mOnLoadListener = onLoadListener;
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            // If this throws, the request is not cleared, so the start stays pending and is
            // retried on the next surfaceCreated.
            mCameraSource.start(mSurfaceView.getHolder());
            // Consumed, so a surface created again later does not restart the camera without a new
            // start call.
            mStartRequested = false;
            if (mOnLoadListener != null) {
                // Called after every successful start, so the listener hears once for each start.
                mOnLoadListener.onLoad();
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // A failure during surface creation is only logged; the load listener is not
                // called.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The camera is not stopped here; that is left to stop.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Told each time the camera preview has started.
     */
    public interface OnLoadListener {
        void onLoad();
    }
}
