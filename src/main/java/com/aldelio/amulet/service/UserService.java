/*
 * Sends a user's login or profile update to a remote web endpoint in the background and shows the
 * outcome as a toast. Callers use the static start methods, which pack their arguments into an
 * Intent extra by extra and start the service. The IntentService worker thread receives each
 * Intent in onHandleIntent, which unpacks the same keys and routes to one handler per action. Each
 * handler posts a URL-encoded form with HttpClient, reads the first line of the reply and stores
 * user data through AmuletUserHelper. Toasts are sent back to the main thread through a Handler
 * created in onCreate.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.aldelio.amulet.activity.ProfileActivity;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.utility.HttpClientFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UserService extends IntentService {
    /**
     * Only LOGIN and UPDATE are sent by the start methods and handled in onHandleIntent; an Intent
     * with any other action is ignored.
     */
    private static final String ACTION_LOGIN = "com.aldelio.amulet.service.action.LOGIN";
    private static final String ACTION_UPDATE = "com.aldelio.amulet.service.action.UPDATE";
    private static final String ACTION_GET_PROFILE = "com.aldelio.amulet.service.action.PROFILE";
    private static final String ACTION_REGISTER = "com.aldelio.amulet.service.action.REGISTER";
    private static final String ACTION_GET_DETAILS = "com.aldelio.amulet.service.action.DETAILS";
    private static final String ACTION_GET_POSTS = "com.aldelio.amulet.service.action.POSTS";
    private static final String ACTION_GET_REPLIES = "com.aldelio.amulet.service.action.REPLIES";

    /**
     * Keys for the Intent extras; each start method and onHandleIntent must use the same key for a
     * value to get through.
     */
    private static final String EXTRA_USER_ID = "com.aldelio.amulet.service.extra.USER_ID";
    private static final String EXTRA_NAME = "com.aldelio.amulet.service.extra.NAME";
    private static final String EXTRA_EMAIL = "com.aldelio.amulet.service.extra.EMAIL";
    private static final String EXTRA_TOKEN = "com.aldelio.amulet.service.extra.TOKEN";

    private static final String EXTRA_PHONE_NO = "com.aldelio.amulet.service.extra.PHONE_NO";
    private static final String EXTRA_PHONE_VERIFIED = "com.aldelio.amulet.service.extra.PHONE_VERIFIED";
    private static final String EXTRA_AREA_OF_WORK = "com.aldelio.amulet.service.extra.AREA_OF_WORK";
    private static final String EXTRA_EXPERTIZE_AREAS = "com.aldelio.amulet.service.extra.EXPERTIZE_AREAS";

    private static final String EXTRA_PROFESSIONAL_HELP_FLAG = "com.aldelio.amulet.service.extra.PROFESSIONAL_HELP_FLAG";
    private static final String EXTRA_LATITUDE = "com.aldelio.amulet.service.extra.LATITUDE";
    private static final String EXTRA_LONGITUDE = "com.aldelio.amulet.service.extra.LONGITUDE";
    private static final String EXTRA_IMAGE_URL = "com.aldelio.amulet.service.extra.IMAGE_URL";
    private static final String EXTRA_COMING_FROM = "com.aldelio.amulet.service.extra.COMING_FROM";
    private static final String EXTRA_SYSTEM_TAGS = "systemTags";

    private static final String EXTRA_LOCATION = "com.aldelio.amulet.service.extra.LOCATION";

    /**
     * Bound to the thread that runs onCreate, which is the main thread, so work posted here can
     * touch the UI while the requests run on the worker thread.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be created before any Intent is handled, because showToast posts to it.
        mHandler = new Handler();
    }

    /**
     * Starts this service to log the user in with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionLogin(Context context, String email, String name, String serviceUserId, String imageUrl, String token) {
        // The Intent carries email, name, user id, image URL and token; location and coordinates
        // are not added here.
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_USER_ID, serviceUserId);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        intent.putExtra(EXTRA_TOKEN, token);
        // IntentService queues this Intent and handles it on its single worker thread after any
        // earlier ones.
        context.startService(intent);
    }



    /**
     * Starts this service to update the user's profile with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */

    public static void startActionUpdate(Context context, Long userid, String phone, boolean phone_verified, String areas, String systemTags, boolean help, String location, double latitude, double longitude, int comingFrom) {
        // Here the user id is stored as a Long, whereas the login path stores it as a String under
        // the same key.
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_USER_ID, userid);
        intent.putExtra(EXTRA_PHONE_NO, phone);
        intent.putExtra(EXTRA_PHONE_VERIFIED, phone_verified);
        intent.putExtra(EXTRA_EXPERTIZE_AREAS, areas);
        // comingFrom later picks the toast text after a successful update.
        intent.putExtra(EXTRA_COMING_FROM, comingFrom);
        intent.putExtra(EXTRA_PROFESSIONAL_HELP_FLAG, help);
        Log.e("androcid userser", "latitude "+latitude);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_SYSTEM_TAGS, systemTags);
        context.startService(intent);
    }

    public UserService() {
        // The string passed to the IntentService constructor names its worker thread.
        super("UserService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent is skipped, so nothing is sent.
        if (intent != null) {
            final String action = intent.getAction();
            Log.e("androcid user check", "action "+action);
            if (ACTION_LOGIN.equals(action)) {
                final String email = intent.getStringExtra(EXTRA_EMAIL);
                final String name = intent.getStringExtra(EXTRA_NAME);
                final String serviceUserId = intent.getStringExtra(EXTRA_USER_ID);
                final String location = intent.getStringExtra(EXTRA_LOCATION);
                // These extras are never put on a login Intent, so the defaults of 0 and null are
                // what is read; none of them is passed on to handleActionLogin.
                final Double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
                final Double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
                final String imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL);
                final String token = intent.getStringExtra(EXTRA_TOKEN);
                handleActionLogin(email, name, serviceUserId, imageUrl, token);
            } else if (ACTION_UPDATE.equals(action)) {
                // Reads the id as a long, so it falls back to -1 when the extra is missing.
                final Long userId = intent.getLongExtra(EXTRA_USER_ID, -1);
                final String phoneNo = intent.getStringExtra(EXTRA_PHONE_NO);
                final boolean phoneVerified = intent.getBooleanExtra(EXTRA_PHONE_VERIFIED, false);
                final String expertizeAreas = intent.getStringExtra(EXTRA_EXPERTIZE_AREAS);
                final String systemTags = intent.getStringExtra(EXTRA_SYSTEM_TAGS);
                final boolean professionalHelpFlag = intent.getBooleanExtra(EXTRA_PROFESSIONAL_HELP_FLAG, false);
                final String location = intent.getStringExtra(EXTRA_LOCATION);
                double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
                double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
                Log.e("androcid aUpdate", "latitude "+latitude);
                Log.e("androcid aUpdate", "longitude "+longitude);
                Log.e("androcid aUpdate", "professionalHelp "+professionalHelpFlag);
                // A missing extra gives -1, which handleActionUpdate treats like any value other
                // than COMING_FROM_LOGIN.
                final int comingFrom = intent.getIntExtra(EXTRA_COMING_FROM, -1);
                handleActionUpdate(userId, phoneNo, phoneVerified, expertizeAreas, systemTags, professionalHelpFlag, location, latitude, longitude, comingFrom);
            }
        }
    }
    /**
     * Runs on the worker thread and blocks until the server replies or a failure is thrown. Every
     * failure is only logged; the user sees no toast.
     */
    private void handleActionLogin(String email, String name, String serviceUserId,  String imageUrl, String token) {

        // The parameters go in the POST body through the form entity, not in the query string.
        HttpPost postConn = new HttpPost("https://web.service.example/user?");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", "login"));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("serviceUserId", serviceUserId));
        params.add(new BasicNameValuePair("imageUrl", imageUrl));
        params.add(new BasicNameValuePair("token", token));
        BufferedReader in = null;
        try {
            // UrlEncodedFormEntity encodes the pairs as name=value joined by ampersands.
            postConn.setEntity(new UrlEncodedFormEntity(params));
            // A client from the shared factory is used rather than a new one per request.
            HttpClient client = HttpClientFactory.getThreadSafeClient();
            HttpResponse reply = client.execute(postConn);
            in = new BufferedReader(
                    new InputStreamReader(reply.getEntity().getContent(), "UTF-8"));

            // Only the first line of the body is read; any later lines are ignored.
            String response = in.readLine();
            Log.d(LOG_TAG, "response from server for login : " + response);
            Log.e("androcid "+LOG_TAG, "response from server for login : "+response);
            // The raw first line is handed to the helper as-is, and the same text becomes the
            // toast message.
            AmuletUserHelper.getInstance().saveUserToPreferences(this, response);
            showToast(response);

        } catch (NoHttpResponseException noHttp) {
            Log.v(LOG_TAG, "User service request failed");
            Log.e("androcid "+LOG_TAG, "User service request failed");
        } catch (ConnectTimeoutException connTime) {
            Log.v(LOG_TAG, "User service request failed");
            Log.e("androcid "+LOG_TAG, "User service request failed");
        } catch (Exception e) {
            Log.v(LOG_TAG, "User service request failed");
            Log.e("androcid "+LOG_TAG, "User service request failed");
        } finally {
            // The reader is null when the failure came before the reply was opened; an error while
            // closing is swallowed, so it cannot hide the earlier outcome.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends the changed profile fields and, only on HTTP 200, saves the same values locally
     * through AmuletUserHelper and greets the user with a toast.
     */
    private void handleActionUpdate(Long userid, String phone, boolean phone_verified, String areas, String systemTags, boolean help, String location, double latitude, double longitude, int comingFrom) {
        HttpPost postConn = new HttpPost("https://web.service.example/user?");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", "profileUpdate"));
        // Concatenation turns each value into text; for example true becomes "true", 12.5 becomes
        // "12.5", and the boxed id 42 becomes "42".
        params.add(new BasicNameValuePair("userid", ""+userid));
        params.add(new BasicNameValuePair("phoneNumber", phone));
        params.add(new BasicNameValuePair("phoneVerified", ""+phone_verified));
        params.add(new BasicNameValuePair("expertizeAreas", areas));
        params.add(new BasicNameValuePair("systemTags", systemTags));
        params.add(new BasicNameValuePair("professionalHelp", ""+help));
        // A null location becomes the four-letter text "null" here, while a null phone, areas or
        // systemTags is passed to the pair as null.
        params.add(new BasicNameValuePair("location", ""+location));
        params.add(new BasicNameValuePair("latitude", ""+latitude));
        params.add(new BasicNameValuePair("longitude", ""+longitude));
        Log.e("androcid update", "PARAMS "+params.toString());
        BufferedReader in = null;
        try {
            postConn.setEntity(new UrlEncodedFormEntity(params));
            HttpClient client = HttpClientFactory.getThreadSafeClient();
            HttpResponse reply = client.execute(postConn);

            in = new BufferedReader(
                    new InputStreamReader(reply.getEntity().getContent(), "UTF-8"));

            // The body line is read only to be logged; whether the update worked is decided by the
            // status code below.
            String response = in.readLine();
            Log.d(LOG_TAG, "response from server for login : " + response);
            Log.e("androcid "+LOG_TAG, "response from server for login : " + response);
            // The stored user is read before the status check, but only its name is used, in the
            // toast text.
            AmuletUser user = AmuletUserHelper.getInstance().getUser(this);
            // With any status other than 200, nothing is saved and no toast is shown.
            if (reply.getStatusLine().getStatusCode() == 200) {
                AmuletUserHelper.getInstance().saveUserToPreferences(this, phone, phone_verified, areas, help, location, latitude, longitude, systemTags);
                // COMING_FROM_LOGIN gives a welcome message; any other value, including the -1
                // default, gives the profile-updated message.
                if(comingFrom == ProfileActivity.COMING_FROM_LOGIN) {
                    showToast("Welcome, " + user.getName());
                } else {
                    showToast(user.getName() + ", your profile has been updated");
                }
            }

        } catch (NoHttpResponseException noHttp) {
            Log.v(LOG_TAG, "User service request failed");
            Log.e("androcid "+LOG_TAG, "User service request failed");
        } catch (ConnectTimeoutException connTime) {
            Log.v(LOG_TAG, "User service request failed");
            Log.e("androcid "+LOG_TAG, "User service request failed");
        } catch (Exception e) {
            Log.v(LOG_TAG, "User service request failed");
            Log.e("androcid "+LOG_TAG, "User service request failed");
        } finally {
            // Same cleanup as the login path: close the reader if it was opened and ignore any
            // error from close.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Toasts must be shown from the main thread, so the message is posted to the Handler instead
     * of being shown from the worker thread.
     */
    private void showToast(final String statusMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the toast may still appear after the
                // service has stopped.
                Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * A static field, so it is set when the class loads and the methods above can use it even
     * though it is declared last; its value is "UserService".
     */
    private static final String LOG_TAG = UserService.class.getSimpleName();
}
