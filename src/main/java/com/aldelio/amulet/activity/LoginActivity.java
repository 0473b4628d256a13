/*
 * Signs the user in with Facebook or Google, posts the account details to the app's server login
 * endpoint, saves the response body as the user and opens ProfileActivity. The Facebook button
 * sets facebookFlow, starts the SDK login and registers a callback. A successful login runs a
 * Graph "me" request, and its result feeds the server post. While facebookFlow is set,
 * onActivityResult hands results to the Facebook CallbackManager; otherwise it treats them as
 * Google sign-in results. The Google client connects in onStart and disconnects in onStop.
 * onConnectionFailed stores a resolvable failure, resolveSignInError launches its resolution, and
 * onConnected either revokes access for a "logout" intent or starts LoginAsyncTask.
 */
package com.aldelio.amulet.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.Plus;
import com.aldelio.amulet.R;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A login screen that offers login via Facebook or Google+.
 */

public class LoginActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener
{

    /**
     * Tag for the Google-side log lines; LoginAsyncTask keeps its own.
     */
    public static final String LOG_TAG = LoginActivity.class.getSimpleName();
    String errorResponseFromServer;
    private String TAG = "MainActivity";
    private LoginManager loginManager;
    private CallbackManager callbackManager;
    private AccessToken accessToken;
    private Button fbLogin;
    private Button gplusLogin;
    private boolean facebookOn = false;
    /**
     * Set by a Facebook button click and cleared once onActivityResult has forwarded one result to
     * callbackManager. While it is true, no activity result is treated as a Google sign-in result.
     */
    private boolean facebookFlow = false;
    private String facebook_id = "";
    private String f_name = "";
    private String gender = "";
    private String profile_image = "";
    private String full_name = "";
    private String email_id = "";
    private String token = "";
    private String service = "";
    /**
     * Both context fields hold this activity; they are assigned when the instance is constructed,
     * before onCreate runs.
     */
    private Context context = this;
    private Context LogContext = this;
    private BroadcastReceiver mReceiver;
    private TextView fbIcon,gplusIcon;
    private TextView lllre;
    /**
     * Request code for the Google resolution activity that resolveSignInError launches; its result
     * returns to onActivityResult under this code.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Results under this code only have their auth token extra checked for presence and logged.
     */
    public static final int RECOVERABLE_REQUEST_CODE = 1;

    ProgressDialog progress;
    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;
    /* A flag indicating that a PendingIntent is in progress and prevents
     * us from starting further intents.
     */
    private boolean mIntentInProgress;
    /* Store the connection result from onConnectionFailed callbacks so that we can
     * resolve them when the user clicks sign-in.
     */
    private ConnectionResult mConnectionResult;
    /**
     * True from a Google button click until a connection succeeds or the resolution activity
     * returns without RESULT_OK. onConnectionFailed launches a resolution only while it is true.
     * While it is true, a "logout" intent does not trigger revoking.
     */
    private boolean mSignInClicked;
    TextView tv1;
    TextView tv2;
    TextView tv3;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        this.requestWindowFeature(this.getWindow().FEATURE_NO_TITLE);
        // Initialized here so the SDK is ready before the button handler calls LoginManager and
        // AccessToken.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.logi);

        fbIcon = (TextView)findViewById(R.id.l1);
        gplusIcon = (TextView)findViewById(R.id.l2);

        fbIcon.setTypeface(Utility.fontTypeFontAwesome(LogContext));
        gplusIcon.setTypeface(Utility.fontTypeFontAwesome(LogContext));

        //creating progress dialog
        progress = new ProgressDialog(this);
        progress.setMessage("Loggin In");
        progress.setIndeterminate(false);
        // Not cancelable, so only the dismiss calls in the login and server callbacks close it.
        progress.setCancelable(false);

        //buttons
        fbLogin = (Button) findViewById(R.id.fb_login_button);
        gplusLogin = (Button) findViewById(R.id.sign_in_button);

        fbLogin.setTypeface(Utility.fontTypeRobotoMedium(LogContext));
        gplusLogin.setTypeface(Utility.fontTypeRobotoMedium(LogContext));

