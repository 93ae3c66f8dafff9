/*
 * Drives a capture screen with the legacy android.hardware.Camera API: onResume picks a front or
 * back camera, acquireCamera opens it, chooses picture and preview sizes, sets the display
 * orientation and starts the preview shown in a CameraPreview view, and takePicture triggers a
 * JPEG capture whose decoded Bitmap goes to the owner callback. A volatile device state (closed,
 * opening, opened, closing) gates opening, releasing, capturing and switching cameras, and a
 * separate acquire state keeps a second capture from starting while one is pending. onInit runs
 * before the others, since it creates the preview view and the picture callback they use. Failures
 * while opening, configuring or starting the camera reach the owner through cancelCapture with
 * negative codes.
 */
package com.wellevex.lib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;

import com.wellevex.lib.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation over the deprecated Camera class; the annotation silences the deprecation
 * warnings its uses raise.
 */
@SuppressWarnings("deprecation")
class CameraAPIImplV1 extends CameraAPI
{
    private final static String TAG = "CameraAPIImplV1";

    private CameraPreview m_cameraPreview;
    private int m_cameraWidth = -1;
    private int m_cameraHeight = -1;
    private int m_previewWidth = -1;
    private int m_previewHeight = -1;
    private int mCameraId;
    private Camera mCamera;
    private int mDevicePosition = AVCaptureDevicePositionFront;
    private Camera.PictureCallback m_pictureCallback;
    private int m_exifRotationToApply = ExifInterface.ORIENTATION_NORMAL;

    /**
     * Maps the display's Surface.ROTATION_* constants to degrees for updateCameraOrientation; for
     * example ROTATION_90 gives 90.
     */
    private final static SparseIntArray ORIENTATIONS    = new SparseIntArray();

