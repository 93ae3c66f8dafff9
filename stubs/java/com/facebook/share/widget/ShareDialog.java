// Stand-in for the Facebook SDK's ShareDialog: no Facebook service here, so a share never
// succeeds (see DialogStandIn).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends DialogStandIn<Sharer.Result> {
    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
        super(64207);
    }

    public void show(ShareLinkContent content, Mode mode) {
        present(content.getContentUrl() == null ? null : content.getContentUrl().toString());
    }
}
