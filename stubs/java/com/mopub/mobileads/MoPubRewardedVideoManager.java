/*
 * State is static and shared, init sets the flag loadVideo checks, and the one listener set last
 * gets each outcome, posted to the main thread.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the MoPub SDK's rewarded video manager. No ad server here: a load never fills, it
 * reports onRewardedVideoLoadFailure with NO_FILL on the main thread, and no video is ever ready.
 * The keywords of each load are logged.
 */
public class MoPubRewardedVideoManager {
    private static final String TAG = "MoPubRewardedVideo";

    private static boolean sInitialized;
    private static MoPubRewardedVideoListener sListener;

    public static class RequestParameters {
        public final String mKeywords;

        public RequestParameters(String keywords) {
            mKeywords = keywords;
        }
    }

    public static void init(Activity activity) {
        sInitialized = true;
    }

    public static void setVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    /**
     * Always false, as no load here fills; in the SDK it is true once a load for that unit has
     * filled.
     */
    public static boolean hasVideo(String adUnitId) {
        return false;
    }

    public static void loadVideo(final String adUnitId, RequestParameters parameters) {
        if (!sInitialized) {
            Log.e(TAG, "loadVideo " + adUnitId + ": init was not called");
            return;
        }
        Log.i(TAG, "load " + adUnitId + " keywords=" + (parameters == null ? null : parameters.mKeywords));
        post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public static void showVideo(final String adUnitId) {
        Log.i(TAG, "show " + adUnitId + ": no video");
        post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
