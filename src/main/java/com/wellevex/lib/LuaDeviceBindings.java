/*
 * Exposes device queries and actions to native callers as static methods over the Activity stored
 * by init. They cover network state, app and OS versions, locale, SIM country, opening URLs or
 * other apps, date formatting, runtime permissions and a user-agent string. Permissions are
 * addressed by an index into jniPermission rather than by name. Requesting one sets a flag that
 * the PermissionUtils callback clears, so callers poll jniIsPermissionRequestFinished after
 * jniRequestPermission. Methods that touch s_activity need init to have run first.
 */
package com.wellevex.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.wellevex.lib.util.ApplicationUtils;
import com.wellevex.lib.util.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LuaDeviceBindings {
    public static final String TAG = "LuaDeviceBindings";

    static Activity s_activity;
    /**
     * Index table for the permission methods. Index 0 is CAMERA. Any other index is caught as out
     * of bounds, logged, and treated as not granted and not needing explanation.
     */
    static final String[] jniPermission = new String[] {
            Manifest.permission.CAMERA,
    };
    /**
     * True while a request is outstanding. A further jniRequestPermission during that time is
     * ignored rather than queued.
     */
    private static boolean s_isRequestingPermission = false;


    public static boolean jniHasInternet() {
        ConnectivityManager cm = (ConnectivityManager)s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still coming up counts as connected. No active network yields false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    public static boolean jniHasAppFocus() {
        return WelbeLioActivity.hasAppFocus();
    }


    public static String jniGetAppVersion() {
        return ApplicationUtils.getAppVersion(s_activity);
    }

    public static String jniGetBuildVersion() {
        return ApplicationUtils.getBuildVersion(s_activity);
    }

    public static String jniGetOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static void jniOpenUrlInBrowser(String url) {
        Logger.v(TAG, "jniOpenUrlInBrowser " + url);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            s_activity.startActivity(i);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public static String jniGetLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String jniGetLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns the active network's type name, or "Unknown" when there is no active network.
     */
    public static String jniGetConnectionType() {
        String ret = "Unknown";
        ConnectivityManager cm = (ConnectivityManager)s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            ret = activeNetwork.getTypeName();
        }
        return ret;
    }

    /**
     * Returns an empty string when the telephony service is unavailable. Otherwise it returns the
     * SIM country ISO code reported by TelephonyManager.
     */
    public static String jniGetCellularCountry() {
        String ret = "";
        final TelephonyManager tm = (TelephonyManager)s_activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            ret = tm.getSimCountryIso();
        }
        return ret;
    }

    /**
     * Opens the store page through the market scheme. Going through jniOpenUrlInBrowser means that
     * if nothing handles the scheme, the error is logged instead of thrown.
     */
    static void jniStartReview() {
        Logger.v(TAG, "jniStartReview");
        jniOpenUrlInBrowser("market://details?id=" + s_activity.getPackageName());
    }

    /**
     * Returns null when the package has no launch intent or the lookup throws. jniIsAppInstalled
     * and jniLaunchApp both rely on that null, so "installed" here means launchable.
     */
    static Intent getAppLaunchIntent(String appId) {
        Intent intent = null;

        try {

            PackageManager packageManager = s_activity.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage(appId);
        } catch (Exception e) {
        }

        return intent;
    }

    public static boolean jniIsAppInstalled(String appId) {
        return getAppLaunchIntent(appId) != null;
    }

    public static void jniLaunchApp(String appId) {
        Intent launchIntent = getAppLaunchIntent(appId);
        if (launchIntent != null) {
            s_activity.startActivity(launchIntent);
        }
    }

    /**
     * seconds is Unix time in seconds, multiplied by 1000L so the product is a long and cannot
     * overflow int. For example, 86400 with "yyyy-MM-dd" formats as 1970-01-02 when the default
     * time zone is UTC.
     */
    public static String jniFormatDate(String formatString, int seconds) {
        Logger.v(TAG, "jniFormatDate " + formatString);

        SimpleDateFormat formater = new SimpleDateFormat(formatString, Locale.getDefault());
        return formater.format(new Date(seconds * 1000L));
    }

    public static boolean jniHasPermission(int index) {
        boolean result = false;
        try {
            String permission = jniPermission[index];
            result = PermissionUtils.hasPermission(s_activity, permission);

        } catch (ArrayIndexOutOfBoundsException exception) {
            Logger.logThrowable(exception);
        }
        return result;
    }

    public static boolean jniShouldExplainPermissionUsage(int index) {
        boolean result = false;
        try {
            String permission = jniPermission[index];
            result = PermissionUtils.shouldExplainPermissionUsage(s_activity, permission);

        } catch (ArrayIndexOutOfBoundsException exception) {
            Logger.logThrowable(exception);
        }
        return result;
    }

    public static void jniRequestPermission(int index) {
        if (!s_isRequestingPermission) {
            try {
                String permission = jniPermission[index];
                // The flag is set only after the index lookup succeeds, so a bad index never
                // blocks later requests.
                s_isRequestingPermission = true;
                PermissionUtils.requestPermission(s_activity, permission, new Runnable() {
                    @Override
                    public void run() {
                        s_isRequestingPermission = false;
                    }
                });

            } catch (ArrayIndexOutOfBoundsException exception) {
                Logger.logThrowable(exception);
            }
        }
    }

    public static boolean jniIsPermissionRequestFinished() {
        return !s_isRequestingPermission;
    }

    public static void jniOpenPermissionSettings() {
        PermissionUtils.openPermissionSettings(s_activity);
    }


    public static void init(Activity activity) {
        s_activity = activity;
    }

    /**
     * Builds package;version(build);(android;model;release), for example
     * pkg;1.2(34);(android;MODEL;14). If the package lookup throws, the fields fall back to "?",
     * "?" and 1.
     */
    public static String jniGetUserAgent() {
        String packageName = "?";
        String appVersion = "?";
        int appBuildNumber = 1;

        try {
            PackageInfo pInfo = s_activity.getPackageManager().getPackageInfo(s_activity.getPackageName(),0);
            packageName = pInfo.packageName;
            appVersion = pInfo.versionName;
            appBuildNumber = pInfo.versionCode;
        } catch (Throwable ignored) {
        }

        String deviceName = android.os.Build.MODEL;
        String osVersion = android.os.Build.VERSION.RELEASE;

        String ret = packageName+";"+appVersion+"("+appBuildNumber+");(android;"+deviceName+";"+osVersion+")";
        return ret;
    }

}
