/*
 * Moves conversation data between the local content provider and the remote API, one intent at a
 * time, on the IntentService worker thread. Two static starters build intents with distinct
 * actions, and onHandleIntent dispatches on that action. One path reads unsynced message details
 * from the provider and sends each through RestClient, marking it synced only when the callback
 * reports code 100. The other path fetches the conversation headers for a request, inserts each
 * into the ResponseMessage table, and then fetches and stores that header's messages. The Retrofit
 * calls are asynchronous, so their results are written after the handling method has already
 * returned.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.manager.ConversationManager;
import com.aldelio.amulet.model.ConversationDetail;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.retro.RestClient;
import com.aldelio.amulet.retro.model_item.CommonResponse;
import com.aldelio.amulet.retro.model_item.ConversationForRequest;
import com.aldelio.amulet.retro.model_item.ConversationForRequestMain;
import com.aldelio.amulet.retro.model_item.ConversationMessages;
import com.aldelio.amulet.retro.model_item.ConversationMessagesMain;
import com.aldelio.amulet.utility.HttpClientFactory;
import com.aldelio.amulet.utility.Utility;

import java.io.IOException;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Intents are queued and handled one after another on a single worker thread, and the service
 * stops itself once the queue is empty.
 */
public class ResponseConversationSyncService extends IntentService {

	private static final String LOG_TAG = ResponseConversationSyncService.class
			.getSimpleName();
	/**
	 * Used both by startActionSyncToServer and as a dispatch key in onHandleIntent, so the two
	 * must stay the same string.
	 */
	private static final String ACTION_CONVERSATION_SYNC_TO_SERVER = "com.aldelio.amulet.service.action.CONVERSATION_SYNC_TO_SERVER";
	/**
	 * Dispatch key for the header pull; any other action reaching onHandleIntent is ignored.
	 */
	private static final String ACTION_CONVERSATION_GET_HEADER_CONVO_FOR_REQUEST_ID = "convo_header_messages";
	
	
	/**
	 * Carries no extras, because the details to send are read from the provider when the intent is
	 * handled.
	 */
	public static void startActionSyncToServer(Context context) {
		Log.e(LOG_TAG, "starting the sync service to sync the conversations to the server");
		Intent intent = new Intent(context, ResponseConversationSyncService.class);
		intent.setAction(ACTION_CONVERSATION_SYNC_TO_SERVER);
		context.startService(intent);
	}
	
	/**
	 * The extra keys "sessionToken" and "requestId" must match the keys read back in
	 * getConversationHeaderFromServer.
	 */
	public static void startActionSyncConvoHeadersFromServer(Context context, String sessionToken, String requestId) {
		Intent intent = new Intent(context, ResponseConversationSyncService.class);
		intent.setAction(ACTION_CONVERSATION_GET_HEADER_CONVO_FOR_REQUEST_ID);
		intent.putExtra("sessionToken", sessionToken);
		intent.putExtra("requestId", requestId);
		context.startService(intent);
	}
	
