/*
 * Schedules notifications with AlarmManager and keeps each pending one as JSON in the
 * "PMNotification" preferences, keyed by its id. scheduleNotification stores the entry, then arms
 * an alarm whose intent URI path carries the id. When the alarm fires, onReceive looks up the
 * JSON, removes it and calls LocalNotificationManager.fireNotification. On boot every stored entry
 * is armed again, since alarms do not survive a reboot.
 */
package com.wellevex.lib.notif;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welbelio.sdk.R;
import com.wellevex.lib.Logger;

import java.util.Map;

public class Scheduler extends BroadcastReceiver
{
	static final String ALARM_ACTION			= "com.wellevex.lib.notif.ALARM";
    static final String TAG = "PMNotification";

    static SharedPreferences getSharedPreferences(Context inContext) {
		return inContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}
	
	public static void scheduleNotification(Context context, LocalNotificationInfo info) 
    {
        // A null JSON means serialization failed, and nothing is stored or scheduled.
        String infoJson = info.serialize();
        if (infoJson != null)
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString(info.getId(), infoJson);
            editor.apply();
            setupAlarm(context, info);
        }
	}

	public static void setupAlarm(Context context, LocalNotificationInfo info)
	{
        Logger.v(TAG, "Scheduling alarm for notif " + info.getId());

        // assign an alarm to fire the notification later
        Intent intent = new Intent(context, Scheduler.class);
        // The id goes into the data URI because PendingIntent matching compares data. Each id
        // therefore gets its own alarm even though the request code is always 0.
        Uri uri = new Uri.Builder().path(info.getId()).scheme(context.getString(R.string.url_scheme)).build();
        intent.setAction(ALARM_ACTION);
        intent.setData(uri);
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent for the same id, so rescheduling
        // an id keeps only the newest alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock milliseconds, matching info.time, and does not wake the device; the
        // alarm is delivered once the device is awake.
        am.set(AlarmManager.RTC, info.time, sender);
    }

    public static void cancelNotifications(Context context)
    {
        SharedPreferences sharedPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        try
        {
            Map<String, ?> allEntries = sharedPref.getAll();
            // The push_token value in the same file is not JSON, so deserialize returns null and
            // that entry is kept. A non-string value would throw and end the loop, and the
            // removals queued so far are still applied.
            for(Object value : allEntries.values())
            {
                String json = (String) value;
                if (json != null)
                {
                    LocalNotificationInfo obj = LocalNotificationInfo.deserialize(json);
                    if (obj != null)
                        editor.remove(obj.getId());
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        editor.apply();
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
            Logger.v(TAG, "Scheduler received BOOT_COMPLETED event.");

            try
            {
                SharedPreferences sharedPref = getSharedPreferences(context);
                Map<String, ?> allEntries = sharedPref.getAll();
                // Entries that fail to deserialize, such as the push token, are skipped rather
                // than armed.
                for(Object value : allEntries.values())
                {
                    String json = (String) value;
                    if (json != null)
                    {
                        LocalNotificationInfo obj = LocalNotificationInfo.deserialize(json);
                        if (obj != null)
                            setupAlarm(context, obj);
                    }
                }
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        } else if (intent.getAction().equals(ALARM_ACTION)) {
            try {
                Uri uri = intent.getData();
                // The first path segment is the id that setupAlarm put into the URI.
                String notifId = uri.getPathSegments().get(0);
                Logger.v(TAG, "Alarm fired for notif " + notifId);
                SharedPreferences settings = getSharedPreferences(context);
                String json = settings.getString(notifId, null);
                // The entry is removed before firing, so a repeated delivery of the same alarm
                // finds nothing and shows nothing.
                settings.edit().remove(notifId).apply();
                if (json != null) {
                    LocalNotificationInfo info = LocalNotificationInfo.deserialize(json);
                    LocalNotificationManager.fireNotification(context, info);
                }
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }
	}
}
