package com.wellevex.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.wellevex.lib.ads.AdsAPI;
import com.wellevex.lib.ads.mopub.MopubImpl;
import com.wellevex.lib.analytics.flurry.FlurryImpl;
import com.wellevex.lib.iab.google.GooglePlayIabImpl;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the app as Android would and shows it running. Run it alone with
 * {@code mvn -B test -Dtest=AppStartTest}; what the app logs is printed (robolectric.logging).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithSplashBindingsAnalyticsAndBilling() {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof WelbeLioApplication);
        assertSame(activity, WelbeLioActivity.mSingleton);
        // The Play services check ran: there is no Play services package on this device.
        assertFalse(activity.mHasGooglePlayServicesEnabled);
        assertTrue(AdsAPI.mSingleton instanceof MopubImpl);
        assertTrue(LuaAnalyticsBindings.m_Impl instanceof FlurryImpl);
        assertTrue(LuaInAppPurchase.delegate instanceof GooglePlayIabImpl);
        // onResume reached the cross-promotion natives.
        assertTrue(nativeCalls().contains("TriggerOnResumeFromJNI()"));

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(splash.isShowing());
    }

    /** The native game's calls, a line each. */
    static String nativeCalls() {
        return String.join("\n", AppLauncher.logs("NativeGame")) + "\n";
    }
}
