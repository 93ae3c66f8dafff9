/*
 * Abstract ad facade with one global instance that addAdapter replaces; implementations handle
 * targeting data, readiness checks and showing interstitials and rewarded videos.
 */
package com.wellevex.lib.ads;

import android.app.Application;

import java.util.Date;

public abstract class AdsAPI implements Application.ActivityLifecycleCallbacks
{
	// Singleton instance
	public static AdsAPI mSingleton;

	/**
	 * Overwrites any earlier adapter and returns the one passed in.
	 */
	public static AdsAPI addAdapter(AdsAPI adapter)
	{
		mSingleton = adapter;

		return mSingleton;
	}

	public abstract void setGender(String gender);

	public abstract void setBirthday(final Date birthday);

	public abstract boolean isInterstitialReady(String placement);

	public abstract boolean isRewardVideoReady(String placement);

	public abstract void showInterstitialAd(String placement);


	public abstract void showVideoReward(String placement);


}
