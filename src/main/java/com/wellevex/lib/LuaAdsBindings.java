/*
 * Static jni entry points that log each call at verbose level and forward ad targeting data and
 * placement requests to AdsAPI.mSingleton. init only logs, and every other method dereferences the
 * singleton without a null check, so it must be set before any of them run.
 */
package com.wellevex.lib;

import android.content.Context;

import com.wellevex.lib.ads.AdsAPI;

import java.util.Date;

public class LuaAdsBindings{
	static final String TAG = "LuaAdsBindings";

	public LuaAdsBindings(){
	}

	public static void init(Context inContext){
		Logger.v(TAG, TAG);
	}

	public static void jniSetGender(String in_gender){
		Logger.v(TAG, "jniSetGender " + in_gender);
		AdsAPI.mSingleton.setGender(in_gender);
	}

	/**
	 * Always returns 0; nothing reports whether the birthday was accepted.
	 */
	public static int jniSetBirthday(long birthday){
		Logger.v(TAG, "jniSetBirthday");
		// Date takes milliseconds since the epoch.
		AdsAPI.mSingleton.setBirthday(new Date(birthday));
		return 0;
	}

	/**
	 * The placement string is passed unchanged to the ads layer.
	 */
	public static boolean jniVideoRewardReady(String placement){
		Logger.v(TAG, "jniVideoRewardReady");
		return AdsAPI.mSingleton.isRewardVideoReady(placement);
	}

	public static boolean jniInterstialReady(String placement){
		Logger.v(TAG, "jniInterstialReady");
		return AdsAPI.mSingleton.isInterstitialReady(placement);
	}

	public static void jniShowVideoReward(String placement){
		Logger.v(TAG, "jniShowVideoReward");
		AdsAPI.mSingleton.showVideoReward(placement);
	}

	public static void jniShowInterstitial(String placement){
		Logger.v(TAG, "jniShowInterstitial");
		AdsAPI.mSingleton.showInterstitialAd(placement);
	}
}
