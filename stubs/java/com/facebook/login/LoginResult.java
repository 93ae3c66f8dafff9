// Stand-in for the Facebook SDK's LoginResult: no login ever succeeds here, so none is made.
package com.facebook.login;

public class LoginResult {
    private LoginResult() {
    }
}
