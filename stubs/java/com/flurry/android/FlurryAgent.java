package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: the analytics server is gone, so this small replacement
 * keeps the session it was initialised with, the events it is given (timed ones with their start
 * and end), the user id and gender, and logs each through android.util.Log when logging is on.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static final class Event {
        final String name;
        final Map<String, String> parameters = new HashMap<String, String>();
        final boolean timed;
        final long start;
        long end = -1;

        Event(String name, Map<String, String> parameters, boolean timed) {
            this.name = name;
            if (parameters != null) {
                this.parameters.putAll(parameters);
            }
            this.timed = timed;
            this.start = System.currentTimeMillis();
        }
    }

    private static boolean sLogEnabled;
    private static String sVersionName;
    private static String sApiKey;
    private static final List<Event> sEvents = new ArrayList<Event>();
    private static String sUserId;
    private static byte sGender = -1;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setVersionName(String versionName) {
        sVersionName = versionName;
    }

    /** Starts a new session; the events of an earlier one are dropped. */
    public static synchronized void init(Context context, String apiKey) {
        sApiKey = apiKey;
        sEvents.clear();
        log("session started key=" + apiKey + " version=" + sVersionName);
    }

    public static void logEvent(String name) {
        logEvent(name, null, false);
    }

    public static void logEvent(String name, Map<String, String> parameters) {
        logEvent(name, parameters, false);
    }

    public static synchronized void logEvent(String name, Map<String, String> parameters, boolean timed) {
        if (sApiKey == null) {
            Log.w(TAG, "event " + name + " dropped: init was not called");
            return;
        }
        Event event = new Event(name, parameters, timed);
        sEvents.add(event);
        log((timed ? "timed event start " : "event ") + name + " " + event.parameters);
    }

    /** Ends the latest open timed event of that name; the given parameters are added to it. */
    public static synchronized void endTimedEvent(String name, Map<String, String> parameters) {
        for (int i = sEvents.size() - 1; i >= 0; i--) {
            Event event = sEvents.get(i);
            if (event.timed && event.end < 0 && event.name.equals(name)) {
                event.end = System.currentTimeMillis();
                if (parameters != null) {
                    event.parameters.putAll(parameters);
                }
                log("timed event end " + name + " " + event.parameters + " after " + (event.end - event.start) + " ms");
                return;
            }
        }
        Log.w(TAG, "timed event " + name + " was not started");
    }

    public static void setUserId(String userId) {
        sUserId = userId;
        log("user id " + userId);
    }

    /** 1 male, 0 female, -1 unknown. */
    public static void setGender(byte gender) {
        sGender = gender;
        log("gender " + (gender == 1 ? "m" : gender == 0 ? "f" : "unknown"));
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.i(TAG, message);
        }
    }
}
