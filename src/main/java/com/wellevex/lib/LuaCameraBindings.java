/*
 * Runs a photo capture for native callers and stores where the result ends up. jniCapturePhoto
 * clears leftovers, reserves a temp JPEG under the cache directory's Images folder, records that
 * path in shared preferences as pending, and launches CaptureActivity for a result. When that
 * result reaches onActivityResult, the pending path is read back and the image is rotated by its
 * EXIF orientation (or copied) into capture.jpg, whose path is saved as the last capture. Callers
 * poll jniIsCapturing and then read jniGetLastCapturePath. Photo parameters are a JSON object set
 * through jniSetPhotoParameters and read by typed getters that fall back to defaults. init must
 * run before any capture, since the launch and both file paths use s_activity.
 */
package com.wellevex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.wellevex.lib.camera.CaptureActivity;
import com.wellevex.lib.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class LuaCameraBindings {

    /**
     * Request code passed to startActivityForResult. onActivityResult acts only on results
     * carrying it and returns false for any other code, so the host can route those elsewhere.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 51809;
    /**
     * Preference key for the temp file path while a capture is in flight. jniCapturePhoto sets it,
     * onActivityResult removes it, and cleanUpTempFiles deletes the file it names.
     */
    private static final String SETTING_PENDING_CAPTURE_PATH = "pendingCapturePath";
    /**
     * Preference key for the outcome. It holds the saved capture path, the string "error" when
     * CaptureActivity reports failure, or nothing when no image was saved.
     */
    private static final String SETTING_LAST_CAPTURE_PATH = "lastCapturePath";
    private static final String TAG = "LuaCameraBindings";

    private static Activity s_activity;
    /**
     * Set when the camera activity is launched and cleared when onActivityResult sees the matching
     * request code. Callers poll it through jniIsCapturing.
     */
    private static boolean s_isCapturing = false;
    /**
     * Last JSON that parsed. It stays null until jniSetPhotoParameters succeeds, and until then
     * every getter returns its default.
     */
    static JSONObject s_PhotoParameters;

    private static final boolean USE_EXTERNAL_CAMERA_APPS = false;

    public static void init(Activity activity)
    {
        s_activity = activity;
    }

    @SuppressWarnings("deprecation")
    public static boolean jniCapturePhoto() {
        boolean success = false;
        File photoFile = null;
        // Deletes a stale pending file and clears the last path, so jniGetLastCapturePath returns
        // empty until this capture finishes.
        cleanUpTempFiles();

        // Ensure that there is an activity to handle our intent
        Intent takePictureIntent = new Intent(s_activity,CaptureActivity.class);
        // If no activity resolves, the method returns false and nothing is launched or stored.
        if (takePictureIntent.resolveActivity(s_activity.getPackageManager()) != null) {
            try {
                photoFile = createTempImageFile();
            } catch (Exception ex) {
                Logger.logThrowable(ex);
            }
            if (photoFile != null) {
                SharedPreferences preferences = LuaSecureBindings.getSharedPreferences();
                // The path is kept in preferences rather than in a field, so onActivityResult
                // reads it from the same store. apply writes to disk later, but the in-memory
                // value is visible at once.
                preferences.edit().putString(SETTING_PENDING_CAPTURE_PATH, photoFile.getAbsolutePath()).apply();

                s_isCapturing = true;

                // EXTRA_OUTPUT tells the capture activity to write the JPEG into the temp file in
                // the cache directory.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                s_activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

                success = true;
            }
        }

        return success;
    }

    /**
     * Returns the value under tag, or def when no parameters are set or the lookup throws. For
     * example, a call for "Camera.Resolution" with default 0 yields 0 before any parameters are
     * set.
     */
    public static int getPhotoParametersAsInt( String tag, int def )
    {
        if (s_PhotoParameters != null) {
            try {
                def = s_PhotoParameters.getInt(tag);
            } catch (Throwable ignored) {
            }
        }
        return def;
    }

    public static String getPhotoParametersAsString( String tag, String def )
    {
        if (s_PhotoParameters != null) {
            try {
                def = s_PhotoParameters.getString(tag);
            } catch (Throwable ignored) {
            }
        }
        return def;
    }

    /**
     * A stored fraction such as 0.75 is read as a double and narrowed to 0.75f.
     */
    public static float getPhotoParametersAsFloat( String tag, float def )
    {
        if (s_PhotoParameters != null) {
            try {
                def = (float)s_PhotoParameters.getDouble(tag);
            } catch (Throwable ignored) {
            }
        }
        return def;
    }

    /**
     * Returns false if the JSON fails to parse; the previous parameters then stay in effect.
     */
    public static boolean jniSetPhotoParameters(String parametersJson){
        try
        {
            // Replaces the whole object, so keys missing from the new JSON fall back to the
            // getters' defaults.
            s_PhotoParameters = new JSONObject(parametersJson);
        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }

    public static boolean jniIsCapturing() {
        return s_isCapturing;
    }

    public static String jniGetLastCapturePath() {
        SharedPreferences preferences = LuaSecureBindings.getSharedPreferences();
        return preferences.getString(SETTING_LAST_CAPTURE_PATH, "");
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        // Results with other request codes are left untouched and reported as not handled.
        if (requestCode == REQUEST_IMAGE_CAPTURE){

            handled = true;
            // Cleared first, so a poller sees the capture as finished even when no path gets
            // recorded.
            s_isCapturing = false;
            SharedPreferences preferences = LuaSecureBindings.getSharedPreferences();
            String pendingCapturePath = preferences.getString(SETTING_PENDING_CAPTURE_PATH, null);
            // With no pending path, the result is only logged, and the last capture path stays as
            // cleanUpTempFiles left it, which is unset.
            if (pendingCapturePath == null)
            {
                Logger.w(TAG, "Unknown path for captured image.");
            }
            else
            {
                SharedPreferences.Editor editor = preferences.edit();

                // CaptureActivity reports a failed capture with result code 1
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    editor.putString(SETTING_LAST_CAPTURE_PATH, "error");
                } else {
                    File tempImage = new File(pendingCapturePath);
                    // A cancelled capture, or one whose temp file is missing, records no last
                    // path, so jniGetLastCapturePath returns empty.
                    if (tempImage.exists() && resultCode == Activity.RESULT_OK) {
                        File lastCaptureFile = createImageFile();

                        // If rotation fails, the last path stays unset. The temp file is deleted
                        // either way.
                        boolean rotated = rotateImage(tempImage, lastCaptureFile);
                        if (rotated)
                            editor.putString(SETTING_LAST_CAPTURE_PATH, lastCaptureFile.getAbsolutePath());
                        else
                            Logger.e(TAG, "Was not able to rotate image.");
                        tempImage.delete();
                    }
                }
                // Every handled result with a known pending path drops the key, so the next
                // capture starts without a leftover.
                editor.remove(SETTING_PENDING_CAPTURE_PATH);
                editor.apply();
            }
        }
        return handled;
    }

    /**
     * Writes sourceFile upright into destinationFile. EXIF orientations 90, 180 and 270 map to
     * degrees, and the pixels are rotated and re-encoded as JPEG. Any other orientation, including
     * flips or EXIF that cannot be read, leaves rotate at 0, and the file is copied byte for byte.
     * Returns true only when the destination was written.
     */
    private static boolean rotateImage(File sourceFile,File destinationFile) {
        // Get Photo rotation
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        int rotate = 0;
        try {

            ExifInterface exif = new ExifInterface(sourceFile.getAbsolutePath());
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException e) {
            Logger.w(TAG,"Was not able to extract Exif from captured photo.");
        }
        boolean saved = false;

        if (rotate != 0) {

            // Rotate image by angle.
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(rotate);
            // The stream is declared outside the try so the catch can close it when decoding or
            // encoding throws partway.
            OutputStream outStream = null;
            // A file that cannot be decoded, or too large to decode, is not saved.
            try {
                Bitmap srcBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                // Rotating by 90 or 270 swaps the sides, so a 4000x3000 source becomes 3000x4000.
                // The filter flag smooths the resampled pixels. The JPEG quality below truncates
                // the fraction times 100, so 0.855 gives 85.
                Bitmap out = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

                // Save image
                outStream = new FileOutputStream(destinationFile);
                // Quality comes from Camera.JpegCompression, a fraction as in CaptureActivity (1.0 is
                // 100%), defaulting to 90%.
                out.compress(Bitmap.CompressFormat.JPEG, (int) (getPhotoParametersAsFloat(TAG_CAMERA_JPEG_COMPRESSION, 0.9f) * 100), outStream);
                outStream.flush();
                outStream.close();
                saved = true;
            } catch (Throwable e) {
                Logger.e("LuaCameraBindings", "Error while saving rotated captured image");
                FileUtils.closeQuietly(outStream);
            }
        } else {
            try {
                FileUtils.copyFile(sourceFile, destinationFile);
                saved = true;
            } catch (Exception ex)
            {
                Logger.e("LuaCameraBindings", "Was not able to copy temp capture file to permanent location. "+ex.getMessage());
            }
        }
        return saved;
    }

    /**
     * Uses a fixed name, temp.jpg, so there is only one pending file, and a new capture reuses the
     * same path.
     */
    private static File createTempImageFile() {
        // Create an image file name
        File storageDir = new File(s_activity.getCacheDir(), "Images");
        if (!storageDir.exists())
            storageDir.mkdirs();

        File temp = new File(storageDir,"temp.jpg");
        return temp;
    }

    /**
     * Uses a fixed name, capture.jpg, so each successful capture overwrites the previously saved
     * image at the same path.
     */
    private static File createImageFile() {
        // Create an image file name
        File storageDir = new File(s_activity.getCacheDir(), "Images");
        if (!storageDir.exists())
            storageDir.mkdirs();

        File image = new File(storageDir,"capture.jpg");

        return image;
    }

    /**
     * Runs at the start of each capture. It deletes the file at the pending path if one exists and
     * clears the last path. The pending key itself is left for jniCapturePhoto to overwrite.
     */
    private static void cleanUpTempFiles()
    {
        SharedPreferences preferences = LuaSecureBindings.getSharedPreferences();
        String currentPendingFilePath = preferences.getString(SETTING_PENDING_CAPTURE_PATH, "");
        if (!currentPendingFilePath.isEmpty()) {
            File f = new File(currentPendingFilePath);
            if (f.exists()) {
                f.delete();
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SETTING_LAST_CAPTURE_PATH);
        editor.apply();
    }

    // Camera parameters
    static final String TAG_CAMERA_JPEG_COMPRESSION = "Camera.JpegCompression";
    /**
     * These keys are looked up in s_PhotoParameters. In this class only the compression key is
     * read.
     */
    static final String TAG_CAMERA_RESOLUTION = "Camera.Resolution";
    static final String TAG_CAMERA_FRONT_BACK = "Camera.FrontBack";
    static final String TAG_CAMERA_ALLOW_RETRY = "Camera.AllowRetry";
    static final String TAG_CAMERA_TITLE = "Camera.Title";

}
