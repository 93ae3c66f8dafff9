package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the AdColony SDK, which MoPub mediates: no ad server here, so configuring only
 * logs the settings; it never serves ads.
 */
public class AdColony {
    private static final String TAG = "AdColony";

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        Log.i(TAG, "configure " + appId + " zones=" + String.join(",", zoneIds) + " options=" + clientOptions);
    }
}
