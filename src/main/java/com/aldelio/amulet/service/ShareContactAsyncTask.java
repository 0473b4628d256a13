/*
 * Sends a "shareContact" form POST to a fixed endpoint on a background thread, with the current
 * user's session token added as a query parameter. doInBackground passes six positional strings to
 * postToServer, which builds the form body, runs the request through a shared client and returns
 * the first line of the response body. When an exception is caught, it stores a user-facing
 * message in errorResponseFromServer and returns an empty string instead.
 */
package com.aldelio.amulet.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.utility.HttpClientFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class ShareContactAsyncTask extends AsyncTask<String, Void, String> {
    public static final String LOG_TAG = ShareContactAsyncTask.class.getSimpleName();
    /**
     * Holds a message chosen by which exception type postToServer caught.
     */
    private String errorResponseFromServer;
    private Context mContext;

    public ShareContactAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {

        // Needs at least six params in the order userId, requestId, name, email, phone number,
        // service type; fewer throws ArrayIndexOutOfBoundsException before any request is made.
        Log.d(LOG_TAG, "params: " + params[0] + "-" + params[1] + "-" + params[2] + "-" + params[3] + "-" + params[4] + " - " + params[5]);
        return postToServer(params[0], params[1], params[2], params[3], params[4], params[5]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    private String postToServer(String userid, String requestId, String name, String email, String phoneNo, String serviceType) {

        String sessionToken = AmuletUserHelper.getInstance().getUser(mContext).getSessiontoken();

        // HARDCODED URL
        String url = "https://service.example/response?";
        Uri uri = Uri.parse(url);
        // appendQueryParameter URL-encodes the token into the query string, while the other fields
        // travel in the form body.
        url = uri.buildUpon().appendQueryParameter("sessionToken", sessionToken).build().toString();
        HttpPost httpPost = new HttpPost(url);
        HttpEntity httpEntity = null;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("action", "shareContact"));
        nvps.add(new BasicNameValuePair("userId", userid));
        nvps.add(new BasicNameValuePair("requestId", requestId));
        nvps.add(new BasicNameValuePair("name", name));
        nvps.add(new BasicNameValuePair("email", email));
        nvps.add(new BasicNameValuePair("phoneNumber", phoneNo));
        nvps.add(new BasicNameValuePair("serviceType", serviceType));
        BufferedReader reader = null;
        String message = "";

        try {
            // The pairs are encoded as an application/x-www-form-urlencoded body.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));
            HttpClient httpClient = HttpClientFactory.getThreadSafeClient();

            HttpResponse response = httpClient.execute(httpPost);
            httpEntity = response.getEntity();
            reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));

            // Only the first line is returned; an empty body makes readLine return null, so the
            // result can be null.
            message = reader.readLine();
            Log.d(LOG_TAG, "response from server for login in ShareContactAsyncTask : " + message);
            return message;
        } catch (NoHttpResponseException e) {
            Log.v(LOG_TAG, "ShareContactTask request failed");
            errorResponseFromServer = "Server is not able to handle the attention, please try again after some time!";

        } catch (ConnectTimeoutException e) {
            Log.v(LOG_TAG, "ShareContactTask request failed");
            errorResponseFromServer = "Not able to reach the server at this time. Please check your internet connection.";

        } catch (Exception e) {
            Log.v(LOG_TAG, "ShareContactTask request failed");
            errorResponseFromServer = "There is some problem and it is not your fault. ";

        } finally {
            // The reader and entity are released in separate try blocks so a failure closing one
            // still lets the other be released.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "", ex);
            }
            try {
                if (httpEntity != null) {
                    httpEntity.consumeContent();
                }
            } catch (IOException ex) {
                Log.e(LOG_TAG, "", ex);
            }
        }
        // Reached only after a caught exception, so this returns the initial empty string.
        return message;
    }

}
