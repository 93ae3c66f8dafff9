package com.wellevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private static ViewGroup content(Dialog dialog) {
        return dialog.findViewById(android.R.id.content);
    }

    @Test
    public void uplaySignInTakesTheTokenFromTheRedirect() {
        AppLauncher.launch();
        LuaUplayConnectV2.jniSignIn("https://uplay.test/login", true);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) content(dialog).getChildAt(0);
        assertEquals("https://uplay.test/login", shadowOf(webView).getLastLoadedUrl());

        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://uplay.test/next"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "uplay://x?token=undefined"));
        assertFalse(LuaUplayConnectV2.jniIsLoggedIn());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "uplay://x?token=abc"));
        assertTrue(LuaUplayConnectV2.jniIsLoggedIn());
        assertEquals("abc", LuaUplayConnectV2.jniGetAuthorizationToken());
        assertFalse(dialog.isShowing());

        LuaUplayConnectV2.jniLogOut();
        assertFalse(LuaUplayConnectV2.jniIsLoggedIn());
        assertEquals("", LuaUplayConnectV2.jniGetAuthorizationToken());
    }

    @Test
    public void facebookSignInIsDeniedWithoutAToken() {
        AppLauncher.launch();
        LuaFacebookBindings.jniSignIn(false, "public_profile");
        ShadowLooper.idleMainLooper();
        assertEquals(400, LuaFacebookBindings.jniGetSignInStatus());

        LuaFacebookBindings.jniSignIn(true, "email, public_profile");
        assertEquals(0, LuaFacebookBindings.jniGetSignInStatus());
        ShadowLooper.idleMainLooper();
        assertEquals(400, LuaFacebookBindings.jniGetSignInStatus());
        assertEquals("", LuaFacebookBindings.jniGetAccessToken());
        assertFalse(LuaFacebookBindings.jniHasPermission("email"));

        LuaFacebookBindings.jniLogout();
        ShadowLooper.idleMainLooper();
        assertEquals(400, LuaFacebookBindings.jniGetSignInStatus());
    }

    @Test
    public void facebookShareAndInviteFailWithAnEmptyLink() {
        AppLauncher.launch();
        LuaFacebookBindings.jniPresentShareLink("");
        assertEquals(0, LuaFacebookBindings.jniGetDialogStatus());
        ShadowLooper.idleMainLooper();
        assertEquals(400, LuaFacebookBindings.jniGetDialogStatus());

        LuaFacebookBindings.jniPresentAppInviteDialog("https://app.test/invite", "");
        assertEquals(0, LuaFacebookBindings.jniGetDialogStatus());
        LuaFacebookBindings.jniPresentAppInviteDialog("", "");
        assertEquals(400, LuaFacebookBindings.jniGetDialogStatus());
    }

    @Test
    public void smartInviteWindowConsumesBackPressWhileOpen() {
        AppLauncher.launch();
        assertEquals(0, WelbeLioActivity.jniActivityOnBackPressed());
        LuaGetSocialBindings.jniSmartInvite(3, "Subject", "Join me", "", "{\"from\":\"me\"}");
        ShadowLooper.idleMainLooper();
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        ViewGroup channels = (ViewGroup) content(window).getChildAt(0);
        assertEquals(1, channels.getChildCount());
        assertEquals("facebook", ((Button) channels.getChildAt(0)).getText().toString());

        assertEquals(1, WelbeLioActivity.jniActivityOnBackPressed());
        ShadowLooper.idleMainLooper();
        assertFalse(window.isShowing());
        assertEquals(0, WelbeLioActivity.jniActivityOnBackPressed());
    }

    @Test
    public void facebookInviteFromTheInviteWindowReportsTheDialogsAnswer() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();
        LuaGetSocialBindings.jniSmartInvite(3, "Subject", "Join me", "", "{}");
        ShadowLooper.idleMainLooper();
        ((ViewGroup) content(ShadowDialog.getLatestDialog()).getChildAt(0)).getChildAt(0).performClick();

        activity.onActivityResult(64211, Activity.RESULT_CANCELED, null);
        assertTrue(AppLauncher.logs(LuaGetSocialBindings.TAG).contains("onInvitedFriends => 0"));
    }
}
