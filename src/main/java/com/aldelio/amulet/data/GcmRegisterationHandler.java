/*
 * Registers the device with Google Cloud Messaging and reports the registration ID, together with
 * the user's id, to the app's backend. The constructor first checks Play Services, then reads an
 * ID from this class's own preferences file. An ID saved under a different app version code counts
 * as missing. When no usable ID exists, an AsyncTask registers with GCM off the main thread and
 * posts the ID and AmuletUserHelper's stored userid as a form. The ID is stored with the current
 * version code only when that post reports no error, so a failed upload leads to a fresh
 * registration the next time the handler is constructed. Error text from the post is shown as a
 * toast on the main thread.
 */
package com.aldelio.amulet.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.aldelio.amulet.utility.HttpClientFactory;
import com.aldelio.amulet.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class GcmRegisterationHandler {

    static final String LOG_TAG = GcmRegisterationHandler.class.getSimpleName();
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key for the saved registration ID.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key for the version code the ID was saved under; it lets a stale ID be detected
     * after an update.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play Services error dialog so the launching activity can
     * recognize its result.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PARAMETER_REG_ID = "regId";
    private static final String PARAMETER_USER_ID = "userId";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Set by the constructor from preferences, then overwritten on the background thread by the
     * GCM register call; sendRegistrationIdToBackend posts this value.
     */
    String regid;

    GoogleCloudMessaging gcm;
    AtomicInteger msgId= new AtomicInteger();
    Context context;

    /**
     * Registration starts only when Play Services is available and no usable stored ID exists;
     * otherwise the constructor does nothing further.
     */
    public GcmRegisterationHandler(Activity context){
        // Please note context must be an activity context for possible dialogs that needs user interactions.
        this.context = context.getApplicationContext();
        if (checkPlayServices(context)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(this.context);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns true only for SUCCESS. For any other result it shows either the resolution dialog
     * (user-recoverable errors) or a toast, and returns false in both cases, so the constructor
     * skips registration.
     */
    public boolean checkPlayServices(Activity context) {
        boolean checked = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(LOG_TAG, "This device is not supported.");
                Toast.makeText(context, "The device does not supports Google Cloud Messaging services. Hence, will not receive notifications", Toast.LENGTH_SHORT).show();
            }
        } else {
            checked = true;
        }
        return checked;
    }

    /**
     * Returns an empty string, never null, when no ID is saved or the saved version code differs
     * from the current one. For example, an ID saved under version 5 is discarded once the app
     * runs as version 6.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.e(LOG_TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.e(LOG_TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences once the server has taken the ID.
     */
    private void registerInBackground() {

        // doInBackground runs on a worker thread for the blocking network calls; onPostExecute
        // runs on the main thread, where the toast must be shown.
        new AsyncTask<Void, Void, String>() {

            // Written in doInBackground and read in onPostExecute; it stays null if register
            // throws, so no toast appears in that case.
            private String errorResponseFromServer;

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Falls back to creating the GCM instance if it was not set before this task
                    // ran.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    errorResponseFromServer = sendRegistrationIdToBackend();
                    // Stores the ID only when the backend accepted it; otherwise nothing is saved
                    // and getRegistrationId reports it missing next time.
                    if (Utility.isNullOrEmpty(errorResponseFromServer)) {
                        storeRegistrationId(context, regid);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e(LOG_TAG, msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.e(LOG_TAG, "Device registration status : " + msg);
                if (!Utility.isNullOrEmpty(errorResponseFromServer)) {
                    Toast.makeText(context, errorResponseFromServer, Toast.LENGTH_SHORT).show();
                }
            }

        }.execute(null, null, null);
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // A preferences file named after this class, separate from the file AmuletUserHelper uses.
        return context.getSharedPreferences(GcmRegisterationHandler.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // NameNotFoundException is rethrown as an unchecked exception, so callers get no checked
        // error to handle.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // ID and version code are saved together in one commit; getRegistrationId depends on the
        // pair to detect an app update.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.e(LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    /**
     * Sends the registration ID and the user id to the server.
     *
     * @return an error message for the user, or null on success.
     */
    private String sendRegistrationIdToBackend() throws IOException {

        // Each parameter in the form below is URL-encoded into the POST body.
        HttpPost registerRequest = new HttpPost("https://web.amulet.example/register?");

        List<NameValuePair> registerForm;

        registerForm = new ArrayList<NameValuePair>();
        registerForm.add(new BasicNameValuePair(PARAMETER_REG_ID, regid));
        // The userid comes from the cached profile; when no profile was saved it is -1, which is
        // sent as "-1".
        registerForm.add(new BasicNameValuePair(PARAMETER_USER_ID, "" + AmuletUserHelper.getInstance().getUser(context).getUserid()));


        HttpEntity httpEntity = null;
        String errorMessage = null;
        try
        {
            Log.e(LOG_TAG, "Registering GCM id with server: " + regid);
            //encode the form data
            registerRequest.setEntity(new UrlEncodedFormEntity(registerForm));

            HttpClient registerHttpClient = HttpClientFactory.getThreadSafeClient();
            Log.e(LOG_TAG, "Executing post");
            //post it to server
            HttpResponse serverResponse = registerHttpClient.execute(registerRequest);
            httpEntity = serverResponse.getEntity();
            int responseStatus = serverResponse.getStatusLine().getStatusCode();
            Log.e(LOG_TAG, "response from server for register request: " + responseStatus);
            // Only exactly 200 counts as success; for example, 201 or 204 produces the generic
            // message, and the ID is then not stored.
            if (responseStatus != 200) {
                Log.e(LOG_TAG, "Register request failed");
                errorMessage = "There is some problem and it is not your fault. ";
            } else {
                Log.e(LOG_TAG, "Register request success");
            }
        }
        catch(NoHttpResponseException noResponse){
            Log.e(LOG_TAG, "Register request failed");
            errorMessage = "Server is not able to handle the attention, please try again after some time!";
        }
        catch(ConnectTimeoutException cte){
            Log.e(LOG_TAG, "Register request failed");
            errorMessage = "Not able to reach the server at this time. Please check your internet connection.";
        }
        catch(Exception generalEx){
            Log.e(LOG_TAG, "Register request failed");
            errorMessage = "There is some problem and it is not your fault. ";
        }
        finally {
            // Consuming the entity releases the connection held by the shared client; this runs
            // only when a response body was obtained.
            if(httpEntity != null){
                try{
                    httpEntity.consumeContent();
                }catch(IOException e){
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
        return errorMessage;
    }
}
