// Stand-in for the Facebook SDK's AccessTokenTracker: no token is ever granted here, so the
// current token never changes and onCurrentAccessTokenChanged is never called.
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
    }
}
