/*
 * Drives Camera2 capture for CaptureActivity. onInit wires the texture view, onResume opens the
 * camera for the current position, and the preview session starts once both the camera and the
 * texture exist. Opening, session setup and still capture complete asynchronously, so each
 * callback first checks that its open request or camera is still current, and releaseCamera
 * returns everything to the closed state. Preview and JPEG sizes are chosen after opening from the
 * screen shape and the owner's resolution; a still picture arrives through the ImageReader, is
 * decoded to a Bitmap and handed to the owner, and failures reach the owner through cancelCapture.
 */
package com.wellevex.lib.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.welbelio.sdk.R;
import com.wellevex.lib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera2 back end. Every camera callback is delivered on the main thread, as the old API does for
 * CameraAPIImplV1, because CaptureActivity changes its views from them. The camera is opened on
 * resume; the preview starts once both the camera and the texture of the AutoFitTextureView are
 * there.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CameraAPIImplV2 extends CameraAPI
{
    private final static String TAG = "CameraAPIImplV2";

    /**
     * Maps a Display rotation constant to degrees for updateCameraOrientation; the four entries
     * cover every value getRotation returns.
     */
    private final static SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * mDeviceState goes from CLOSED to OPENING in acquireCamera, to OPENED only once the preview's
     * repeating request runs, and back to CLOSED in releaseCamera or after a failed open.
     */
    private static final int DEVICE_STATE_CLOSED    = 0;
    private static final int DEVICE_STATE_OPENING   = 1;
    private static final int DEVICE_STATE_OPENED    = 2;

    /**
     * Ratios within 0.05 count as the same shape in getOptimalSize; a size with a side under 300
     * is never chosen as the shared preview and capture size.
     */
    private final static double ASPECT_RATIO_TOLERANCE = 0.05;
    private final static int MIN_RESOLUTION = 300;

    /**
     * openCamera, the capture session, the capture and the ImageReader all deliver through this
     * main-looper handler, so all fields below are touched from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AutoFitTextureView m_textureView;
    private SurfaceTexture m_surfaceTexture;
    private CameraManager m_manager;
    private CameraCharacteristics m_characteristics;
    /**
     * The callback of the openCamera call in flight; a callback that no longer matches belongs to
     * an open that was released, and it closes its camera.
     */
    private CameraDevice.StateCallback m_pendingOpen;
    private CameraDevice m_camera;
    private CameraCaptureSession m_session;
    private CaptureRequest.Builder m_previewRequest;
    private ImageReader m_imageReader;
    /**
     * Chosen sizes; they stay -1 until chooseSizes runs, and getPreviewSize and getCaptureSize
     * report -1 until then.
     */
    private int m_cameraWidth = -1;
    private int m_cameraHeight = -1;
    private int m_previewWidth = -1;
    private int m_previewHeight = -1;
    /**
     * 2 selects the front camera and 1 the back one, as in CameraAPIImplV1.
     */
    private int mDevicePosition = AVCaptureDevicePositionFront;
    /**
     * Written by updateCameraOrientation both when the preview starts and just before each
     * capture; read through getExifOrientation.
     */
    private int m_exifRotationToApply = ExifInterface.ORIENTATION_NORMAL;
    private int mDeviceState = DEVICE_STATE_CLOSED;
    /**
     * Set from takePicture until onPictureAvailable finishes, the capture request fails or the
     * camera is released, so a second tap is ignored meanwhile.
     */
    private boolean mCapturing = false;
    // true if the camera was open (or opening) when onPause released it
    private boolean mWillResume = true;

    @Override
    public View onInit(CaptureActivity activity, CameraPictureCallback callback)
    {
        super.onInit(activity, callback);

        m_manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // The layout must hold an AutoFitTextureView with this id.
        m_textureView = (AutoFitTextureView) activity.findViewById(R.id.activity_capture_texture);
        m_textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                m_surfaceTexture = surface;
                // The texture may come before or after the camera opens; startPreview returns
                // early until both are there.
                startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the view release the SurfaceTexture; clearing the field
                // keeps startPreview from using it afterwards.
                m_surfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        return m_textureView;
    }

    private void cancelCapture(int errCode)
    {
        m_ownerCallback.cancelCapture(errCode);
    }

    /**
     * The camera facing the position, else the first camera (the position then follows its
     * facing), or null when the device has none.
     */
    private String findCamera(int position) throws CameraAccessException
    {
        // Any position other than back asks for the front lens.
        int facing = position == AVCaptureDevicePositionBack ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        String[] ids = m_manager.getCameraIdList();
        for (String id : ids) {
            Integer lensFacing = m_manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING may be null, so it is checked before unboxing; a match keeps the
            // position as asked.
            if (lensFacing != null && lensFacing == facing) {
                mDevicePosition = position;
                return id;
            }
        }
        // With no lens facing the asked side, the first id is used; asking for front on a device
        // with only a back camera opens the back one and sets the position to back.
        if (ids.length == 0) return null;
        Integer lensFacing = m_manager.getCameraCharacteristics(ids[0]).get(CameraCharacteristics.LENS_FACING);
        mDevicePosition = (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) ? AVCaptureDevicePositionBack : AVCaptureDevicePositionFront;
        return ids[0];
    }

    private void acquireCamera(int position)
    {
        // A second open while one is opening or open is ignored; onResume and setDevicePosition
        // rely on this.
        if (mDeviceState != DEVICE_STATE_CLOSED) return; // camera already acquired
        mDeviceState = DEVICE_STATE_OPENING;

        CameraDevice.StateCallback openCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // releaseCamera clears m_pendingOpen, so a camera that finishes opening after a
                // pause or a switch is closed here instead of kept.
                if (m_pendingOpen != this) { // released while opening
                    camera.close();
                    return;
                }
                m_pendingOpen = null;
                m_camera = camera;
                onCameraOpened();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                // Only a current camera or open request triggers a release; a stale one is just
                // closed. A disconnect releases without telling the owner, while an error also
                // cancels the capture.
                if (m_pendingOpen == this || m_camera == camera) releaseCamera();
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                Logger.e(TAG, "Camera error " + error);
                camera.close();
                if (m_pendingOpen == this || m_camera == camera) {
                    releaseCamera();
                    cancelCapture(-100);
                }
            }
        };
        try {
            String cameraId = findCamera(position);
            if (cameraId != null) {
                m_characteristics = m_manager.getCameraCharacteristics(cameraId);
                // Set before openCamera so that the callback, delivered later on mHandler, can
                // recognise itself as current.
                m_pendingOpen = openCallback;
                m_manager.openCamera(cameraId, openCallback, mHandler);
                return;
            }
            Logger.e(TAG, "Cannot capture: the device has no camera.");
        } catch (Throwable t) {
            Logger.logThrowable(t);
        }
        // Reached when the device has no camera or a camera call threw: the state returns to
        // closed so a later acquireCamera can try again, and the owner is told through
        // cancelCapture.
        m_pendingOpen = null;
        mDeviceState = DEVICE_STATE_CLOSED;
        cancelCapture(-100);
    }

    private void onCameraOpened()
    {
        StreamConfigurationMap map = m_characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Sizes must be known before the ImageReader and the preview buffer are set up; a missing
        // configuration map or an empty size list releases the camera.
        if (map == null || !chooseSizes(map.getOutputSizes(SurfaceTexture.class), map.getOutputSizes(ImageFormat.JPEG)))
        {
            releaseCamera();
            cancelCapture(-3);
            return;
        }
        Logger.i(TAG, "Preview: => " + m_previewWidth + " x " + m_previewHeight);
        Logger.i(TAG, "Capture: => " + m_cameraWidth  + " x " + m_cameraHeight);

        // maxImages 2 lets the reader hold two JPEGs; onPictureAvailable takes the latest one and
        // closes it.
        m_imageReader = ImageReader.newInstance(m_cameraWidth, m_cameraHeight, ImageFormat.JPEG, 2);
        m_imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                onPictureAvailable(reader);
            }
        }, mHandler);
        // If the texture is already available the session starts now; otherwise
        // onSurfaceTextureAvailable starts it.
        startPreview();
    }

    /**
     * As CameraAPIImplV1: sizes that are both JPEG and preview sizes, with both sides between 300
     * and the preferred resolution, are used for both when there are any, the one nearest the
     * screen's shape and width. Otherwise the preview takes the nearest size within the resolution
     * and the capture the JPEG size nearest the preview.
     */
    private boolean chooseSizes(Size[] previewSizes, Size[] jpegSizes)
    {
        if (previewSizes == null || previewSizes.length == 0 || jpegSizes == null || jpegSizes.length == 0) return false;

        // The owner's resolution caps both sides of a preview size. The screen is taken by its
        // long and short sides, so the target ratio is at least 1 whatever the rotation.
        int maxResolution = m_ownerCallback.getResolution();
        Point viewportSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(viewportSize);
        int longSide = Math.max(viewportSize.x, viewportSize.y);
        int shortSide = Math.min(viewportSize.x, viewportSize.y);

        List<Size> matched = new ArrayList<Size>();
        List<Size> withinMax = new ArrayList<Size>();
        List<Size> jpegs = Arrays.asList(jpegSizes);
        // With a cap of 1920, a 1280x720 preview size that is also a JPEG size goes to matched,
        // 4000x3000 is skipped, and 320x240 never reaches matched because 240 is under 300.
        for (Size s : previewSizes) {
            if (s.getWidth() > maxResolution || s.getHeight() > maxResolution) continue;
            withinMax.add(s);
            if (s.getWidth() >= MIN_RESOLUTION && s.getHeight() >= MIN_RESOLUTION && jpegs.contains(s)) {
                matched.add(s);
            }
        }

        Size preview;
        Size capture;
        if (!matched.isEmpty()) {
            // The target is the long-to-short ratio and the short side as height: on a 1920x1080
            // screen that is 1.78 and 1080, so 1920x1080 beats 1280x720 on height.
            preview = capture = getOptimalSize(matched, (double) longSide / shortSide, shortSide);
        } else {
            // If nothing is within the cap, every preview size is a candidate. The capture then
            // targets the preview's own ratio and height, so the JPEG keeps the preview's shape
            // where a size allows.
            preview = getOptimalSize(withinMax.isEmpty() ? Arrays.asList(previewSizes) : withinMax, (double) longSide / shortSide, shortSide);
            capture = getOptimalSize(jpegs, (double) preview.getWidth() / preview.getHeight(), preview.getHeight());
        }
        m_previewWidth = preview.getWidth();
        m_previewHeight = preview.getHeight();
        m_cameraWidth = capture.getWidth();
        m_cameraHeight = capture.getHeight();
        return true;
    }

    /**
     * The size within 0.05 of the ratio whose height is nearest targetHeight; if none is, the
     * nearest height whatever the ratio.
     */
    private static Size getOptimalSize(List<Size> sizes, double targetRatio, int targetHeight)
    {
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            // Within the tolerance, the first size with the smallest height gap wins, because ties
            // use a strict less-than.
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_RATIO_TOLERANCE) continue;
            if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }
        // The second pass ignores ratio and runs only when no size fits the tolerance; minDiff is
        // then still MAX_VALUE, so any size can win. An empty list returns null.
        if (optimalSize == null) {
            for (Size size : sizes) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Runs when the camera opens and when the texture becomes available; the session is created
     * by whichever comes last.
     */
    private void startPreview()
    {
        if (m_camera == null || m_surfaceTexture == null || m_session != null) return;
        try {
            // The preview stream takes its size from the texture's buffer size, which is set
            // before the session is created.
            m_surfaceTexture.setDefaultBufferSize(m_previewWidth, m_previewHeight);
            Surface surface = new Surface(m_surfaceTexture);
            m_previewRequest = m_camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            m_previewRequest.addTarget(surface);
            setAutoFocus(m_previewRequest);
            // Kept for the callbacks: a session configured for a camera that was released or
            // replaced meanwhile is closed instead of used.
            final CameraDevice camera = m_camera;
            // The preview surface and the reader's surface are both outputs of this one session,
            // so takePicture captures into the reader without reconfiguring.
            m_camera.createCaptureSession(Arrays.asList(surface, m_imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            if (m_camera != camera) { // released meanwhile
                                session.close();
                                return;
                            }
                            onSessionConfigured(session);
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            if (m_camera != camera) return;
                            releaseCamera();
                            cancelCapture(-1);
                        }
                    }, mHandler);
        } catch (Throwable t) {
            Logger.logThrowable(t);
            releaseCamera();
            cancelCapture(-1);
        }
    }

    private void onSessionConfigured(CameraCaptureSession session)
    {
        m_session = session;
        try {
            // Repeating the preview request keeps frames flowing to the texture; no per-frame
            // callback is needed.
            m_session.setRepeatingRequest(m_previewRequest.build(), null, mHandler);
        } catch (Throwable t) {
            Logger.logThrowable(t);
            releaseCamera();
            cancelCapture(-1);
            return;
        }
        // OPENED is set only here, so takePicture and setDevicePosition stay refused until the
        // preview runs.
        mDeviceState = DEVICE_STATE_OPENED;
        // The owner is told whether the display is upright, using the orientation just computed.
        m_ownerCallback.onPreviewChanges(updateCameraOrientation());
    }

    private void setAutoFocus(CaptureRequest.Builder builder)
    {
        // Continuous-picture autofocus is used when the camera lists it; otherwise the template's
        // own AF mode stays.
        int[] afModes = m_characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes == null) return;
        for (int mode : afModes) {
            if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, mode);
                return;
            }
        }
    }

    /**
     * Works out the EXIF value as CameraAPIImplV1 does from the sensor orientation and the display
     * rotation. Returns true when the display is upright, where the sensor's landscape image shows
     * rotated.
     */
    private boolean updateCameraOrientation()
    {
        Integer sensor = m_characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = m_characteristics.get(CameraCharacteristics.LENS_FACING);
        int sensorOrientation = sensor == null ? 0 : sensor;
        // For a back camera with sensor 90 and display rotation 90, displayOrientation is (90 - 90
        // + 360) % 360 = 0. For a front camera with sensor 270 at rotation 0, it is (360 - 270) %
        // 360 = 90.
        int degrees = ORIENTATIONS.get(getActivity().getWindowManager().getDefaultDisplay().getRotation());
        int displayOrientation;
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            displayOrientation = (360 - (sensorOrientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (sensorOrientation - degrees + 360) % 360;
        }

        // Only these sensor and display pairs get a flip: the front camera at sensor 270 and
        // rotation 0 gives display 90 and so FLIP_VERTICAL, while every other pair is NORMAL.
        if (sensorOrientation == 90 && displayOrientation == 90) {
            m_exifRotationToApply = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
        } else if (sensorOrientation == 270 && (displayOrientation == 90 || displayOrientation == 270)) {
            m_exifRotationToApply = ExifInterface.ORIENTATION_FLIP_VERTICAL;
        } else {
            m_exifRotationToApply = ExifInterface.ORIENTATION_NORMAL;
        }
        return degrees == 0 || degrees == 180;
    }

    private void releaseCamera()
    {
        // Clearing m_pendingOpen first makes any open still in flight close its camera when it
        // completes. The session, camera and reader are closed in that order and each field is
        // nulled, so a repeated call does nothing more.
        m_pendingOpen = null;
        mCapturing = false;
        if (m_session != null) {
            m_session.close();
            m_session = null;
        }
        if (m_camera != null) {
            m_camera.close();
            m_camera = null;
        }
        if (m_imageReader != null) {
            m_imageReader.close();
            m_imageReader = null;
        }
        mDeviceState = DEVICE_STATE_CLOSED;
    }

    private void onPictureAvailable(ImageReader reader)
    {
        Image image = null;
        try {
            // The owner hears that the capture started only once the image is here, just before
            // decoding.
            image = reader.acquireLatestImage();
            m_ownerCallback.onCaptureStarted();
            // A JPEG image has a single plane holding the compressed bytes; they are copied out
            // before the image is closed in finally.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // decodeByteArray returns null for undecodable data; the getWidth below then throws
            // and the catch delivers null instead.
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Logger.v(TAG, "onPictureTaken: " + bmp.getWidth() + " x " + bmp.getHeight());
            m_ownerCallback.onPictureTaken(bmp);
            // Preview is stopped only after the bitmap has been handed to the owner.
            if (m_session != null) m_session.stopRepeating();
        } catch (Throwable t) {
            Logger.logThrowable(t);
            Logger.e(TAG, "Error while saving camera capture.");
            m_ownerCallback.onPictureTaken(null);
        } finally {
            // Runs on every path, so the reader's slot is freed and the next takePicture is
            // accepted.
            mCapturing = false;
            if (image != null) image.close();
        }
    }

    @Override
    public void takePicture()
    {
        // Ignored unless the preview runs and no capture is pending.
        if (mDeviceState != DEVICE_STATE_OPENED || mCapturing) return;
        mCapturing = true;
        playCaptureAudioFx();
        try {
            Logger.d(TAG, "** takePicture **");
            // Recomputes orientation so the EXIF value matches the rotation at the moment of
            // capture.
            updateCameraOrientation();
            CaptureRequest.Builder builder = m_camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(m_imageReader.getSurface());
            // JPEG_QUALITY takes a byte; 100 is the highest quality.
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            setAutoFocus(builder);
            // No capture callback is given: the picture arrives through the ImageReader listener,
            // which calls onPictureAvailable.
            m_session.capture(builder.build(), null, mHandler);
        } catch (Throwable t) {
            // No image will arrive to reset the flag, so it is reset here.
            mCapturing = false;
            Logger.logThrowable(t);
            cancelCapture(-1);
        }
    }

    @Override
    public void onPause()
    {
        mWillResume = mDeviceState != DEVICE_STATE_CLOSED;
        releaseCamera();
    }

    @Override
    public void onResume()
    {
        // mWillResume starts true, so the first onResume opens the camera; after a pause the
        // camera reopens at the last position only if onPause found one open or opening.
        if (!mWillResume || mDeviceState != DEVICE_STATE_CLOSED) return;
        acquireCamera(mDevicePosition);
    }

    @Override
    public int setDevicePosition(int position)
    {
        // Switching is refused, with -1, unless a camera is currently open.
        if (mDeviceState != DEVICE_STATE_OPENED) return -1;
        // The old camera is released first, so acquireCamera starts from CLOSED; it may fall back
        // to another lens, which getDevicePosition then reports.
        releaseCamera();
        acquireCamera(position);
        return 0;
    }

    @Override
    public int getDevicePosition()
    {
        return mDevicePosition;
    }

    @Override
    public int getNumberOfCameras()
    {
        try {
            // Counts every camera id whatever its facing, and 0 when the list cannot be read.
            return m_manager.getCameraIdList().length;
        } catch (Throwable t) {
            Logger.logThrowable(t);
            return 0;
        }
    }

    @Override
    public boolean supportsFlash()
    {
        // Reported false while no camera is open.
        Boolean flash = m_camera == null ? null : m_characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        return flash != null && flash;
    }

    @Override
    public int setFlashMode(int flashMode)
    {
        return 0;
    }

    @Override
    public Dimension getPreviewSize()
    {
        return new Dimension(m_previewWidth, m_previewHeight);
    }

    @Override
    public Dimension getCaptureSize()
    {
        return new Dimension(m_cameraWidth, m_cameraHeight);
    }

    @Override
    public int getExifOrientation()
    {
        return m_exifRotationToApply;
    }
}
