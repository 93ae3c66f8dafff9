/*
 * Receives Firebase instance-ID token refreshes and saves the new token with
 * PushNotificationManager.setPushToken, replacing any "pending" marker so
 * getPushAuthorizationToken returns it.
 */
package com.wellevex.lib.notif;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.wellevex.lib.Logger;

public class GcmInstanceIDListenerService extends FirebaseInstanceIdService
{
    static final String TAG = "PMNotification";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Logger.d(TAG, "Refreshed token: " + token);
        PushNotificationManager.setPushToken(getApplicationContext(), token);
    }
}
