// Stand-in for the Facebook SDK's Profile: no Facebook service here, and with no token there is
// never a profile to fetch.
package com.facebook;

public final class Profile {
    public static void fetchProfileForCurrentAccessToken() {
    }
}
