package com.wellevex.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.wellevex.lib.Logger;

/**
 * Version of the installed package, as the manifest gives it.
 */
public class ApplicationUtils {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Logger.logThrowable(e);
            return null;
        }
    }

    /**
     * The versionName, or "" when the package info cannot be read.
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The versionCode as a string, or "" when the package info cannot be read.
     */
    public static String getBuildVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? String.valueOf(info.versionCode) : "";
    }
}
