/*
 * Bridges native callers to the Facebook SDK's login, share-link and app-invite dialogs through
 * one shared instance created with the host Activity. Native calls post SDK work to the UI thread
 * and return at once. Outcomes arrive later in two volatile status fields that callers poll:
 * loginStatus for sign-in and dialogStatus for the dialogs. Each reads 0 while pending, 200 on
 * success and 400 on cancel or error. Results only arrive if the host forwards activity results to
 * onActivityResult, which feeds the CallbackManager that every registered callback listens on. The
 * constructor must run before the static methods that go through sharedInstance or mActivity.
 */
package com.wellevex.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.wellevex.lib.util.UiHelper;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;

public class LuaFacebookBindings implements Application.ActivityLifecycleCallbacks
{
    public static final String TAG = "LuaFacebookBindings";

    /**
     * Status codes reused as outcomes: 200 for success, 400 for denied, cancelled or failed, and
     * 500 for not yet attempted, which is the constructor's starting login value.
     */
    private static final int httpResponseOK = HttpURLConnection.HTTP_OK;
    private static final int httpResponseDenied = HttpURLConnection.HTTP_BAD_REQUEST;
    private static final int httpResponseUnknown = 500;

    private AccessTokenTracker accessTokenTracker;
    private CallbackManager callbackManager;


    private void showToast(String message) {
        if (WelbeLioActivity.isInDebugMode()) {
            UiHelper.showToastMessage( message );
        }
    }

    /**
     * Written by SDK callbacks on the UI thread and read by jniGetSignInStatus, possibly from
     * another thread. volatile makes each write visible to that reader.
     */
    private volatile int loginStatus;
    private volatile int dialogStatus;
    private static Activity mActivity;
    /**
     * The last constructed instance. The static jni methods act on it, so a second construction
     * redirects them to the new one.
     */
    private static LuaFacebookBindings sharedInstance;

    public LuaFacebookBindings(Activity activity) {
        mActivity = activity;
        sharedInstance = this;
        sharedInstance.loginStatus = httpResponseUnknown;
        onCreate();
    }

    /**
     * The host must forward every activity result here. Without it the login, share and invite
     * callbacks never fire, and the statuses stay at 0.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** The manager fed by onActivityResult, for other Facebook dialogs such as invites. */
    static CallbackManager getCallbackManager() {
        return sharedInstance.callbackManager;
    }

    void onCreate() {
        Logger.v(TAG, "onCreate");

        // Refreshes the cached profile whenever the current token changes. Tracking is stopped in
        // onActivityDestroyed.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged
                    (AccessToken oldAccessToken,
                     AccessToken currentAccessToken) {
                Profile.fetchProfileForCurrentAccessToken();
            }
        };

