package com.wellevex.lib.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.wellevex.lib.Logger;

/**
 * Runtime permissions (API 23+). Below API 23 every manifest permission is granted at install.
 * One request at a time: the activity forwards its onRequestPermissionsResult here.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    static final int REQUEST_CODE = 0x7e57;

    private static Runnable s_whenDone;

    public static boolean hasPermission(Activity activity, String permission) {
        return activity.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the user has refused before without "don't ask again".
     */
    public static boolean shouldExplainPermissionUsage(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks the system for the permission; whenDone runs once the answer arrives, whatever it is,
     * or at once when nothing needs asking.
     */
    public static void requestPermission(Activity activity, String permission, Runnable whenDone) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(activity, permission)) {
            whenDone.run();
            return;
        }
        Logger.v(TAG, "requestPermission " + permission);
        s_whenDone = whenDone;
        activity.requestPermissions(new String[] { permission }, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || s_whenDone == null) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Logger.v(TAG, permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
        }
        Runnable whenDone = s_whenDone;
        s_whenDone = null;
        whenDone.run();
    }

    /**
     * Opens this app's details screen in Settings, where the user can grant permissions by hand.
     */
    public static void openPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }
}
