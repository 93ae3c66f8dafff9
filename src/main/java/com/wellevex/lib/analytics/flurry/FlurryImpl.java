/*
 * Routes analytics calls to the Flurry agent's static methods. The agent is set up once through
 * onCreateApplication, which takes its key from a string resource rather than from init. The
 * instance methods then forward events, the user ID and gender. The lifecycle callbacks and
 * startSession do nothing here.
 */
package com.wellevex.lib.analytics.flurry;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.wellevex.lib.analytics.AnalyticsInterface;
import com.wellevex.lib.analytics.R;

import java.util.HashMap;

public class FlurryImpl implements AnalyticsInterface {
    public static final String TAG = "FlurryImpl";
    /**
     * Only logEvent checks this flag; parameterised events are sent whatever its value.
     */
    boolean mEnabled = true;
    String mClientKey;

    /**
     * Sets the version name and agent logging before init, so both apply to the agent it starts.
     * Any Throwable is caught, so a failed setup does not stop the caller.
     */
    public static void onCreateApplication(final Application application, String versionName) {
        try {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setVersionName(versionName);

            FlurryAgent.init(application, application.getString(R.string.FLURRY_KEY));
        } catch (Throwable t) {

        }
    }

    @Override
    public void setLogEnabled(boolean enable) {
        mEnabled = enable;
    }

    @Override
    public void init(String key) {
        this.mClientKey = key;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void startSession() {

    }

    @Override
    public void logEventWithParameters(String in_Event, HashMap<String, String> logEventParameter, Mode mode) {
        // Start opens a timed event (third argument true), which a later End call with the same
        // event name closes. Immediate, or a null mode, logs a plain event.
        if (mode == Mode.Start) {
            FlurryAgent.logEvent(in_Event, logEventParameter, true);
        } else if (mode == Mode.End) {
            FlurryAgent.endTimedEvent(in_Event, logEventParameter);
        } else {
            FlurryAgent.logEvent(in_Event, logEventParameter);
        }
    }

    @Override
    public void logEvent(String in_Event) {
        if (mEnabled) {
            FlurryAgent.logEvent(in_Event);
        }
    }

    @Override
    public void setUserID(String value) {
        FlurryAgent.setUserId(value);
    }

    /**
     * Matching is exact and case-sensitive, so "male" maps to -1. A null value throws
     * NullPointerException.
     */
    @Override
    public void setGender(String value) {
        // Flurry gender codes: 1 male, 0 female, -1 unknown
        if (value.equals("Male")) {
            FlurryAgent.setGender((byte) 1);
        } else if (value.equals("Female")) {
            FlurryAgent.setGender((byte) 0);
        } else {
            FlurryAgent.setGender((byte) -1);
        }
    }
}
