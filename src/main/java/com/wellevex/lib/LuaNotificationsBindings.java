/*
 * Static bridge from native calls to the local and push notification managers, all using the
 * Context stored by init, so init must run before any of them.
 */
package com.wellevex.lib;

import android.content.Context;

import com.wellevex.lib.notif.LocalNotificationManager;
import com.wellevex.lib.notif.PushNotificationManager;

public class LuaNotificationsBindings {

    static final String TAG = "PMNotification";

    static Context mContext;

    public native void jniDidFinishLaunching(String appKey, String appUID);

    public static void init(Context inContext) {
        mContext = inContext;
    }


    static void jniScheduleNotification(String body, long delayInSec) {
        Logger.v(TAG, "jniScheduleNotification");
        // The delay in seconds is passed straight through, and the two trailing arguments are the
        // same for every notification scheduled here.
        LocalNotificationManager.scheduleNotification(mContext, delayInSec, body, "", "default");
    }

    static void jniCancelNotifications() {
        Logger.v(TAG, "jniCancelNotifications");
        LocalNotificationManager.cancelNotifications(mContext);
    }

    static void jniClearNotifications() {
        Logger.v(TAG, "jniClearNotifications");
        LocalNotificationManager.clearNotifications(mContext);
    }

    static void jniAskForPushAuthorization() {
        Logger.v(TAG, "jniAskForPushAuthorization");
        PushNotificationManager.askForPushAuthorization(mContext);

    }

    /**
     * Returns whatever the push manager reports for the stored context, with no caching here.
     */
    static String jniGetPushAuthorizationToken() {
        return PushNotificationManager.getPushAuthorizationToken(mContext);
    }

}
