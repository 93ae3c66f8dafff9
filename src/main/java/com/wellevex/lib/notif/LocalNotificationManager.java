/*
 * Builds and posts local notifications and keeps a per-group history, so that a group with two or
 * more messages also gets an inbox-style summary. scheduleNotification either posts at once
 * through fireNotification or hands the info to Scheduler, whose alarm later calls
 * fireNotification. fireNotification posts the single notification, then addAutoGroup appends its
 * body to the group's list. That list is cached in mMapGroupInfo and persisted as a
 * Java-serialized map in the app files directory. clearMap drops both the file and the cache, so
 * the history restarts.
 */
package com.wellevex.lib.notif;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.welbelio.sdk.R;
import com.wellevex.lib.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class LocalNotificationManager
{
    private static final String TAG = "PMNotification";

    /**
     * Lazily loaded cache from group key to message lines; null means not loaded yet, and
     * addAutoGroup then reads it from the file.
     */
    private static HashMap<String, ArrayList<String>> mMapGroupInfo;
    private static final String KEY_NOTIFICATIONS_INFO = "notification.db";

    /**
     * inDelaySec may be negative. The title always comes from the app display-name string, the
     * action is fixed to "open", and inAction is stored as the URI.
     */
    public static void scheduleNotification(Context context, long inDelaySec, String inMessage, String inAction, String inGroup)
    {
        long timeNow = new Date().getTime();
        LocalNotificationInfo info = new LocalNotificationInfo();
        info.time = timeNow + inDelaySec * 1000;
        info.title = context.getString(R.string.CFBundleDisplayName);
        info.body = inMessage;
        info.action = "open";
        info.uri = inAction;
        info.group = inGroup;

        Logger.v(TAG, "scheduleNotification " + info.serialize());

        // Only a time strictly before now fires directly. A delay of 0 gives a time equal to now
        // and still goes through an alarm, while -1 gives now minus 1000 ms and fires at once.
        if (info.time < timeNow)
            fireNotification(context, info);
        else
            Scheduler.scheduleNotification(context, info);
    }

    /**
     * Resets the group history and removes the pending entries kept by Scheduler; notifications
     * already shown stay in place.
     */
    public static void cancelNotifications(Context inContext)
    {
        clearMap(inContext);
        Scheduler.cancelNotifications(inContext);
        Logger.v(TAG, "cancelNotifications");
    }

    /**
     * Resets the group history and removes every notification this app has posted, leaving
     * scheduled entries untouched.
     */
    public static void clearNotifications(Context inContext) {
        clearMap(inContext);
        NotificationManagerCompat nm = NotificationManagerCompat.from(inContext);
        nm.cancelAll();
        Logger.v(TAG, "clearNotifications");
    }

    /**
     * Requires mMapGroupInfo to be loaded and to contain the group, as it is right after
     * addAutoGroup. The count is the number of lines stored for the group.
     */
    private static String getStringGroup(Context inContext, String inKeyGroup)
    {
        ArrayList<String> stValue = mMapGroupInfo.get(inKeyGroup);
        String fmt = inContext.getString(R.string.NotificationStackingAmount);
        fmt = fmt.replace("%d", "" + stValue.size());
        return fmt;
    }

    /**
     * Substitutes the count for the literal "%d" rather than formatting, so a text "%d messages"
     * with 3 becomes "3 messages".
     */
    private static String getStringNotificationsCount(Context inContext, int inCount)
    {
        String fmt = inContext.getString(R.string.NotificationStackingAmount);
        fmt = fmt.replace("%d", "" + inCount);
        return fmt;
    }

    /**
     * A failed delete is only logged, but the cache is nulled either way, so the next addAutoGroup
     * reads whatever file remains.
     */
    private static void clearMap(Context context)
    {
        File file = new File(context.getFilesDir(), KEY_NOTIFICATIONS_INFO);
        if (file.exists())
        {
            boolean deleted = file.delete();
            if (! deleted)
                Logger.v(TAG, "Can't delete map");
        }
        mMapGroupInfo = null;
    }

    /**
     * Writes the whole map over the file each time. An IOException goes to the caller, which logs
     * it and keeps the in-memory map.
     */
    private static void serializeMap(Context context, HashMap<String, ArrayList<String>> map) throws IOException
    {
        File file = new File(context.getFilesDir(), KEY_NOTIFICATIONS_INFO);
        if (!file.exists())
            file.createNewFile();
        OutputStream os = new FileOutputStream(file);
        ObjectOutput objOutput = new ObjectOutputStream(os);
        objOutput.writeObject(map);
        objOutput.close();
        Logger.v(TAG, "Cache notification serialized " + map);
    }

    /**
     * A missing file yields an empty map. A failed stream header closes the file and rethrows. A
     * failed read or cast is logged and leaves the empty map.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, ArrayList<String>> deserializeMap(Context context) throws IOException, ClassNotFoundException
    {
        File file = new File(context.getFilesDir(), KEY_NOTIFICATIONS_INFO);
        HashMap<String, ArrayList<String>> map;
        if (!file.exists())
        {
            Logger.v(TAG, "Cache notification not found!");
            map = new HashMap<String, ArrayList<String>>();
        }
        else
        {
            InputStream in = new FileInputStream(file);
            ObjectInput objInput;
            try {
                objInput = new ObjectInputStream(in);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            map = new HashMap<String, ArrayList<String>>();

            try {
                Object object = objInput.readObject();
                map = (HashMap<String, ArrayList<String>>) object;
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
            objInput.close();

            Logger.v(TAG, "Cache notification " + map);
        }
        return map;
    }

    private static NotificationCompat.InboxStyle addAutoGroup(Context inContext, String inKeyGroup, String inStringLine)
    {
        // Any load failure, including a rethrown stream error, falls back to an empty history so
        // posting continues.
        if (mMapGroupInfo == null)
        {
            try {
                mMapGroupInfo = deserializeMap(inContext);
            } catch (Throwable t) {
                Logger.logThrowable(t);

                mMapGroupInfo = new HashMap<String, ArrayList<String>>();
            }
        }

        Logger.v(TAG, "Checking group " + mMapGroupInfo);

        // add current object
        ArrayList<String> stValue = mMapGroupInfo.get(inKeyGroup);
        if (stValue == null)
        {
            stValue = new ArrayList<String>();
            Logger.v(TAG, "No existing group " + inKeyGroup);
        }
        // The same list object is put back below, so a new group gets its first entry and an
        // existing group grows by one, oldest line first.
        stValue.add(inStringLine);

        // create inbox style
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String st : stValue) {
            style.addLine(st);
        }
        style.setSummaryText(getStringNotificationsCount(inContext, stValue.size()));

        // add to map
        mMapGroupInfo.put(inKeyGroup, stValue);
        try {
            serializeMap(inContext, mMapGroupInfo);
        } catch (Throwable t) {
            Logger.logThrowable(t);
        }

        Logger.v(TAG, "Stack size: " + stValue.size());

        // Returns null for a group's first message, so a summary is posted only from the second
        // message on. For example, a second "default" message gives a two-line style.
        return (stValue.size() <= 1) ? null : style;
    }

    /**
     * Deterministic 31-based hash starting at 7, used as the notification id and the tap request
     * code for each group. "ab" gives 7*31+97=314, then 314*31+98=9832; long strings wrap around
     * int.
     */
    private static int hashString(String stValue)
    {
        int hash = 7;
        for (int i = 0; i < stValue.length(); i++) {
            hash = hash * 31 + stValue.charAt(i);
        }
        return hash;
    }

    /**
     * Called directly for immediate notifications and from Scheduler when an alarm fires. It posts
     * the message and records it in the group history. From the second message in a group on, it
     * also posts a summary for that group.
     */
    static void fireNotification(Context context, LocalNotificationInfo info)
    {
        Logger.v(TAG, "fireNotification:" + info.serialize());

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);

        // prepare data
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no resource has that name, which the small-icon fallback to
        // the app icon below relies on.
        int smallIcon = context.getResources().getIdentifier("notif_icon", "drawable", packageName);
        int largeIcon = context.getResources().getIdentifier("icon", "drawable", packageName);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Default tap action opens the app's launch activity; it is replaced below when a URI or
        // action is present.
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        int soundId = context.getResources().getIdentifier("notif_sound", "raw", context.getPackageName());

        // The launch activity class is resolved by name so that the tap intents below can target
        // it explicitly.
        Class cls = null;
        String clsName = intent.getComponent().getClassName();
        try {
            cls = Class.forName(clsName);
        } catch (Throwable t) {
            Logger.logThrowable(t);
        }

        // create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(appIntent)
                .setSmallIcon((smallIcon != 0) ? smallIcon : largeIcon)
                .setTicker(info.title)
                .setWhen(info.time)
                .setGroup(info.group)
                .setGroupSummary(false)
                .setColor(ContextCompat.getColor(context, R.color.colorNotification))
                .setAutoCancel(true)
                .setContentTitle(info.title)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setContentText(info.body);
        if (smallIcon > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            builder.setLargeIcon(largeIconBitmap);
        }
        if (soundId != 0)
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));

        // attach the inline expanded view
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(info.body));

        // Because scheduleNotification always sets action to "open", a null uri from there still
        // yields "open" as the intent data.
        String uri = (info.uri != null) ? info.uri : info.action;
        if (uri != null) {
            try {
                Intent intentOpenUrl = new Intent(context, cls);
                intentOpenUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentOpenUrl.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                intentOpenUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentOpenUrl.setData(Uri.parse(uri));
                intentOpenUrl.putExtra("payload", info.serialize());
                // One tap intent per group, as one notification is shown per group: a newer one in
                // the group replaces this payload, other groups keep theirs.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, hashString(info.group), intentOpenUrl, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
        }

        // fire notification
        int notId = hashString(info.group);
        nm.notify(notId, builder.build());

        Logger.v(TAG, "Action = " + uri);
        Logger.v(TAG, "Id = " + notId);

        // check if a summary style was created for the group
        NotificationCompat.InboxStyle style = null;
        // Must run after the single notification is posted and before getStringGroup, which reads
        // the list this call loads and extends.
        style = addAutoGroup(context, info.group, info.body);
        if (style != null)
        {
            Logger.v(TAG, "Found style for group " + info.group);

            // fire summary notification
            builder = new NotificationCompat.Builder(context)
                    .setContentTitle(info.title)
                    .setSmallIcon((smallIcon != 0) ? smallIcon : largeIcon)
                    .setStyle(style)
                    .setGroup(info.group)
                    .setColor(ContextCompat.getColor(context, R.color.colorNotification))
                    .setContentText(getStringGroup(context, info.group))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setGroupSummary(true);

            // The summary's tap intent carries no data or payload and uses the fixed request code
            // 1, so it just brings the launch activity forward.
            Intent intentOpenUrl = new Intent(context, cls);
            intentOpenUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentOpenUrl.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intentOpenUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intentOpenUrl, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            if (soundId != 0)
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));

            // Reuses the group's id, so the summary is posted over the single notification just
            // shown rather than beside it.
            notId = hashString(info.group);
            nm.notify(notId, builder.build());

            Logger.v(TAG, "Id = " + notId);
        }
        else
        {
            Logger.v(TAG, "Not existing style for group " + info.group);
        }
    }
}
