/*
 * Shows a live camera preview on a SurfaceView: the surface callbacks attach the current camera to
 * the holder and start the preview once the surface exists, restart it when the surface changes,
 * and stop it when the surface goes away, while refreshCamera swaps in another camera between a
 * stop and a restart.
 */
package com.wellevex.lib.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wellevex.lib.Logger;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "Camera";

    private SurfaceHolder m_surfaceHolder;
    private Camera m_camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        m_camera = camera;

        m_surfaceHolder = getHolder();
        m_surfaceHolder.addCallback(this);
        // Push-buffer type is required for camera previews before Android 3.0 and ignored on later
        // versions.
        m_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (m_camera != null)
            {
                m_camera.setPreviewDisplay(holder);
                m_camera.startPreview();
            }
        } catch (IOException e) {
            Logger.d("View", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void refreshCamera(Camera camera) {

        // Without a surface the new camera is not stored either, so a swap only takes effect once
        // a surface exists.
        if (m_surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // Stops the old camera before the swap; errors are swallowed because the preview may
            // not be running.
            m_camera.stopPreview();
        } catch (Exception e) {}

        setCamera(camera);

        // start preview with new settings
        try {
            m_camera.setPreviewDisplay(m_surfaceHolder);
            m_camera.startPreview();

        } catch (Exception e) {
            Logger.v(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Format and size are not used; the preview is simply restarted on the same camera.
        refreshCamera(m_camera);
    }

    public void setCamera(Camera camera) {
        m_camera = camera;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (m_camera != null) {
            m_camera.stopPreview();
        }
    }
}
