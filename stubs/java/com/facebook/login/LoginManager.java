// Stand-in for the Facebook SDK's LoginManager: no Facebook service or login screen here, so every
// login ends cancelled, delivered on the UI thread through the registered CallbackManager's
// onActivityResult as the SDK's login activity result would be.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
        this.callbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logOut() {
        // No token is ever held here, so there is nothing to clear.
    }

    private void logIn() {
        final CallbackManager target = callbackManager;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null));
        }
    }
}
