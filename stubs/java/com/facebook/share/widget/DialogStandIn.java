// Stand-in for the Facebook SDK's dialog base: no Facebook app or web dialog here. show() ends on
// the UI thread, after the caller had the chance to register its callback: a link that is not
// http(s) fails with onError as the SDK's content check does; any other ends cancelled through the
// CallbackManager's onActivityResult, as the SDK's dialog activity result would.
package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

abstract class DialogStandIn<RESULT> {
    private final int requestCode;
    private CallbackManager callbackManager;
    private FacebookCallback<RESULT> callback;

    DialogStandIn(int requestCode) {
        this.requestCode = requestCode;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(requestCode, callback);
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    void present(final String link) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            String scheme = link == null ? null : Uri.parse(link).getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                callback.onError(new FacebookException("Link must be an http:// or https:// url"));
            } else {
                callbackManager.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }
}
