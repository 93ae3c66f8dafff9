/*
 * Checks the device bindings the game calls: app and build versions, user agent, date formatting,
 * connection state, opening URLs, checking for and launching other apps, and the camera permission
 * request. Each test launches the main activity first, since the bindings answer through it.
 * Started activities are read from the shadow's queue, which launch fills too, so tests drain it
 * before each action whose start they check.
 */
package com.wellevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindingsTest {

    /** Takes the last activity start, emptying the queue. */
    private static Intent lastStarted(ShadowActivity shadow) {
        Intent last = null;
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void deviceQueriesAnswerFromManifestAndDevice() {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();

        assertEquals("1.0", LuaDeviceBindings.jniGetAppVersion());
        assertEquals("1", LuaDeviceBindings.jniGetBuildVersion());
        // The expected shape is package;version(build);(android; followed by device details that
        // vary and are not checked.
        assertTrue(LuaDeviceBindings.jniGetUserAgent().startsWith("com.welbelio.googleplay;1.0(1);(android;"));
        // 40 days after the epoch is February 1970 in every time zone.
        assertEquals("1970-02", LuaDeviceBindings.jniFormatDate("yyyy-MM", 40 * 86400));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection type is the active network's type name, whatever the simulated device
        // reports.
        assertEquals(cm.getActiveNetworkInfo().getTypeName(), LuaDeviceBindings.jniGetConnectionType());
        assertTrue(LuaDeviceBindings.jniHasInternet());
        // With no active network the type falls back to "Unknown" and the internet check answers
        // false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Unknown", LuaDeviceBindings.jniGetConnectionType());
        assertFalse(LuaDeviceBindings.jniHasInternet());
    }

    @Test
    public void deviceActionsStartIntents() {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();
        ShadowActivity shadow = shadowOf(activity);
        // Empties the starts made during launch so the next read is the browser intent.
        lastStarted(shadow);

        LuaDeviceBindings.jniOpenUrlInBrowser("https://example.com/page");
        Intent view = lastStarted(shadow);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/page"), view.getData());

        String other = "com.example.other";
        assertFalse(LuaDeviceBindings.jniIsAppInstalled(other));
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        pm.installPackage(info);
        // An installed package alone is not enough; the binding only counts an app that has a
        // launcher activity.
        assertFalse(LuaDeviceBindings.jniIsAppInstalled(other));
        ComponentName main = new ComponentName(other, other + ".Main");
        pm.addActivityIfNotPresent(main);
        // A MAIN action with the LAUNCHER category is what makes the activity show up as the app's
        // entry point.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        assertTrue(LuaDeviceBindings.jniIsAppInstalled(other));

        LuaDeviceBindings.jniLaunchApp(other);
        // Launching the app starts the launcher activity registered above.
        assertEquals(main, lastStarted(shadow).getComponent());
    }

    @Test
    public void cameraPermissionRequestFlow() {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();
        ShadowActivity shadow = shadowOf(activity);

        // Out-of-range index: nothing asked, nothing pending.
        assertFalse(LuaDeviceBindings.jniHasPermission(3));
        LuaDeviceBindings.jniRequestPermission(3);
        assertNull(shadow.getLastRequestedPermission());
        assertTrue(LuaDeviceBindings.jniIsPermissionRequestFinished());

        // Index 0 stands for the camera permission, the one actually requested below.
        assertFalse(LuaDeviceBindings.jniHasPermission(0));
        LuaDeviceBindings.jniRequestPermission(0);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The request stays unfinished until onRequestPermissionsResult arrives with the same
        // request code.
        assertFalse(LuaDeviceBindings.jniIsPermissionRequestFinished());

        // A result for another request code leaves ours pending.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(LuaDeviceBindings.jniIsPermissionRequestFinished());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(LuaDeviceBindings.jniIsPermissionRequestFinished());

        // Already granted: finished at once, without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(LuaDeviceBindings.jniHasPermission(0));
        LuaDeviceBindings.jniRequestPermission(0);
        assertTrue(LuaDeviceBindings.jniIsPermissionRequestFinished());
        // The last request is still the earlier one, so a granted permission is not requested
        // again.
        assertEquals(request, shadow.getLastRequestedPermission());

        // Drains earlier starts so the settings intent is the only one read.
        lastStarted(shadow);
        LuaDeviceBindings.jniOpenPermissionSettings();
        Intent settings = lastStarted(shadow);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opened is the app's own details page, found by its package name.
        assertEquals(Uri.parse("package:com.welbelio.googleplay"), settings.getData());
    }
}
