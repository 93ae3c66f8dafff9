// Stand-in for the Facebook SDK's AccessToken: no Facebook service here, so no token is ever
// granted and the current token is always null.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken {
    private final String token;
    private final Date expires;
    private final Set<String> permissions;

    private AccessToken(String token, Date expires, Set<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public static void refreshCurrentAccessTokenAsync() {
        // No token to refresh.
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
