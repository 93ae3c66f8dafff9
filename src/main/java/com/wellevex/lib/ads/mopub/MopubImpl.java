/*
 * Puts the MoPub interstitial and rewarded-video SDKs, with AdColony configured alongside, behind
 * the AdsAPI calls, and reports each ad interaction to one AdsListener. Readiness checks return
 * the current state at once and, when nothing is loaded, post a keyword-tagged load to the main
 * thread; show calls also run on the main thread. SDK callbacks become userActionWillBegin and
 * userActionDidFinish calls, with two flags deciding which rewarded-video callback sends the final
 * result. Lifecycle events are forwarded to MoPub only for the Activity passed as the context.
 */
package com.wellevex.lib.ads.mopub;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.jirbo.adcolony.AdColony;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.wellevex.lib.ads.AdsAPI;
import com.wellevex.lib.ads.AdsListener;
import com.wellevex.lib.ads.Logger;
import com.wellevex.lib.ads.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class MopubImpl extends AdsAPI implements Application.ActivityLifecycleCallbacks, MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener
{
	private static String LOG_TAG = "MoPub/Impl";

	/**
	 * Turns on debug toasts in the SDK callbacks; setDebugMode keeps it in step with the Logger
	 * level.
	 */
	private boolean mIsDebug = false;

	/**
	 * Must be an Activity: it is cast to one for AdColony, the interstitial, the rewarded-video
	 * manager and the lifecycle checks.
	 */
	private Context mContext;
	private AdsListener mListener;

	private MoPubInterstitial mInterstitialAd;

	private String mRewardedVideoId;
	/**
	 * Keyword parts merged by getKeyword; both stay null until setGender or setBirthday runs, and
	 * null parts are left out.
	 */
	private String mKeywordGender;
	private String mKeywordAge;
	/**
	 * mWasRewarded marks that the completion callback already sent the result, so the close
	 * callback stays silent; mWontReward is set when the host activity is destroyed, so a later
	 * close reports failure.
	 */
	private boolean mWasRewarded;
	private boolean mWontReward;

	public MopubImpl(Context context, AdsListener listener)
	{
		// Logs under whatever level is current, since the level is only reset on the next step.
		Logger.v(LOG_TAG, "OnInit");

		mContext = context;

		// Resets the Logger to LEVEL_ERROR and turns debug toasts off for every new instance.
		setDebugMode(false);

		// Configure AdColony
		AdColony.configure(
			getActivity(),
			// Normal AdColony configure
			mContext.getString(R.string.adcolony_client_options),
			mContext.getString(R.string.adcolony_app_id),
			mContext.getString(R.string.adcolony_zone_ids)
		);

		// Interstitial part -----------------------------------------------------------------------
		mListener = listener;

        // Throws ClassCastException if the context is not an Activity.
        mInterstitialAd = new MoPubInterstitial((Activity)mContext, mContext.getString(R.string.mopub_interstitial_id));
		mInterstitialAd.setTesting(false);
		mInterstitialAd.setInterstitialAdListener(this);

		// Rewarded video part ---------------------------------------------------------------------
		mRewardedVideoId = mContext.getString(R.string.mopub_reward_id);

		MoPubRewardedVideoManager.init(getActivity());
		// Routes rewarded-video events to the callbacks below.
		MoPubRewardedVideoManager.setVideoListener(this);
	}

	private Activity getActivity()
	{
		return (Activity)mContext;
	}

	public void setDebugMode(boolean value)
	{
		mIsDebug = value;
		Logger.setLogLevel(mIsDebug ? Logger.LEVEL_VERBOSE : Logger.LEVEL_ERROR);
	}

	private void postRunnable(Runnable runnable)
	{
		// A new main-looper Handler per call; the runnable runs later on the UI thread, so callers
		// return before it executes.
		Handler mHandler = new Handler(mContext.getMainLooper());
		mHandler.post(runnable);
	}

	/**
	 * Builds a comma-separated keyword string ending in the placement. Example: after
	 * setGender("Male") and an age of 30, placement "menu" gives
	 * "m_gender:m,m_age:30,placement:menu"; with no profile data it gives "placement:menu".
	 */
	private String getKeyword(String placement)
	{
		String ret = "";

		if(mKeywordGender != null)
		{
			ret += mKeywordGender;
		}
		if(mKeywordAge != null)
		{
			// The comma is added only after a non-empty gender part; the empty gender from the
			// default case adds no comma.
			if(ret.length() > 0)
				ret += ",";
			ret += mKeywordAge;
		}

		if(ret.length() > 0)
			ret += ",";

		ret += "placement:" + placement;

		return ret;
	}

	@Override
	public void setGender(String value)
	{
		// A null value throws NullPointerException from the string switch; matching is
		// case-sensitive.
		switch(value)
		{
			case "Male":
				mKeywordGender = "m_gender:m";
				break;
				
			case "Female":
				mKeywordGender = "m_gender:f";
				break;

			default:
				// Any other value gives an empty part, which getKeyword appends as nothing.
				mKeywordGender = "";
				break;
		}
	}

	private static Calendar getCalendar(Date date)
	{
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		
		return cal;
	}
	
	/**
	 * Whole years from first to last: the year difference, minus one if last falls before the
	 * anniversary. Example: a year gap of 34 with both dates in the same month, first on day 15
	 * and last on day 10, gives 33.
	 */
	private static int getDiffYears(Date first, Date last)
	{
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);

		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if(a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
			(a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))
		)
		{
			diff--;
		}
		
		return diff;
	}

	@Override
	public void setBirthday(final Date date)
	{
		// Age in whole years as of now; a future date gives a negative age.
		mKeywordAge = "m_age:" + getDiffYears(date, new Date());
	}

	@Override
	public boolean isInterstitialReady(final String placement)
	{
		// Reports only the current state; each false result posts another load, whose outcome
		// arrives through onInterstitialLoaded or onInterstitialFailed.
		if(mInterstitialAd.isReady())
		{
			Logger.v(LOG_TAG, "isInterstitialReady : true");
			return true;
		}

		Logger.v(LOG_TAG, "isInterstitialReady : false");
		postRunnable(new Runnable()
		{
			public void run()
			{
				Logger.v(LOG_TAG, "preloadInterstitials");
				String keywords = getKeyword(placement);
				Logger.v(LOG_TAG, "*** Keywords : " + keywords);
				// Keywords are set before load so the request carries the current gender, age and
				// placement.
				mInterstitialAd.setKeywords(keywords);
				mInterstitialAd.load();
			}
		});

		return false;
	}

	@Override
	public void showInterstitialAd(final String placement)
	{
		Logger.v(LOG_TAG, "showInterstitialAd");
		postRunnable(new Runnable()
		{
			public void run()
			{
				// show() is attempted only when isReady() is true; either failure still sends a
				// begin/finish pair, so the caller gets a finish even though no ad appears.
				if( !mInterstitialAd.isReady() || !mInterstitialAd.show() )
				{
					Logger.w(LOG_TAG, "showInterstitialAd: ERROR, not ready for prime time");
					mListener.userActionWillBegin(false);
					mListener.userActionDidFinish(false);
				} else
					Logger.v(LOG_TAG, "Ad will be displayed soon.");
			}
		});
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial mpi)
	{
		Logger.v(LOG_TAG, "onInterstitialLoaded");

		if(mIsDebug)
			Toast.makeText(getActivity(), "Ads: Interstitial is Ready", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
	{
		Logger.w(LOG_TAG, "onInterstitialFailed");

		if(mIsDebug)
			Toast.makeText(getActivity(), "Ads: Interstitial failed " + errorCode, Toast.LENGTH_SHORT).show();

		// Reports the action as finished without success.
		mListener.userActionDidFinish(false);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial)
	{
		Logger.v(LOG_TAG, "onInterstitialShown");

		// Interstitials report isRewardAds as false.
		mListener.userActionWillBegin(false);
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial)
	{
		Logger.v(LOG_TAG, "onInterstitialClicked");
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial)
	{
		Logger.v(LOG_TAG, "onInterstitialDismissed");

		// Closing the ad counts as a successful finish.
		mListener.userActionDidFinish(true);
	}

	@Override
	public boolean isRewardVideoReady(final String placement)
	{
		boolean isReady = MoPubRewardedVideoManager.hasVideo(mRewardedVideoId);
		Logger.v(LOG_TAG, "isRewardVideoReady : " + isReady );

		if(isReady) return true;
		
		// No video yet: post a load tagged with the placement keywords and report false;
		// onRewardedVideoLoadSuccess or onRewardedVideoLoadFailure follows.
		postRunnable(new Runnable()
		{
			public void run()
			{
				Logger.v(LOG_TAG, "preloadRewardedVideo");

				MoPubRewardedVideoManager.RequestParameters params = new MoPubRewardedVideoManager.RequestParameters(getKeyword(placement));
				MoPubRewardedVideoManager.loadVideo(mRewardedVideoId, params);
			}
		});
		
		return false;
	}

	@Override
	public void showVideoReward(final String placement)
	{
		// Clearing both flags starts a new reward cycle; after this they are set only by the
		// completion callback and by the host activity's destruction.
		mWasRewarded = false;
		mWontReward = false;
		
		if( !MoPubRewardedVideoManager.hasVideo(mRewardedVideoId) )
		{
			Logger.v(LOG_TAG, "showVideoReward: reward is not ready");

			// Same as the interstitial path: a begin/finish pair reporting failure.
			mListener.userActionWillBegin(true);
			mListener.userActionDidFinish(false);
		}
		else
		{
			Logger.v(LOG_TAG, "showVideoReward");
			postRunnable(new Runnable()
			{
				public void run()
				{
					// hasVideo was checked before posting, and the show runs later on the UI
					// thread.
					MoPubRewardedVideoManager.showVideo(mRewardedVideoId);
				}
			});
		}
	}

	@Override
	public void onRewardedVideoLoadSuccess(String adUnitId)
	{
		Logger.v(LOG_TAG, "onRewardedVideoLoadSuccess");

		if(mIsDebug)
			Toast.makeText(getActivity(), "Video Reward is ready", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode)
	{
		Logger.w(LOG_TAG, "onRewardedVideoLoadFailure " + adUnitId + " Error " + errorCode);

		if(mIsDebug)
			Toast.makeText(getActivity(), "Video Reward error while loading", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewardedVideoStarted(String adUnitId)
	{
		Logger.v(LOG_TAG, "onRewardedVideoStarted");

		// Rewarded videos report isRewardAds as true.
		mListener.userActionWillBegin(true);
	}

	@Override
	public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode)
	{
		Logger.w(LOG_TAG, "onRewardedVideoPlaybackError");

		mListener.userActionDidFinish(false);
	}

	@Override
	public void onRewardedVideoClosed(String adUnitId)
	{
		Logger.v(LOG_TAG, "onRewardedVideoClosed");

		// Reports only if the completion callback has not already sent the result: a close after
		// the host activity was destroyed reports false, any other close reports true.
		if( !mWasRewarded)
		{
			if(mIsDebug)
				Toast.makeText(getActivity(), "Ads: Video Reward. Won't reward:" + mWontReward, Toast.LENGTH_SHORT).show();

			mListener.userActionDidFinish( ! mWontReward );
		}
	}

	@Override
	public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward)
	{
		Logger.v(LOG_TAG, "onRewardedVideoCompleted");

		if(mIsDebug)
			Toast.makeText(getActivity(), "Ads: Video Reward completed (" +reward.getAmount() + " " + reward.getLabel() + ")", Toast.LENGTH_SHORT).show();

		Object[] adUnitIdsArray = adUnitIds.toArray();
		// Set before notifying so the following close callback does not report a second finish.
		mWasRewarded = true;
		// An empty set reports failure without a reward.
		if(adUnitIdsArray.length < 1)
		{
			mListener.userActionDidFinish(false);
		}
		else
		{
			// Uses the first id in the set's iteration order; the reward notice always comes
			// before the finish call.
			mListener.rewardBasedVideoAd(adUnitIdsArray[0].toString(), reward.getAmount());
			mListener.userActionDidFinish(reward.isSuccessful());
		}
	}
	
	// Activity Lifecycle --------------------------------------------------------------------------
	private boolean isGameActivity(Activity activity)
	{
		// Identity comparison with the activity given at construction.
		return activity == this.getActivity();
	}

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
	@Override public void onActivityStarted(Activity activity) { }

	@Override
	public void onActivityResumed(Activity activity)
	{
		if(this.isGameActivity(activity))
		{
			Logger.v(LOG_TAG, "onActivityResumed");
			// Other activities' events are ignored.
			MoPub.onResume(this.getActivity());
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if(this.isGameActivity(activity))
		{
			Logger.v(LOG_TAG, "onActivityPaused");
			MoPub.onPause(this.getActivity());
		}
	}

	@Override public void onActivityStopped(Activity activity) { }
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override 
	public void onActivityDestroyed(Activity activity)
	{
		if(this.isGameActivity(activity))
		{
			Logger.v(LOG_TAG, "onActivityDestroyed. Won't reward");
			// A close arriving after this reports failure; the interstitial is released and this
			// class never recreates it.
			mWontReward = true;
			mInterstitialAd.destroy();
		}
	}
}
