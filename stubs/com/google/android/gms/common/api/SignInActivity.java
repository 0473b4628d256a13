// Stand-in for the Google Play services sign-in screen (the account picker that resolves a
// GoogleApiClient's SIGN_IN_REQUIRED failure). The account the user picks becomes the signed-in
// account that the client, Plus and GoogleAuthUtil read; it is kept in this app's shared
// preferences "com.google.android.gms.signin" until Plus.AccountApi clears it.
//
// GoogleApiClient.connect() with no signed-in account fails with a ConnectionResult whose
// resolution starts this activity (action ACTION_SIGN_IN, "com.google.android.gms.SIGN_IN"); the
// app starts it for result with its own request code. The host plays the user: it runs this
// activity with the picked account as extras of that intent:
//   "id", "name", "email", "picture" (the picture's url); all strings, "id" required.
// With an "id" the account is stored and the result is RESULT_OK, carrying the same extras;
// without one the result is RESULT_CANCELED. The host then hands the result to the app's activity,
// whose next connect() reaches onConnected (or onConnectionFailed again after a cancel).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SignInActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";
    private static final String PREFERENCES = "com.google.android.gms.signin";
    private static final String[] KEYS = {"id", "name", "email", "picture"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent picked = getIntent();
        if (picked.getStringExtra("id") != null) {
            SharedPreferences.Editor editor = preferences(this).edit();
            Intent result = new Intent();
            for (String key : KEYS) {
                editor.putString(key, picked.getStringExtra(key));
                result.putExtra(key, picked.getStringExtra(key));
            }
            editor.commit();
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * @return the signed-in account (the keys above), or null when nobody is signed in.
     */
    public static Bundle getAccount(Context context) {
        SharedPreferences preferences = preferences(context);
        if (preferences.getString("id", null) == null) {
            return null;
        }
        Bundle account = new Bundle();
        for (String key : KEYS) {
            account.putString(key, preferences.getString(key, null));
        }
        return account;
    }

    public static void clearAccount(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
