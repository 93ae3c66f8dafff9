// Stand-in for the GetSocial SDK: no GetSocial service here. init succeeds for a non-empty app
// key; the smart invite view is a plain dialog listing the registered channels available on the
// device, and picking one invites through that plugin. Invites carry no smart link and no referral
// data is ever delivered.
package im.getsocial.sdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GetSocial {
    private static final String TAG = "GetSocial";
    private static final GetSocial instance = new GetSocial();

    public interface OperationObserver {
        void onSuccess(String message);

        void onFailure(String error);
    }

    public interface OnWindowStateChangeListener {
        void onOpen();

        void onClose();
    }

    public interface OnReferralDataReceivedListener {
        void onReferralDataReceived(List<Map<String, String>> referralDataArray);
    }

    public interface InviteFriendsListener {
        void onInviteFriendsIntent();

        void onInvitedFriends(int count);

        void onInviteFriendsFailure(InviteFriendsException e);
    }

    private final Map<String, InvitePlugin> plugins = new LinkedHashMap<>();
    private boolean initialized;
    private Activity activity;
    private Dialog window;
    private InviteFriendsListener inviteFriendsListener;
    private OnWindowStateChangeListener windowStateListener;

    private GetSocial() {
    }

    public static GetSocial getInstance() {
        return instance;
    }

    public void registerPlugin(String providerId, InvitePlugin plugin) {
        plugins.put(providerId, plugin);
    }

    public void setOnReferralDataReceivedListener(OnReferralDataReceivedListener listener) {
        // No referral service: the listener is never called.
    }

    public void setInviteFriendsListener(InviteFriendsListener listener) {
        inviteFriendsListener = listener;
    }

    public void setOnWindowStateChangeListener(OnWindowStateChangeListener listener) {
        windowStateListener = listener;
    }

    /**
     * Decides from the key alone and calls the observer before returning, where the SDK reports
     * only after reaching its service; the context is ignored and a null observer throws.
     */
    public void init(Context context, String appKey, OperationObserver observer) {
        initialized = appKey != null && !appKey.isEmpty();
        if (initialized) {
            observer.onSuccess("Initialized");
        } else {
            observer.onFailure("Empty app key");
        }
    }

    public void onResume(Activity activity) {
        this.activity = activity;
    }

    public void onPause() {
        activity = null;
    }

    public void handleBackButtonPressed() {
        if (window != null) {
            window.dismiss();
        }
    }

    public SmartInviteViewBuilder createSmartInviteView() {
        return new SmartInviteViewBuilder(this);
    }

    void showInviteWindow(final String subject, final String text, final String imageUrl) {
        if (!initialized || activity == null) {
            Log.w(TAG, "Smart invite view needs init and a resumed activity");
            return;
        }
        final Activity context = activity;
        final Dialog dialog = new Dialog(context);
        LinearLayout channels = new LinearLayout(context);
        channels.setOrientation(LinearLayout.VERTICAL);
        for (Map.Entry<String, InvitePlugin> entry : plugins.entrySet()) {
            final InvitePlugin plugin = entry.getValue();
            if (!plugin.isAvailableForDevice(context)) {
                continue;
            }
            Button channel = new Button(context);
            channel.setText(entry.getKey());
            channel.setOnClickListener(v -> {
                dialog.dismiss();
                invite(context, plugin, subject, text, imageUrl);
            });
            channels.addView(channel);
        }
        dialog.setTitle("Invite friends");
        dialog.setContentView(channels);
        dialog.setOnDismissListener(d -> {
            if (window == d) {
                window = null;
            }
            if (windowStateListener != null) {
                windowStateListener.onClose();
            }
        });
        window = dialog;
        dialog.show();
        if (windowStateListener != null) {
            windowStateListener.onOpen();
        }
    }

    private void invite(Context context, InvitePlugin plugin, String subject, String text, String imageUrl) {
        if (inviteFriendsListener != null) {
            inviteFriendsListener.onInviteFriendsIntent();
        }
        plugin.inviteFriends(context, subject, text, imageUrl, null, new InvitePlugin.InviteCallback() {
            @Override
            public void onComplete(int invitedCount) {
                if (inviteFriendsListener != null) {
                    inviteFriendsListener.onInvitedFriends(invitedCount);
                }
            }

            @Override
            public void onError(Exception e) {
                if (inviteFriendsListener != null) {
                    inviteFriendsListener.onInviteFriendsFailure(new InviteFriendsException("Invite failed", e));
                }
            }
        });
    }
}