	/**
	 * IntentService needs a public no-argument constructor so the system can create it; the string
	 * names the worker thread.
	 */
	public ResponseConversationSyncService()
	{
		super("ResponseConversationSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unrecognised action falls through and does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CONVERSATION_SYNC_TO_SERVER.equals(action)) {
				handleActionSyncToServer();
			} else if(ACTION_CONVERSATION_GET_HEADER_CONVO_FOR_REQUEST_ID.equals(action)){
				getConversationHeaderFromServer(intent);
			}
		}
	}

	/**
	 * A missing extra comes back as null and is passed unchanged to the API call.
	 */
	private void getConversationHeaderFromServer(Intent intent) {

		String sessionToken = intent.getStringExtra("sessionToken");
		String requestId = intent.getStringExtra("requestId");
	
		 
		// The request runs asynchronously: this method returns at once, and the callback stores
		// the headers later.
		RestClient.getAmuletApi().getconversationsForRequest(sessionToken, requestId, new Callback<ConversationForRequestMain>() {
			

			@Override
			public void failure(RetrofitError error) {
				Log.e("conversationRequestE", error.getMessage());
			}

			@Override
			public void success(ConversationForRequestMain conversationForRequestMain,  retrofit.client.Response response) {
				Log.e("conversationRequest",conversationForRequestMain.getMessage());
				// Only code 100 leads to storage; any other code is logged through its message and
				// the data is dropped.
				if(conversationForRequestMain.getCode() == 100){
					List<ConversationForRequest> conversationHeaders = conversationForRequestMain.getData();
					saveinTableConversationHeader(conversationHeaders);
				}
				
			}
	    });
		
	}
   
	/**
	 * For each header, inserts one row and then starts one message request, so three headers give
	 * three inserts and three remote calls; an empty list does nothing.
	 */
	private void saveinTableConversationHeader(List<ConversationForRequest> conversationHeaders) {
		if (conversationHeaders.size() != 0) {
			for (int i = 0; i < conversationHeaders.size(); i++) {
				ContentValues cv = new ContentValues();
				// The server's conversation id becomes the local _id, which is the same id used
				// below to fetch that conversation's messages.
				cv.put("_id",
						conversationHeaders.get(i).getId());
				cv.put("server_id", "");
				cv.put("req_id",
						conversationHeaders.get(i).getRequestId());
				cv.put("owner_id",
						conversationHeaders.get(i).getOwnerUserId());
				cv.put("owner_name",
						conversationHeaders.get(i).getOwnerUserName());
				cv.put("res_user_id",
						conversationHeaders.get(i).getResponseUserId());
				cv.put("res_user_name",
						conversationHeaders.get(i).getResponseUserName());
				cv.put("res_user_image",
						conversationHeaders.get(i).getResponseUserImage());
				// Dates are stored as the string form of whatever the getters return.
				cv.put("created_date",
						String.valueOf(conversationHeaders.get(i).getCreatedDt())); 
				cv.put("updated_date",
						String.valueOf(conversationHeaders.get(i).getUpdatedDt()));
				cv.put("synced", "2");

				Uri uri = getApplicationContext().getContentResolver()
						.insert(AmuletContract.ResponseMessage.CONTENT_URI, cv);

				Log.e("respondlaterlist servic", "inserted : " + uri);
				
				// The session token is read from the stored user on each pass, not taken from the
				// intent extras.
				String sessionToken = AmuletUserHelper.getInstance().getUser(
						getApplicationContext()).getSessiontoken();
				int id = conversationHeaders.get(i).getId();
				// Messages are requested by header id whether or not the insert above returned a
				// URI.
				RestClient.getAmuletApi().getMessagesForconversationsOfRequest(sessionToken, String.valueOf(id), new retrofit.Callback<ConversationMessagesMain>() {

					@Override
					public void failure(RetrofitError error) {
						Log.e("getMessagesForconve", "inserted : " + error.getMessage());

						
					}

					@Override
					public void success(ConversationMessagesMain conversationMessagesMain, Response response) {
						// Messages are saved only for code 100; the log line below runs for every
						// reply.
						if(conversationMessagesMain.getCode()==100)
						{
							List<ConversationMessages> chatsData= conversationMessagesMain.getData();
							saveConvoMessages(chatsData);
							
							
							
						}
						
						Log.e("getMessagesForconver", "inserted : " + conversationMessagesMain);
					}

		    
					    
				});
				
			
				
				
			
			}
				
		}
	}

	/**
	 * Inserts each message with its own single-row bulkInsert, into a URI built from that
	 * message's response message id, with synced set to 1. An empty list inserts nothing.
	 */
	private void saveConvoMessages(List<ConversationMessages> chatsData) {
		for (ConversationMessages message : chatsData) {
			ContentValues cv = new ContentValues();
			cv.put("res_msg_id", message.getResponseMessageId());
			cv.put("sender_id", message.getSenderId());
			cv.put("sender_name", message.getSenderName());
			cv.put("message", message.getMessage());
			cv.put("created_date", message.getCreatedDt());
			cv.put("synced", 1);
			getApplicationContext().getContentResolver().bulkInsert(AmuletContract.ResponseMessageDetails.buildResponseDetailsUriByHeaderId(message.getResponseMessageId()), new ContentValues[]{cv});
		}
	}


	/**
	 * Both counts logged here are the number of details sent, not the number confirmed, because
	 * confirmations arrive later through callbacks. An IOException is only printed.
	 */
	private void handleActionSyncToServer() {
		Log.e(LOG_TAG, "starting the sync to server");
		try {
			// Retrieve the list of all details to be synchronized with the server
			List<ConversationDetail> listDetails = getDetailsToBeSynced();
			
			Log.e(LOG_TAG, "Details to be synced to the server: " + listDetails.size());

			// Synchronize all the details
			syncAndUpdateConversationDetails(listDetails);
			
			Log.e(LOG_TAG, " messages synced : " + listDetails.size());
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * This method is used to retrieve all the conversation headers that are not synced to the server.
	 * 
	 * @return list of ConversationHeader retrieved from querying DB
	 */
	private List<ConversationHeader> getHeadersToBeSynced(){
		List<ConversationHeader> list = new ArrayList<ConversationHeader>();
		// The COL_ indices are positions in CONVERSATION_COLUMNS, so this projection and those
		// constants must change together.
		Cursor cursor = getContentResolver().query(AmuletContract.ResponseMessage.buildToBeSyncedUri(), ConversationManager.CONVERSATION_COLUMNS, null, null, null);
		while(cursor.moveToNext())
		{
			ConversationHeader header = new ConversationHeader();
			header.id = cursor.getLong(ConversationManager.COL_ID);
			header.requestId = cursor.getLong(ConversationManager.COL_REQ_ID);
			header.ownerUserId = cursor.getLong(ConversationManager.COL_REQ_OWNER_ID);
			header.ownerUserName = cursor.getString(ConversationManager.COL_REQ_OWNER_NAME);
			header.responseUserId = cursor.getLong(ConversationManager.COL_RES_USER_ID);
			header.responseUserName = cursor.getString(ConversationManager.COL_RES_USER_NAME);
			header.createdDt = cursor.getLong(ConversationManager.COL_CREATED_DATE);
			header.updatedDt = cursor.getLong(ConversationManager.COL_UPDATED_DATE);
			
			list.add(header);
		}
		// The cursor is closed only after every row has been copied into the list.
		cursor.close();
		
		return list;
	}
	
	/**
	 * This method is used to retrieve all the conversation details that are not synced to the server.
	 * 
	 * @return list of ConversationDetail retrieved from querying DB
	 */
	private List<ConversationDetail> getDetailsToBeSynced(){
		List<ConversationDetail> list = new ArrayList<ConversationDetail>();
		// The COL_DETAIL_ indices are positions in CONVERSATION_DETAIL_SYNC_COLUMNS, so the
		// projection and the indices must stay aligned.
		Cursor cursor = getContentResolver().query(AmuletContract.ResponseMessageDetails.buildToBeSyncedUri(), ConversationManager.CONVERSATION_DETAIL_SYNC_COLUMNS, null, null, null);
		while(cursor.moveToNext())
		{
			ConversationDetail detail = new ConversationDetail();
			detail.id = cursor.getLong(ConversationManager.COL_DETAIL_ID);
			detail.responseMessageId = cursor.getLong(ConversationManager.COL_RES_MSG_ID);
			detail.message = cursor.getString(ConversationManager.COL_MESSAGE);
			detail.senderName = cursor.getString(ConversationManager.COL_SENDER_NAME);
			detail.senderId = cursor.getLong(ConversationManager.COL_SENDER_ID);
			detail.createdDt = cursor.getLong(ConversationManager.COL_DETAIL_CREATED_DATE);
			detail.requestId = cursor.getLong(ConversationManager.COL_DETAIL_REQ_ID);
			detail.ownerId = cursor.getLong(ConversationManager.COL_DETAIL_OWNER_ID);
			detail.ownerName = cursor.getString(ConversationManager.COL_DETAIL_OWNER_NAME);
			detail.responderId = cursor.getLong(ConversationManager.COL_DETAIL_RESPONDER_ID);
			detail.responderName = cursor.getString(ConversationManager.COL_DETAIL_RESPONDER_NAME);
			list.add(detail);
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * This method is responsible for updating the information for all the headers that are synced to the server.
	 * 
	 * @param listHeaders - list of conversation headers to synchronize with the server. 
	 * @throws IOException
	 */
	private void updateSyncedConversationHeaders(List<ConversationHeader> listHeaders) throws IOException
	{
		// Headers are sent one at a time; a header whose status is not 500 keeps its flag and is
		// returned again by the next to-be-synced query.
		int response;
		if(listHeaders != null && listHeaders.size() > 0)
		{
			// Synchronize each header into the server
			for(ConversationHeader header : listHeaders)
			{
				Log.e(LOG_TAG, "Header synced to the server: " + header);
				response = syncToServerHeader(header);
				Log.e(LOG_TAG, "response received from the server: " + response);
				
				// Mark the header as synced when the server answers with status 500
				if(response == 500)
				{
					// Update the sync_flag so that this header is not retrieved again.
					ContentValues values = new ContentValues();
					values.put("synced", AmuletContract.ResponseMessage.SYNCED_YES);
					// The header id is passed only as a selection argument with a null selection,
					// so the rows affected depend on how the provider handles CONTENT_URI.
					getContentResolver().update(AmuletContract.ResponseMessage.CONTENT_URI, values, null, new String[]{""+header.id});
					Log.e(LOG_TAG, "Header updated in DB sync flag: " + header);
				}
			}
		}
	}

	/**
	 * This method is responsible for sending all the given details to the server.
	 * 
	 * @param listDetails - list of conversation details to synchronize with the server. 
	 * @throws IOException
	 */
	private void syncAndUpdateConversationDetails(List<ConversationDetail> listDetails) throws IOException
	{
		// Stays -1 for an empty list; otherwise it holds the last call's result, which
		// syncToServerDetails always returns as 1.
		int response = -1;

		int i = listDetails.size()-1;
		if(listDetails != null && listDetails.size() > 0)
		{
			// Synchronize each detail into the server
			for(ConversationDetail detail : listDetails)
			{
				Log.e(LOG_TAG, "Details syncing to the server: " + detail);
				// Each call only queues an asynchronous request, so this loop finishes before any
				// reply arrives.
				response = syncToServerDetails(detail);
			}
			Log.e(LOG_TAG, "after sync to server syncing to the server:response " + response);
		}
	
	
	
	}
	/**
	 * This method is used to synchronize a header to the server through an http post.
	 * 
	 * @param header
	 * @return integer value denoting the response received from the server as success or failure
	 * @throws IOException
	 */
	private int syncToServerHeader(ConversationHeader header) throws IOException{		
		// The token is added with Uri.Builder, which encodes it as a query parameter, while the
		// header fields go in the form body.
		String sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
		String URL = "https://api.chat-sync.example/converse?";
		Uri uri = Uri.parse(URL);
		URL = uri.buildUpon().appendQueryParameter("sessionToken", sessionToken).build().toString();
		HttpPost httpPost = new HttpPost(URL);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("action", "conversation"));
		nvps.add(new BasicNameValuePair("requestId", ""+header.requestId));
		nvps.add(new BasicNameValuePair("responseUserId", ""+header.responseUserId));
		nvps.add(new BasicNameValuePair("responseUserName", header.responseUserName));
		nvps.add(new BasicNameValuePair("ownerUserId", ""+header.ownerUserId));
		nvps.add(new BasicNameValuePair("ownerUserName", header.ownerUserName));
		// The dates are formatted with Utility.getTimeStamp, whereas the detail form post sends
		// raw long values.
		nvps.add(new BasicNameValuePair("createdDt", Utility.getTimeStamp(header.createdDt)));
		nvps.add(new BasicNameValuePair("updatedDt", Utility.getTimeStamp(header.updatedDt)));
		
		HttpEntity entity = null;
		// Stays 0 when any exception is caught, so a caller sees 0 for a network failure rather
		// than an HTTP status.
		int status = 0;
		
		try{
			Log.e(LOG_TAG, "Create http connection for syncing header: " + header);
			
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps);
			httpPost.setEntity(formEntity);
			
			HttpClient httpClient = HttpClientFactory.getThreadSafeClient();
			Log.e(LOG_TAG, "Executing post");
			HttpResponse httpResponse = httpClient.execute(httpPost);
			entity = httpResponse.getEntity();
			
			status = httpResponse.getStatusLine().getStatusCode();
			Log.e(LOG_TAG, "response from server for Conversation Header Sync : " + status);
		}		
		catch (NoHttpResponseException e) {
			Log.e(LOG_TAG, "ConversationSync request failed");
		} 
		catch (ConnectTimeoutException e) {
			Log.e(LOG_TAG, "ConversationSync request failed");
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "ConversationSync request failed");
		}
		finally {
			// The response entity is consumed in finally so that the connection is released back
			// to the shared client even after an error.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		}
		
		return status;
	}
	/**
	 * Returns 1 as soon as the request is queued; the real outcome is handled only inside the
	 * callback.
	 */
	private int syncToServerDetails(ConversationDetail detail) throws IOException{		
		String sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
		RestClient.getAmuletApi().sendConversationToServer(sessionToken,String.valueOf(detail.responseMessageId),String.valueOf(detail.senderId),detail.senderName, detail.message,String.valueOf(detail.createdDt), String.valueOf(detail.requestId),String.valueOf(detail.ownerId), detail.ownerName, String.valueOf(detail.responderId),detail.responderName, new Callback<CommonResponse>() {

			@Override
			public void failure(RetrofitError error) {
				
				Log.e(LOG_TAG,"sendConversationToServer error: "+error.getMessage());
				
				
			}

			@Override
			public void success(CommonResponse commonResponse, Response response) {
				// On code 100, this detail's synced column is set to 1; on any other code or on
				// failure, the row stays unsynced and is picked up again by the next sync run.
				if (commonResponse.getCode() == 100) {
					ContentValues values = new ContentValues();
					values.put(
							"synced", 1);
					
					getContentResolver()
							.update(AmuletContract.ResponseMessageDetails
									.buildToBeSyncedUri(), values, null,
									new String[] { "" + detail.id });
					Log.e(LOG_TAG,
							"updated sync flag for details: "
									+ String.valueOf(detail));
					
				}
				
			}
		});
		
		return 1;
	}
	
	
	/**
	 * Sends a detail as a synchronous form post with action "message" and returns the HTTP status,
	 * or 0 if the request throws.
	 */
	private int syncToServerDetailsByFormPost(ConversationDetail detail) throws IOException{		
		String sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();
		String URL = "https://api.chat-sync.example/converse?";
		Uri uri = Uri.parse(URL);
		URL = uri.buildUpon().appendQueryParameter("sessionToken", sessionToken).build().toString();
		HttpPost httpPost = new HttpPost(URL);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("action", "message"));
		nvps.add(new BasicNameValuePair("responseMessageId", ""+detail.responseMessageId));
		nvps.add(new BasicNameValuePair("senderId", ""+detail.senderId));
		nvps.add(new BasicNameValuePair("senderName", detail.senderName));
		nvps.add(new BasicNameValuePair("message", detail.message));
		// The creation time is sent as the raw long value, without timestamp formatting.
		nvps.add(new BasicNameValuePair("createdDt", ""+detail.createdDt));
		nvps.add(new BasicNameValuePair("requestId", ""+detail.requestId));
		nvps.add(new BasicNameValuePair("ownerId", ""+detail.ownerId));
		nvps.add(new BasicNameValuePair("ownerName", detail.ownerName));
		nvps.add(new BasicNameValuePair("responderId", ""+detail.responderId));
		nvps.add(new BasicNameValuePair("responderName", detail.responderName));
		
		HttpEntity entity = null;
		int status = 0;
		
		try{
			Log.e(LOG_TAG, "Create http connection for syncing details: " + detail);
			
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps);
			httpPost.setEntity(formEntity);
			
			HttpClient httpClient = HttpClientFactory.getThreadSafeClient();
			Log.e(LOG_TAG, "Executing post for details sync");
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			entity = httpResponse.getEntity();
			
			status = httpResponse.getStatusLine().getStatusCode();
			Log.e(LOG_TAG, "response from server for Conversation Header Sync : " + status);
		}		
		catch (NoHttpResponseException e) {
			Log.e(LOG_TAG, "ConversationSync request failed");
		} 
		catch (ConnectTimeoutException e) {
			Log.e(LOG_TAG, "ConversationSync request failed");
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "ConversationSync request failed");
		}
		finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		}
		
		return status;
	}
}
