// Stand-in for the GetSocial SDK's invite plugin base type: an invite channel of the smart invite
// view, offered only when available on the device.
package im.getsocial.sdk.core;

import android.content.Context;

public abstract class InvitePlugin {
    public interface InviteCallback {
        void onComplete(int invitedCount);

        void onError(Exception e);
    }

    public abstract boolean isAvailableForDevice(Context context);

    /** referralUrl is the invite's link, null when there is none. */
    public abstract void inviteFriends(Context context, String subject, String text, String imageUrl, String referralUrl, InviteCallback callback);
}
