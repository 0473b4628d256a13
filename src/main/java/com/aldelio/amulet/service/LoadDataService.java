/*
 * Runs the app's background jobs for help requests, chosen by the intent's action. It loads whole
 * or paged lists of requests from the server into the posts content provider, uploads a new
 * request as a multipart POST, pushes local close and delete flags that are not yet synced back to
 * the server, and stores the user's respond-later list. The static starter methods pack their
 * parameters into an Intent and start the service, and onHandleIntent dispatches each intent on
 * the IntentService worker thread. Retrofit-based loads finish in callbacks that write rows and
 * send local broadcasts. The post and sync paths call a blocking Apache HttpClient, and the post
 * path shares the notification builder field with the runnables that report its result.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.onesignal.OneSignal;
import com.aldelio.amulet.R;
import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.manager.ConversationManager;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.model.HelpRequestData;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.retro.model_item.ListingMain;
import com.aldelio.amulet.retro.model_item.RequestData;
import com.aldelio.amulet.retro.model_item.RespondLaterListOfUser;
import com.aldelio.amulet.utility.Base64;
import com.aldelio.amulet.utility.HttpClientFactory;
import com.aldelio.amulet.utility.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class LoadDataService extends IntentService {
    /**
     * Tag for the load, sync and broadcast log messages.
     */
    public final static String LOG_TAG = LoadDataService.class.getSimpleName();
    /**
     * Tag for the log messages of the post-upload path and its notification handling.
     */
    public static final String LOG_TAG1 = "djwalatest";
    /**
     * Each ACTION_ constant is matched with equals() in onHandleIntent, and an intent with any
     * other action is ignored.
     */
    private static final String ACTION_LOAD_DATA = "com.aldelio.amulet.service.action.LOAD_DATA";
    private static final String ACTION_POST_DATA = "com.aldelio.amulet.service.action.POST_DATA";
    private static final String ACTION_SYNC_DATA = "com.aldelio.amulet.service.action.SYNC_DATA";
    private static final String ACTION_RESPOND_LATER_LIST = "com.aldelio.amulet.service.action.RESPOND_LATER_LIST";

    /**
     * The Posting.. timer notice, the success notice and the failure notice all use this one id,
     * so each replaces the one before it, and cancel(NOTIFICATION_ID_POST) removes whichever is
     * showing.
     */
    public static final int NOTIFICATION_ID_POST = 42;
    /**
     * A new builder is created for each ACTION_POST_DATA intent before handlePostRequest runs. The
     * main-thread runnables that report the result read this field only when they run, so they use
     * whatever builder the field holds at that moment.
     */
    private NotificationCompat.Builder mbuilder;

    /**
     * Paged load action. Its handler reads the start index, offset and optional refresh flag, but
     * not EXTRA_USER.
     */
    private static final String ACTION_LOADING_DATA = "com.aldelio.amulet.service.action.LOADING_DATA";
    private static final String EXTRA_USER = "com.aldelio.amulet.service.extra.USER";
    private static final String EXTRA_URGENCY = "com.aldelio.amulet.service.extra.URGENCY";
    private static final String EXTRA_SORT_DATE = "com.aldelio.amulet.service.extra.SORT_DATE";

    /**
     * The start index and offset stay strings all the way to getAllRequestsNext, with no parsing
     * or range check in this class.
     */
    private static final String EXTRA_START_INDEX = "com.aldelio.amulet.service.extra.START_INDEX";
    private static final String EXTRA_OFFSET = "com.aldelio.amulet.service.extra.OFFSET";

    /**
     * Name of the top-level JSON array that getRequestDataFromJson iterates.
     */
    public static final String JSON_KEY_DATA = "data";
    public static final String RESULT_KEY_INSERTED = "result";
    public static final int RESULT_CODE_INSERTED = 1001;

    /**
     * Set in the post branch of onHandleIntent to a 2000 ms timer that ticks every 1000 ms. Its
     * onFinish posts the Posting.. notification under NOTIFICATION_ID_POST.
     */
    private  CountDownTimer countDownTimer;

    /**
     * Starts the respond-later fetch with no extras, because the handler reads the session token
     * from the stored user when it runs.
     */
    public static void getAllRespondLaterList(Context c) {
        Intent intent = new Intent(c, LoadDataService.class);
        intent.setAction(ACTION_RESPOND_LATER_LIST);
        c.startService(intent);
    }

    /**
     * Starts a full, unpaged load. The sortdata argument travels under EXTRA_SORT_DATE and reaches
     * getAllRequests unchanged.
     */
    public static void startActionLoadData(Context context, String user, String urgency, String sortdata) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction(ACTION_LOAD_DATA);
        intent.putExtra(EXTRA_USER, user);
        intent.putExtra(EXTRA_URGENCY, urgency);
        intent.putExtra(EXTRA_SORT_DATE, sortdata);
        context.startService(intent);
    }


    //start action loaddata loading
    public static void startActionLoadDataLoading(Context context, String user, String urgency, String sortdata,String startIndex, String offset,String mrefresh) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction(ACTION_LOADING_DATA);
        intent.putExtra(EXTRA_USER, user);
        intent.putExtra(EXTRA_URGENCY, urgency);
        intent.putExtra(EXTRA_SORT_DATE, sortdata);
        intent.putExtra(EXTRA_START_INDEX, startIndex);
        intent.putExtra(EXTRA_OFFSET, offset);
        intent.putExtra("refresh",mrefresh);
        context.startService(intent);
    }

    /**
     * Same as startActionLoadDataLoading except that no "refresh" extra is set. The handler then
     * reads null, and the stored request count is left unchanged.
     */
    public static void startActionLoadDataLoadingLatestData(Context context, String user, String urgency, String sortdata,String startIndex, String offset) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction(ACTION_LOADING_DATA);
        intent.putExtra(EXTRA_USER, user);
        intent.putExtra(EXTRA_URGENCY, urgency);
        intent.putExtra(EXTRA_SORT_DATE, sortdata);
        intent.putExtra(EXTRA_START_INDEX, startIndex);
        intent.putExtra(EXTRA_OFFSET, offset);
        context.startService(intent);
    }



    public static void startActionLoadData(Context context) {
    }

    /**
     * Renames the local column keys to the server's field names (for example request to helpText
     * and create_date to createdDt) so that handlePostRequest can read them straight from the
     * extras. Coordinates and flags are read back with getDouble and getInt, so a value missing
     * here is uploaded as 0.0 or 0.
     */
    public static void startActionPostData(Context context, ContentValues values) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction(ACTION_POST_DATA);
        intent.putExtra("helpText", values.getAsString("request"));
        intent.putExtra("tags", values.getAsString("tags"));
        intent.putExtra("urgency", values.getAsString("urgency"));
        intent.putExtra("actions", values.getAsString("actions"));
        intent.putExtra("createdDt", values.getAsString("create_date"));
        intent.putExtra("updatedDt", values.getAsString("update_date"));
        intent.putExtra("location", values.getAsString("location"));
        intent.putExtra("latitude", values.getAsDouble("latitude"));
        intent.putExtra("longitude", values.getAsDouble("longitude"));
        intent.putExtra("isClosed", values.getAsInteger("is_closed"));
        intent.putExtra("isDeleted", values.getAsInteger("is_deleted"));
        intent.putExtra("updatedDt", values.getAsString("update_date"));
        intent.putExtra("userId", values.getAsString("user_id"));
        intent.putExtra("user", values.getAsString("user"));
        intent.putExtra("image", values.getAsString("image"));
        context.startService(intent);
    }

    /**
     * Starts a sync pass. handleSyncPostRequest finds its work by querying rows with synced = 0,
     * so the intent carries no extras.
     */
    public static void startActionSyncPostData(Context context) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction(ACTION_SYNC_DATA);
        context.startService(intent);
    }

    /**
     * The name passed to super is the name of the IntentService worker thread.
     */
    public LoadDataService() {
        super("LoadDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. A null intent or an
        // unknown action does nothing.
        Log.e("LoadDataService", "intent");
        if (intent != null) {
            final String action = intent.getAction();
            Log.e("LoadDataService", "action = " + action);
            if (ACTION_LOAD_DATA.equals(action)) {
                final String user = intent.getStringExtra(EXTRA_USER);
                final String urgency = intent.getStringExtra(EXTRA_URGENCY);
                final String sortdate = intent.getStringExtra(EXTRA_SORT_DATE);
                Log.e("androcid rls", "params: user " + user + " urgency " + urgency + " sortdate " + sortdate);
                handleActionLoad2(user, urgency, sortdate);
            } else if (ACTION_POST_DATA.equals(action)) {

                Log.e(LOG_TAG1, "ACTION_POST_DATA");
                // The builder must exist before handlePostRequest runs, because its success and
                // failure runnables fill in and post this same builder.
                mbuilder = new NotificationCompat.Builder(getApplicationContext());
                countDownTimer=new CountDownTimer(2000,1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.e("CountDownTimer", "onTick : "+millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        Log.e(LOG_TAG1, "onFinish");
                        // Lollipop and later get a tinted, background-free icon, while older
                        // versions use the white-on-purple icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mbuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightGreen));
                            mbuilder.setSmallIcon(R.drawable.logo_144_purple_nobg);
                        } else {
                            mbuilder.setSmallIcon(R.drawable.logo_144_white_purplebg);
                        }
                        mbuilder.setContentTitle("Posting..");
                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// Builds the notification and issues it.
                        mNotificationManager.notify(NOTIFICATION_ID_POST, mbuilder.build());
                    }
                };

                // Runs synchronously, so the worker thread is blocked until the upload and
                // response parsing finish.
                handlePostRequest(intent);
            } else if (ACTION_SYNC_DATA.equals(action)) {
                handleSyncPostRequest(intent);
            } else if (ACTION_RESPOND_LATER_LIST.equals(action)) {
                handleRespondLaterList();
            }

            else if (ACTION_LOADING_DATA.equals(action)) {
                // The session token comes from the stored user. The user argument is passed as ""
                // whatever EXTRA_USER holds.
                String sessiontoken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
                final String urgency = intent.getStringExtra(EXTRA_URGENCY);
                final String startIndex = intent.getStringExtra(EXTRA_START_INDEX);
                final String offset = intent.getStringExtra(EXTRA_OFFSET);
                final String sortdate = intent.getStringExtra(EXTRA_SORT_DATE);
                final String refresh = intent.getStringExtra("refresh");
                handleActionLoadingMore("", sessiontoken, urgency, sortdate, startIndex, offset,refresh);
            }
        }
    }

    //handle action load more
    private void handleActionLoadingMore(final String user, String sessiontoken, final String urgency, final String sortdate, String startIndex, final String offset, final String refresh) {
        // The Retrofit call is asynchronous, so this method returns right after queuing it. The
        // "refreshed" broadcast at the end is therefore sent before success or failure runs.
        RestClient.getAmuletApi().getAllRequestsNext(user, sessiontoken, urgency, sortdate, startIndex, offset, new Callback<ListingMain>() {
            @Override
            public void success(ListingMain listingMain, Response response) {
                Log.e("loadmore", "RETRO success flag : " + listingMain.getError());
                // Stays "-1" when the page has no requests, because getDeletedIdsFromJSON is only
                // called inside the non-empty branch. The soft-delete update then runs as
                // server_id in (?) with the argument "-1".
                String deletedIds = "-1";
                if (!listingMain.getError()) {

                    // Every successful response broadcasts the server's notification count, even
                    // when the page holds no requests.
                    Intent intent = new Intent("notif_count_broadcast");
                    intent.putExtra("notif_count",listingMain.getNotifCount());
                    Log.i("notif_count"," DataService "+listingMain.getNotifCount());
                    LocalBroadcastManager.getInstance(LoadDataService.this).sendBroadcast(intent);
                    int NUM_DAYS_TO_LOAD = 14;
                    Vector<ContentValues> cVVector = null;
                    List<RequestData> data = listingMain.getData();
                    List<Long> dataDelete = listingMain.getDeletedIds();
                    List<ConversationHeader> conversationHeaderList = listingMain.getConversations();

                    if (data.size() != 0) {
                        try {
                            cVVector = getRequestDataFromJson2(data, NUM_DAYS_TO_LOAD);
                            deletedIds = getDeletedIdsFromJSON(dataDelete);
                            // Only a paged append ("no") grows the stored count. For example, a
                            // stored count of 20 plus a page of 10 requests stores 30, while a
                            // refresh leaves 20.
                            if ("no".equals(refresh)) {
                                int requestCount = AmuletUserHelper.getInstance().getRequestCount(LoadDataService.this);
                                int currentCount = requestCount + data.size();
                                AmuletUserHelper.getInstance().setRequestCount(LoadDataService.this, currentCount);
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "retro catch Error ", e);
                        }
                    }

                    // When the conversion threw and cVVector is null, or the page was empty, the
                    // LOAD_IT broadcast still goes out with 0 inserted rows.
                    if (cVVector != null && cVVector.size() > 0) {
                        Log.e(LOG_TAG, " RETRO sqlite insert : ");
                        Uri uri = AmuletContract.UserPostEntry.CONTENT_URI;
                        ContentValues[] cvArray = new ContentValues[cVVector.size()];
                        cVVector.toArray(cvArray);
                        int rowsInserted = LoadDataService.this.getContentResolver().bulkInsert(uri, cvArray);
                        // Sends both the number of rows the provider reports as inserted and the
                        // number of requests the server sent in this page.
                        sendResultLoadMore("1", rowsInserted, data.size());
                    } else {
                        sendResultLoadMore("1", 0, data.size());
                    }


                    // Deletion is a soft flag: matching rows get is_deleted = 1 and are not
                    // removed.
                    ContentValues valuesSync = new ContentValues();
                    valuesSync.put("is_deleted", 1);

                    String[] arrIds = deletedIds.split(",");
                    // Builds one placeholder per id. For example, "5,9" splits into {"5","9"},
                    // which gives server_id in (?,?) with those two values bound.
                    String buildInStatementWithPlsHrds = "server_id" + " in (" + TextUtils.join(",", Collections.nCopies(arrIds.length, "?")) + ")";
                    LoadDataService.this.getContentResolver().update(AmuletContract.UserPostEntry.buildDeletePostsUri(), valuesSync, buildInStatementWithPlsHrds, arrIds);
                    ConversationManager conversationManager = new ConversationManager();
                    // Every incoming conversation header is marked with setLoadPrevious(true)
                    // before all of them are bulk-inserted through ConversationManager.
                    for (ConversationHeader header:conversationHeaderList){
                        header.setLoadPrevious(true);
                    }
                    conversationManager.bulkInsertConversationHeader(getApplicationContext(), conversationHeaderList);
                } else {
                    // A server-side error flag gets the same toast as a network failure, and no
                    // LOAD_IT broadcast is sent.
                    Toast.makeText(LoadDataService.this, "No network connection, unable to load requests. ", Toast.LENGTH_SHORT).show();
                }
            }

            // The flag is always "1" at both call sites. Receivers get the inserted row count and
            // the server page size as separate extras.
            private void sendResultLoadMore(String flag, int rowsInserted,int requestsInOneLoad) {
                Intent intent = new Intent("com.aldelio.amulet.LOAD_IT");
                intent.putExtra("flagdata", flag);
                intent.putExtra("inserted_rows",rowsInserted);
                intent.putExtra("server_req_size",requestsInOneLoad);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            @Override
            public void failure(RetrofitError error) {
                // On a transport failure only the toast is shown, and no LOAD_IT broadcast is
                // sent.
                Toast.makeText(LoadDataService.this, "No network connection, unable to load requests. ", Toast.LENGTH_SHORT).show();
            }
        });
        sendResultMessage("refreshed");
    } //end load more loading=====================================


    /**
     * Broadcasts LOAD_IT with flag "1" and no counts. The result argument is only logged.
     */
    private void sendResultLoadMore( String result) {
        Log.e("loading sender" , "Broadcasting result message: " + result);
        Intent intent = new Intent("com.aldelio.amulet.LOAD_IT");
        intent.putExtra("flagdata","1" );
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the respond-later list with the stored session token and saves it when the response
     * has no error flag.
     */
    private void handleRespondLaterList() {
        String sessiontoken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
        RestClient.getAmuletApi().getrespondLaterList(sessiontoken, new Callback<RespondLaterListOfUser>() {
            @Override
            public void success(RespondLaterListOfUser respondLaterListOfUser, Response response) {

                // The data list is read and logged before the error flag is checked.
                List<RequestData> data = respondLaterListOfUser.getData();
                Log.e("handleRespondLaterList", data.toString());
                if (!respondLaterListOfUser.getError()) {
                    saveRespondLaterList(data);
                } else {
                    Toast.makeText(LoadDataService.this, "No network connection, unable to load requests.", Toast.LENGTH_SHORT).show();
                }
            }

            // A failed call leaves the stored respond-later ids and table as they were, with no
            // toast or broadcast.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }


    //writes respond later list into db
    private void saveRespondLaterList(List<RequestData> data) {
        if (data.size() > 0) {
            ArrayList<String> reslater = new ArrayList<String>();
            for (int p = 0; p < data.size(); p++) {
                ContentValues item_values = new ContentValues();
                item_values.put("server_id", data.get(p).getServerId());
                item_values.put("request", data.get(p).getHelpText());
                item_values.put("tags", data.get(p).getTags());
                item_values.put("urgency", data.get(p).getUrgency());
                item_values.put("actions", data.get(p).getActions());
                item_values.put("user_id", data.get(p).getUserId());
                item_values.put("user", data.get(p).getUser());
                item_values.put("user_image", data.get(p).getUserImage());
                item_values.put("user_phone", data.get(p).getUserPhone());
                item_values.put("phoneVerified", data.get(p).getPhoneVerified());
                item_values.put("image", data.get(p).getImageUrl());
                item_values.put("location", data.get(p).getLocation());

                item_values.put("latitude", data.get(p).getLatitude());
                item_values.put("longitude", data.get(p).getLongitude());
                item_values.put("is_responded", 0);

                item_values.put("is_deleted", data.get(p).getIsDeleted());
                item_values.put("synced", 1);
                item_values.put("create_date", data.get(p).getCreatedDt());
                item_values.put("update_date", data.get(p).getUpdatedDt());

                // The id list grows by one on each pass and is saved in full every time. For ids 3
                // then 7, it is saved as ["3"] and then as ["3","7"], so after the loop it holds
                // every id.
                reslater.add(String.valueOf(data.get(p).getServerId()));
                AmuletUserHelper.getInstance().setActLater(getApplicationContext(), reslater);
                Uri insertId = getApplicationContext().getContentResolver().insert(AmuletContract.UserRespondLater.CONTENT_URI, item_values);
                Log.e("respondlaterlist servic", "inserted : " + insertId);
            }
        }
    }

    /**
     * Builds a multipart POST from the intent extras, sends it, and reads the JSON reply. It then
     * updates the toast and notification on the main thread according to the reply's code field.
     * Any exception ends in the connectivity toast, and the finally block releases the response
     * entity.
     */
    private void handlePostRequest(final Intent intent) {
        Log.e(LOG_TAG1, "handlePostRequest");
        Bundle bundle = intent.getExtras();

        String url;
        HttpResponse response = null;
        try {
            HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
            // String.format is given no arguments here, so the string is used as is.
            url = String.format("https://web.request-service.example/requestHelp");
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            String sessiontoken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
            // The session token is sent as a query parameter of the URL, not as a multipart field.
            builder.appendQueryParameter("sessionToken", sessiontoken);
            Uri uBuild = builder.build();
            url = uBuild.toString();


            HttpPost httpPost = new HttpPost(url);
            HttpContext httpContext = new BasicHttpContext();

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The image extra holds a content Uri string. The bitmap is loaded in full, compressed
            // to JPEG at quality 100, and sent as Base64 text in the imageUploaded part. A null or
            // empty value sends no image part.
            if (!TextUtils.isEmpty(bundle.getString("image"))) {
                Uri mImageUri = Uri.parse(bundle.getString("image"));
                Bitmap bi = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bi.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] data = bos.toByteArray();

                String encodedString = Base64.encodeBytes(data);
                Log.e(LOG_TAG1, "got data : " + bi);

                StringBody mimage = new StringBody(encodedString);
                entity.addPart("imageUploaded", mimage);
            }
            // StringBody does not accept null text, so a missing helpText, tags, actions, date,
            // location, user or userId throws here. That ends in the catch-all and shows the
            // connectivity toast.
            entity.addPart("helpText", new StringBody(bundle.getString("helpText")));
            entity.addPart("tags", new StringBody(bundle.getString("tags")));
            // Urgency is the only text field that is left out when absent rather than sent.
            if ((bundle.getString("urgency") != null) ) {
                entity.addPart("urgency", new StringBody(bundle.getString("urgency")));
            }
            entity.addPart("actions", new StringBody(bundle.getString("actions")));
            entity.addPart("createdDt", new StringBody(bundle.getString("createdDt")));
            entity.addPart("updatedDt", new StringBody(bundle.getString("updatedDt")));
            entity.addPart("location", new StringBody(bundle.getString("location")));
            // Numbers are turned into text by string concatenation. For example, a latitude of
            // 12.5 is sent as "12.5", and a missing value is sent as "0.0".
            entity.addPart("latitude", new StringBody("" + bundle.getDouble("latitude")));
            entity.addPart("longitude", new StringBody("" + bundle.getDouble("longitude")));
            entity.addPart("isClosed", new StringBody("" + bundle.getInt("isClosed")));
            entity.addPart("isDeleted", new StringBody("" + bundle.getInt("isDeleted")));
            entity.addPart("user", new StringBody(bundle.getString("user")));
            entity.addPart("userId", new StringBody(bundle.getString("userId")));
            Log.e(LOG_TAG1, "entity " + entity.toString());

            httpPost.setEntity(entity);
            response = httpclient.execute(httpPost, httpContext);

            String sResponse;
            // Only the first line of the body is parsed, so the reply has to be a single line of
            // JSON.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            sResponse = reader.readLine();
            JSONObject jsonObject = new JSONObject(sResponse);

            Log.e(LOG_TAG1, "sResponse " + sResponse);
            Log.e(LOG_TAG1, "jsonObject " + jsonObject.get("code"));
            // get("code") returns the parsed JSON value, and equals(100) compares it with a boxed
            // Integer. Only an integer code of 100 matches, while a string "100" or a decimal
            // 100.0 takes the failure branch.
            if (jsonObject.get("code").equals(100)) {


                Log.e(LOG_TAG1, "successfully uploaded");

                // Sets a OneSignal tag on this device recording that it has posted a request.
                OneSignal.sendTag("request_posted", "true");

                // The toast and notification calls are posted to the main thread's looper instead
                // of running on the worker thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(LOG_TAG1, "Request post successful toast");
                        Toast.makeText(LoadDataService.this, "Request posted successfully", Toast.LENGTH_LONG).show();

                        // The repost extra is only added by the failure branch's Repost action. A
                        // first-time success just clears the id, which removes any Posting..
                        // notice, while a successful repost replaces the failure notice with one
                        // that opens ListRequestsActivity.
                        if(intent.getStringExtra("repost")!=null) {

                            Log.e(LOG_TAG1, "if");
                            mbuilder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.logo_144_purple_nobg : R.drawable.logo_144_white_purplebg);
                            mbuilder.setContentTitle("Amulet");
                            mbuilder.setContentText("Request posted successfully");
                            // Creates an explicit intent for an Activity in your app
                            Intent resultIntent = new Intent(getApplicationContext(), ListRequestsActivity.class);
                            // Using the current time in milliseconds, cast to int, as the request
                            // code gives each PendingIntent its own request code.
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(LoadDataService.this, (int)System.currentTimeMillis(), resultIntent,0);
                            mbuilder.setAutoCancel(true);
                            mbuilder.setContentIntent(resultPendingIntent);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(NOTIFICATION_ID_POST, mbuilder.build());
                        }
                        else
                        {
                            Log.e(LOG_TAG1, "else");
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(NOTIFICATION_ID_POST);
                        }
                    }
                });

            } else {
                {
                    // Reached when the reply parses but its code is anything other than integer
                    // 100.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoadDataService.this, "Failed to upload the post", Toast.LENGTH_LONG).show();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mbuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightGreen));
                                mbuilder.setSmallIcon(R.drawable.logo_144_purple_nobg);
                            } else {
                                mbuilder.setSmallIcon(R.drawable.logo_144_white_purplebg);
                            }
                            mbuilder.setContentTitle("Amulet");
                            mbuilder.setContentText("Request Post Unsuccessful. Try Again");
                            // Repost action re-sends the original request to this service
                            Intent resultIntent = new Intent(getApplicationContext(), LoadDataService.class);
                            resultIntent.setAction(ACTION_POST_DATA);
                            // The repost marker has to be added to the original intent before
                            // putExtras copies it. Otherwise the repeated upload would not be
                            // recognised as a repost when it succeeds.
                            intent.putExtra("repost","repost");
                            resultIntent.putExtras(intent);
                            PendingIntent resultPendingIntent = PendingIntent.getService(LoadDataService.this, (int)System.currentTimeMillis(), resultIntent,0);
                            mbuilder.addAction(R.drawable.ic_post, "Repost", resultPendingIntent);
                            mbuilder.setAutoCancel(true);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(NOTIFICATION_ID_POST, mbuilder.build());
                        }
                    });
                    Log.e(LOG_TAG1, "failed to upload the post");
                }
            }
        } catch (NoHttpResponseException e) {
            Log.e(LOG_TAG1, "NoHttpResponseException " + e);
            setToast();
        } catch (ConnectTimeoutException e) {
            Log.e(LOG_TAG1, "ConnectTimeoutException " + e);
            setToast();
        } catch (Exception e) {
            Log.e(LOG_TAG1, "Exception 1 "+e);
            setToast();
        } finally {
            try {
                if (response != null && response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG1, "Exception" + e);
                setToast();
            }
        }
    }

    /**
     * Posts the connectivity toast to the main looper, so it can be called from the worker thread.
     */
    private void setToast() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),"Not able to reach the server at this time. Please check your internet connection.",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad2(final String user, String urgency, String sortdate) {
        String sessiontoken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
        RestClient.getAmuletApi().getAllRequests(user, sessiontoken, urgency, sortdate, new Callback<ListingMain>() {
            @Override
            public void success(ListingMain listingMain, Response response) {
                if (!listingMain.getError()) {
                    int NUM_DAYS_TO_LOAD = 14;
                    Vector<ContentValues> cVVector = null;
                    List<RequestData> data = listingMain.getData();
                    String deletedIds = "-1";
                    List<Long> dataDelete = listingMain.getDeletedIds();
                    Log.e(LOG_TAG, "RETRO success data : " + data);
                    if (data.size() != 0) {
                        try {
                            Log.e(LOG_TAG, "RETRO try : ");
                            cVVector = getRequestDataFromJson2(data, NUM_DAYS_TO_LOAD);
                            // As in the load-more path, deleted ids are only collected when the
                            // page has requests, and otherwise the "-1" default is used in the
                            // update below.
                            deletedIds = getDeletedIdsFromJSON(dataDelete);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "retro catch Error ", e);
                        }
                    }

                    if (cVVector != null && cVVector.size() > 0) {

                        Uri uri = AmuletContract.UserPostEntry.CONTENT_URI;
                        ContentValues[] cvArray = new ContentValues[cVVector.size()];
                        cVVector.toArray(cvArray);
                        LoadDataService.this.getContentResolver().bulkInsert(uri, cvArray);
                    }

                    ContentValues valuesSync = new ContentValues();
                    valuesSync.put("is_deleted", 1);
                    String[] arrIds = deletedIds.split(",");
                    String buildInStatementWithPlsHrds = "server_id" + " in (" + TextUtils.join(",", Collections.nCopies(arrIds.length, "?")) + ")";
                    LoadDataService.this.getContentResolver().update(AmuletContract.UserPostEntry.buildDeletePostsUri(), valuesSync, buildInStatementWithPlsHrds, arrIds);

                } else {
                    Toast.makeText(LoadDataService.this, "No network connection, unable to load requests.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(LoadDataService.this, "No network connection, unable to load requests.", Toast.LENGTH_SHORT).show();
            }
        });
        // Sent right after the call is queued, before the callback has written any rows.
        sendResultMessage("refreshed");
    }


    //GETREQUESTDATA
    private Vector<ContentValues> getRequestDataFromJson2(List<RequestData> data, int numDays) throws JSONException {

        Vector<ContentValues> cVVector = new Vector<ContentValues>(data.size());

        for (int m = 0; m < data.size(); m++) {

            ContentValues postValues = new ContentValues();
            postValues.put("server_id", data.get(m).getServerId());
            postValues.put("request", data.get(m).getHelpText());
            postValues.put("tags", data.get(m).getTags());
            postValues.put("urgency", data.get(m).getUrgency());
            postValues.put("actions", data.get(m).getActions());
            postValues.put("location", data.get(m).getLocation());

            postValues.put("latitude", data.get(m).getLatitude());
            postValues.put("longitude", data.get(m).getLongitude());
            postValues.put("is_closed", data.get(m).getIsClosed());
            postValues.put("is_deleted",data.get(m).getIsDeleted());
            postValues.put("create_date", data.get(m).getCreatedDt());
            postValues.put("update_date", data.get(m).getUpdatedDt());

            // String.valueOf turns a null URL into "null", which is then mapped back to null, as
            // is a literal "NULL" in any case. For example, a null image URL is stored as SQL NULL
            // rather than as the text "null".
            String imageUrl_ext = String.valueOf(data.get(m).getImageUrl());
            if ("null" .equalsIgnoreCase(imageUrl_ext)){
                imageUrl_ext = null;
            }
            postValues.put("image",imageUrl_ext);
            postValues.put("user_id", data.get(m).getUserId());
            postValues.put("user", data.get(m).getUser());
            postValues.put("user_image", data.get(m).getUserImage());
            postValues.put("user_phone", data.get(m).getUserPhone());
            postValues.put("phoneVerified", data.get(m).getPhoneVerified());
            postValues.put("synced", 1);
            postValues.put("res_count", data.get(m).getResCount());

            Log.d(LOG_TAG, "created Object from JSON : " + postValues);
            cVVector.add(postValues);
        }
        return cVVector;
    }

    /**
     * Joins the ids with commas and then drops the trailing comma. For example, [5, 9] becomes
     * "5,9". A null or empty list gives "-1", which the callers bind as a single server_id that no
     * row is expected to match.
     */
    private String getDeletedIdsFromJSON(List<Long> dataDelete) {
        StringBuilder sb = new StringBuilder();

        String deletedIds = "";
        if (dataDelete != null && dataDelete.size() > 0) {
            for (Long i : dataDelete) {
                sb.append(i + ",");
            }
            sb.deleteCharAt(sb.length() - 1);
            deletedIds = sb.toString();
        } else {
            deletedIds = "-1";
        }
        return deletedIds;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(final String user, String urgency, String sortdate) {
        final int NUM_DAYS_TO_LOAD = 14;

        // These variables need to be outside the try/catch block
        // so that they can be closed in the finally block below.
        HttpResponse response = null;
        BufferedReader reader = null;
        // Contains the JSON response as returned from the API.
        String loadDataJsonStr = null;

        try {

            // Construct the URL for the loadData query
            Uri uri = Uri.parse("https://web.request-service.example/getRequests?");
            Uri.Builder builder = uri.buildUpon();

            if (user != null)
                builder = builder.appendQueryParameter("user", user);
            if (urgency != null)
                builder = builder.appendQueryParameter("urgency", urgency);

            String sessiontoken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
            builder = builder.appendQueryParameter("sessionToken", sessiontoken);
            uri = builder.build();

            HttpGet request = new HttpGet();
            request.setURI(new URI(uri.toString()));
            HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
            response = httpclient.execute(request);

            // Read the input stream into a String
            InputStream inputStream = response.getEntity().getContent();
            StringBuffer buffer = new StringBuffer();
            // An early return here, or for an empty body below, skips the "refreshed" broadcast at
            // the end, though the finally block still runs.
            if (inputStream == null) {
                // Nothing to do.
                return;
            }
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
                return;
            }
            loadDataJsonStr = buffer.toString();

            Vector<ContentValues> cVVector = null;
            // A body that is not valid JSON, or that lacks a required key, leaves cVVector null,
            // so nothing is inserted.
            if (!Utility.isNullOrEmpty(loadDataJsonStr)) {
                try {
                    cVVector = getRequestDataFromJson(loadDataJsonStr, NUM_DAYS_TO_LOAD);
                } catch (JSONException e) {
                    // Unparseable response: nothing is inserted.
                }
            }

            if (cVVector != null && cVVector.size() > 0) {

                // add to database
                Uri contentUri = AmuletContract.UserPostEntry.CONTENT_URI;
                ContentValues[] cvArray = new ContentValues[cVVector.size()];
                cVVector.toArray(cvArray);
                LoadDataService.this.getContentResolver().bulkInsert(contentUri, cvArray);
            }

        } catch (NoHttpResponseException e) {
            Log.v(LOG_TAG, "Load data request failed");
        } catch (ConnectTimeoutException e) {
            Log.v(LOG_TAG, "Load data request failed");
        } catch (Exception e) {
            Log.v(LOG_TAG, "Load data request failed");
        } finally {
            // The reader is closed before the entity is consumed, and both steps run whether the
            // request succeeded or not.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing stream", e);
                }
            }
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sent after every path that reaches the end of the method, including the ones where the
        // request failed.
        sendResultMessage("refreshed");
    }


    /**
     * Sync unsynced posts. i.e., the posts which are not synced with server.
     * E.g., if a post is deleted in database (_is_deleted_ is set to true before server had deleted that.
     * This method sync all such posts which are not synced.
     */
    public void handleSyncPostRequest(Intent intent) {
        // Select and list all the posts which are not synced
        try {

            List<HelpRequestData> listPosts = getHelpRequestData();
            Log.d(LOG_TAG, "Data to be synced : " + listPosts);
            syncAndUpdateRequest(listPosts);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch the posts which are not synced yet.
     *
     * @return A list of HelpRequestData which are not synced with server and needs to be synced with
     * server.
     */
    private List<HelpRequestData> getHelpRequestData() {

        List<HelpRequestData> listData = new ArrayList<HelpRequestData>();

        AmuletContract.UserPostEntry.buildPostsUriForSync();

        // The COL_ indices below are positions in this projection, so any reordering of these
        // names has to be matched by the indices.
        String[] END_COL = {
                "server_id",
                "is_closed",
                "is_deleted",
                "user_id",
                "user"
        };
        int COL_SERVER_ID = 0;
        int COL_IS_CLOSED = 1;
        int COL_IS_DELETED = 2;
        int COL_USER_ID = 3;
        int COL_USER = 4;

        // Selects only rows with a local change that is not yet synced, and the server id of each
        // row is what gets sent to the server.
        String selection = "synced = ?";
        String[] selectionArgs = {"0"};

        Cursor cursor = getContentResolver().query(AmuletContract.UserPostEntry.CONTENT_URI,
                END_COL,
                selection,
                selectionArgs,
                null);
        // The finally block closes the cursor even if reading a column throws.
        try {
            Log.d(LOG_TAG, "Rows selected : " + cursor.getCount());
            while (cursor.moveToNext()) {
                HelpRequestData requestData = new HelpRequestData();
                requestData.serverId = cursor.getLong(COL_SERVER_ID);
                requestData.isClosed = cursor.getInt(COL_IS_CLOSED);
                requestData.isDeleted = cursor.getInt(COL_IS_DELETED);
                requestData.userId = cursor.getLong(COL_USER_ID);
                requestData.user = cursor.getString(COL_USER);

                listData.add(requestData);
            }
        } finally {
            cursor.close();
        }
        return listData;
    }

    /**
     * Sync the posts which are not synced with the server. If post is synced with server
     * set the flag as synced to true (1)
     *
     * @param listPosts List of post, which are not synced.
     */
    private void syncAndUpdateRequest(List<HelpRequestData> listPosts) throws IOException {

        ContentValues values = new ContentValues();
        HttpClient httpClient = HttpClientFactory.getThreadSafeClient();
        for (HelpRequestData data : listPosts) {
            int response = syncRequestData(httpClient, data);
            Log.d(LOG_TAG, "synced : " + data);
            if (response == 200) {
                // The same ContentValues object is reused for every post, since its only content
                // is synced = 1.
                values.put("synced", 1);
                int rowsUpdated = getContentResolver().update(AmuletContract.UserPostEntry.buildPostsUriForSync(),
                        values, "server_id = ?", new String[]{"" + data.serverId});
                Log.v(LOG_TAG, "Roes Updated : " + rowsUpdated + " : updated sync flag for details: " + data);
            }
        }

    }

    /**
     * Sync Request with server.
     *
     * @param httpClient   the client to be used
     * @param requestData  Request data to be saved
     * @return HTTP status of the post request, 200 if successful, 0 if the request failed
     */
    private int syncRequestData(HttpClient httpClient, HelpRequestData requestData) throws IOException {

        // These variables need to be outside the try/catch block
        // so that they can be closed in the finally block below.
        HttpPost httpPost = null;
        String url;
        HttpResponse response = null;

        int readHttp = 0;

        String sessiontoken = AmuletUserHelper.getInstance()
                .getUser(getApplicationContext()).getSessiontoken();
        url = String.format("https://web.request-service.example/requestHelp");

        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("sessionToken", sessiontoken);
        Uri uBuild = builder.build();
        url = uBuild.toString();

        httpPost = new HttpPost(url);
        List<NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("action", "syncRequest"));
        nvps.add(new BasicNameValuePair("serverId", ""+requestData.serverId));
        nvps.add(new BasicNameValuePair("isClosed", ""+requestData.isClosed));
        nvps.add(new BasicNameValuePair("isDeleted", ""+requestData.isDeleted));
        nvps.add(new BasicNameValuePair("userId", ""+requestData.userId));
        nvps.add(new BasicNameValuePair("sessionToken", sessiontoken));
        nvps.add(new BasicNameValuePair("user", requestData.user));

        HttpEntity entity = null;
        try {
            Log.v(LOG_TAG, "Create http connection for syncing request: " + requestData);
            // Form values are URL-encoded by UrlEncodedFormEntity. A null user is sent as the
            // field name with no value.
            entity = new UrlEncodedFormEntity(nvps);

            httpPost.setEntity(entity);

            Log.v(LOG_TAG, "Executing post");
            response = httpClient.execute(httpPost);
            readHttp = response.getStatusLine().getStatusCode();
            Log.v(LOG_TAG, "Load data from server for Request Sync : " + readHttp);
        } catch (NoHttpResponseException e) {
            Log.v(LOG_TAG, "Load data request failed");
        } catch (ConnectTimeoutException e) {
            Log.v(LOG_TAG, "Load data request failed");
        } catch (Exception e) {
            Log.v(LOG_TAG, "Register request failed");
        } finally {
            // The entity is consumed so that the shared client's connection is released before the
            // next post in the loop.
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
        return readHttp;
    }


    /**
     * Broadcasts that a request has been processed.
     *
     * @param data The string for broadcast
     */
    private void sendResultMessage(String data ) {
        Log.d("sender", "Broadcasting result message: " + data);
        Intent intent = new Intent("com.aldelio.amulet.REQUEST_PROCESSED");
        intent.putExtra("COMMAND", 1);
        intent.putExtra("DATA", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Takes the JSON string returned by the server and converts each entry of its
     * "data" array into ContentValues for the posts table.
     */
    private Vector<ContentValues> getRequestDataFromJson(String loadDataJsonStr, int numDays) throws JSONException {

        JSONObject loadJson = new JSONObject(loadDataJsonStr);
        Log.v(LOG_TAG, loadDataJsonStr + " - ");
        Log.e("Androcid lds" + LOG_TAG, loadDataJsonStr + " - ");

        JSONArray dataArray = loadJson.getJSONArray(JSON_KEY_DATA);

        Vector<ContentValues> cVVector = new Vector<ContentValues>(dataArray.length());

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject obj = dataArray.getJSONObject(i);

            // Get the JSON object representing the post
            ContentValues postValues = new ContentValues();

            postValues.put("server_id", obj.getInt("serverId"));
            postValues.put("request", obj.getString("helpText"));
            postValues.put("tags", obj.getString("tags"));
            postValues.put("urgency", obj.getString("urgency"));
            postValues.put("actions", obj.getString("actions"));
            postValues.put("create_date", obj.getString("createdDt"));
            postValues.put("update_date", obj.getString("updatedDt"));
            postValues.put("location", obj.getString("location"));
            postValues.put("latitude", obj.getString("latitude"));
            postValues.put("longitude", obj.getString("longitude"));
            postValues.put("is_closed", obj.getInt("isClosed"));
            postValues.put("is_deleted", obj.getString("isDeleted"));

            // getString turns a JSON null into the text "null", which is why the value is checked
            // and stored as a real null.
            String imageUrl_ext = obj.getString("imageUrl");
            if ("null" .equalsIgnoreCase(imageUrl_ext)){
                imageUrl_ext = null;
            }
            postValues.put("image",imageUrl_ext);
            postValues.put("user_id", obj.getString("userId"));
            postValues.put("user", obj.getString("user"));
            postValues.put("user_image", obj.getString("userImage"));
            postValues.put("user_phone", obj.getString("userPhone"));
            // As this is data from server, the user posts saved into db is synced.
            postValues.put("synced", 1);
            postValues.put("res_count", obj.getString("resCount"));

            Log.d(LOG_TAG, "created Object from JSON : " + postValues);
            cVVector.add(postValues);

        }
        return cVVector;
    }

}