        //butonnlistener

        fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ANDROCID ", "FB CLICKED");

                facebookFlow = true;
                // Each click makes a new CallbackManager. registerCallback below binds the login
                // callback to it, and onActivityResult forwards the login activity's result to it.
                // That is why registering after starting the login is still in time.
                callbackManager = CallbackManager.Factory.create();
                accessToken = AccessToken.getCurrentAccessToken();

                //Authentication Tokens will be received on this.
                loginManager = LoginManager.getInstance();

                // Start the Facebook Authentication activity
                LoginManager.getInstance().logInWithReadPermissions(
                        LoginActivity.this,
                        Arrays.asList("public_profile","email","user_birthday", "user_friends"));

                //CallBack registeration
                loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        //Authentication Tokens received after user has successfully authenticate.
                        facebookOn = true;
                        // Making this the SDK's current token is what lets isConnectedFacebook
                        // report a connection later.
                        AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                        Log.e("ANDROCID", "Facebook Login Successful!");
                        Log.e("ANDROCID", "Logged in user Details :");
                        Log.e("ANDROCID", "-------------------------");

                        // The raw token string is kept for the server post below.
                        token = loginResult.getAccessToken().getToken();
                        // The Graph "me" request asks only for the fields set in the bundle below
                        // (id, name, email, picture), which are exactly the keys parsed here.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        // The response's own JSON object is read rather than the
                                        // callback parameter. When it is null, the callback does
                                        // nothing further.
                                        JSONObject json = response.getJSONObject();
                                        Log.e("ANDROCID", "fb user JSONObject : " + json);

