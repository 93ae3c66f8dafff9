/*
 * Callbacks an ad implementation uses to report ad actions and rewards.
 */
package com.wellevex.lib.ads;

public interface AdsListener
{
	boolean userActionWillBegin(boolean isRewardAds);
	void userActionDidFinish(boolean success);
	void rewardBasedVideoAd(String adUnitId, int value);
}
