/*
 * Provides the base for a camera backend driven by CaptureActivity. Subclasses supply preview,
 * capture, flash and front/back switching. The base keeps the activity, the owner callback and an
 * optional shutter sound. onInit must run first, because getActivity and the sound depend on it,
 * and onDestroy releases the sound player. The static getOrientationFromExif reads a saved image's
 * rotation in degrees.
 */
package com.wellevex.lib.camera;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.view.View;

import com.wellevex.lib.Logger;

import java.io.IOException;
import java.util.Locale;

abstract class CameraAPI {

    static final int AVCaptureFlashModeOff = 0x00;
    static final int AVCaptureFlashModeOn = 0x01;
    static final int AVCaptureFlashModeAuto = 0x02;
    static final int AVCaptureFocusModeLocked = 0x0;
    static final int AVCaptureFocusModeAutoFocus = 0x1;
    static final int AVCaptureFocusModeContinuousAutoFocus = 0x2;
    static final int AVCaptureDevicePositionBack = 0x1;
    static final int AVCaptureDevicePositionFront = 0x2;
    // DEBUG MODE
    static final boolean DEBUG_FORCE_UNMATCHED_RESOLUTION = false;
    static final boolean DEBUG_FORCE_V1 = false;
    /**
     * Static, so it is shared by every instance; each onInit call replaces it for all of them.
     */
    static CameraPictureCallback m_ownerCallback;
    CaptureActivity m_activity;
    private MediaPlayer shutterMediaPlayer = null;

    /**
     * Resetting to null makes a later playCaptureAudioFx or a second onDestroy do nothing.
     */
    void onDestroy() {
        if (shutterMediaPlayer != null) {
            shutterMediaPlayer.release();
            shutterMediaPlayer = null;
        }
    }

    public abstract void onPause();

    public abstract void onResume();

    /**
     * The activity is stored before getActivity is used below. The base always returns null.
     */
    public View onInit(CaptureActivity activity, CameraPictureCallback ownerCallback) {
        this.m_activity = activity;
        CameraAPI.m_ownerCallback = ownerCallback;

        // Try to prepare the capture sound
        String soundName = getActivity().getShutterSoundName();
        if (soundName != null) {
            // For example, a sound name of "shutter" opens the asset "shutter.ogg". Locale.US
            // keeps the formatting independent of the device locale.
            String fullPath = String.format(Locale.US, "%s.ogg", soundName);
            try {
                AssetFileDescriptor afd = getActivity().getAssets().openFd(fullPath);
                shutterMediaPlayer = new MediaPlayer();
                shutterMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                shutterMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has taken its file, offset and
                // length.
                afd.close();
                // Preparation finishes in the background, so onInit does not wait for the audio to
                // load.
                shutterMediaPlayer.prepareAsync();
            } catch (java.io.IOException ioe) {
                // If openFd throws, no player has been created yet, so playCaptureAudioFx stays
                // silent.
                Logger.logThrowable(ioe);
            }
        }
        return null;
    }

    public abstract int getNumberOfCameras();

    public abstract void takePicture();

    public abstract int getDevicePosition();

    public abstract int setDevicePosition(int position);

    public abstract boolean supportsFlash();

    public abstract int setFlashMode(int flashMode);

    public abstract Dimension getPreviewSize();

    public abstract Dimension getCaptureSize();

    public abstract int getExifOrientation();

    protected CaptureActivity getActivity() {
        return m_activity;
    }

    void playCaptureAudioFx() {
        if (shutterMediaPlayer != null) {
            shutterMediaPlayer.start();
        }
    }

    /**
     * Maps the EXIF tag to degrees; for example, ORIENTATION_ROTATE_90 gives 90. A missing tag
     * falls back to ORIENTATION_NORMAL and gives 0. Undefined, mirrored or transposed values, or a
     * file that cannot be read, leave -1.
     */
    public static int getOrientationFromExif(String imagePath) {
        int rotate = -1;

        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Logger.i("Orientation from Exif: ", "" + orientation);

            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    rotate = -1;
                    Logger.e("Orientation from Exif", "UNDEFINED");
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    rotate = 0;
                    Logger.i("Orientation from Exif", "0 - Normal");
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    Logger.i("Orientation from Exif", "90");
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    Logger.i("Orientation from Exif", "180");
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    Logger.i("Orientation from Exif", "270");
                    break;
            }
        } catch (IOException e) {
            Logger.logThrowable(e);
        }
        return rotate;
    }

    /**
     * Lets the camera backend report captures, preview changes and cancellations back to its
     * owner.
     */
    interface CameraPictureCallback {

        void onPictureTaken(Bitmap bitmap);

        void onPreviewChanges(boolean inverseDimensions);

        void onCaptureStarted();

        void cancelCapture(int reason);

        int getResolution();
    }

    /**
     * A non-static inner class, so each instance needs an enclosing CameraAPI. It has no setters,
     * so width and height stay as constructed.
     */
    final class Dimension {

        private int _width;
        private int _height;

        Dimension(int width, int height) {
            this._width = width;
            this._height = height;
        }

        public int getWidth() {
            return this._width;
        }

        public int getHeight() {
            return this._height;
        }

    }
}
