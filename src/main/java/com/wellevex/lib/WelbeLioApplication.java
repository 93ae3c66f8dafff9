/*
 * Sets up the FlurryImpl analytics wrapper once per process, with the build version, before any
 * activity is created.
 */
package com.wellevex.lib;

import android.app.Application;

import com.wellevex.lib.analytics.flurry.FlurryImpl;
import com.wellevex.lib.util.ApplicationUtils;

public class WelbeLioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryImpl.onCreateApplication(this, ApplicationUtils.getBuildVersion(this));
    }
}
