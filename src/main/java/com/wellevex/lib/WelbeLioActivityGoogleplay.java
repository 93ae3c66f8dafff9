/*
 * Google Play version of the game activity. During the base onCreate, initCheck checks whether
 * Play services are available and shows a resolution dialog when the user can fix the problem.
 * After the base setup it checks gplay_key in debug builds and installs GooglePlayIabImpl as the
 * purchase implementation. Push authorization registers the current Firebase token, and the static
 * availability check shows each distinct error dialog only once, keeping the last code in shared
 * preferences.
 */
package com.wellevex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welbelio.googleplay.R;
import com.wellevex.lib.iab.google.GooglePlayIabImpl;
import com.wellevex.lib.notif.PushNotificationManager;

public class WelbeLioActivityGoogleplay extends WelbeLioActivity {
	private static final String TAG = "WelbeLioActivityGG";

	/**
	 * Request code for the error dialog opened by checkPlayServices.
	 */
	static int PLAY_SERVICES_RESOLUTION_REQUEST = 125;
	private static final String SETTING_GPLAY_SERVICES_AVAILABILITY_ERROR = "gplay_srv_error";
	/**
	 * Set to true only when the check succeeds and never set back to false.
	 */
	boolean mHasGooglePlayServicesEnabled;
    @Override
    public boolean initCheck (){
	checkPlayServices();
	return mHasGooglePlayServicesEnabled;
    }
	private boolean checkPlayServices() {
    
	boolean result = true;
	GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
	int resultServer = googleAPI.isGooglePlayServicesAvailable(this);
	if (resultServer != ConnectionResult.SUCCESS) {
	    result = false;
	    Logger.e(TAG, "Google Play Services not available");
	    if (googleAPI.isUserResolvableError(resultServer)) {
		googleAPI.getErrorDialog(this, resultServer,
			PLAY_SERVICES_RESOLUTION_REQUEST).show();
	    }
	} else {
	    mHasGooglePlayServicesEnabled = true;
	}
	return result;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		checkKeyConfiguration(R.string.gplay_key);

		// LuaInAppPurchase.delegate is set here, and onActivityResult below uses it without a null
		// check.
		LuaInAppPurchase.initialize(new GooglePlayIabImpl(this));



	}
    // Registers the current Firebase token, if there is one
    @Override
    public void askForPushAuthorization(Context context) {
	String token = FirebaseInstanceId.getInstance().getToken();
	if (token != null) {
	    PushNotificationManager.setPushToken(context, token);
	    Logger.d(TAG, "Token " + token);
	} 	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		LuaInAppPurchase.delegate.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }



	/**
	 * Returns true only on SUCCESS. For a user-resolvable code it stores the code, defaulting to
	 * -1 when none is saved, and shows the dialog only when the code differs from the last stored
	 * one: code A shows it, A again does not, then code B shows it. The dialog is posted on
	 * mSingleton's UI thread, so any thread can call this, and failures while posting are logged.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				// Remember the last reported error so its dialog is shown only once
				SharedPreferences settings = LuaSecureBindings.getSharedPreferences();
				int lastError = settings.getInt(SETTING_GPLAY_SERVICES_AVAILABILITY_ERROR, -1);
				if(lastError != resultCode){
					settings.edit().putInt(SETTING_GPLAY_SERVICES_AVAILABILITY_ERROR, resultCode).apply();
					final Activity mainActivity = WelbeLioActivity.mSingleton;
					try {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								apiAvailability.getErrorDialog(mainActivity, resultCode, 998877).show();
							}
						});
					} catch (Exception e) {
						Logger.logThrowable(e);
					}
				}
			} else {
				Logger.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
}
