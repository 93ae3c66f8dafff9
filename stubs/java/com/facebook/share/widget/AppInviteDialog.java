// Stand-in for the Facebook SDK's AppInviteDialog: no Facebook service here, so an invite never
// succeeds (see DialogStandIn). It can always be shown, as the SDK's web fallback could.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends DialogStandIn<AppInviteDialog.Result> {
    public static final class Result {
        private Result() {
        }
    }

    public AppInviteDialog(Activity activity) {
        super(64211);
    }

    public static boolean canShow() {
        return true;
    }

    public void show(AppInviteContent content) {
        present(content.getApplinkUrl());
    }
}
