/*
 * Bridge to a native library: init builds the singleton, and the constructor passes the activity,
 * a fixed game id and a JSON string of five counters, all zero, to the native stringFromJNI. The
 * static onPause and onResume forward to native triggers on that singleton, so init must run first
 * or they throw a NullPointerException. The remaining native methods are declared for calls from
 * the app or native side.
 */
package com.wellevex.lib;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaCP2{
    Activity mActivity = null;

	static LuaCP2 mSingleton = null;

	public static void onPause() {
		mSingleton.TriggerOnPauseFromJNI();
	}

	public static void onResume() {
		mSingleton.TriggerOnResumeFromJNI();
	}

	public static void init(Activity activity){
		mSingleton = new LuaCP2(activity);
	}

    public LuaCP2(Activity activity){
		mActivity = activity;
        String strGameId = "733";
        String strJSONPromotionCode = "";
        
        JSONObject jObj = new JSONObject();
        int nsCount = 0, nRetention = 0, nInstallDays = 0, nReachLevel = 0, nIAPCount = 0;
        
        try {
        	// On a fresh object accumulate behaves like put, so each key holds a single number,
        	// for example "__ADZONE__":0.
        	jObj.accumulate("__ADZONE__", nsCount);
        	jObj.accumulate("__RETENTION__", nRetention);
        	jObj.accumulate("__INSTALL_DAYS__", nInstallDays);
        	jObj.accumulate("__REACH_LEVEL_X__", nReachLevel);
        	jObj.accumulate("__IAP_COUNT__", nIAPCount);
			
        	strJSONPromotionCode = jObj.toString();
        } catch (JSONException ex) {
        	// the promotion code stays empty
		}
		
		// This runs inside the constructor, before init assigns mSingleton, so native code reached
		// during this call still sees the previous singleton, or null on the first call.
		stringFromJNI(mActivity, strGameId, strJSONPromotionCode);
    }
	
	// Implemented in native code
	public native String  unimplementedStringFromJNI();
	public native void	  stringFromJNI(Activity activity, String in_strGameId, String in_strJSONCode);
	public native void	  downloadDataFromJNI();
	public native void	  updateGameParamFromJNI(String in_strImpressionType);
	public native void	  showInterstitialFromJNI();
	public native void	  showBannerFromJNI();
	public native void    HideBannerFromJNI();
	public native void    TriggerOnPauseFromJNI();
	public native void    TriggerOnResumeFromJNI();
	public native void	  updatePromotionCodeFromJNI(String promotionCode);
	public native void	  showMoreGamesFromJNI();
}