                                        if(json != null)
                                        {
                                            // getString throws JSONException for any missing key.
                                            // For example, an account that returns no "email"
                                            // lands in the catch below, which shows toasts and
                                            // finishes the activity.
                                            try {
                                                facebook_id = json.getString("id");
                                                full_name = json.getString("name");
                                                email_id = json.getString("email");
                                                // The image URL sits two levels deep, at
                                                // picture.data.url.
                                                profile_image = json.getJSONObject("picture").getJSONObject("data").getString("url");
                                                Log.e("ANDROCID", "_____FACEBOOK USER DATA____ " + json.toString());

                                                Log.e("androcid", "facebook_id: " + facebook_id);
                                                Log.e("androcid", "full_name: " + full_name);
                                                Log.e("androcid", "profile_image: " + profile_image);
                                                Log.e("androcid", "email_id: " + email_id);
                                                Log.e("androcid", "gender: " + gender);
                                                Log.e("androcid", "token received: " + !Utility.isNullOrEmpty(token));

                                                service = "Facebook";
                                                // Arguments go by position: action "login", email,
                                                // name, Facebook id, the literal "location", image
                                                // URL, token and service.
                                                RestClient.getAmuletApi().post_to_server_api("login", email_id, full_name, facebook_id , "location", profile_image, token, service ,
                                                        new Callback<Response>() {
                                                            @Override
                                                            public void success(Response responseFromAmulet, Response response) {
                                                                progress.dismiss();
                                                                BufferedReader reader = null;
                                                                StringBuilder sb = new StringBuilder();
                                                                try {
                                                                    // The body is read line by line and readLine drops
                                                                    // line terminators, so a body of "a\nb" is stored as
                                                                    // "ab".
                                                                    reader = new BufferedReader(new InputStreamReader(responseFromAmulet.getBody().in()));

                                                                    String line;

                                                                    try {
                                                                        while ((line = reader.readLine()) != null) {
                                                                            sb.append(line);
                                                                        }
                                                                    } finally {
                                                                        // Closing in finally releases the stream even when
                                                                        // readLine throws.
                                                                        reader.close();
                                                                    }
                                                                } catch (IOException e) {
                                                                    // A body that cannot be read in full is a failed
                                                                    // login; nothing is saved as the user.
                                                                    e.printStackTrace();
                                                                    // An unreadable body is routed through this
                                                                    // callback's own failure method, so the user sees
                                                                    // the same toast and the activity finishes.
                                                                    failure(RetrofitError.networkError(responseFromAmulet.getUrl(), e));
                                                                    return;
                                                                }


                                                                String demoServerResponse = sb.toString(); // result is the string which we are getting in response

                                                                Log.e("retro_and login fb ", "success " + demoServerResponse);

                                                                Log.e("androcid", "fb RETRO " + responseFromAmulet.toString());
                                                                progress.dismiss();
                                                                AmuletUserHelper.getInstance().enableLoader(context, 0);
                                                                // The whole body string is stored as the user before
                                                                // the profile screen opens.
                                                                AmuletUserHelper.getInstance().saveUserToPreferences(context, demoServerResponse);
                                                                AmuletUserHelper.getInstance().setLoderCount(context,1);
                                                                // startProfileActivity already calls finish; the
                                                                // next line repeats it.
                                                                startProfileActivity();
                                                                finish();
                                                            }

                                                            @Override
                                                            public void failure(RetrofitError error) {
                                                                progress.dismiss();
                                                                Toast.makeText(LoginActivity.this, "No network connection, Unable to LogIn",
                                                                        Toast.LENGTH_SHORT).show();
                                                                Log.e("androcid", "fb RETRO " + error.getMessage());
                                                                // A server failure closes the login screen rather
                                                                // than leaving it open for another try.
                                                                finish();
                                                            }
                                                        });
                                            } catch (JSONException e) {
                                                progress.dismiss();
                                                // Both toasts show, the first with the exception
                                                // message and the second with the whole Graph JSON.
                                                Toast.makeText(LoginActivity.this, "e.getMessage() " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                Toast.makeText(LoginActivity.this, "e.getMessage() " + json.toString(), Toast.LENGTH_SHORT).show();
                                                Log.e("ANDROCID", "facebook json error " + e.getMessage());
                                                e.printStackTrace();
                                                finish();
                                            }

                                        }
                                    }
                                });
                        //To get Facebook graph details and request using the token
                        Bundle parameters = new Bundle();
                        // This field list controls which keys the callback above can find.
                        parameters.putString("fields", "id,name,email,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // User has Cancelled login/authentication
                        Toast.makeText(LoginActivity.this, "Login cancelled by user! ", Toast.LENGTH_LONG).show();
                        Log.e(TAG,"CANCEL :Facebook Login failed !!");
                        // Cancel and error both leave the activity open, so the user can press
                        // either button again.
                        progress.dismiss();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Facebook Login Failed :(
                        Toast.makeText(LoginActivity.this, "Login unsuccessful!", Toast.LENGTH_LONG).show();
                        Log.e(TAG,"ERROR :Facebook Login failed !!");
                        progress.dismiss();
                    }
                });

            }
        });

        ///////////////////******************GOOGLE*******************////////////////////////////////
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        // Initializing google plus api client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();


    }

    /**
     * Reports whether the SDK holds a current token and, when it does, relabels the Facebook
     * button "Logout" as a side effect.
     */
    public boolean isConnectedFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            Log.e("androcid ", " connected to fb");
            fbLogin.setText("Logout");
            return true;
        }
        else {
            Log.e("androcid ", "not connected to fb");
            return false;
        }
    }

    /**
     * For each signing certificate of the named package, logs the Base64 of its "SHA"
     * MessageDigest. An unknown package or a missing algorithm is caught silently, and nothing is
     * logged.
     */
    public void getFbKeyHash(String packageName){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Log.e("ANDROCID YourKeyHash :",Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));

            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    @Override
    protected void onStart() {
        // Paired with onStop, so the client is connected only while the activity is visible.
        super.onStart();

        // On a "logout" intent onConnected revokes the Google access instead of signing in
        mGoogleApiClient.connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect is skipped when the client never finished connecting.
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // The Facebook SDK and Google sign-in both return through this method, and facebookFlow
        // decides which one a result belongs to.
        if(!facebookFlow){
            switch (requestCode) {
                case RECOVERABLE_REQUEST_CODE: {
                    if (responseCode == RESULT_OK) {
                        Bundle extras = intent.getExtras();
                        // The token is only checked for presence and logged; it is not stored.
                        String authToken = extras.getString(AccountManager.KEY_AUTHTOKEN);
                        Log.e(LOG_TAG, "authToken received : " + !Utility.isNullOrEmpty(authToken));
                    }
                    break;
                }
                case RC_SIGN_IN: {
                    // A cancelled or failed resolution clears the click flag, so later connection
                    // failures are stored but no new resolution is launched until the next click.
                    if (responseCode != RESULT_OK) {
                        mSignInClicked = false;
                    }

                    // Clearing this lets the next onConnectionFailed store a new result and
                    // resolve it.
                    mIntentInProgress = false;

                    // Reconnecting after the resolution leads either to onConnected, which signs
                    // in, or to onConnectionFailed again.
                    if (!mGoogleApiClient.isConnecting()) {
                        mGoogleApiClient.connect();
                    }
                }
            }
        } else {
            // Only one result is forwarded per Facebook click, because the flag is cleared right
            // after.
            callbackManager.onActivityResult(requestCode, responseCode, intent);
            facebookFlow = false;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // On logout revoke the Google access, otherwise sign in
        Intent logoutIntent = getIntent();
        // For a "logout" intent, a connection the user did not ask for with the Google button
        // clears the account and revokes access instead of signing that account in again.
        if("logout".equals(logoutIntent.getAction()) && !mSignInClicked) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            // Revoke access to google plus
            com.google.android.gms.common.api.PendingResult<com.google.android.gms.common.api.Status> mRevokeAccessPendingResult = Plus.AccountApi.revokeAccessAndDisconnect(
                    mGoogleApiClient);
            // revokeAccessAndDisconnect leaves the client disconnected, so it reconnects only
            // after the revoke result arrives.
            mRevokeAccessPendingResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {
                    Log.e(LOG_TAG, "Google User access revoked!");
                    mGoogleApiClient.connect();
                }
            });
            return;
        }
        // Every other successful connection, including reconnects, starts a new LoginAsyncTask,
        // which posts to the server.
        mSignInClicked = false;

        // Get user's information
        AsyncTask<Object, Void, String> task = new LoginAsyncTask(this,mGoogleApiClient);
        // The Plus lookups and GoogleAuthUtil.getToken block, and getToken may not run on the main
        // thread, so the work goes to an AsyncTask.
        task.execute((Void) null);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected immediately, with no backoff.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Updating whether the current user is in progress or not
        Log.e(LOG_TAG, "result object : " + result);
        // Only a resolvable failure that arrives while no resolution is running is stored. Without
        // a click it waits for the button; after a click it is resolved at once. Other failures
        // are dropped, apart from the update-required toast.
        if (!mIntentInProgress && result.hasResolution()) {
            mIntentInProgress = true;
            mConnectionResult = result;

            if (mSignInClicked) {
                resolveSignInError();
            }
        }
        else if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // Google Play services needs to be updated.
            Toast.makeText(getApplicationContext(), "Please update the Google+ version to login.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the mConnectionResult stored by onConnectionFailed; before one is stored it connects,
     * and onConnectionFailed resolves the failure that comes. mIntentInProgress stays true until
     * onActivityResult or a send failure clears it.
     */
    private void resolveSignInError() {
        if (mConnectionResult == null) {
            mGoogleApiClient.connect();
        } else if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                // No fill-in intent and all flags 0; the outcome comes back to onActivityResult
                // under RC_SIGN_IN.
                startIntentSenderForResult(mConnectionResult.getResolution()
                        .getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sign_in_button:
                // Clicks while the client is still connecting are ignored, so a second click
                // cannot start a parallel resolution.
                if (!mGoogleApiClient.isConnecting()) {
                    mSignInClicked = true;
                    resolveSignInError();
                }
                break;
        }

    }

    public void startProfileActivity() {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        // The profile screen is told to fetch the location and that it was opened from login; the
        // login activity then finishes.
        intent.putExtra("com.aldelio.amulet.profileActivity.extra.GET_LOCATION", true);
        intent.putExtra("com.aldelio.amulet.profileActivity.extra.COMING_FROM", ProfileActivity.COMING_FROM_LOGIN);
        startActivity(intent);
        finish();
    }

}
