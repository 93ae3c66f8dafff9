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
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.welbelio.sdk.R;
import com.wellevex.lib.camera.AutoFitTextureView;
import com.wellevex.lib.camera.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /** The camera HAL's format of JPEG output (what ImageFormat.JPEG is listed under). */
    private static final int HAL_BLOB = 0x21;

    /** jniCapturePhoto as the game calls it: CaptureActivity started for result with EXTRA_OUTPUT. */
    private static Intent capturePhoto(Activity main) {
        LuaCameraBindings.jniSetPhotoParameters("{\"Camera.Title\":\"Smile\",\"Camera.Resolution\":1024,\"Camera.FileName\":\"shot.jpg\"}");
        assertTrue(LuaCameraBindings.jniCapturePhoto());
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

        CaptureActivity noOutput = Robolectric.buildActivity(CaptureActivity.class).create().get();
        assertTrue(noOutput.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noOutput).getResultCode());

        // The device has no camera: the Camera2 back end cannot open one (-100), result code 1.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        assertTrue(capture.isFinishing());
        assertEquals(1, shadowOf(capture).getResultCode());
        shadowOf(main).receiveResult(request, 1, null);
        assertEquals("error", LuaCameraBindings.jniGetLastCapturePath());
        assertFalse(LuaCameraBindings.jniIsCapturing());
    }

    @Test
    public void captureScreenOpensCamera2PreviewAndCloses() {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(front);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_BLOB, new Size(1280, 720)).addOutputSize(new Size(1280, 720))
                .addOutputSize(HAL_BLOB, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
        shadowOf(main.getSystemService(CameraManager.class)).addCamera("1", front);

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, capturePhoto(main)).setup().get();
        assertFalse(capture.isFinishing());
        assertEquals("Smile", ((TextView) capture.findViewById(R.id.activity_capture_title)).getText().toString());

        // The Camera2 back end owns the layout's texture view; Robolectric draws no texture, so its
        // arrival is played here. The preview then starts at 640x480 (the only size within 1024)
        // and the view covers the container in portrait 3:4.
        AutoFitTextureView texture = (AutoFitTextureView) capture.findViewById(R.id.activity_capture_texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        ShadowLooper.idleMainLooper();
        View container = capture.findViewById(R.id.activity_capture_preview);
        assertEquals(480.0 / 640, (double) texture.getWidth() / texture.getHeight(), 0.01);
        assertTrue(texture.getWidth() >= container.getWidth() && texture.getHeight() >= container.getHeight());

        // After the input delay the shot is requested from the capture session; Robolectric's
        // camera never delivers the JPEG, so the capture screen stays until closed.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View shoot = capture.findViewById(R.id.activity_capture_shoot_btn);
        assertTrue(shoot.performClick());
        assertFalse(shoot.hasOnClickListeners());
        assertFalse(capture.isFinishing());
        capture.findViewById(R.id.activity_capture_cancel_btn).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }

    @Test
    public void okResultIsRotatedIntoCaptureJpg() throws Exception {
        WelbeLioActivityGoogleplay main = AppLauncher.launch();
        Intent request = capturePhoto(main);
        File pending = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(pending);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(pending.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        String path = LuaCameraBindings.jniGetLastCapturePath();
        assertTrue(path.endsWith("capture.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        assertFalse(pending.exists());

        Intent again = capturePhoto(main);
        shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertEquals("", LuaCameraBindings.jniGetLastCapturePath());
    }
}
