/*
 * Offers a GetSocial invite channel that hands a plain-text message to the Messenger app through
 * an ACTION_SEND intent aimed at its package. It is available only while visible and while the
 * package manager knows that package. inviteFriends joins the text, referral url and image url
 * into one message and reports the outcome to the InviteCallback at once.
 */
package com.wellevex.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import im.getsocial.sdk.core.InvitePlugin;

/**
 * GetSocial invite channel that sends the invite to the Messenger app; offered only while visible
 * and when Messenger is installed.
 */
public class FacebookMessengerInvitePlugin extends InvitePlugin {

    static final String TAG = "FacebookMessengerInvitePlugin";
    static final String MESSENGER_PACKAGE = "com.facebook.orca";

    private boolean mVisible = true;

    public void setVisibility(boolean visible) {
        mVisible = visible;
    }

    @Override
    public boolean isAvailableForDevice(Context context) {
        if (!mVisible) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // becomes false; flags 0 asks for no extra package details.
            context.getPackageManager().getPackageInfo(MESSENGER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, String imageUrl, String referralUrl, InviteCallback callback) {
        StringBuilder message = new StringBuilder(text == null ? "" : text);
        // Each non-empty url goes on its own line, referral first. For example, text "Join",
        // referral "r" and a null image give "Join\nr"; null text starts from an empty string, so
        // the message then begins with a newline.
        for (String url : new String[] {referralUrl, imageUrl}) {
            if (url != null && !url.isEmpty()) {
                message.append('\n').append(url);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(MESSENGER_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message.toString());
        try {
            context.startActivity(intent);
            // Success is reported as soon as Messenger's activity starts, before the user sends
            // anything.
            callback.onComplete(1);
        } catch (ActivityNotFoundException e) {
            Logger.logThrowable(e);
            callback.onError(e);
        }
    }
}
