/*
 * Offers a GetSocial invite channel that opens Facebook's app invite dialog on the activity given
 * at construction. isAvailableForDevice combines the flag set by setVisibility with whether the
 * SDK can show the dialog. inviteFriends builds the invite from the referral url and an optional
 * image, and the dialog's outcome reaches the InviteCallback through the CallbackManager passed to
 * the constructor.
 */
package com.wellevex.lib;

import android.app.Activity;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import im.getsocial.sdk.core.InvitePlugin;

/**
 * GetSocial invite channel through Facebook's app invite dialog; offered only while visible.
 */
public class FacebookInvitePlugin extends InvitePlugin {

    static final String TAG = "FacebookInvitePlugin";

    private final Activity mActivity;
    private final CallbackManager mCallbackManager;
    /**
     * Starts true, so the channel is offered until setVisibility(false) is called; it is read on
     * every availability query, not cached.
     */
    private boolean mVisible = true;

    public FacebookInvitePlugin(Activity activity, CallbackManager callbackManager) {
        mActivity = activity;
        mCallbackManager = callbackManager;
    }

    public void setVisibility(boolean visible) {
        mVisible = visible;
    }

    @Override
    public boolean isAvailableForDevice(Context context) {
        return mVisible && AppInviteDialog.canShow();
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, String imageUrl, String referralUrl, final InviteCallback callback) {
        AppInviteContent.Builder builder = new AppInviteContent.Builder().setApplinkUrl(referralUrl);
        // The preview image is optional: a null or empty url leaves it unset, while the referral
        // url is always set as the app link.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            builder.setPreviewImageUrl(imageUrl);
        }
        AppInviteDialog dialog = new AppInviteDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                Logger.v(TAG, "onSuccess");
                // A completed dialog is reported as one invite and a cancel as zero; a Facebook
                // error goes to onError unchanged.
                callback.onComplete(1);
            }

            @Override
            public void onCancel() {
                Logger.v(TAG, "onCancel");
                callback.onComplete(0);
            }

            @Override
            public void onError(FacebookException error) {
                Logger.v(TAG, "onError");
                callback.onError(error);
            }
        });
        dialog.show(builder.build());
    }
}
