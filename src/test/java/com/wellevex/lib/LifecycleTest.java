/*
 * Checks that launch intents, new intents, lifecycle steps, memory trims and window focus reach
 * the native game or the activity's window flags. The native side's calls are read from the log
 * through AppStartTest.nativeCalls, so checks look for a call with contains, or for the latest
 * call with endsWith.
 */
package com.wellevex.lib;

import static com.wellevex.lib.AppStartTest.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void deepLinkAndPayloadReachNativeCode() {
        Intent launching = new Intent(Intent.ACTION_VIEW, Uri.parse("welbelio://open?level=3"));
        launching.putExtra("payload", "{\"group\":\"default\"}");
        WelbeLioActivityGoogleplay activity = AppLauncher.launch(launching);
        // The native call gets the deep link URI and the payload extra, in that order.
        assertTrue(nativeCalls().contains("jniDidStartFromNotification(welbelio://open?level=3, {\"group\":\"default\"})"));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("welbelio://shop")));
        // Without a payload extra the second argument is empty.
        assertTrue(nativeCalls().contains("jniDidStartFromNotification(welbelio://shop, )"));
        // Splitting on the call name gives one more piece than the number of calls, enough to
        // compare before and after.
        int calls = nativeCalls().split("jniDidStartFromNotification").length;
        // A MAIN intent carries no URI, so no notification call is expected.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(calls, nativeCalls().split("jniDidStartFromNotification").length);

        // A Uplay redirect handed to the activity logs the player in.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("uplaywelbelio://login?token=T0K")));
        // The token is taken from the redirect's token query parameter.
        assertTrue(LuaUplayConnectV2.jniIsLoggedIn());
        assertEquals("T0K", LuaUplayConnectV2.jniGetAuthorizationToken());
    }

    @Test
    public void lifecycleReachesCrossPromotionMemoryWarningAndFullScreen() {
        // start rather than launch returns the controller, so the test can pause and resume the
        // activity itself.
        ActivityController<WelbeLioActivityGoogleplay> controller = AppLauncher.start(new Intent(Intent.ACTION_MAIN));
        // On a fresh start, every counter in the JSON passed with 733 is 0.
        assertTrue(nativeCalls().contains("stringFromJNI(733, {\"__ADZONE__\":0,\"__RETENTION__\":0,\"__INSTALL_DAYS__\":0,\"__REACH_LEVEL_X__\":0,\"__IAP_COUNT__\":0})"));

        controller.pause();
        assertTrue(nativeCalls().endsWith("TriggerOnPauseFromJNI()\n"));
        controller.resume();
        assertTrue(nativeCalls().endsWith("TriggerOnResumeFromJNI()\n"));

        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // TRIM_MEMORY_COMPLETE has the value 80, passed through unchanged as the warning level.
        assertTrue(nativeCalls().contains("jniOnMemoryWarning(80)"));

        View decor = controller.get().getWindow().getDecorView();
        // The flags are cleared first, so the assertions only pass if regaining focus sets them
        // again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        controller.windowFocusChanged(true);
        int flags = decor.getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertFalse((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
    }
}
