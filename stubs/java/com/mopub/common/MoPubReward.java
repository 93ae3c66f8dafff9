package com.mopub.common;

/**
 * Stand-in for the MoPub SDK's reward of a watched rewarded video. No ad server here, so no video
 * is ever watched and no reward is ever given.
 */
public class MoPubReward {
    private final boolean mSuccess;
    private final String mLabel;
    private final int mAmount;

    MoPubReward(boolean success, String label, int amount) {
        mSuccess = success;
        mLabel = label;
        mAmount = amount;
    }

    public boolean isSuccessful() {
        return mSuccess;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }
}
