package com.wellevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.wellevex.lib.notif.GcmInstanceIDListenerService;
import com.wellevex.lib.notif.GcmService;
import com.wellevex.lib.notif.Scheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private SharedPreferences stored() {
        return app().getSharedPreferences("PMNotification", Context.MODE_PRIVATE);
    }

    /** Starts the app with no group history left from an earlier test. */
    private WelbeLioActivityGoogleplay start() {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();
        LuaNotificationsBindings.jniClearNotifications();
        return activity;
    }

    /** Schedules in 60 s, checks alarm and entry, and delivers the alarm as Android would. */
    private void scheduleAndFire(String body) {
        long now = System.currentTimeMillis();
        LuaNotificationsBindings.jniScheduleNotification(body, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(now + 60000, alarm.triggerAtTime, 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Scheduler.class.getName(), fired.getComponent().getClassName());
        assertTrue(stored().getAll().toString().contains(body));
        new Scheduler().onReceive(app(), fired);
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void scheduledNotificationFiresAndStacksIntoGroupSummary() {
        start();
        scheduleAndFire("First news");
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification first = posted.get(0);
        assertEquals("WelbeLio", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("First news", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, first.flags & Notification.FLAG_GROUP_SUMMARY);

        scheduleAndFire("Second news");
        Notification summary = notifications().getAllNotifications().get(0);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("2 new notifications",
                summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        LuaNotificationsBindings.jniClearNotifications();
        assertEquals(0, notifications().size());
    }

    @Test
    public void cancelDropsEntriesAndBootRearmsThem() {
        start();
        LuaNotificationsBindings.jniScheduleNotification("Kept", 60);
        ShadowAlarmManager.ScheduledAlarm before = alarms().getNextScheduledAlarm();
        assertNull(alarms().peekNextScheduledAlarm());

        new Scheduler().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm rearmed = alarms().getNextScheduledAlarm();
        assertEquals(before.triggerAtTime, rearmed.triggerAtTime);
        assertEquals(shadowOf(before.operation).getSavedIntent().getData(),
                shadowOf(rearmed.operation).getSavedIntent().getData());

        LuaNotificationsBindings.jniCancelNotifications();
        assertTrue(stored().getAll().isEmpty());
        // The alarm set earlier still fires, but finds nothing to show.
        new Scheduler().onReceive(app(), shadowOf(rearmed.operation).getSavedIntent());
        new Scheduler().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, notifications().size());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void askForPushAuthorizationStoresTheInstanceToken() {
        start();
        assertEquals("error", LuaNotificationsBindings.jniGetPushAuthorizationToken());
        LuaNotificationsBindings.jniAskForPushAuthorization();
        String token = LuaNotificationsBindings.jniGetPushAuthorizationToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertFalse(token.isEmpty() || token.equals("pending"));
    }

    @Test
    public void tokenRefreshStoresTheNewToken() {
        start();
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                LuaNotificationsBindings.jniGetPushAuthorizationToken());
    }

    @Test
    public void pushMessagesPostNotificationsWhoseTapsBringTheirOwnPayload() throws Exception {
        ActivityController<WelbeLioActivityGoogleplay> game = AppLauncher.start(new Intent(Intent.ACTION_MAIN));
        LuaNotificationsBindings.jniClearNotifications();
        GcmService service = Robolectric.buildService(GcmService.class).create().get();
        Bundle silent = new Bundle();
        silent.putString("from", "sender");
        silent.putString("uri", "welbelio://shop");
        service.onMessageReceived(new RemoteMessage(silent));
        assertEquals(0, notifications().size());

        Bundle push = new Bundle(silent);
        push.putString("message", "Double XP weekend");
        push.putString("group", "events");
        service.onMessageReceived(new RemoteMessage(push));
        push.putString("message", "XP event ends tonight");
        push.putString("group", "reminders");
        service.onMessageReceived(new RemoteMessage(push));
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(2, posted.size());
        Notification second = posted.get(0);
        if (!"XP event ends tonight".equals(second.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
            second = posted.get(1);
        }
        Intent open = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("welbelio://shop"), open.getData());
        assertEquals(WelbeLioActivityGoogleplay.class.getName(), open.getComponent().getClassName());
        org.json.JSONObject payload = new org.json.JSONObject(open.getStringExtra("payload"));
        assertEquals("XP event ends tonight", payload.getString("body"));
        assertEquals("welbelio://shop", payload.getString("uri"));
        Notification first = posted.get(1 - posted.indexOf(second));
        assertEquals("Double XP weekend", new org.json.JSONObject(shadowOf(first.contentIntent).getSavedIntent().getStringExtra("payload")).getString("body"));

        ShadowLog.clear();
        game.newIntent(open);
        assertEquals(List.of("jniDidStartFromNotification(welbelio://shop, " + payload + ")"), AppLauncher.logs("NativeGame"));

        Bundle ungrouped = new Bundle(silent);
        ungrouped.putString("message", "Daily gift");
        service.onMessageReceived(new RemoteMessage(ungrouped));
        assertEquals(3, notifications().size());
    }

    @Test
    public void shareSendsImageThroughFileProviderOrPlainText() throws Exception {
        WelbeLioActivityGoogleplay activity = start();
        File photo = new File(app().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[] {1, 2, 3});
        out.close();

        LuaAcquisition.jniShareActivity("Share", "Look", photo.getAbsolutePath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(app().getString(com.welbelio.sdk.R.string.welbelio_content_provider), stream.getAuthority());
        assertEquals(3, new File(app().getFilesDir(), "share/photo.jpg").length());

        LuaAcquisition.jniShareActivity("Share", "Just text", "");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Just text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