    /**
     * Static, so it outlives this instance; set to true when setParameters or startPreview throws
     * in acquireCamera, and never cleared in this class.
     */
    static boolean mSafeMode = false;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * onResume searches for a camera only when this returns true, whichever position is requested.
     */
    private static boolean hasFrontCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.front");
    }


    /**
     * Lifecycle of mCamera: CLOSED -> OPENING -> OPENED in acquireCamera, OPENED -> CLOSING ->
     * CLOSED in releaseCamera, and failed opens go back to CLOSED. Only OPENED lets takePicture
     * and setDevicePosition proceed.
     */
    private volatile int mDeviceState;

    private static final int DEVICE_STATE_CLOSED    = 0;
    private static final int DEVICE_STATE_OPENING   = 1;
    private static final int DEVICE_STATE_OPENED    = 2;
    private static final int DEVICE_STATE_CLOSING   = 3;


    private int getDeviceState()
    {
        synchronized (this) {
            return mDeviceState;
        }
    }

    private void setDeviceState(int value)
    {
        Logger.i(TAG, "setDeviceState " + mDeviceState + " -> " + value);
        mDeviceState = value;
    }

    // This is used to synchronize the Java thread and the camera callback thread
    private volatile int mAcquireState;

    /**
     * IDLE lets takePicture start a capture; takePictureUnsafe sets START before calling the
     * camera and back to IDLE if that call throws, and the picture callback sets DONE when
     * handling the JPEG fails.
     */
    private static final int ACQUIRE_STATE_IDLE    = 0;
    private static final int ACQUIRE_STATE_START   = 1;
    private static final int ACQUIRE_STATE_DONE    = 2;

    private void setAcquireState(int val)
    {
        Logger.i(TAG, "setAcquireState " + mAcquireState + " -> " + val);
        mAcquireState = val;
    }

    /**
     * Upper bound compared against both width and height of candidate sizes in acquireCamera; the
     * owner supplies it.
     */
    private int getPreferredResolution()
    {
        return m_ownerCallback.getResolution();
    }

    @Override
    public View onInit(CaptureActivity activity, CameraPictureCallback callback)
    {
        super.onInit(activity, callback);

        // The preview view is built with mCamera as it stands, null until acquireCamera has opened
        // a camera; acquireCamera later passes the opened camera in through refreshCamera.
        m_cameraPreview = new CameraPreview(getActivity(), mCamera);
        // Built once here and reused by every takePicture call.
        m_pictureCallback = getPictureCallback();

        return m_cameraPreview;
    }

    /**
     * Returns the index of the first camera reporting CAMERA_FACING_FRONT, or -1 if none;
     * mDevicePosition is changed only when one is found.
     */
    private int findFrontFacingCamera()
    {
        int idCamera = -1;
        int cameraCount = Camera.getNumberOfCameras();
        for (int idx = 0; idx < cameraCount; idx++)
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(idx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                idCamera = idx;
                mDevicePosition = AVCaptureDevicePositionFront;
                break;
            }
        }
        return idCamera;
    }

    /**
     * Same search as findFrontFacingCamera for CAMERA_FACING_BACK, recording the back position
     * only on a match.
     */
    private int findBackFacingCamera()
    {
        int idCamera = -1;
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++)
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                idCamera = camIdx;
                mDevicePosition = AVCaptureDevicePositionBack;
                break;
            }
        }
        return idCamera;
    }

    /**
     * Does nothing unless the camera is OPENED, so a repeated call or a call during opening is a
     * no-op. It also detaches the camera from the preview view so the view stops using the
     * released object.
     */
    private void releaseCamera()
    {
        if (getDeviceState() != DEVICE_STATE_OPENED) return; // camera not opened

        setDeviceState(DEVICE_STATE_CLOSING);

        if (mCamera != null)
        {
            mCamera.release();
            mCamera = null;

            setDeviceState(DEVICE_STATE_CLOSED);

            m_cameraPreview.setCamera(null);
        }
    }

    private final static double ASPECT_RATIO_TOLERANCE = 0.05;

    /**
     * Picks the size whose height is closest to h among those whose width/height ratio is within
     * 0.05 of w/h, and if none qualifies ignores the ratio and takes the closest height. Example:
     * w=2220, h=1080 gives 2.06, so 1280x720 (1.78) is skipped; with nothing in tolerance,
     * 1920x1080 wins the fallback with a difference of 0. Returns null only for a null list; on an
     * empty list sizes.get(0) throws.
     */
    private static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
    {
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Camera.Size size : sizes)
        {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_RATIO_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff)
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null)
        {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                if (Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        if (optimalSize == null) optimalSize = sizes.get(0);

        return optimalSize;
    }

    /**
     * Sets the camera's display orientation from the sensor orientation and current display
     * rotation, picks the EXIF value returned by getExifOrientation, and rewrites the preview
     * dimensions, swapped when the display is at 0 or 180 degrees. Returns that swap flag.
     */
    private boolean updateCameraOrientation()
    {
        final boolean isRotated;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        boolean shouldSwapPreviewDimensions = false;

        int rotation           = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees            = ORIENTATIONS.get(rotation);
        int displayOrientation = 0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front camera: add the display rotation, then take the complement to undo mirroring.
            // Example: sensor 270 at ROTATION_0 gives (270+0)%360=270, then (360-270)%360=90.
            int result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // correct mirror output
            displayOrientation = result;
        }
        else // back-facing
        {
            // Back camera: subtract the display rotation; adding 360 keeps the value non-negative.
            // Example: sensor 90 at ROTATION_90 gives (90-90+360)%360=0.
            int result = (info.orientation - degrees + 360) % 360;
            displayOrientation = result;
        }

        Logger.v(TAG, "| CameraInfo orientation: " +  info.orientation);
        Logger.v(TAG, "| Device orientation: " + rotation + "(" + degrees + " deg.)");
        Logger.v(TAG, "| DisplayOrientation : " + displayOrientation);

        // Determine the EXIF orientation
        if (info.orientation == 90  && displayOrientation == 90) {
            // Sensor 90 with display 90 (a back camera at ROTATION_0) flips horizontally; sensor
            // 270 with display 90 or 270 (the front camera traced above) flips vertically; any
            // other pair leaves the image normal.
            m_exifRotationToApply = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
        } else if (info.orientation == 270 && displayOrientation == 90) {
            m_exifRotationToApply = ExifInterface.ORIENTATION_FLIP_VERTICAL;
        } else if (info.orientation == 270 && displayOrientation == 270) {
            m_exifRotationToApply = ExifInterface.ORIENTATION_FLIP_VERTICAL;
        } else {
            m_exifRotationToApply = ExifInterface.ORIENTATION_NORMAL;
        }

        mCamera.setDisplayOrientation(displayOrientation);


        // Example: a 1280x720 preview at ROTATION_0 or ROTATION_180 is stored as 720x1280; at
        // ROTATION_90 it stays 1280x720.
        if (degrees == 0 || degrees == 180) {
            shouldSwapPreviewDimensions = true;
        }

        Camera.Size cameraSize = mCamera.getParameters().getPreviewSize();
        isRotated = shouldSwapPreviewDimensions;

        Logger.v(TAG, "| Is Rotated: " + (isRotated ? "yes" : "no"));

        // Overwrites the preview dimensions with the preview size after every call, including the
        // one made before each picture. The capture dimensions keep the configured picture size.
        int w = m_previewWidth  =  isRotated ? cameraSize.height : cameraSize.width;
        int h = m_previewHeight  = isRotated ? cameraSize.width : cameraSize.height;

        Logger.v(TAG, "| Will use " + w + "x" + h);

        return isRotated;
    }

    /**
     * Opens camera idCam and configures it, only starting from CLOSED. Each failure sets CLOSED
     * again and calls cancelCapture: -100 if opening fails, -3 if no preview size is found, -2 if
     * setParameters throws, -1 if startPreview throws; -2 and -1 also set mSafeMode.
     */
    private void acquireCamera(int idCam)
    {
        if (getDeviceState() != DEVICE_STATE_CLOSED) return; // camera already acquired

        setDeviceState(DEVICE_STATE_OPENING);

        final int numCameras = Camera.getNumberOfCameras();

        // With zero or one camera, any requested index other than 0 becomes 0.
        if (numCameras <= 1 && idCam != 0)
            idCam = 0;

        final int mSettingMaxResolution;
        final int mSettingMinResolution;
        final float thresholdAspectRatio;

        // A thrown open and a null result both reach the null check in finally, which returns with
        // CLOSED and code -100.
        try { mCamera = Camera.open(idCam); } catch (Throwable t)
        {
            Logger.logThrowable(t);
            setDeviceState(DEVICE_STATE_CLOSED);
            cancelCapture(-100);
        }
        finally
        {
            if (mCamera == null) {
                setDeviceState(DEVICE_STATE_CLOSED);
                cancelCapture(-100);
                return;
            }
        }

        final Camera.Parameters p = mCamera.getParameters();

        // JPEG at quality 100, which the picture callback later decodes with BitmapFactory.
        p.setPictureFormat( ImageFormat.JPEG );
        p.setJpegQuality(100);


        List<Camera.Size> lPictureSizes = p.getSupportedPictureSizes();
        List<Camera.Size> lPreviewSizes = p.getSupportedPreviewSizes();
        List<Camera.Size> lMatchedSizes = new ArrayList<Camera.Size>();

        mSettingMaxResolution = getPreferredResolution();
        mSettingMinResolution = 300;
        thresholdAspectRatio = 0.01f; // ~1%

        // Collects picture sizes that are also supported preview sizes with both sides between 300
        // and the preferred resolution, inclusive. Example: with a limit of 1920, 1280x720 in both
        // lists matches, while 3264x2448 does not.
        for(Camera.Size s1 : lPictureSizes)
        {
            for (Camera.Size s2 : lPreviewSizes)
            {
                if (s2.width <= mSettingMaxResolution && s2.height <= mSettingMaxResolution
                        && s2.width >= mSettingMinResolution && s2.height >= mSettingMinResolution)
                {
                    if (s1.width == s2.width && s1.height == s2.height)
                    {
                        lMatchedSizes.add(s1);
                    }
                }
            }
        }

        // If we have no matches, we leave the wildcards
        if (lMatchedSizes.size() == 0)
        {
            // No common size: while the height is -1, the first preview within the limit is taken
            // for the current picture size whatever its ratio; after that a pair is taken only
            // when ratios differ by under 0.01, and each later picture size with such a preview
            // overwrites the pair, so the last match wins. Example: 4000x3000 (1.333) pairs with
            // 1440x1080 (1.333).
            m_cameraHeight = -1;

            for (Camera.Size s1 : lPictureSizes)
            {

                float r1 = ((float)s1.width / s1.height);
                for (Camera.Size s2 : lPreviewSizes)
                {
                    float r2 = ((float) s2.width / s2.height);
                    if (s2.width <= mSettingMaxResolution && s2.height <= mSettingMaxResolution
                            && (Math.abs(r1 - r2) < thresholdAspectRatio || m_cameraHeight == -1))
                    {
                        m_cameraWidth  = s1.width;
                        m_cameraHeight = s1.height;
                        m_previewWidth  = s2.width;
                        m_previewHeight = s2.height;
                        break;
                    }
                }
            }

            p.setPreviewSize(m_previewWidth,m_previewHeight);
            p.setPictureSize(m_cameraWidth,m_cameraHeight);

        } else // If matches, we use the highest among those available
        {
            // With -1 the first matched size is always taken; a later one replaces it only when
            // its height is not below the preferred resolution and neither side exceeds the
            // current pick.
            m_cameraWidth   = -1;
            Point viewportSize = new Point();

            getActivity().getWindowManager().getDefaultDisplay().getSize(viewportSize);

            for (Camera.Size size : lMatchedSizes)
            {
                Logger.v(TAG,"| getSupportedPictureSizes: " + size.width + " x " + size.height);
                if ((Math.min(size.height,size.height) < mSettingMaxResolution && m_cameraWidth != -1)
                        || ((m_cameraWidth < size.width || m_cameraHeight < size.height) && m_cameraWidth != -1))
                    continue;
                m_cameraWidth = size.width;
                m_cameraHeight= size.height;
                p.setPictureSize(size.width,size.height);
            }


            // Display axes are passed swapped, y as width and x as height. The size found here
            // then becomes both preview and picture size, overriding the pick above.
            Camera.Size mPreviewSize = getOptimalPreviewSize(
                    lMatchedSizes,
                    viewportSize.y,
                    viewportSize.x
            );

            if (mPreviewSize == null)
            {
                setDeviceState(DEVICE_STATE_CLOSED);
                cancelCapture(-3);
                return;
            }

            p.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            p.setPictureSize(mPreviewSize.width, mPreviewSize.height);
            m_previewWidth  = m_cameraWidth  = mPreviewSize.width;
            m_previewHeight = m_cameraHeight = mPreviewSize.height;
        }

        Logger.i(TAG, "Preview: => " + m_previewWidth + " x " + m_previewHeight);
        Logger.i(TAG, "Capture: => " + m_cameraWidth  + " x " + m_cameraHeight);

        try
        {
            // All parameters are applied in one call; a rejection releases the camera and sets
            // safe mode.
            mCamera.setParameters(p);
        }
        catch (Throwable t)
        {
            t.printStackTrace();

            mCamera.release();
            mCamera = null;
            setDeviceState(DEVICE_STATE_CLOSED);
            cancelCapture(-2);

            mSafeMode = true;
            return;
        }

        m_cameraPreview.refreshCamera(mCamera);

        // Must be set before updateCameraOrientation, which reads this camera's CameraInfo.
        mCameraId = idCam;
        boolean isRotated = updateCameraOrientation();

        try
        {
            // OPENED is set only after startPreview succeeds, so takePicture and setDevicePosition
            // stay blocked until the preview runs.
            mCamera.startPreview();
            setDeviceState(DEVICE_STATE_OPENED);
        }
        catch(Throwable t) {
            Logger.logThrowable(t);
            mCamera.release();
            mCamera = null;
            m_cameraPreview.setCamera(null);
            setDeviceState(DEVICE_STATE_CLOSED);
            cancelCapture(-1);
            mSafeMode = true;
        }

        // Reports the swap flag from updateCameraOrientation to the owner.
        m_ownerCallback.onPreviewChanges(isRotated);
    }

    private void cancelCapture(int errCode)
    {
        m_ownerCallback.cancelCapture(errCode);
    }

    /**
     * Decodes the JPEG into a Bitmap, hands it to the owner and stops the preview. If decoding
     * yields null, bmp.getWidth throws, so control lands in the catch, which reports null and sets
     * DONE.
     */
    private Camera.PictureCallback getPictureCallback()
    {
        Camera.PictureCallback pic = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                try {
                    m_ownerCallback.onCaptureStarted();
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Logger.v(TAG, "onPictureTaken: " + bmp.getWidth() + " x " + bmp.getHeight() + " " + bmp.getConfig().toString());
                    m_ownerCallback.onPictureTaken(bmp);
                    camera.stopPreview();
                } catch (Throwable t) {
                    Logger.logThrowable(t);
                    Logger.e(TAG, "Error while saving camera capture.");
                    m_ownerCallback.onPictureTaken(null);
                    setAcquireState(ACQUIRE_STATE_DONE);
                }
            }
        };
        return pic;
    }
    @Override
    public Dimension getCaptureSize()
    {
        // Both capture and preview dimensions stay -1 until acquireCamera has chosen them.
        return new Dimension(m_cameraWidth, m_cameraHeight);
    }

    @Override
    public Dimension getPreviewSize()
    {
        return new Dimension(m_previewWidth, m_previewHeight);
    }

    @Override
    public int getExifOrientation()
    {
        // Value chosen by the latest updateCameraOrientation; NORMAL before any call.
        return m_exifRotationToApply;
    }

    @Override
    public boolean supportsFlash()
    {
        // False when no camera is held or the camera lists no flash modes.
        if (mCamera == null) return false;
        Camera.Parameters p = mCamera.getParameters();
        List<String> lFlashModes = p.getSupportedFlashModes();

        // A camera without a flash may still list "off" as its only mode.
        return lFlashModes != null && !(lFlashModes.size() == 1 && Camera.Parameters.FLASH_MODE_OFF.equals(lFlashModes.get(0)));
    }

    // true if the camera was opened when onPause released it
    private boolean mWillResume = true;

    @Override
    public void onPause()
    {
        synchronized (this)
        {
            // Records whether the camera was open before releasing it, so onResume reopens only in
            // that case; the field starts true, so the first onResume opens a camera.
            mWillResume = getDeviceState() == DEVICE_STATE_OPENED;
            releaseCamera();
        }
    }

    @Override
    public void onResume()
    {
        if (!mWillResume) return;
        synchronized (this)
        {
            // Searches only when no camera is held; an exception from the search leaves camId at
            // -1, which cancels the capture with -1.
            int camId = -1;
            if (hasFrontCamera(getActivity()) && mCamera == null)
            {
                try {
                    camId = mDevicePosition == AVCaptureDevicePositionFront ? findFrontFacingCamera() : findBackFacingCamera();
                } catch(Throwable t1) {}
            }
            if (camId == -1)
            {
                Logger.e(TAG, "Cannot capture: the phone does not have a front camera!");
                cancelCapture(-1);
            }
            else
            {
                releaseCamera();
                acquireCamera(camId);
            }
        }
    }

    private void takePictureUnsafe()
    {
        // Called only from takePicture while mInputLock is held.
        playCaptureAudioFx();
        try
        {
            setAcquireState(ACQUIRE_STATE_START);
            Logger.d(TAG, "** takePictureUnsafe **");
            // Refreshes orientation first, so the EXIF value and preview dimensions match the
            // display rotation at the moment of capture.
            updateCameraOrientation();
            // Only the JPEG callback is given; the shutter, raw and postview callbacks are null.
            mCamera.takePicture(null, null, null, m_pictureCallback);
        }
        catch(Throwable t)
        {
            setAcquireState(ACQUIRE_STATE_IDLE);
            cancelCapture(-1);
            Logger.logThrowable(t);
        }
    }

    /**
     * Shared by takePicture and setDevicePosition, so a capture and a camera switch never run at
     * the same time.
     */
    final private Lock mInputLock = new ReentrantLock();

    @Override
    public void takePicture()
    {
        // Returns silently unless the camera is OPENED, a camera is held and no capture is
        // pending.
        if (getDeviceState() != DEVICE_STATE_OPENED) return;

        if (mCamera == null || mAcquireState != ACQUIRE_STATE_IDLE) return;
        mInputLock.lock();
        try {
            takePictureUnsafe();
        }
        catch (Throwable t) {}
        finally
        {
            mInputLock.unlock();
        }
    }

    @Override
    public int getDevicePosition()
    {
        return mDevicePosition;
    }

    @Override
    public int setFlashMode(int flashMode)
    {
        synchronized (this)
        {
            return 0;
        }
    }

    @Override
    public int getNumberOfCameras()
    {
        return Camera.getNumberOfCameras();
    }

    private void setDevicePositionUnsafe(int position)
    {
        releaseCamera();
        acquireCamera((position == AVCaptureDevicePositionBack) ? findBackFacingCamera() : findFrontFacingCamera());
        // Set after acquiring, so it reflects the requested position even when the search found no
        // camera of that facing.
        mDevicePosition = position;
    }

    @Override
    public int setDevicePosition(int position)
    {
        // Returns -1 without switching unless OPENED; otherwise returns 0, with open failures
        // reported through cancelCapture instead.
        if (getDeviceState() != DEVICE_STATE_OPENED) return -1;
        mInputLock.lock();
        try  {
            setDevicePositionUnsafe(position);
        }
        finally
        {
            mInputLock.unlock();
        }
        return 0;
    }
}
