/*
 * Stores the push token in the "PMNotification" preferences file, which Scheduler also uses for
 * pending notifications. askForPushAuthorization marks the token "pending" before asking
 * WelbeLioActivity, and the token listener later overwrites it through setPushToken.
 */
package com.wellevex.lib.notif;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellevex.lib.Logger;
import com.wellevex.lib.WelbeLioActivity;

public class PushNotificationManager
{
	private static final String TAG = "PMNotification";
	private static SharedPreferences getSharedPreferences(Context inContext) {
		return inContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}
	
	public static void askForPushAuthorization(Context context) 
	{
		SharedPreferences pref = getSharedPreferences(context);
		pref.edit()
			.putString(LocalNotificationInfo.SETTING_PUSH_TOKEN, "pending")
			.apply();

        WelbeLioActivity.mSingleton.askForPushAuthorization(context);
	}

	public static String getPushAuthorizationToken(Context context) 
    {
		SharedPreferences pref = getSharedPreferences(context);
		// Returns "error" when no token was ever stored, "pending" while a request is outstanding,
		// and otherwise the last token written.
		return pref.getString(LocalNotificationInfo.SETTING_PUSH_TOKEN, "error");
	}

    public static void setPushToken(Context context, String token) {
        Logger.d(TAG, "New token: " + token);

        SharedPreferences pref = getSharedPreferences(context);
        pref.edit()
            .putString(LocalNotificationInfo.SETTING_PUSH_TOKEN, token)
            .apply();
    }
}
