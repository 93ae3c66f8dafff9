package com.mopub.common;

import android.app.Activity;

/**
 * Stand-in for the MoPub SDK's lifecycle entry points: no ad server here, so there is nothing to
 * pause or resume.
 */
public class MoPub {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
