// Stand-in for the Facebook SDK's Sharer: no share ever succeeds here, so no Result is made.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private Result() {
        }
    }
}
