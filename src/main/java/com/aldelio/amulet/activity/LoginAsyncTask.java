/*
 * Collects the signed-in Google user's profile and an OAuth token off the main thread, then posts
 * them to the app's server login endpoint. When the response body can be read, it is stored as the
 * user and the profile screen opens through the owning LoginActivity. onPreExecute shows a
 * progress dialog, and doInBackground fills the string fields from Plus.PeopleApi and
 * GoogleAuthUtil. onPostExecute then calls postToServer, or shows the error text when no person
 * was found. Each ending path in onPostExecute and the server callbacks dismisses the dialog.
 */
package com.aldelio.amulet.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Represents an asynchronous login/registration task used to authenticate
 * the user.
 */
public class LoginAsyncTask extends AsyncTask<Object, Void, String> {

    public static final String LOG_TAG = LoginAsyncTask.class.getSimpleName();
    /**
     * The dialog is bound to the login activity that created the task.
     */
    private final ProgressDialog dialog;
    private GoogleApiClient mGoogleApiClient;
    private LoginActivity loginActivity;
    private String errorResponseFromServer;
    /**
     * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes such
     * writes visible on the main thread.
     */
    String personName = "", userId = "", nickName = "",
            email = "", personGooglePlusProfile = "",
            currentLocation = "", token = "", service="";

    public LoginAsyncTask(LoginActivity loginActivity, GoogleApiClient mGoogleApiClient)
    {
        this.loginActivity = loginActivity;
        this.mGoogleApiClient = mGoogleApiClient;
        dialog = new ProgressDialog(loginActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.dialog.setMessage("Please wait. Logging you in...");
        this.dialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        // Get user's information and set it into the corresponding fields
        String user = "";

        // When no current person is available, only the error text is set; the fields keep their
        // initial empty values and onPostExecute shows the error instead of posting.
        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
            Person currentPerson = Plus.PeopleApi
                    .getCurrentPerson(mGoogleApiClient);
            personName = currentPerson.getDisplayName();
            userId = currentPerson.getId();
            nickName = currentPerson.getNickname();
            // The email sent is the signed-in account name, not a field of the person record.
            email = Plus.AccountApi.getAccountName(mGoogleApiClient);

            Person.Image personPhoto = currentPerson.getImage();
            // A person without an image is sent with no image url.
            personGooglePlusProfile = personPhoto == null ? "" : personPhoto.getUrl();
            service = "Google";
            currentLocation = "";

            // Built only for logging. With an empty location, a user looks like "mail - nick -
            // Name - id -  - url".
            user = user + email + " - " + nickName + " - "
                    + personName + " - " + userId + " - "
                    + currentLocation + " - " + personGooglePlusProfile;

            Log.d(LOG_TAG, "user details : " + user);
            Log.e("ANDROCID ", "user details : " + user);

            try {
                final Context appContext = loginActivity.getApplicationContext();
                String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
                // getToken blocks on the network. If it throws, token keeps its earlier value,
                // initially empty, and the post still goes ahead, since only
                // errorResponseFromServer gates it.
                token = GoogleAuthUtil.getToken(appContext, Plus.AccountApi.getAccountName(mGoogleApiClient), SCOPE);

                Log.d(LOG_TAG, "Token received : " + !Utility.isNullOrEmpty(token));
                Log.e("ANDROCID ", "Token received : " + !Utility.isNullOrEmpty(token));
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
        } else {
            errorResponseFromServer = "Could not get details to sign up.";
        }
        return user;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Only the no-person case sets the error, so a failed token fetch does not stop the post.
        if (Utility.isNullOrEmpty(errorResponseFromServer)) {
            // The user's details were collected, so send them to the server.
            postToServer(email, personName, userId, currentLocation, personGooglePlusProfile, token, service);

        } else {
            // There was some error in sign up
            dialog.dismiss();
            Log.e(LOG_TAG, "error " + errorResponseFromServer);
            Toast.makeText(loginActivity, errorResponseFromServer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Arguments go by position in the order email, name, id, location, image, token, service. The
     * method always returns null.
     */
    private String postToServer(final String email, String name, String serviceUserId, String location, String profilepic, String tokenID, String service)
    {
        // The service user id goes in third and the location fourth, matching the Facebook post's
        // order.
        RestClient.getAmuletApi().post_to_server_api("login", email, name, serviceUserId, location, profilepic, tokenID, service, new Callback<Response>() {
            @Override
            public void success(Response responseFromAmulet, Response response) {
                BufferedReader reader = null;

                //An string to store output from the server
                StringBuilder sb = new StringBuilder();

                try {
                    reader = new BufferedReader(new InputStreamReader(responseFromAmulet.getBody().in()));

                    String line;

                    try {
                        // Line terminators are dropped, so the stored body is the lines joined
                        // with no separator.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // a body that cannot be read is a failed login, not a user
                    failure(RetrofitError.networkError(responseFromAmulet.getUrl(), e));
                    return;
                }

                // Any exception from dismiss is ignored, so the user is still saved and the
                // profile screen still opens.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                String demoServerResponse = sb.toString(); // result is the string which we are getting in response

                Log.e("retro_androcid login ", "success " + demoServerResponse);

                // The body read in full is saved as the user.
                AmuletUserHelper.getInstance().saveUserToPreferences(loginActivity, demoServerResponse);
                AmuletUserHelper.getInstance().setLoderCount(loginActivity,1);
                // startProfileActivity already finishes the activity; the helper call below still
                // runs afterwards with the activity as context.
                loginActivity.startProfileActivity();
                loginActivity.finish();
                AmuletUserHelper.getInstance().enableLoader(loginActivity, 0);
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();

                Log.e("retro_androcid login ", "error " + error.getMessage());
                Toast.makeText(loginActivity, "No network connection, Unable to LogIn",
                        Toast.LENGTH_SHORT).show();
                // A server failure closes the login screen after the toast.
                loginActivity.finish();
            }
        });
        return null;
    }
}
