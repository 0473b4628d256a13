// Stand-in for the Facebook Android SDK's AccessToken (com.facebook): a token made on this machine
// for the account that the login activity returned. It keeps that account (the extras of the login
// result: id, name, email, picture), which is what GraphRequest answers "me" with. The current
// token is kept in memory for the life of the process.
package com.facebook;

import android.os.Bundle;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    final Bundle account;

    public AccessToken(String token, Bundle account) {
        this.token = token;
        this.account = account;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
