/*
 * Turns an incoming Firebase data message into an immediate local notification. The text comes
 * from the "message" key, or else from "default". The tap target comes from "uri" and the grouping
 * key from "group". LocalNotificationManager then posts the message and stacks it with the others
 * in its group.
 */
package com.wellevex.lib.notif;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.wellevex.lib.Logger;

import java.util.Map;

public class GcmService extends FirebaseMessagingService
{
    static final String TAG = "PMNotification";

    @Override
    public void onMessageReceived(RemoteMessage inMessage) {
        String from = inMessage.getFrom();
        Map<String, String> data = inMessage.getData();
        try {
            String message = data.get("message");
            if (message == null)
                message = data.get("default");
            if (message != null)
            {
                Logger.d(TAG, "onMessageReceived: " + data.toString());
                String action = data.get("uri");
                String group = data.containsKey("group") ? data.get("group") : "default";
                // A delay of -1 second puts the time one second in the past, so
                // scheduleNotification fires it at once instead of setting an alarm.
                LocalNotificationManager.scheduleNotification(this, -1, message, action, group);
            }
            else
                Logger.w(TAG, "Received push notification without message: " + data.toString());
        }
        catch (Exception inEx) {
            Logger.logThrowable(inEx);
        }
    }
}
