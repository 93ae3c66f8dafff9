/*
 * Holds one notification's fields and converts them to and from a JSON string, the form in which
 * Scheduler keeps pending notifications in shared preferences and fireNotification attaches them
 * as the tap payload.
 */
package com.wellevex.lib.notif;

import com.wellevex.lib.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationInfo {
	public String title;
	public String body;
    public long time;
	public String action;
	public String group;
	public String uri;

    static final String SETTING_COUNT			= "LocalNotifsCount";
    static final String SETTING_ID              = "LastNotifId";
    /**
     * SETTING_PUSH_TOKEN is the preferences key PushNotificationManager uses for the push token.
     */
    static final String SETTING_PUSH_TOKEN      = "push_token";
    static final String TAG = "PMNotification";

	/**
	 * Returns null if building the JSON throws, and Scheduler.scheduleNotification then stores
	 * nothing.
	 */
	String serialize() {
        String string = null;
        try {
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("body", body);
            json.put("time", time);
            json.put("action", action);
            json.put("group", group);
            json.put("uri", uri);
            string = json.toString();
            Logger.v(TAG, string);
        } catch (JSONException e) {
            Logger.logThrowable(e);
        }
        return string;
	}

	/**
	 * Time in milliseconds followed by title: time 5000 and title "App" give "5000App". Scheduler
	 * uses this as the preferences key and the alarm URI path, so two notifications with equal
	 * time and title share one entry.
	 */
	public String getId() {
		return Long.toString(time) + title;
	}

    /**
     * A missing key or malformed text throws inside the try, and the partly filled object is
     * dropped in favour of null.
     */
    static LocalNotificationInfo deserialize(String inString) {
        LocalNotificationInfo obj = null;
        try {
            obj = new LocalNotificationInfo();
            JSONObject json = new JSONObject(inString);
            obj.title = json.getString("title");
            obj.body = json.getString("body");
            obj.time = json.getLong("time");
            obj.uri = json.getString("uri");
            obj.action = json.getString("action");
            obj.group = json.getString("group");
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }
}
