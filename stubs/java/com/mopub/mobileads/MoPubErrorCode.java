package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's error codes: only those this ad-less stand-in reports.
 */
public enum MoPubErrorCode {
    NO_FILL,
    VIDEO_NOT_AVAILABLE
}
