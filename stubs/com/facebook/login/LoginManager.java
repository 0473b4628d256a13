// Stand-in for the Facebook Android SDK's LoginManager (com.facebook.login).
//
// logInWithReadPermissions starts, for result, an activity with the action ACTION_LOGIN
// ("com.facebook.login.LOGIN") and the request code REQUEST_CODE (0xFB00 = 64256); the permissions
// asked for are in its string-list extra "permissions". Whoever answers it (the host) picks the
// account and returns it as extras of the result:
//   "id", "name", "email", "picture" (the picture's url); all strings, "id" required.
// The activity passes the result to CallbackManager.onActivityResult, and the callback given to
// registerCallback gets:
//   RESULT_OK with an "id"      -> onSuccess(LoginResult) with a token made on this machine, which
//                                  keeps the account for GraphRequest.newMeRequest;
//   RESULT_CANCELED             -> onCancel();
//   RESULT_OK without an "id"   -> onError(FacebookException), with the result's "error" extra as
//                                  message when there is one.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xFB00;

    private static LoginManager instance;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
                    Bundle account = new Bundle();
                    account.putString("id", data.getStringExtra("id"));
                    account.putString("name", data.getStringExtra("name"));
                    account.putString("email", data.getStringExtra("email"));
                    account.putString("picture", data.getStringExtra("picture"));
                    String token = UUID.randomUUID().toString().replace("-", "");
                    callback.onSuccess(new LoginResult(new AccessToken(token, account)));
                } else {
                    String error = data == null ? null : data.getStringExtra("error");
                    callback.onError(new FacebookException(error != null ? error : "Login failed: no account in the result"));
                }
            }
        });
    }
}