        callbackManager = CallbackManager.Factory.create();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The single login callback for the manager. Every later login attempt reports
                // through it into loginStatus, whether started by sign-in or by a permission
                // request.
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                Logger.v(TAG,"onSuccess");
                                LuaFacebookBindings.sharedInstance.loginStatus = httpResponseOK;
                            }

                            @Override
                            public void onCancel() {
                                Logger.v(TAG,"onCancel");
                                LuaFacebookBindings.sharedInstance.loginStatus = httpResponseDenied;

                            }

                            @Override
                            public void onError(FacebookException exception) {
                                Logger.v(TAG,"onError");
                                // loggedOut drops any cached token and sets 400.
                                loggedOut();
                                LuaFacebookBindings.sharedInstance.loginStatus = httpResponseDenied;

                            }
                        });
            }
        });
    }

    private static Activity getActivity()
    {
        return mActivity;
    }


    /**
     * With showUI false it only reports cached state. That is 400 when there is no token or after
     * a denial, and 200 when a token exists, which is also refreshed in the background. With
     * showUI true it sets 0 and opens the login UI, whose callback later sets 200 or 400.
     * Permissions come as a comma list split with surrounding spaces trimmed, so "email,
     * public_profile" gives two entries.
     */
    private void logInPermissions (String permissions, boolean showUI ) {
        if (!isLoggedIn() && !showUI) {
            Logger.v(TAG,"httpResponseDenied");
            loginStatus = httpResponseDenied;
            return;
        } else if (isLoggedIn() && !showUI) {
            Logger.v(TAG,"httpResponseOK");
            AccessToken.refreshCurrentAccessTokenAsync();
            loginStatus = httpResponseOK;
            return;
        } else {
            loginStatus = 0;
            try {
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(permissions.split("\\s*,\\s*")));
            } catch (Throwable t) {
                Logger.logThrowable(t);
                Logger.v(TAG,"httpResponseDenied");
                loginStatus = httpResponseDenied;
            }
        }
    }

    private void logInWithReadPermissions(String permissions) {

        loginStatus = 0;
        try {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(permissions.split("\\s*,\\s*")));
        } catch (Throwable t) {
            Logger.logThrowable(t);
            loginStatus = httpResponseDenied;
        }
    }

    private void logInWithPublishPermissions(String permissions) {

        loginStatus = 0;
        try {
            LoginManager.getInstance().logInWithPublishPermissions(getActivity(), Arrays.asList(permissions.split("\\s*,\\s*")));
        } catch (Throwable t) {
            Logger.logThrowable(t);
            loginStatus = httpResponseDenied;
        }
    }

    /**
     * Logs out only when a token is cached. The status becomes 400 in both cases, which keeps
     * isLoggedIn false until a later success.
     */
    private void loggedOut() {
        Logger.v(TAG,"loggedOut");
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        loginStatus = httpResponseDenied;
    }

    /**
     * A 400 status overrides a cached token, so after a cancel, error or logout the user counts as
     * logged out until a login succeeds.
     */
    private boolean isLoggedIn() {
        if (loginStatus == httpResponseDenied) {
            return false;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * Runs the login on the UI thread. The status is not reset here, so a poll made before the
     * posted task runs sees the previous value.
     */
    public static void jniSignIn(boolean showUI, String permissions) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance.logInPermissions(permissions,showUI);
            }
        });
    }

    /**
     * Returns the expiry as epoch milliseconds in a decimal string. With no token it returns the
     * current time, so the token reads as expiring now.
     */
    public static String jniGetExpirationDate() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        long date = accessToken == null ? new Date().getTime() : accessToken.getExpires().getTime();
        return "" + date;
    }

    /**
     * Returns an empty string when no token is cached.
     */
    public static String jniGetAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken == null ? "" : accessToken.getToken();
    }

    public static int jniGetSignInStatus() {
        return sharedInstance.loginStatus;
    }

    public static void jniLogout() {
        // Status reads 0 until the posted logout runs. That run changes it to 400.
        sharedInstance.loginStatus = 0;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance.loggedOut();
            }
        });
    }

    /**
     * Returns true as soon as the request is posted. The outcome arrives later in loginStatus
     * through the shared login callback.
     */
    public static boolean jniRequestNewPublishPermissions(String newPermissionAdded) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance.logInWithPublishPermissions(newPermissionAdded);
            }
        });
        return true;
    }

    public static boolean jniRequestNewReadPermissions(String newPermissionAdded) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance.logInWithReadPermissions(newPermissionAdded);
            }
        });
        return true;
    }

    /**
     * Checks only permissions granted on the cached token, and returns false when there is no
     * token.
     */
    public static boolean jniHasPermission(String value) {
        boolean result = false;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) result = false;
        else {
            result = accessToken.getPermissions().contains(value);
        }

        return result;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Only the destruction of WelbeLioActivity.mSingleton stops the token tracker. Other
     * activities pass through unchanged.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == WelbeLioActivity.mSingleton) {
            Logger.v(TAG,"onDestroy");
            if (accessTokenTracker != null) {
                accessTokenTracker.stopTracking();
            }
        }

    }

    //Methods related to Sharing
    private void
    PresentShareLink(final String linkURL)
    {
        Logger.v(TAG,"PresentShareLink");
        // Reset before posting, so polls read pending until a callback sets 200 on share, or 400
        // on cancel or error.
        this.dialogStatus = 0;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareLinkContent shareContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(linkURL)).build();

                ShareDialog shareDialog = new ShareDialog(getActivity());
                shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC );
                // The callback is registered right after show, on the shared CallbackManager, so
                // its result arrives through onActivityResult.
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Logger.v(TAG,"onSuccess");
                        dialogStatus = HttpURLConnection.HTTP_OK;
                    }

                    @Override
                    public void onCancel() {
                        Logger.v(TAG,"onCancel");
                        dialogStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Logger.v(TAG,"onError");
                        error.printStackTrace();
                        dialogStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    }
                });
            }
        });
    }

    /**
     * For an empty link it sets 400 and returns -1. Otherwise it returns 0, sets the status to
     * pending and, when the dialog can show, posts it with a preview image only if one is given.
     * When the dialog cannot show, the status goes straight to 400.
     */
    private int
    PresentAppInviteDialog(final String appLinkUrl,final String previewImageUrl) {
        Logger.v(TAG,"PresentAppInviteDialog");


        // We report success when JNI bindings handle request
        int result = 0;
        if (appLinkUrl.isEmpty()) {
            dialogStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            result = -1;
        } else {

            dialogStatus = 0;

            if (AppInviteDialog.canShow()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppInviteContent content = null;

                        if (previewImageUrl != null && !previewImageUrl.isEmpty()) {
                            content = new AppInviteContent.Builder()
                                    .setApplinkUrl(appLinkUrl)
                                    .setPreviewImageUrl(previewImageUrl)
                                    .build();
                        } else {
                            content = new AppInviteContent.Builder()
                                    .setApplinkUrl(appLinkUrl)
                                    .build();
                        }

                        AppInviteDialog appInviteDialog =
                                new AppInviteDialog(getActivity());
                        appInviteDialog.registerCallback(callbackManager,
                                new FacebookCallback<AppInviteDialog.Result>() {
                                    @Override
                                    public void onSuccess(AppInviteDialog.Result result) {
                                        Logger.v(TAG,"onSuccess");
                                        dialogStatus = HttpURLConnection.HTTP_OK;
                                    }

                                    @Override
                                    public void onCancel() {
                                        Logger.v(TAG,"onCancel");
                                        dialogStatus = HttpURLConnection.HTTP_BAD_REQUEST;

                                    }

                                    @Override
                                    public void onError(FacebookException e) {
                                        Logger.v(TAG,"onError");
                                        e.printStackTrace();
                                        dialogStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                                    }
                                });

                        appInviteDialog.show(content);
                    }
                });
            } else {
                dialogStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }

        return result;
    }

    /**
     * The int result is dropped, so callers learn the outcome only by polling jniGetDialogStatus.
     */
    public static void jniPresentAppInviteDialog(final String appLinkUrl,final String previewImageUrl) {
       sharedInstance.PresentAppInviteDialog(appLinkUrl,previewImageUrl);
    }

    public static void jniPresentShareLink(String shareLink) {
        sharedInstance.PresentShareLink(shareLink);
    }

    /**
     * Reads 0 before any dialog and while one is pending, then 200 or 400 once it closes.
     */
    static int jniGetDialogStatus() {
        return sharedInstance.dialogStatus;
    }
}
