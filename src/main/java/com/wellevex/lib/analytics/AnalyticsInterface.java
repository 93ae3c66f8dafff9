/*
 * Declares the analytics backend contract, which also receives activity lifecycle callbacks: key
 * setup, event logging with optional timed start and end, and user attributes.
 */
package com.wellevex.lib.analytics;

import android.app.Application;

import java.util.HashMap;

public interface AnalyticsInterface extends Application.ActivityLifecycleCallbacks {
    void init(String key);

    void setLogEnabled(boolean value);
    void logEvent(String in_Event);
    void logEventWithParameters(String in_Event, HashMap<String, String> logEventParameter, Mode mode);

    void setUserID(String userID);
    void setGender(String gender);

    void startSession();

    enum Mode {
        Immediate, Start, End
    }
}
