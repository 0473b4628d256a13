/*
 * Moves shared-contact records between the local content provider and a remote HTTP endpoint, in
 * two directions. A sync intent reads the rows stored for one request id and posts each one as a
 * form. When the reply status is 200, it marks that row synced and shows a toast on the main
 * thread. A load intent fetches the server's JSON for a user and request and turns its "data"
 * array into ContentValues. It then deletes the local synced rows for that request and
 * bulk-inserts the fresh ones; an empty array instead sends a local broadcast. The static start
 * helpers package the extras that onHandleIntent later unpacks.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.model.AmuletUser;
import com.aldelio.amulet.model.SharedContactData;
import com.aldelio.amulet.utility.HttpClientFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, each queued intent is handled in turn on one worker thread, so the sync and
 * load handlers never run at the same time.
 */
public class ShareContactService extends IntentService {
    private static final String LOG_TAG = ShareContactService.class.getSimpleName();

    /**
     * These two action strings pick the branch in onHandleIntent; an intent carrying any other
     * action is silently ignored.
     */
    private static final String ACTION_SYNC = "com.aldelio.amulet.service.action.SHARE_CONTACT_SYNC";
    private static final String ACTION_LOAD_FOR_REQUEST = "com.aldelio.amulet.service.action.SHARE_CONTACT_LOAD_FOR_REQUEST";

    /**
     * The same key carries a String for the sync action but a long for the load action, so each
     * branch must read it with the matching getter.
     */
    private static final String EXTRA_REQ_ID = "com.aldelio.amulet.service.extra.REQID";

    private static final String EXTRA_USERID = "com.aldelio.amulet.service.extra.USERID";
    private static final String EXTRA_NAME = "com.aldelio.amulet.service.extra.NAME";
    private static final String EXTRA_EMAIL = "com.aldelio.amulet.service.extra.EMAIL";
    private static final String EXTRA_PHONE_NUMBER = "com.aldelio.amulet.service.extra.PHONE_NUMBER";
    private static final String EXTRA_SERVICE_TYPE = "com.aldelio.amulet.service.extra.SERVICE_TYPE";


    /**
     * The requestId must be decimal text, because getContactsToBeSynced passes it to
     * Long.parseLong, which throws on null or non-numeric input.
     */
    public static void startActionSync(Context context, String requestId) {
        Intent intent = new Intent(context, ShareContactService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_REQ_ID, requestId);
        context.startService(intent);
    }

    /**
     * The user id is read from AmuletUserHelper on the caller's thread and sent along as an extra,
     * so the load handler does not need to look it up itself.
     */
    public static void startActionLoadForRequest(Context context, Long requestId) {
        Intent intent = new Intent(context, ShareContactService.class);
        AmuletUser amuletUser = AmuletUserHelper.getInstance().getUser(context);
        intent.setAction(ACTION_LOAD_FOR_REQUEST);
        intent.putExtra(EXTRA_REQ_ID, requestId);
        intent.putExtra(EXTRA_USERID, amuletUser.getUserid());
        context.startService(intent);
    }

