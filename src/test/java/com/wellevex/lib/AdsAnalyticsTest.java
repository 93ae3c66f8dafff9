/*
 * Robolectric tests that launch the app through AppLauncher, call the Lua ads and analytics
 * bindings, and check the results through what ShadowLog captured under each tag or through the
 * dialogs shown. Most tests clear the log after launch so that only the calls under test are
 * asserted on; the dialog test counts the dialogs already shown instead.
 */
package com.wellevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;

import com.wellevex.lib.ads.AdsAPI;
import com.wellevex.lib.ads.mopub.MopubImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

    @Test
    public void interstitialLoadCarriesKeywordsAndNoFillFinishesAction() {
        AppLauncher.launch();
        // Going back thirty years and one more day keeps the expected age at exactly 30 whatever
        // today's date is.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DATE, -1);
        LuaAdsBindings.jniSetGender("Female");
        LuaAdsBindings.jniSetBirthday(birthday.getTimeInMillis());
        ShadowLog.clear();

        assertFalse(LuaAdsBindings.jniInterstialReady("menu"));
        // The assertions below rely on the work queued on the main looper having run.
        ShadowLooper.idleMainLooper();

        // "Female" is expected as m_gender:f, the birthday as m_age:30, and the placement name as
        // given.
        assertTrue(AppLauncher.logs("MoPubInterstitial").get(0).endsWith("keywords=m_gender:f,m_age:30,placement:menu"));
        assertEquals(List.of("jniUserActionDidFinish(0)"), AppLauncher.logs("NativeGame"));
    }

    @Test
    public void videoRewardBeginsAsARewardAd() {
        AppLauncher.launch();
        ShadowLog.clear();

        LuaAdsBindings.jniShowVideoReward("shop");
        ((MopubImpl) AdsAPI.mSingleton).onRewardedVideoStarted("video");

        // Across both calls exactly these three entries are expected, in this order, with the
        // started callback adding the second WillBegin(1).
        assertEquals(List.of("jniUserActionWillBegin(1)", "jniUserActionDidFinish(0)", "jniUserActionWillBegin(1)"),
                AppLauncher.logs("NativeGame"));
    }

    @Test
    public void timedEventReachesAnalyticsWithParameters() {
        AppLauncher.launch();
        ShadowLog.clear();

        // A third argument of 1 starts a timed event and 2 ends it, while 0 logs a plain event;
        // the truncated JSON in the third call still yields an event, with an empty parameter map.
        LuaAnalyticsBindings.jniLogEventWithParameters("level", "{\"id\":\"3\"}", 1);
        LuaAnalyticsBindings.jniLogEventWithParameters("level", "{\"id\":\"3\"}", 2);
        LuaAnalyticsBindings.jniLogEventWithParameters("broken", "{\"id\":", 0);

        List<String> flurry = AppLauncher.logs("FlurryAgent");
        assertEquals(3, flurry.size());
        assertEquals("timed event start level {id=3}", flurry.get(0));
        // Only the prefix is checked, because the elapsed time varies from run to run.
        assertTrue(flurry.get(1).startsWith("timed event end level {id=3} after "));
        assertEquals("event broken {}", flurry.get(2));
    }

    @Test
    public void debuggableBuildDropsPlainEvents() {
        // The flag is set before launch so the app starts as a debuggable build, under which a
        // plain event must produce no FlurryAgent log.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AppLauncher.launch();
        ShadowLog.clear();

        LuaAnalyticsBindings.jniLogEvent("menu");

        assertEquals(List.of(), AppLauncher.logs("FlurryAgent"));
    }

    @Test
    public void missingPlayServicesShowsDialogOncePerError() {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();
        // Launch may already have shown dialogs, so the count is taken as a baseline.
        int shown = ShadowDialog.getShownDialogs().size();

        assertFalse(WelbeLioActivityGoogleplay.isGooglePlayServicesAvailable(activity));
        ShadowLooper.idleMainLooper();
        assertFalse(WelbeLioActivityGoogleplay.isGooglePlayServicesAvailable(activity));
        ShadowLooper.idleMainLooper();

        // Two failed checks for the same error add only one dialog.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services, which is missing"));
    }
}
