/*
 * Reads and writes conversation headers and their messages through the app's content provider,
 * using the column projections and index constants declared here to read cursors.
 * checkOrInsertConversationHeader is the main entry point: it looks a header up by request, owner
 * and responder, then either inserts a new row or refreshes the existing one, and writes the
 * resulting row id back into the header object. bulkInsertConversationHeader and
 * insertConversationDetail write rows directly, without that lookup. Header rows for insert are
 * built by getContentValuesFromConversationHeader, which sets the timestamps and the unsynced
 * flag.
 */
package com.aldelio.amulet.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.model.ConversationDetail;
import com.aldelio.amulet.model.ConversationHeader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConversationManager {
  public static final String LOG_TAG = ConversationManager.class.getSimpleName();

  /**
   * Cursor positions for header rows; positions 0 to 11 line up with
   * CONVERSATION_COLUMNS_FOR_LIST.
   */
  public static final int COL_ID = 0;
  public static final int COL_SERVER_ID = 1;
  public static final int COL_REQ_ID = 2;
  public static final int COL_REQ_OWNER_ID = 3;
  public static final int COL_REQ_OWNER_NAME = 4;
  public static final int COL_RES_USER_ID = 5;
  public static final int COL_RES_USER_NAME = 6;
  public static final int COL_RES_USER_IMAGE = 7;
  public static final int COL_CREATED_DATE = 8;
  public static final int COL_UPDATED_DATE = 9;
  public static final int COL_SYNCED = 10;
  public static final int COL_LAST_MSG = 11;

  /**
   * Present only in CONVERSATION_COLUMNS, at position 12; checkExistsConversationHeader reads it.
   */
  public static final int COL_LOAD_PREVIOUS = 12;

  /**
   * Cursor positions for message rows; 0 to 6 fit both detail projections, while 7 to 11 exist
   * only in CONVERSATION_DETAIL_SYNC_COLUMNS, which appends the owning header's fields.
   */
  public static final int COL_DETAIL_ID = 0;
  public static final int COL_RES_MSG_ID = 1;
  public static final int COL_SENDER_ID = 2;
  public static final int COL_SENDER_NAME = 3;
  public static final int COL_MESSAGE = 4;
  public static final int COL_DETAIL_SYNCED = 5;
  public static final int COL_DETAIL_CREATED_DATE = 6;
  public static final int COL_DETAIL_REQ_ID = 7;
  public static final int COL_DETAIL_OWNER_ID = 8;
  public static final int COL_DETAIL_OWNER_NAME = 9;
  public static final int COL_DETAIL_RESPONDER_ID = 10;
  public static final int COL_DETAIL_RESPONDER_NAME = 11;

  /**
   * _id, created_date and synced are qualified with the table name so they stay unambiguous when
   * the query draws on more than one table.
   */
  public static final String[] CONVERSATION_COLUMNS_FOR_LIST = {
          "response_message._id", // 0
          "server_id", // 1
          "req_id", // 2
          "owner_id", // 3
          "owner_name", // 4
          "res_user_id", // 5
          "res_user_name", // 6
          "res_user_image", // 7
          "response_message.created_date", // 8
          "updated_date", // 9
          "response_message.synced", //10
          "last_message", // 11
  };

  /**
   * Holds the same header columns as the list projection, but puts last_message before synced and
   * appends load_previous; checkExistsConversationHeader reads it through COL_ID and
   * COL_LOAD_PREVIOUS.
   */
  public static final String[] CONVERSATION_COLUMNS = {
          "response_message._id", // 0
          "server_id", // 1
          "req_id", // 2
          "owner_id", // 3
          "owner_name", // 4
          "res_user_id", // 5
          "res_user_name", // 6
          "res_user_image", // 7
          "response_message.created_date", // 8
          "updated_date", // 9
          "last_message", // 10
          "response_message.synced", //11
          "load_previous", //12
  };

  public static final String[] CONVERSATION_DETAIL_COLUMNS = {
          "_id", // 0
          "res_msg_id", // 1
          "sender_id", // 2
          "sender_name", // 3
          "message", // 4
          "synced", // 5
          "created_date", // 6
  };

  /**
   * Message columns followed by header columns, so one row carries a message together with its
   * conversation's request and participants; the column names both tables share are
   * table-qualified.
   */
  public static final String[] CONVERSATION_DETAIL_SYNC_COLUMNS = {
          "response_message_details._id",
          "res_msg_id",
          "sender_id",
          "sender_name",
          "message",
          "response_message_details.synced",
          "response_message_details.created_date",
          "req_id", // 7
          "owner_id", // 8
          "owner_name", // 9
          "res_user_id", // 10
          "res_user_name", // 11
  };

  /**
   * Returns the local _id of the first header matching the request, owner and responder ids, or -1
   * when the cursor is empty. As a side effect, it copies the stored load_previous flag into the
   * passed header, so the in-memory object reflects the stored value.
   */
  public long checkExistsConversationHeader(Context mContext, ConversationHeader conversationHeader) {
    Uri uri = AmuletContract.ResponseMessage.buildResponseMessageOwnerResUserUri(conversationHeader.requestId, conversationHeader.ownerUserId, conversationHeader.responseUserId);

    Cursor cursor = mContext.getContentResolver().query(uri, CONVERSATION_COLUMNS, null,
            null,
            null);

    Long id = -1L;

    if (cursor.moveToFirst()) {

      id = cursor.getLong(COL_ID);

      conversationHeader.setLoadPrevious(cursor.getInt(COL_LOAD_PREVIOUS) == 1);
    }
    cursor.close();

    return id;
  }

  /**
   * Upsert by participants: on a miss (-1) the full header is inserted; on a hit only
   * updated_date, synced and last_message are rewritten. Either way header.id ends up holding the
   * row id, which is also returned. Example: the lookup finds 42, so row 42 is updated and 42 is
   * returned.
   */
  public long checkOrInsertConversationHeader(Context mContext, ConversationHeader conversationHeader) {
    //get id
    conversationHeader.id = checkExistsConversationHeader(mContext, conversationHeader);
    Log.e(LOG_TAG, "checkExistsConversationHeader " + conversationHeader.id);

    if (conversationHeader.id == -1) {
      Log.e(LOG_TAG, "if before  insertConversationMaster " + conversationHeader.id);
      //insert
      conversationHeader.id = insertConversationMaster(mContext, conversationHeader);
      Log.e(LOG_TAG, "if after insertConversationMaster " + conversationHeader.id);
    } else {
      Log.e(LOG_TAG, "else before updateConversationHeaderSyncAndUpdatedDt ");
      //update
      updateConversationHeaderSyncAndUpdatedDt(mContext, conversationHeader);
      Log.e(LOG_TAG, "else after updateConversationHeaderSyncAndUpdatedDt ");
    }

    return conversationHeader.id;
  }

  /**
   * Writes every header in a single bulkInsert to the base content URI, without the lookup that
   * checkOrInsertConversationHeader does; each row gets fresh timestamps and SYNCED_NO. An empty
   * list passes an empty array.
   */
  public void bulkInsertConversationHeader(Context mContext, List<ConversationHeader> listConversationHeader) {
    List<ContentValues> listContentValues = new ArrayList<ContentValues>();
    for (ConversationHeader header : listConversationHeader) {
      listContentValues.add(getContentValuesFromConversationHeader(header));
    }
    mContext.getContentResolver().bulkInsert(AmuletContract.ResponseMessage.CONTENT_URI, listContentValues.toArray(new ContentValues[0]));
  }

  /**
   * Inserts under the request-specific URI and takes the new row id from the last path segment of
   * the URI the provider returns.
   */
  private long insertConversationMaster(Context mContext, ConversationHeader header) {
    Uri uri = AmuletContract.ResponseMessage.buildResponseMessageUri(header.requestId);
    Log.e(LOG_TAG, "insertConversationMaster " + uri.toString());
    ContentValues conversationValues = getContentValuesFromConversationHeader(header);

    Uri uriConversationMaster = mContext.getContentResolver().insert(uri, conversationValues);
    Log.e(LOG_TAG, "insertConversationMaster uriConversationMaster " + uriConversationMaster.toString());

    return ContentUris.parseId(uriConversationMaster);
  }

  /**
   * Stores SYNCED_UPDATE rather than the SYNCED_NO used on insert, together with the current time
   * and the header's lastMessage. The row is chosen by _id, so header.id must already hold the id
   * found by checkExistsConversationHeader. Returns true when at least one row changed.
   */
  private boolean updateConversationHeaderSyncAndUpdatedDt(Context mContext, ConversationHeader conversationHeader) {
    Uri uri = AmuletContract.ResponseMessage.buildResponseMessageUri(conversationHeader.requestId);
    Log.e(LOG_TAG, "updateConversationHeaderSyncAndUpdatedDt uri " + uri.toString());

    ContentValues conversationValues = new ContentValues();

    conversationValues.put("updated_date", Calendar.getInstance().getTimeInMillis());
    conversationValues.put("synced", AmuletContract.ResponseMessage.SYNCED_UPDATE);
    conversationValues.put("last_message", conversationHeader.lastMessage);

    int updatedRows = mContext.getContentResolver().update(uri, conversationValues, "_id = ?", new String[]{"" + conversationHeader.id});
    Log.e(LOG_TAG, "after updateConversationHeaderSyncAndUpdatedDt uri " + updatedRows);

    return (updatedRows > 0);
  }

  /**
   * Inserts one message under the URI built from responseMessageId, which serves as the parent
   * header's row id. It returns the new message row id parsed from the returned URI; the detail's
   * own createdDt and synced values are stored as given.
   */
  public long insertConversationDetail(Context mContext, ConversationDetail conversationDetail) {

    Uri uri = AmuletContract.ResponseMessageDetails.buildResponseDetailsUriByHeaderId(conversationDetail.responseMessageId);
    Log.e(LOG_TAG, " insertConversationDetail uri " + uri.toString());

    ContentValues conversationDetailValues = new ContentValues();
    conversationDetailValues.put("res_msg_id", conversationDetail.responseMessageId);
    conversationDetailValues.put("sender_id", conversationDetail.senderId);
    conversationDetailValues.put("sender_name", conversationDetail.senderName);
    conversationDetailValues.put("message", conversationDetail.message);
    conversationDetailValues.put("created_date", conversationDetail.createdDt);
    conversationDetailValues.put("synced", conversationDetail.synced);

    Uri uriConversationDetail = mContext.getContentResolver().insert(uri, conversationDetailValues);

    return ContentUris.parseId(uriConversationDetail);
  }

  /**
   * Maps a header to a full row for insert. created_date and updated_date both come from the clock
   * at call time, read by two separate Calendar calls, so they can differ by a millisecond; the
   * header's createdDt and updatedDt fields are not used. synced always starts as SYNCED_NO, and
   * load_previous is stored as 1 or 0.
   */
  private ContentValues getContentValuesFromConversationHeader(ConversationHeader header) {
    ContentValues conversationValues = new ContentValues();

    conversationValues.put("req_id", header.requestId);
    conversationValues.put("owner_id", header.ownerUserId);
    conversationValues.put("owner_name", header.ownerUserName);
    conversationValues.put("res_user_id", header.responseUserId);
    conversationValues.put("res_user_name", header.responseUserName);
    conversationValues.put("res_user_image", header.responseUserImage);
    conversationValues.put("created_date", Calendar.getInstance().getTimeInMillis());
    conversationValues.put("updated_date", Calendar.getInstance().getTimeInMillis());
    conversationValues.put("synced", AmuletContract.ResponseMessage.SYNCED_NO);
    conversationValues.put("last_message", header.lastMessage);
    conversationValues.put("load_previous", header.isLoadPrevious() ? 1 : 0);

    return conversationValues;
  }
}
