/*
 * Drives the game's photo capture from the jni calls through CaptureActivity and back to the main
 * activity's result handling, on a simulated device. The main activity is launched, and
 * capturePhoto sets the photo parameters and asks for a capture, which starts CaptureActivity for
 * a result with an output file. openCaptureScreen adds a front Camera2 camera and brings the
 * screen to a running preview. takePicture then feeds a JPEG through the back end's ImageReader,
 * and a second tap accepts the shot. Static test state (the blacklist flag, JpegFrame.jpeg,
 * RefusingCamera.refused and last) lasts across tests, so each test sets what it relies on before
 * using it.
 */
package com.wellevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.welbelio.sdk.R;
import com.wellevex.lib.camera.AutoFitTextureView;
import com.wellevex.lib.camera.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /** The camera HAL's format of JPEG output (what ImageFormat.JPEG is listed under). */
    private static final int HAL_BLOB = 0x21;

    /** The blacklist answer stays in a static for the process; each test is a new device. */
    @Before
    public void newDevice() {
        ReflectionHelpers.setStaticField(CaptureActivity.class, "mBlackListed", false);
    }

    /** jniCapturePhoto as the game calls it: CaptureActivity started for result with EXTRA_OUTPUT. */
    private static Intent capturePhoto(Activity main) {
        // These values are the ones later checks rely on: the title shown on the capture screen,
        // the 1024 cap that leaves only 640x480 for the preview, and the 0.85 compression whose
        // JPEG table is read in okResultIsRotatedIntoCaptureJpg.
        LuaCameraBindings.jniSetPhotoParameters("{\"Camera.Title\":\"Smile\",\"Camera.Resolution\":1024,\"Camera.FileName\":\"shot.jpg\",\"Camera.JpegCompression\":0.85}");
        assertTrue(LuaCameraBindings.jniCapturePhoto());
        // Reading the next started activity takes it off the queue, so each call sees the start
        // made by its own capture request.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertNotNull(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(LuaCameraBindings.jniIsCapturing());
        return started.intent;
    }

    @Test
    public void captureWithoutOutputOrCameraFails() {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        Intent request = capturePhoto(main);

        // Built with no intent at all, so there is no EXTRA_OUTPUT; the screen is expected to
        // finish on create with RESULT_CANCELED rather than open a camera.
        CaptureActivity noOutput = Robolectric.buildActivity(CaptureActivity.class).create().get();
        assertTrue(noOutput.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noOutput).getResultCode());

        // The device has no camera: the Camera2 back end cannot open one (-100), result code 1.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        assertTrue(capture.isFinishing());
        assertEquals(1, shadowOf(capture).getResultCode());
        // Code 1 is handed back to the main activity as the game would receive it; the binding is
        // expected to report "error" and stop capturing, unlike a cancel, which reports an empty
        // path.
        shadowOf(main).receiveResult(request, 1, null);
        assertEquals("error", LuaCameraBindings.jniGetLastCapturePath());
        assertFalse(LuaCameraBindings.jniIsCapturing());
    }

    /** A front camera with two sizes; the capture screen opened on it with its preview started. */
    private static CaptureActivity openCaptureScreen(WelbeLioActivityGoogleplay main) {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(front);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Each size is listed twice, once under the JPEG format and once under the builder's
        // default format, so both still capture and the preview can use it.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_BLOB, new Size(1280, 720)).addOutputSize(new Size(1280, 720))
                .addOutputSize(HAL_BLOB, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
        // Camera id "1" is the only camera the CameraManager knows, so the Camera2 back end opens
        // it.
        shadowOf(main.getSystemService(CameraManager.class)).addCamera("1", front);

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, capturePhoto(main)).setup().get();
        // The Camera2 back end owns the layout's texture view; Robolectric draws no texture, so its
        // arrival is played here. The controls answer after the input delay.
        AutoFitTextureView texture = (AutoFitTextureView) capture.findViewById(R.id.activity_capture_texture);
        // The 320x470 size is the texture size reported to the back end; the preview size chosen
        // from it is checked in captureScreenOpensCamera2PreviewAndCloses.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return capture;
    }

    @Test
    public void captureScreenOpensCamera2PreviewAndCloses() {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        CaptureActivity capture = openCaptureScreen(main);
        assertFalse(capture.isFinishing());
        assertEquals("Smile", ((TextView) capture.findViewById(R.id.activity_capture_title)).getText().toString());

        // The preview runs at 640x480 (the only size within 1024) and covers the container in
        // portrait 3:4.
        View texture = capture.findViewById(R.id.activity_capture_texture);
        View container = capture.findViewById(R.id.activity_capture_preview);
        // With the sensor turned 270 degrees, the 640x480 output stands on its side in portrait,
        // so width over height is expected to be 480/640 = 0.75.
        assertEquals(480.0 / 640, (double) texture.getWidth() / texture.getHeight(), 0.01);
        // Both sides at least as large as the container means the preview fills it and is cropped,
        // not letterboxed.
        assertTrue(texture.getWidth() >= container.getWidth() && texture.getHeight() >= container.getHeight());

        // Cancel ends the screen with RESULT_CANCELED, the same code as a capture with no output
        // file.
        capture.findViewById(R.id.activity_capture_cancel_btn).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }

    /** Robolectric's ImageReader images have no planes: this one holds the JPEG the camera wrote. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Set by takePicture before the shot and shared by every frame, so each image the reader
         * makes carries the same JPEG.
         */
        static byte[] jpeg;
        /**
         * The framework SurfaceImage this shadow stands for; the plane's inner-class constructor
         * needs it as its enclosing instance.
         */
        @RealObject Object image;

        /**
         * Called when the image's planes are first read; it returns one plane instead of the
         * native planes, since JPEG output has a single plane.
         */
        @Implementation
        protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
            // SurfacePlane is a hidden nested class, so it is reached by name and built by
            // reflection.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] result = (Object[]) Array.newInstance(plane, 1);
            // The arguments are the enclosing image, a row stride and pixel stride of 0, and the
            // JPEG bytes wrapped without copying.
            result[0] = ReflectionHelpers.callConstructor(plane, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg)));
            return result;
        }
    }

    /** Takes a picture on the capture screen; returns the shoot button, which then accepts it. */
    private static View takePicture(CaptureActivity capture) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Any decodable JPEG works here; a blank 64x48 bitmap at quality 90 keeps it small.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JpegFrame.jpeg = jpeg.toByteArray();

        // The shot is requested from the capture session; the camera's JPEG then reaches the back
        // end's image reader.
        View shoot = capture.findViewById(R.id.activity_capture_shoot_btn);
        assertTrue(shoot.performClick());
        // While the shot is in progress the button has no click listener, so another tap does
        // nothing until the image has arrived.
        assertFalse(shoot.hasOnClickListeners());
        // The private field names m_CameraApi and m_imageReader are read by reflection; renaming
        // either breaks this helper.
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "m_CameraApi"), "m_imageReader");
        // Locking and posting a canvas on the reader's surface gives it a frame, which makes an
        // image available; idling the looper then delivers that image to the back end.
        reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));
        ShadowLooper.idleMainLooper();
        return shoot;
    }

    @Test
    @Config(shadows = JpegFrame.class)
    public void takenPictureIsAcceptedByTheNextShot() throws Exception {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        CaptureActivity capture = openCaptureScreen(main);
        View shoot = takePicture(capture);

        // After the image arrives, the screen stays open and the shoot button is shown again to
        // accept the picture.
        assertFalse(capture.isFinishing());
        assertTrue(shoot.isShown());
        assertTrue(shoot.performClick());
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Accepting writes the picture to the EXTRA_OUTPUT path from the request, so that file
        // must exist and not be empty.
        assertTrue(new File(((Uri) capture.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).length() > 0);
    }

    @Test
    @Config(shadows = JpegFrame.class)
    public void pictureThatCannotBeWrittenFailsTheCapture() {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        CaptureActivity capture = openCaptureScreen(main);
        View shoot = takePicture(capture);
        // A compression above 1.0 is a JPEG quality above 100, which the encoder refuses.
        LuaCameraBindings.jniSetPhotoParameters("{\"Camera.JpegCompression\":1.5}");

        // Accepting now fails while writing, and the screen finishes with code 1, the same code
        // used when no camera can be opened.
        assertTrue(shoot.performClick());
        assertTrue(capture.isFinishing());
        assertEquals(1, shadowOf(capture).getResultCode());
    }

    /** A camera whose driver refuses one step; it records the camera that last took a call. */
    @Implements(Camera.class)
    public static class RefusingCamera extends ShadowCamera {
        /**
         * The name of the step that throws, "setParameters" or "startPreview"; any other value,
         * including null, lets every call through.
         */
        static String refused;
        /**
         * The shadow of the camera that last got one of these calls, kept so the test can check
         * that the failing camera was released.
         */
        static RefusingCamera last;

        @Override
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Recorded before the throw, so the camera that refused is the one later checked.
            last = this;
            if ("setParameters".equals(refused)) throw new RuntimeException("setParameters failed");
            // Steps that are not refused behave as ShadowCamera normally does.
            super.setParameters(parameters);
        }

        @Override
        @Implementation
        protected void startPreview() {
            last = this;
            if ("startPreview".equals(refused)) throw new RuntimeException("startPreview failed");
            super.startPreview();
        }
    }

    @Test
    @Config(shadows = RefusingCamera.class)
    public void legacyCameraThatRefusesToStartIsReleased() {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        // A camera without a Camera2 hardware level puts the capture screen on the Camera 1 back end.
        shadowOf(main.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The Camera 1 back end looks for a front camera, so camera 0 is described as front-facing
        // and the front camera feature is turned on.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(main.getPackageManager()).setSystemFeature("android.hardware.camera.front", true);
        Intent request = capturePhoto(main);

        // Each pass refuses one step and opens a new capture screen with the same request; in both
        // cases the screen must finish and the camera must be released.
        for (String step : new String[] {"setParameters", "startPreview"}) {
            RefusingCamera.refused = step;
            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
            assertTrue(step, capture.isFinishing());
            assertTrue(step, RefusingCamera.last.isReleased());
        }
    }

    @Test
    public void okResultIsRotatedIntoCaptureJpg() throws Exception {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        Intent request = capturePhoto(main);
        // The capture writes to the EXTRA_OUTPUT file; the test writes that file itself, as a
        // camera app would.
        File pending = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(pending);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The EXIF orientation says to turn the 40x20 picture by 90 degrees, so the saved result
        // is expected to be 20x40.
        ExifInterface exif = new ExifInterface(pending.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The rotated file is kept so the truncated case below can reuse its headers.
        byte[] rotated = Files.readAllBytes(pending.toPath());

        // On RESULT_OK the binding reads the pending file, turns it upright, saves capture.jpg and
        // deletes the pending file.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        String path = LuaCameraBindings.jniGetLastCapturePath();
        assertTrue(path.endsWith("capture.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        // Camera.JpegCompression 0.85 is quality 85, whose first luminance step is 5 (0 gives 255).
        byte[] written = Files.readAllBytes(new File(path).toPath());
        // The search starts after the two start-of-image bytes and looks for the JPEG quantization
        // table marker (FF DB); the first table entry follows two length bytes and one table-id
        // byte, at offset 5.
        int table = 2;
        while ((written[table] & 0xFF) != 0xFF || (written[table + 1] & 0xFF) != 0xDB) table++;
        // With the standard table scaling, quality 85 scales the base table by 200 - 2*85 = 30
        // percent, so the first entry 16 becomes (16*30 + 50)/100 = 5.
        assertEquals(5, written[table + 5]);
        assertFalse(pending.exists());

        Intent again = capturePhoto(main);
        shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null);
        // A cancelled capture clears the last path to "", unlike the "error" given for result code
        // 1.
        assertEquals("", LuaCameraBindings.jniGetLastCapturePath());

        // The same rotated photo with its image data cut off cannot be decoded: nothing is saved.
        Intent cut = capturePhoto(main);
        // The start-of-scan marker (FF DA) begins the image data; everything before it is headers.
        int scan = 2;
        while ((rotated[scan] & 0xFF) != 0xFF || (rotated[scan + 1] & 0xFF) != 0xDA) scan++;
        FileOutputStream headers = new FileOutputStream(pending);
        headers.write(rotated, 0, scan);
        // The end-of-image marker closes the file, so it is well formed but has no pixel data to
        // decode.
        headers.write(new byte[] {(byte) 0xFF, (byte) 0xD9});
        headers.close();
        shadowOf(main).receiveResult(cut, Activity.RESULT_OK, null);
        assertEquals("", LuaCameraBindings.jniGetLastCapturePath());
        // The pending file is deleted whether or not the photo could be saved.
        assertFalse(pending.exists());
    }
}
