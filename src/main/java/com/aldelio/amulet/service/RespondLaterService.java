/*
 * Sends a user's respond-later, responded, close and delete actions on help requests to the
 * server, and for three of them records a successful result in the local content provider. The
 * four static starters pack their arguments into an intent with a distinct action and start the
 * service; onHandleIntent then dispatches on that action to one private method each. Each method
 * issues an asynchronous Retrofit call, so the handler returns before the server answers and local
 * changes happen only in the success callback. Local rows are matched on their server_id column,
 * and failures are only logged.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.retro.model_item.CommonResponse;
import com.aldelio.amulet.retro.model_item.RespondLaterModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RespondLaterService extends IntentService {
    private static final String ACTION_RESPOND_LATER = "respond_later_action";
    private static final String ACTION_RESPONDED = "responded_action";
    private static final String ACTION_CLOSE_REQUEST = "close_request";
    private static final String ACTION_DELETE_REQUEST = "delete_request";


    private static final String LOG_TAG = "RespondLaterService";

    public RespondLaterService(){
        super("RespondLaterService");
    }


    /**
     * Starts this service to  add to respond later.
     */
    public static void postRespondLaterItemToServer(Context context, ContentValues values) {
        // getAsString reads server_id from the row values, turning a non-string value into its
        // string form and yielding null when the key is absent. Only that id travels in the
        // intent.
        Intent intent = new Intent(context, RespondLaterService.class);
        intent.setAction(ACTION_RESPOND_LATER);
        String l_server_id = values.getAsString("server_id");
        intent.putExtra("serverId", l_server_id);
        context.startService(intent);
    }


    /**
     * Send the already responded request to the server
     */
    public static void postRespondedItemToServer(Context context, String l_server_id) {
        // Only the server id is carried here; the session token is looked up when the intent is
        // handled.
        Intent intent = new Intent(context, RespondLaterService.class);
        intent.setAction(ACTION_RESPONDED);
        intent.putExtra("serverId", l_server_id);
        context.startService(intent);
    }


    public static void postToServerCloseRequest(Context context, String sessionToken, String helpText ,String l_server_id, String l_userId, int l_isClosed, String whoHelpedList) {
        // The help text travels under the action key and later becomes the actions argument of the
        // close call.
        Intent intent = new Intent(context, RespondLaterService.class);
        intent.setAction(ACTION_CLOSE_REQUEST);
        intent.putExtra("sessionToken", sessionToken);
        intent.putExtra("action", helpText);
        intent.putExtra("serverId", l_server_id);
        intent.putExtra("userId", l_userId);
        intent.putExtra("isClosed", l_isClosed);
        intent.putExtra("whoHelpedList", whoHelpedList);
	    context.startService(intent);
    }


    public static void postToServerDeleteRequest(Context context, String sessionToken, String helpText ,String l_requestId, String l_userId, int l_isDeleted) {
        // Unlike the close starter, this one stores the id under requestId rather than serverId,
        // and DeleteRequest reads it under that key.
        Intent intent = new Intent(context, RespondLaterService.class);
        intent.setAction(ACTION_DELETE_REQUEST);
        intent.putExtra("sessionToken", sessionToken);
        intent.putExtra("action", helpText);
        intent.putExtra("requestId", l_requestId);
        intent.putExtra("userId", l_userId);
        intent.putExtra("isDeleted", l_isDeleted);
	    context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_RESPOND_LATER.equals(action)) {
                Log.e(LOG_TAG, "RESPOND LATER ITEM SYNC TO SERVER");
                syncRespondLaterToServer(intent);
            } else if (ACTION_RESPONDED.equals(action)) {
                Log.e(LOG_TAG, "RESPONDED ITEM SEND TO SERVER");
                respondedRequestToServer(intent);
            } else if (ACTION_CLOSE_REQUEST.equals(action)) {
                Log.e(LOG_TAG, "RESPONDED ITEM SEND TO SERVER");
                CloseRequest(intent);

            } else if (ACTION_DELETE_REQUEST.equals(action)) {
                Log.e(LOG_TAG, "DELETING REQUEST FROM SERVER");
                DeleteRequest(intent);

            }
        }
    }

    private void DeleteRequest(Intent intent) {
        Bundle extras = intent.getExtras();
        // Because of the empty-string defaults, an intent without extras still triggers the delete
        // call, with an empty token and request id.
        String sessionToken = "";
        String actions = "";
        String requestId = "";
        String userId;

        if (extras != null) {
            sessionToken = extras.getString("sessionToken");
            actions = extras.getString("action");
            requestId = extras.getString("requestId");
            userId = extras.getString("userId");


        }



        // Only the token and request id are sent, and a successful answer is just logged without
        // touching any local row.
        RestClient.getAmuletApi().deleteRequestFromRespondLaterList(sessionToken ,requestId, new Callback<RespondLaterModel>() {
            @Override
            public void success(RespondLaterModel respondLaterModel, Response response) {
        	    Log.e("retro","DeleteRequest "+ "YES "+ respondLaterModel.getCode()+" "+respondLaterModel.getMessage());
            }

            @Override
            public void failure(RetrofitError error) {
        	    Log.e("retro","DeleteRequest "+ error.getMessage());
            }
        });


    }

    private void CloseRequest(Intent intent) {
        Bundle extras = intent.getExtras();
        final String serverId;
        // Without extras nothing is sent, unlike DeleteRequest, which still calls with empty
        // values.
        if (extras != null) {
            String sessionToken = extras.getString("sessionToken");
            String actions = extras.getString("action");
             serverId = extras.getString("serverId");
            String userId = extras.getString("userId");
            String whoHelpedList = extras.getString("whoHelpedList");


            // The closed flag is sent as the constant 1, so this path can only close a request.
            RestClient.getAmuletApi().closeOwnersRequest(sessionToken, actions, serverId, userId ,  1,  whoHelpedList, new Callback<CommonResponse>() {
                @Override
                public void success(CommonResponse commonResponse, Response response) {
                    Log.e(LOG_TAG, "CloseRequest " + "YES " + commonResponse.getError());

                    // mark the post as closed locally
                    ContentValues valuesSync = new ContentValues();
                    valuesSync.put("is_closed", 1);


                    // The update marks every local post whose server_id equals the closed
                    // request's id; for example, id 42 binds to the placeholder in server_id = ?.
                    String sSelectionClause = "server_id = ?";
                    String[] arguements = new String[]{serverId};

                    int updated = getApplicationContext().getContentResolver().update(AmuletContract.UserPostEntry.buildPostsUriForClose(),
                            valuesSync, sSelectionClause, arguements);

                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(LOG_TAG, "CloseRequest " + "error " + error.getMessage());
                }
            });
        }
    }

    private void respondedRequestToServer(Intent intent) {

        Bundle extras = intent.getExtras();

        String serverId = "";
        // The token is read from the stored user when the intent is handled, not taken from the
        // intent.
        String sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
        if(extras!=null){
            serverId = extras.getString("serverId");
        }
        // A final copy is needed because serverId is reassigned above, and the anonymous callback
        // can only capture a final or effectively final variable.
        final String finalServerId = serverId;

        // Once the server clears the request from its respond-later list, the success callback
        // deletes the matching local respond-later rows. On failure the local rows stay.
        RestClient.getAmuletApi().clearRequestFromRespondLaterList(sessionToken, serverId, new Callback<RespondLaterModel>() {
            @Override
            public void success(RespondLaterModel respondLaterModel, Response response) {
        	    Log.e(LOG_TAG, "clear request from list--> is error found: " + respondLaterModel.getError());
                String uriString = String.valueOf(AmuletContract.UserRespondLater.CONTENT_URI);
                Uri delReq = Uri.parse(uriString);
                int rowsDeleted = 0;
                String whereClause = "server_id = ?";
                String[] whereArgs = { finalServerId };

                Log.e(LOG_TAG, " whereClause  " + whereClause);
                Log.e(LOG_TAG, " whereArgs  " + whereArgs);
                // delete binds finalServerId into the where clause, so only rows whose server_id
                // matches are removed, and rowsDeleted counts them, which is zero when none match.
                rowsDeleted = getContentResolver().delete(delReq, whereClause, whereArgs);
                Log.e(LOG_TAG, " rowsDeleted  " + rowsDeleted);

            }

            @Override
            public void failure(RetrofitError error) {
        	    Log.e(LOG_TAG, "clear Request From RespondLater List  " + error.getMessage());
            }
        });
    }

    /**
     * With no extras the id stays empty, and the call is still made.
     */
    private void syncRespondLaterToServer(Intent intent) {
        Bundle extras = intent.getExtras();

        String requestId = "";
        if(extras!=null){
            requestId = extras.getString("serverId");
        }
        String sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();


        final String finalRequestId = requestId;

        // After the server queues the request, success sets synced to 1, through the sync URI, on
        // local respond-later rows with the same server_id. On failure their synced value is left
        // unchanged.
        RestClient.getAmuletApi().addRequestToRespondLaterList(sessionToken, requestId, new Callback<RespondLaterModel>() {

            @Override
            public void success(RespondLaterModel respondLaterModel, Response response) {
        	    Log.e(LOG_TAG, "queue in respond later list : success " + respondLaterModel.getError());

                String uriString = String.valueOf(AmuletContract.UserRespondLater.CONTENT_URI);
                Uri urisync = Uri.parse(uriString);
                ContentValues valuesSync = new ContentValues();
                valuesSync.put("synced", 1);


                String sSelectionClause = "server_id = ?";
                String[] arguements = new String[]{finalRequestId};


                int updated = getApplicationContext().getContentResolver().update(
                        AmuletContract.UserRespondLater.buildResLaterUriForSync(), valuesSync, sSelectionClause, arguements);

                Log.e(LOG_TAG, "updated : " + updated);



            }

            @Override
            public void failure(RetrofitError error) {
        	    // Only the error message is logged, and nothing is queued for another attempt.
        	    Log.e(LOG_TAG, "NOT ADDED IN RESPONSE LATER LIST " + error.getMessage());
            }
        });

    }
}
