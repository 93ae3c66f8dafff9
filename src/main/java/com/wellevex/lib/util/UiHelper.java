package com.wellevex.lib.util;

import android.widget.Toast;

import com.wellevex.lib.Logger;
import com.wellevex.lib.WelbeLioActivity;

public class UiHelper {
    private static final String TAG = "UiHelper";

    /**
     * Shows a short toast over the running game activity; callable from any thread. Without a
     * live activity the message is only logged.
     */
    public static void showToastMessage(final String message) {
        final WelbeLioActivity activity = WelbeLioActivity.mSingleton;
        if (activity == null) {
            Logger.w(TAG, "No activity for toast: " + message);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
