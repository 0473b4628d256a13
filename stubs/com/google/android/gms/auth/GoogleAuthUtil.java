// Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth): getToken makes a
// token on this machine for the account signed in through common.api.SignInActivity (matched by its
// email); any other account name gets a GoogleAuthException.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.SignInActivity;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Bundle account = SignInActivity.getAccount(context);
        if (account == null || accountName == null || !accountName.equals(account.getString("email"))) {
            throw new GoogleAuthException("Unknown account: " + accountName);
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
