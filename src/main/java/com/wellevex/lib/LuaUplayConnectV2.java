/*
 * Holds login state for a web sign-in flow: jniSignIn opens a WebDialog on the endpoint, and each
 * URL it loads, as well as any Intent passed to onNewIntent, goes through handleRedirectUrl, which
 * stores the token from a URL starting with "uplay". The constructor publishes itself in
 * sharedInstance, and every static method reads through it, so an instance must exist first.
 */
package com.wellevex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LuaUplayConnectV2 {

    static final boolean USE_IN_GAME_LOGGIN = true;

    String mAuthorizationToken = "";
    boolean mLoggedIn = false;
    Context mContext;

    static LuaUplayConnectV2 sharedInstance;

    static final String LOG_TAG = "UPlayConnectV2";

    public LuaUplayConnectV2(Context inContext) {
        mContext = inContext;
        sharedInstance = this;
    }

    static Activity getAppActivity() {
        // Casts the constructor's Context, so the instance must have been built with an Activity.
        return (Activity) sharedInstance.mContext;
    }


    protected boolean handleRedirectUrl(String url) {
        // A redirect to a "uplay" url carries the authorization token after the '='

        boolean urlValid = true;
        if (url != null && url.startsWith("uplay")) {
            int equal_position = url.indexOf("=");
            if (equal_position > 0) {
                String accessToken = url.substring(equal_position + 1);
                if (accessToken.length() > 0   && accessToken.equals("undefined") == false) {

                    mAuthorizationToken=accessToken;
                    mLoggedIn=true;
                }
            }
        } else {
            urlValid = false;
        }
        return urlValid;
    }

    public void onNewIntent (Intent intent) {
        Uri data = intent.getData();
        if (data != null && data.toString() != null) {
            handleRedirectUrl(data.toString());
        }
    }

    public static boolean jniIsLoggedIn() {
        return sharedInstance.mLoggedIn;
    }

    public static String jniGetAuthorizationToken() {
       return sharedInstance.mAuthorizationToken;
    }

    public static void jniLogOut() {
        sharedInstance.mLoggedIn = false;
        sharedInstance.mAuthorizationToken = "";
    }

    /**
     * The dialog is built on the UI thread, and login state changes only later, when a redirect
     * with a token is parsed; until then jniIsLoggedIn keeps its old value.
     */
    public static void jniSignIn(final String Endpoint ,boolean showUI) {
        // Open Uplay Login page in Web Dialog
        getAppActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebDialog wvd = new WebDialog(getAppActivity(), Endpoint);
                wvd.setUrlRedirectParser(new WebDialog.UrlRedirectParser() {
                    @Override
                    public boolean onUrlLoading(String url) {
                        return sharedInstance.handleRedirectUrl(url);
                    }
                });
                wvd.show();
            }
        });

    }


}