    /**
     * The string given to super names the worker thread that runs onHandleIntent.
     */
    public ShareContactService() {
        super("ShareContactService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped with no work done.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SYNC.equals(action)) {
                final String requestId = intent.getStringExtra(EXTRA_REQ_ID);
                handleActionSync(requestId);
            } else if (ACTION_LOAD_FOR_REQUEST.equals(action)) {
                // Missing extras fall back to -1, which is then sent to the server as the literal
                // text "-1".
                final long requestId = intent.getLongExtra(EXTRA_REQ_ID, -1L);
                final long userId = intent.getLongExtra(EXTRA_USERID, -1L);
                Log.d(LOG_TAG, "load contacts from server for request id : " + requestId);
                handleActionLoadForRequest(userId, requestId);
            }
        }
    }

    /**
     * Every stored contact for the request is pushed one by one. Rows whose post does not return
     * 200 keep their current synced value.
     */
    private void handleActionSync(String requestId) {
        List<SharedContactData> listSharedContacts = getContactsToBeSynced(requestId);
        Log.d(LOG_TAG, "to be synced contacts size : " + listSharedContacts.size());
        syncToServerAndUpdate(listSharedContacts);
    }

    /**
     * The local table is changed only after the download parses and holds at least one entry. For
     * example, the failure body {"error" : "failed"} has no "data" array, so getDataFromJson
     * throws, the JSONException is logged, and nothing is deleted or inserted.
     */
    private void handleActionLoadForRequest(long userId, long requestId) {
        String jsonData = loadFromServer(userId, requestId);
        try {
            Vector<ContentValues> cVVector = getDataFromJson(jsonData);
            Log.d(LOG_TAG, "Contact CVVector size : " + cVVector.size());
            if(cVVector != null && cVVector.size() > 0) {
                // Only rows already flagged synced = 1 are removed, so contacts created locally
                // but not yet pushed survive the refresh. The replacement rows are all flagged
                // synced by getDataFromJson.
                int rowsDeleted = deleteFromDb(requestId);
                Log.d(LOG_TAG, "rows deleted : " + rowsDeleted);
                insertInDB(cVVector);
            } else {
                showEmptyScreen();
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error ", e);
            e.printStackTrace();
        }

    }

    /**
     * Receivers registered through LocalBroadcastManager for this action get the extra
     * "showscreen" set to "yes"; the broadcast does not leave the app process.
     */
    private void showEmptyScreen(){
        Log.e("contactsharetest", "showEmptyScreen");
        Intent intent = new Intent("com.aldelio.amulet.LOAD_CONTACTS");
        String showscreen = "yes";
        intent.putExtra("showscreen", showscreen);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private List<SharedContactData> getContactsToBeSynced(String requestId) {
        // The cursor getters below read by position, so index 0 to 7 must match the order of this
        // array; reordering the columns means changing the indexes too.
        final String[] CONTACT_COLUMNS = {
                "_id",
                "request_id",
                "contact_name",
                "contact_phone",
                "contact_email",
                "created_by",
                "service_type",
                "created_by_id"
        };

        List<SharedContactData> listSharedContacts = new ArrayList<SharedContactData>();
        Cursor c = getContentResolver().query(AmuletContract.SharedContacts.buildSharedContactUriByRequestId(Long.parseLong(requestId)),
                CONTACT_COLUMNS, null, null, null);
        try {
            while (c.moveToNext()) {
                SharedContactData contact = new SharedContactData();
                contact.id = c.getLong(0);
                contact.requestId = c.getLong(1);
                contact.contactName = c.getString(2);
                contact.phoneNumber = c.getString(3);
                contact.contactEmail = c.getString(4);
                contact.createdBy = c.getString(5);
                contact.serviceType = c.getInt(6);
                contact.createdById = c.getLong(7);
                listSharedContacts.add(contact);
            }
        }finally {
            try {
                c.close();
            }catch (Exception e){

            }

        }
        return listSharedContacts;
    }

    private void syncToServerAndUpdate(List<SharedContactData> listSharedContacts) {
        HttpClient client = HttpClientFactory.getThreadSafeClient();
        // A single ContentValues holding only synced = 1 is reused for every row update in the
        // loop.
        ContentValues updateValues = new ContentValues();

        for (SharedContactData contact : listSharedContacts) {
            // Numeric fields become strings by concatenation, for example createdById 42 becomes
            // "42" and serviceType 3 becomes "3". Only status 200 counts as success; 0 means the
            // request threw.
            if(syncToServer(client, ""+contact.createdById, ""+contact.requestId, contact.contactName, contact.contactEmail, contact.phoneNumber, "" + contact.serviceType) == 200) {
                updateValues.put("synced", 1);
                // The selection "_id = ?" bound to the contact's local id limits the update to
                // that one row.
                int rowsUpdated = getContentResolver().update(
                        AmuletContract.SharedContacts.buildPostsUriForSync(),
                        updateValues,
                        "_id = ? ",
                        new String[]{"" + contact.id});
                Log.v(LOG_TAG, "Rows Updated : " + rowsUpdated + " : updated sync flag for shared contacts: " + contact);
            }
        }
    }

    /**
     * Returns the HTTP status code of the post, or 0 when an exception is thrown before the status
     * line is read.
     */
    private int syncToServer(HttpClient client, String userid, String requestId, String name, String email,
                             String phoneNo, String serviceType){
        int syncRespCode = 0;

        String sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
        // The session token goes in the query string through Uri.Builder, which percent-encodes
        // it; all contact fields travel in the url-encoded form body.
        String strURL = "https://web.service-host.example/response?";
        Uri uri = Uri.parse(strURL);
        Uri.Builder builder = uri.buildUpon();
        builder = builder.appendQueryParameter("sessionToken", sessionToken);
        Uri builtUri = builder.build();
        strURL = builtUri.toString();
        HttpPost post = new HttpPost(strURL);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("action", "shareContact"));
        nvps.add(new BasicNameValuePair("userId", userid));
        nvps.add(new BasicNameValuePair("requestId", requestId));
        nvps.add(new BasicNameValuePair("name", name));
        nvps.add(new BasicNameValuePair("email", email));
        nvps.add(new BasicNameValuePair("phoneNumber", phoneNo));
        nvps.add(new BasicNameValuePair("serviceType", serviceType));
        HttpEntity ent = null;
        BufferedReader reader = null;

        try {
            ent = new UrlEncodedFormEntity(nvps);
            post.setEntity(ent);
            HttpResponse httpResp = client.execute(post);

            reader = new BufferedReader(new InputStreamReader(httpResp.getEntity()
                    .getContent(), "UTF-8"));

            // Only the first line of the reply body is read, and only for logging; success depends
            // on the status code alone.
            final String message = reader.readLine();
            Log.e(LOG_TAG, "message " + message);
            Log.d(LOG_TAG, "response from server for syncing shared contact : " + message);
            syncRespCode = httpResp.getStatusLine().getStatusCode();
            Log.v(LOG_TAG, "response from server for Request Sync : " + syncRespCode);
            if (syncRespCode == 200) {
                // Toast has to be shown from the main thread, so a Handler bound to the main
                // Looper posts the Runnable there instead of calling it on the worker thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(LOG_TAG, "Contact shared successful toast");
                        Toast.makeText(ShareContactService.this, "Contact shared successfully", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (NoHttpResponseException e) {
            Log.v(LOG_TAG, "Share Contact request failed");
        } catch (ConnectTimeoutException cte) {
            Log.v(LOG_TAG, "Share Contact request failed");
        } catch (Exception e) {
            Log.v(LOG_TAG, "Share Contact request failed");
        } finally {
            // Cleanup runs on both success and failure, and errors raised while closing are
            // swallowed or logged so they never change the returned code.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {

                }
            }
            if (ent != null) {
                try {
                    ent.consumeContent();
                } catch (IOException ignored) {
                    Log.e(LOG_TAG, "", ignored);
                }
            }
        }
        return syncRespCode;
    }

    /**
     * Returns raw JSON text: "{}" when there is no body or it is empty, and {"error" : "failed"}
     * after any exception. Neither has a "data" array, so both make getDataFromJson throw and the
     * caller leaves the table untouched.
     */
    private String loadFromServer(long userId, long requestId){
        HttpResponse httpResp = null;

        final String LOAD_BASE_URI = "https://web.service-host.example/response?";
        final String PARAM_USERID = "userId";
        final String PARAM_REQUEST_ID = "requestId";
        BufferedReader reader = null;
        String loadDataJsonStr = "{}";

        try {
            Uri uri = Uri.parse(LOAD_BASE_URI);
            String sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
            Uri.Builder builder = uri.buildUpon();
            builder = builder.appendQueryParameter(PARAM_USERID, userId+"");
            builder = builder.appendQueryParameter(PARAM_REQUEST_ID, requestId+"");
            builder = builder.appendQueryParameter("sessionToken", sessionToken);
            builder.build();
            uri = builder.build();
            final HttpGet request = new HttpGet();
            // HttpGet needs a java.net.URI, so the Android Uri is converted through its string
            // form; a URISyntaxException would land in the generic catch below.
            request.setURI(new URI(uri.toString()));
            HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
            httpResp = httpclient.execute(request);

            InputStream inputStream = httpResp.getEntity().getContent();
            // Read the input stream into a String
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return loadDataJsonStr;
            }
            // No charset is given, so the platform default applies, which is UTF-8 on Android.
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                // But it does make debugging a *lot* easier if you print out the completed
                // buffer for debugging.
                buffer.append(line + "\n");
            }

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return loadDataJsonStr;
            }
            loadDataJsonStr = buffer.toString();
            Log.d(LOG_TAG, loadDataJsonStr);

        } catch (NoHttpResponseException e) {
            Log.v(LOG_TAG, "ReferContactActivity request failed");
            loadDataJsonStr = "{\"error\" : \"failed\"}";
        } catch (ConnectTimeoutException cte) {
            Log.v(LOG_TAG, "ReferContactActivity request failed");
            loadDataJsonStr = "{\"error\" : \"failed\"}";
        } catch (Exception e) {
            Log.v(LOG_TAG, "ReferContactActivity request failed");
            loadDataJsonStr = "{\"error\" : \"failed\"}";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(LOG_TAG, "Error closing stream", e);
                }
            }

            // Consuming the response entity reads any leftover content, so the client's connection
            // can be released even when reading stopped early.
            if (httpResp != null && httpResp.getEntity() != null) {
                try {
                    httpResp.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return loadDataJsonStr;
    }

    /**
     * Every array element must carry all nine keys with convertible values, or getLong, getInt or
     * getString throws JSONException and the whole batch is dropped. A reply of {"data":[]}
     * returns an empty vector, which leads the caller to showEmptyScreen.
     */
    private Vector<ContentValues> getDataFromJson(String loadDataJsonStr) throws JSONException {
        JSONObject loadJson = new JSONObject(loadDataJsonStr);
        Log.v(LOG_TAG, loadDataJsonStr+" - ");
        JSONArray dataArray = loadJson.getJSONArray("data");
        // The initial capacity is set to the array length, so adding the rows never needs a
        // resize.
        Vector<ContentValues> cVVector = new Vector<ContentValues>(dataArray.length());

        for(int i = 0; i < dataArray.length(); i++) {
            // These are the values that will be collected.
            JSONObject obj = dataArray.getJSONObject(i);
            ContentValues contactValues = new ContentValues();
            contactValues.put("request_id", obj.getLong("requestId"));
            contactValues.put("contact_name", obj.getString("name"));
            contactValues.put("contact_email", obj.getString("email"));
            contactValues.put("contact_phone", obj.getString("phoneNumber"));
            contactValues.put("service_type", obj.getInt("serviceType"));
            // userId and updatedDt are stored as strings, while createdDt is stored as a long,
            // following the getters used here.
            contactValues.put("created_by_id", obj.getString("userId"));
            contactValues.put("created_by", obj.getString("userName"));
            contactValues.put("created_date", obj.getLong("createdDt"));
            contactValues.put("updated_date", obj.getString("updatedDt"));
            // Downloaded rows are marked synced, so the next sync pass treats them as server-side,
            // and the next load's delete can replace them.
            contactValues.put("synced", 1);
            cVVector.add(contactValues);
        }

        return  cVVector;
    }

    private void insertInDB(Vector<ContentValues> cVVector) {
        if(cVVector != null && cVVector.size() > 0) {
            // A zero-length array passed to toArray makes it allocate one of the right size, and
            // bulkInsert hands all rows to the provider in a single call.
            getContentResolver().bulkInsert(AmuletContract.SharedContacts.CONTENT_URI, cVVector.toArray(new ContentValues[0]));
        }
    }

    private int deleteFromDb(long requestId) {
        // The request id is bound as text, for example 17 becomes "17". Rows with synced = 0 for
        // that request are kept.
        String selection = "request_id = ? and synced = 1";
        String[] selectionArgs = {requestId+""};
        int rowsDeleted = getContentResolver().delete(AmuletContract.SharedContacts.CONTENT_URI, selection, selectionArgs);
        return rowsDeleted;
    }
}
