/*
 * Serves the app's local SQLite tables (user_posts, respond_later, response_message,
 * response_message_details and shared_contacts) to other components through content URIs under the
 * "com.aldelio.amulet" authority. A static UriMatcher turns each incoming URI into an integer
 * code, and query, insert, bulkInsert, update, delete and getType each switch on that code to
 * choose a table, a fixed selection or one of the static query builders. Several inserts also hand
 * the values to background services that push them to the server. Writes call notifyChange and
 * query registers each cursor's notification URI, so observers reload. onCreate must run before
 * any other call, because every path reads the database through mOpenHelper.
 */
package com.aldelio.amulet.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.aldelio.amulet.service.LoadDataService;
import com.aldelio.amulet.service.RespondLaterService;
import com.aldelio.amulet.service.ResponseConversationSyncService;
import com.aldelio.amulet.service.ShareContactService;

import java.util.HashMap;

/**
 * The query builders, selections and matcher are static and shared by every instance; only the
 * database helper is per instance.
 */
public class AmuletProvider extends ContentProvider {

    public static final String LOG_TAG = AmuletProvider.class.getSimpleName();
    /**
     * Route codes returned by sUriMatcher.match, grouped by hundreds: 1xx for user_posts, 2xx for
     * the conversation tables, 3xx for shared_contacts and 4xx for respond_later.
     */
    public static final int POSTS = 100;
    public static final int POSTS_USER = 101;
    public static final int POST_BY_ID = 102;
    public static final int POST_BY_SERVER_ID = 103;
    public static final int POST_CLOSE = 104;
    public static final int POST_DELETE = 105;
    public static final int POST_TO_BE_SYNCED = 106;
    public static final int POST_TO_BE_CLOSED = 107;
    public static final int ALL_POSTS_TO_BE_DELETED = 108;
    public static final int RESPONSE_MESSAGES = 200;
    public static final int RESPONSE_MESSAGES_OWNER_RESPONDER = 201;
    public static final int RESPONSE_MESSAGE_DETAILS = 202;
    public static final int RESPONSE_MESSAGE_SYNC = 203;
    public static final int RESPONSE_MESSAGE_DETAILS_SYNC = 204;
    public static final int RESPONSE_MESSAGE_DETAILS_UPDATE = 205;
    public static final int SHARED_CONTACT = 300;
    public static final int SHARED_CONTACT_BY_REQ_ID = 301;
    public static final int SHARED_CONTACT_BY_USER_ID = 302;
    public static final int SHARED_CONTACT_SYNC = 303;
    public static final int RESPONDS_USER = 401;
    public static final int RESPOND_LATER = 400;
    public static final int RESPOND_BY_ID = 402;
    public static final int RESPOND_BY_SERVER_ID = 403;
    public static final int RESPOND_CLOSE = 404;
    public static final int RESPOND_DELETE = 405;
    public static final int RESPOND_TO_BE_SYNCED = 406;
    public static final int RESPOND_REQUEST = 407;
    public static final int RESPOND_LATER_COMMON = 408;
    public static final int RespondLaterList = 409;
    public static final int RESPOND_ALL=9999;

    public static final int RESPOND_LATER_JOIN=1234;
    private static final int POSTS_JOIN_RESPOND_LATER = 500;

    /**
     * Built during class initialisation; static fields initialise in textual order, so LOG_TAG,
     * which buildUriMatcher logs with, is already set here.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Each builder holds only a table expression, plus a projection map for djChats, and is
     * configured once in the static block below.
     */
    private static final SQLiteQueryBuilder sAmuletQueryBuilder;
    private static final SQLiteQueryBuilder reslaterQueryBuilder;
    private static final SQLiteQueryBuilder sConversationDetailsToBeSynced;
    private static final SQLiteQueryBuilder sConversationMasterDataWithLastMsg;
    private static final SQLiteQueryBuilder sActLaterToRequest;

    /**
     * Selection templates whose ? placeholders are bound from selectionArgs; "is_deleted = 0"
     * hides soft-deleted posts from every lookup that uses these.
     */
    private static final String sPostFromUser = "user_id = ? and is_deleted = 0";
    private static final String sPostByServerId = "server_id = ? and is_deleted = 0";
    private static final String sPostById = "_id = ? and is_deleted = 0";
    /**
     * res_msg_id links a detail row to its header row in response_message, as the join below
     * shows.
     */
    private static final String sResponseMessageDetails = "res_msg_id = ? ";
    private static final String sResponseMessageHeader = "req_id = ? ";
    private static final String sResponseMessageHeaderOwnerResponder = "req_id = ?  and owner_id = ? and res_user_id = ? ";
    private static final String sResponseMessageById = "_id = ? ";
    private static final String sResponseMessageDetailsById = "_id = ? ";
    /**
     * In SQL, NULL != 1 evaluates to NULL rather than true, so rows whose synced column is NULL
     * are not returned by these three selections.
     */
    private static final String sResponseMessagesToBeSynced = "synced !=1";
    /**
     * Qualified with the table name because this selection runs against the joined header and
     * detail tables.
     */
    private static final String sResponseMessageDetailsToBeSynced = "response_message_details.synced !=1";
    private static final String sSharedContactsToBeSynced = "shared_contacts.synced != 1";
    private static final String sAmuletPostById = "user_posts_id= ?";
    private static final String sActLaterToRequestSelection = "user_posts.server_id = ? server_id= ?";
    /**
     * With LEFT OUTER JOIN every post is kept; a post with no respond_later row gets NULL for all
     * respond_later columns.
     */
    private static final String sPostsJoinRespondLater = "user_posts LEFT OUTER JOIN respond_later ON  user_posts.server_id = respond_later.server_id";

    /* Join Response Message and Response message detail columns*/
    private static final HashMap<String, String> mColumnMap;
    /**
     * Joined view of conversation details with their header, used for RESPOND_ALL; its projection
     * map rewrites requested columns, and a null projection selects every value in the map.
     */
    private static final SQLiteQueryBuilder djChats;
    /**
     * Created in onCreate; each query and write fetches its database from it rather than caching
     * one.
     */
    private AmuletDbHelper mOpenHelper;

    static {

        sAmuletQueryBuilder = new SQLiteQueryBuilder();
        sAmuletQueryBuilder.setTables(
                "user_posts");
         reslaterQueryBuilder = new SQLiteQueryBuilder();
        reslaterQueryBuilder.setTables(
                "respond_later");
        // The column map must exist before djChats.setProjectionMap below receives it.
        mColumnMap = buildColumnMap();
        djChats = new SQLiteQueryBuilder();
        // inner join to fetch only details with header info
        String tableDj = "response_message_details INNER JOIN " +
                "response_message" +
                " ON (" + AmuletContract.ResponseMessageDetails.addPrefix("res_msg_id") + " = " +
                AmuletContract.ResponseMessage.addPrefix("_id") + ")";
        djChats.setTables(tableDj);
        djChats.setProjectionMap(mColumnMap);

        // Same header-to-detail join as djChats but without a projection map, so a null projection
        // returns the unaliased columns of both tables.
        sConversationDetailsToBeSynced = new SQLiteQueryBuilder();
        sConversationDetailsToBeSynced.setTables("response_message INNER JOIN response_message_details ON " +
                "response_message._id = " +
                "response_message_details.res_msg_id");


        sConversationMasterDataWithLastMsg = new SQLiteQueryBuilder();
        sConversationMasterDataWithLastMsg.setTables("response_message");


        // Reads posts left-joined to respond_later for the response_later_common route.
        sActLaterToRequest = new SQLiteQueryBuilder();
         sActLaterToRequest.setTables(
                sPostsJoinRespondLater);

    }

    private static final String whereClauseDeleteRequestsByServerId = "server_id in ( ? )";


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.e(LOG_TAG,"user_posts LEFT OUTER JOIN respond_later ON  user_posts.server_id = respond_later.server_id");
        Log.e(LOG_TAG, "details uri : " + uri);
        Cursor retCursor;

        switch (sUriMatcher.match(uri)) {

            case POSTS:
                Log.e(LOG_TAG, "POSTS  ");
                retCursor = getPosts(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case POSTS_USER:
                Log.e(LOG_TAG, "POSTS_USER  ");
                retCursor = getPostsByUser(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case POST_BY_ID:
                Log.e(LOG_TAG, "POST_BY_ID  ");
                retCursor = getPostById(uri, projection, sortOrder);
                break;
            case POST_BY_SERVER_ID:
                Log.e(LOG_TAG, "POST_BY_SERVER_ID  ");
                retCursor = getPostByServerId(uri, projection, sortOrder);
                break;
            // The header id comes from the URI; the caller's selection and arguments are not used.
            case RESPONSE_MESSAGES:
                Log.e(LOG_TAG, "RESPONSE_MESSAGES  ");
                retCursor = getResponseMessage(uri, projection, sortOrder);
                break;
            case RESPONSE_MESSAGES_OWNER_RESPONDER:
                Log.e(LOG_TAG, "RESPONSE_MESSAGES_OWNER_RESPONDER  ");
                retCursor = getResponseMessageByReqOwnerResponder(uri, projection, sortOrder);
                break;
            case RESPONSE_MESSAGE_DETAILS:
                Log.e(LOG_TAG, "RESPONSE_MESSAGE_DETAILS  ");
                retCursor = getResponseMessageDetails(uri, projection, sortOrder);
                break;
            case RESPONSE_MESSAGE_SYNC:
                Log.e(LOG_TAG, "RESPONSE_MESSAGE_SYNC  ");
                retCursor = getResponseMessagesToBeSynced(uri, projection, sortOrder);
                break;
            case RESPONSE_MESSAGE_DETAILS_SYNC:
                Log.e(LOG_TAG, "RESPONSE_MESSAGE_DETAILS_SYNC  ");
                Log.e("DJ" + LOG_TAG, "RESPONSE_MESSAGE_DETAILS_SYNC -->retCursor");
                retCursor = getResponseMessageDetailsToBeSynced(uri, projection, sortOrder);
                break;
            case SHARED_CONTACT_BY_REQ_ID:
                Log.e(LOG_TAG, "SHARED_CONTACT_BY_REQ_ID  ");
                retCursor = getSharedContactsToBeSynced(uri, projection, sortOrder);
                break;
            case SHARED_CONTACT:
                // Unlike most branches, this one passes the caller's selection, arguments and sort
                // order straight to the shared_contacts table.
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "shared_contacts",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case RESPOND_ALL:
                Log.e(LOG_TAG, "RESPOND_ALL ");
                // Here the caller's selection string is used as the req_id value, not as a clause:
                // a selection of "42" becomes "response_message.req_id = ?" bound to "42".
                retCursor = getJoinConversations(uri, projection,
                        selection);
                break;


            case RESPOND_LATER:

                Log.e(LOG_TAG, "RESPOND_LATER   ");
                Log.e("DJ" + LOG_TAG, "respond later");
                // The caller's projection is not passed, so every respond_later column is
                // returned.
                retCursor = getRespondLaterItems(
                        uri, sortOrder, selection, selectionArgs);
                break;


            case RespondLaterList:
                Log.e(LOG_TAG, "RESPONDS_USER  ");
                retCursor = getRespondLaterList(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case RESPOND_BY_ID:
                Log.e(LOG_TAG, "RESPOND_BY_ID  ");
                Log.e("DJ" + LOG_TAG, "details uri : " + uri);
                Log.e("DJ"+LOG_TAG,  "RESPOND_BY_ID");

                // The numeric path segment is not read; rows are picked only by the caller's
                // selection, with no arguments, so the selection must carry its own literal
                // values.
                retCursor = getRespondLaterSingleItems(uri, selection);
                break;



            case POSTS_JOIN_RESPOND_LATER:
                Log.e(LOG_TAG, "RESPOND_LATER_COMMON  ");
                // The caller's selection is ignored; getCommonRespondLaterList applies its own
                // fixed filter.
                retCursor= getCommonRespondLaterList(uri, selection);
                break;
            default:
                Log.e(LOG_TAG, "UnsupportedOperationException  ");
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Registers the request URI so that a later notifyChange on it, or on a URI it descends
        // from, tells this cursor's observers to reload.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return retCursor;
    }



    /**
     * Passes the caller's projection, selection, arguments and sort order through unchanged to the
     * respond_later table.
     */
    private Cursor getRespondLaterList(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        return reslaterQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

    }

    /**
     * Returns all columns of the joined posts and respond_later rows for posts that are neither
     * closed nor deleted; the selection parameter is not consulted.
     */
    private Cursor getCommonRespondLaterList(Uri uri, String selection) {

        // Open, not deleted requests joined with their respond-later entries
        String openPostsSelection="user_posts.is_closed = 0 and user_posts.is_deleted = 0";
        String[] args={"0","0"};
        return sActLaterToRequest.query(mOpenHelper.getReadableDatabase(),
                null,
                openPostsSelection,
                null,
                null,
                null,
                null);
    }

    /**
     * Called from insert before the local respond_later row is written, so the service is started
     * even if the local insert then fails.
     */
    private void respondLaterSync(ContentValues values) {
        RespondLaterService.postRespondLaterItemToServer(getContext(), values);
    }

    /**
     * Reads respond_later with only the given selection and no arguments, projection or ordering,
     * so all columns come back in table order.
     */
    private Cursor getRespondLaterSingleItems(Uri uri, String selection) {
        return reslaterQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                null,
                 selection,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Returns every respond_later column, whatever projection the caller asked for.
     */
    private Cursor getRespondLaterItems(Uri uri, String sortOrder, String selection, String[] selectionArgs) {
        return reslaterQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int match = sUriMatcher.match(uri);
        Log.e("dss", "  match  :  " + match);
        Uri returnUri;

        switch (match) {
            case POSTS:

                // No user_posts row is written on this path; the values go to LoadDataService and
                // the generic posts URI is returned.
                postToServer(values);
                returnUri = AmuletContract.UserPostEntry.buildPostsUri();
                break;

                case RESPOND_LATER:

                    respondLaterSync(values);
                    // SQLiteDatabase.insert returns -1 on failure; the result is only logged and
                    // the request URI is still returned and notified.
                    long _id4 = db.insert("respond_later", null, values);
                    Log.e(LOG_TAG, "Respond Later Added : " + _id4 + " : for request id : " +
                            values.get("server_id") + " : by user : " +
                            values.get("user") + " : " + values.get("actions"));
                    returnUri = uri;
                    break;

            case RESPONSE_MESSAGES:

                long _id = db.insert("response_message", null, values);
                returnUri = AmuletContract.ResponseMessage.buildResponseMessageUri(_id);
                // The request URI is notified here, and the new row's URI is notified again after
                // the switch.
                getContext().getContentResolver().notifyChange(uri, null);
                Log.e(LOG_TAG, "ConversationActivity Header Id : " + _id);
                break;

            case RESPONSE_MESSAGE_DETAILS:

                long _id1 = db.insert("response_message_details", null, values);
                // Starts the conversation sync service right after the local insert; the new row
                // must already exist for that service to read it.
                ResponseConversationSyncService.startActionSyncToServer(getContext());
                Log.e(LOG_TAG, "ConversationActivity Header Id : " + values.get("res_msg_id"));
                Log.e(LOG_TAG, "ConversationActivity Details Id : " + _id1);
                // values must contain a numeric res_msg_id: a missing key throws a
                // NullPointerException on toString and a non-numeric one a NumberFormatException,
                // after the row was already inserted.
                returnUri = AmuletContract.ResponseMessageDetails.buildResponseDetailsUriByHeaderId(Long.parseLong(values.get("res_msg_id").toString()));
                break;

            case RESPONSE_MESSAGE_DETAILS_UPDATE:

                // Same table as RESPONSE_MESSAGE_DETAILS, but no sync service is started and the
                // request URI is returned.
                long _id3 = db.insert("response_message_details", null, values);
                Log.e(LOG_TAG, "ConversationActivity Details Id : " + _id3);
                returnUri = uri;
                break;

            case SHARED_CONTACT:

                long _id2 = db.insert("shared_contacts", null, values);
                Log.d(LOG_TAG, "Shared Contact added : " + _id2 + " : for request id : " +
                        values.get("request_id") + " : by user : " +
                        values.get("created_by") + " : " + values.get("created_by_id"));

                // values must contain request_id, otherwise toString on the missing value throws
                // after the row is already stored.
                ShareContactService.startActionSync(getContext(), values.get("request_id").toString());
                returnUri = uri;
                break;
            default:
                returnUri = null;
                break;
        }



        if (returnUri != null) {
            getContext().getContentResolver().notifyChange(returnUri, null);
        } else {
            throw new UnsupportedOperationException("Uri not supported : " + uri);
        }

        return returnUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // For each handled table all rows go in one transaction, and returnCount counts only
        // inserts that did not return -1; observers are notified only when that count is above
        // zero.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long _id;
        int returnCount = 0;
        switch (sUriMatcher.match(uri)) {
            case POSTS:

                db.beginTransaction();
                try {
                    // A row whose insert fails is treated as an existing post: it is deleted when
                    // is_deleted is the String "1", otherwise updated in place, both matched by
                    // server_id.
                    for (ContentValues value : values) {
                        _id = db.insert("user_posts", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        } else {
                            // The comparison matches only a String "1"; an Integer 1 stored in the
                            // values takes the update branch instead.
                            if ("1".equals(value.get("is_deleted"))) {
                                // Uses this provider's own delete with a POST_BY_SERVER_ID URI;
                                // for server_id 57 that is "server_id = ?" bound to "57".
                                // SQLiteOpenHelper returns the same open database, so the call
                                // runs inside this transaction.
                                delete(AmuletContract.UserPostEntry.buildPostsUriWithServerId(Long.parseLong(value.get("server_id") + "")),
                                        "server_id = ?", new String[]{ value.get("server_id") + "" }
                                );
                            } else {
                                // Merged rows are not counted in returnCount, but the nested
                                // update notifies its own server-id URI.
                                update(AmuletContract.UserPostEntry.buildPostsUriWithServerId(Long.parseLong(value.get("server_id") + "")),
                                        value, "server_id = ?",
                                        new String[] {value.get("server_id") + ""} );
                            }
                        }
                    }
                    // Without this call endTransaction rolls back every insert, update and delete
                    // made in the loop.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (returnCount > 0) {
                    getContext().getContentResolver().notifyChange(AmuletContract.UserPostEntry.CONTENT_URI, null);
                }
                Log.d(LOG_TAG, "POSTS bulk inserted entries : " + returnCount);
                break;
            case RESPONSE_MESSAGES:

                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        _id = db.insert("response_message", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (returnCount > 0) {
                    getContext().getContentResolver().notifyChange(AmuletContract.ResponseMessage.CONTENT_URI, null);
                }
                Log.d(LOG_TAG, "RESPONSE_MESSAGES bulk inserted entries in response message master : " + returnCount);
                break;

            case RESPONSE_MESSAGE_DETAILS:

                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        _id = db.insert("response_message_details", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (returnCount > 0) {
                    // Unlike the other tables, this notifies the request URI rather than the
                    // table's CONTENT_URI.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                Log.d(LOG_TAG, "RESPONSE_MESSAGE_DETAILS bulk inserted entries in response message master : " + returnCount);
                break;
            case SHARED_CONTACT:

                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        _id = db.insert("shared_contacts", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (returnCount > 0) {
                    getContext().getContentResolver().notifyChange(AmuletContract.SharedContacts.CONTENT_URI, null);
                }
                Log.d(LOG_TAG, "SHARED_CONTACT bulk inserted entries : " + returnCount);
                break;

            default:
                // The base implementation calls insert once per value, so an unsupported URI
                // throws UnsupportedOperationException from insert.
                returnCount = super.bulkInsert(uri, values);
                break;
        }
        return returnCount;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rVal = 0;
        Log.e(LOG_TAG, "RESPOND_REQUEST URI " + uri);
        Log.e(LOG_TAG, "RESPOND_REQUEST " + "sUriMatcher.match(uri) " + sUriMatcher.match(uri));
        switch (sUriMatcher.match(uri)) {
            case POST_BY_SERVER_ID:
                rVal = db.delete("user_posts",
                        whereClause,
                        whereArgs);
                // Notifies the request URI even when no row was deleted.
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case SHARED_CONTACT:
                rVal = db.delete("shared_contacts",
                        whereClause,
                        whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case RESPOND_LATER: {
                Log.e(LOG_TAG , "RESPOND_REQUEST " + "400");
                rVal = db.delete("respond_later",
                        whereClause,
                        whereArgs);

                // Observers of the respond_later list are told only when at least one row was
                // removed.
                if(rVal>0) {
                    getContext().getContentResolver().notifyChange(AmuletContract.UserRespondLater.CONTENT_URI, null);
                }
                break;
            }

            default:
                Log.e(LOG_TAG , "RESPOND_REQUEST " );
        }
        return rVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        Uri returnUri;
        int rVal = -1;
        Log.e(LOG_TAG , " url: " + uri);
        Log.e(LOG_TAG , " match: " + match);

        switch (match) {
            case POST_BY_SERVER_ID:
                Log.e(LOG_TAG , "update 103");
                rVal = db.update("user_posts",
                        values, whereClause,
                        whereArgs);
                // whereArgs[0] must be the numeric server id, for example "server_id = ?" with
                // {"57"}, because it is parsed to build the notified URI; a non-numeric value
                // throws after the update has run.
                returnUri = AmuletContract.UserPostEntry.buildPostsUriWithServerId(Long.parseLong(whereArgs[0]));
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            case POST_CLOSE:
                Log.e(LOG_TAG , "update 104");
                rVal = db.update("user_posts",
                        values, whereClause,
                        whereArgs);
                // whereArgs needs at least two entries, the second a numeric user id, since the
                // notified URI is built from whereArgs[1]; the same holds for POST_DELETE.
                returnUri = AmuletContract.UserPostEntry.buildPostsUriWithUser(Long.parseLong(whereArgs[1]));
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            case POST_DELETE:
                Log.e(LOG_TAG , "update 105");
                rVal = db.update("user_posts",
                        values, whereClause,
                        whereArgs);
                returnUri = AmuletContract.UserPostEntry.buildPostsUriWithUser(Long.parseLong(whereArgs[1]));
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            case RESPOND_TO_BE_SYNCED: {
                Log.e(LOG_TAG , "update 406");
                Log.e(LOG_TAG , "RESPONSE IS ADDED IN RESPONSE LATER LIST ON SERVER,SET SYNC FLAG TO 1");
                rVal = db.update("respond_later",
                        values,
                        whereClause,
                        whereArgs);
                // Notifies the fixed respond-later sync URI rather than the request URI.
                returnUri = AmuletContract.UserRespondLater.buildResLaterUriForSync();
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }

            case POST_TO_BE_SYNCED:
                Log.e(LOG_TAG , "update 106");
                rVal = db.update("user_posts",
                        values,
                        whereClause,
                        whereArgs);
                returnUri = uri;
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            case POST_TO_BE_CLOSED:
                Log.e(LOG_TAG , "update 107");
                Log.e("respondlaterservice ", " POST_TO_BE_CLOSED 1");
                rVal = db.update("user_posts",
                        values,
                        whereClause,
                        whereArgs);
                // Notifies the fixed close URI, which matches the POST_TO_BE_CLOSED route.
                returnUri = AmuletContract.UserPostEntry.buildPostsUriForClose();
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            case ALL_POSTS_TO_BE_DELETED:
                Log.e(LOG_TAG, "Updating the is_deleted flag for requests which are deleted on the server");

                int rowsUpdated = db.update("user_posts", values,
                        whereClause, whereArgs);
                // The posts URI is notified only when rows changed, yet the method still returns
                // -1 through the code below.
                if (rowsUpdated > 0) {
                    getContext().getContentResolver().notifyChange(AmuletContract.UserPostEntry.buildPostsUri(), null);
                }
                // falls through: this case reports -1 like the default
            default:
                Log.e(LOG_TAG , "update default");
                Log.e("respondlaterservice ", " return: -1");
                rVal = -1;
                break;


            // Cases placed after default are still matched by value. The caller's where clause is
            // replaced by "_id = ?", so whereArgs must hold exactly one value, the row _id.
            case RESPONSE_MESSAGES:
                rVal = db.update("response_message",
                        values, sResponseMessageById,
                        whereArgs);
                returnUri = uri;
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            case RESPONSE_MESSAGE_DETAILS:
                rVal = db.update("response_message_details",
                        values, sResponseMessageDetailsById,
                        whereArgs);
                returnUri = uri;
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            // Uses the same "_id = ?" clause as RESPONSE_MESSAGE_DETAILS, so whereArgs again holds
            // just the detail row's _id.
            case RESPONSE_MESSAGE_DETAILS_SYNC:
                rVal = db.update("response_message_details",
                        values, sResponseMessageDetailsById,
                        whereArgs);
                returnUri = uri;
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;

            // Applies the caller's clause and arguments to shared_contacts and notifies the
            // request URI.
            case SHARED_CONTACT_SYNC:
                rVal = db.update("shared_contacts",
                        values,
                        whereClause,
                        whereArgs);
                returnUri = uri;
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
        }

        return rVal;
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        Log.e(LOG_TAG, "URI " + uri);
        Log.e(LOG_TAG , " gettype: " + match);


        switch (match) {
            case RESPOND_LATER:
                Log.e("resp lat", "yes");
                return "vnd.android.cursor.dir/com.aldelio.amulet/respond_later";

            case POSTS:
                Log.e(LOG_TAG, "getType 100");
            case POSTS_USER:
                Log.e(LOG_TAG, "getType 101");
            case POST_BY_ID:
                Log.e(LOG_TAG, "getType 102");
            case POST_BY_SERVER_ID:
                Log.e(LOG_TAG, "getType 103");
            case POST_CLOSE:
                Log.e(LOG_TAG, "getType 104");
            case POST_DELETE:
                Log.e(LOG_TAG, "getType 105");
            case POST_TO_BE_SYNCED:
                Log.e(LOG_TAG, "getType 106");
            case ALL_POSTS_TO_BE_DELETED:
                Log.e(LOG_TAG, "getType 108");
                return "vnd.android.cursor.dir/com.aldelio.amulet/user_post";

            // These respond-later codes fall through into the POST_TO_BE_CLOSED case and so share
            // the user_post type.
            case RESPOND_REQUEST:
            case RespondLaterList:
            case RESPOND_DELETE:
            case RESPOND_CLOSE:
            case RESPOND_BY_SERVER_ID:
            case RESPOND_BY_ID:
                Log.e(LOG_TAG, " RESPOND_REQUEST DELETED ");
            case POST_TO_BE_CLOSED:
                Log.e(LOG_TAG, "getType 107");
                Log.e(LOG_TAG, " request close ");
                return "vnd.android.cursor.dir/com.aldelio.amulet/user_post";

            case SHARED_CONTACT_BY_REQ_ID:
            case SHARED_CONTACT_BY_USER_ID:
            case SHARED_CONTACT_SYNC:
            case SHARED_CONTACT:
                return "vnd.android.cursor.dir/com.aldelio.amulet/shared_contact";

            // This type string has no authority segment, unlike the other types returned here.
            case RESPOND_ALL:
                Log.e(LOG_TAG , "RESPOND_ALL");
                return  "vnd.android.cursor.dir/response_message";

            case RESPONSE_MESSAGE_SYNC:
            case RESPONSE_MESSAGES:
            case RESPONSE_MESSAGES_OWNER_RESPONDER:
            case RESPOND_LATER_COMMON:
                return "vnd.android.cursor.dir/com.aldelio.amulet/response_message";

            // Both join codes resolve to the same response_later_common type via fall-through.
            case RESPOND_LATER_JOIN:
                Log.e(LOG_TAG," RESPOND_LATER_JOIN ");
            case POSTS_JOIN_RESPOND_LATER:
                Log.e(LOG_TAG , "inner join query");
                return "vnd.android.cursor.dir/com.aldelio.amulet/response_later_common";

                case RESPONSE_MESSAGE_DETAILS:
                case RESPONSE_MESSAGE_DETAILS_SYNC:
                    Log.e("DJ"+LOG_TAG, "URI " + uri);
                    Log.e("DJ"+LOG_TAG , " gettype: " + match);
                    Log.e("DJ"+LOG_TAG , "RESPONSE_MESSAGE_DETAILS_SYNC");
                    return "vnd.android.cursor.dir/com.aldelio.amulet/response_message_details";

            case RESPONSE_MESSAGE_DETAILS_UPDATE:
                return "vnd.android.cursor.dir/com.aldelio.amulet/respond_later";


            // Codes registered in the matcher but not listed, such as RESPONDS_USER, and unmatched
            // URIs throw here.
            default:
                Log.e(LOG_TAG, "getType UnsupportedOperationException");
                Log.e(LOG_TAG , " uri error found ");
                throw new UnsupportedOperationException("Uri not supported : " + uri);
        }

    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new AmuletDbHelper(getContext());
        return true;
    }


    /**
     * In these paths "#" matches one segment of digits and "*" matches any single segment.
     * UriMatcher tries the children of each node in the order they were added, so an earlier exact
     * segment wins over a later wildcard.
     */
    private static UriMatcher buildUriMatcher() {
        String content = "com.aldelio.amulet";
        Log.e(LOG_TAG, " UriMatcher ");
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(content, "user_post", POSTS);
        matcher.addURI(content, "user_post/#", POST_BY_ID);
        matcher.addURI(content, "user_post/server_id/#", POST_BY_SERVER_ID);
        matcher.addURI(content, "user_post/user_id/#", POSTS_USER);
        matcher.addURI(content, "user_post/close/#", POST_CLOSE);
        matcher.addURI(content, "user_post/delete/#", POST_DELETE);
        matcher.addURI(content, "user_post/to_be_synced", POST_TO_BE_SYNCED);
        // Without a trailing id this path resolves to POST_TO_BE_CLOSED; the segment count keeps
        // it apart from "user_post/server_id/#".
        matcher.addURI(content, "user_post/server_id", POST_TO_BE_CLOSED);


        matcher.addURI(content, "response_message", RESPONSE_MESSAGES);
        // The bare path and the path with an id share a code; getResponseMessage reads the header
        // id from the URI either way.
        matcher.addURI(content, "response_message/#", RESPONSE_MESSAGES);
        // Three numeric segments that getResponseMessageByReqOwnerResponder reads as request,
        // owner and responder ids.
        matcher.addURI(content, "response_message/#/#/#", RESPONSE_MESSAGES_OWNER_RESPONDER);
        matcher.addURI(content, "response_message/sync", RESPONSE_MESSAGE_SYNC);
        matcher.addURI(content, "response_message_details", RESPONSE_MESSAGE_DETAILS);
        matcher.addURI(content, "response_message_details/sync", RESPONSE_MESSAGE_DETAILS_SYNC);
        // "sync" was registered first, so "response_message_details/sync" still resolves to
        // RESPONSE_MESSAGE_DETAILS_SYNC rather than to this wildcard.
        matcher.addURI(content, "response_message_details/*", RESPONSE_MESSAGE_DETAILS);



        matcher.addURI(content, "shared_contact", SHARED_CONTACT);
        matcher.addURI(content, "shared_contact/req_id/#", SHARED_CONTACT_BY_REQ_ID);
        matcher.addURI(content, "shared_contact/user_id/#", SHARED_CONTACT_BY_USER_ID);
        matcher.addURI(content, "shared_contact/sync", SHARED_CONTACT_SYNC);

        matcher.addURI(content, "respond_later", RESPOND_LATER);
        // "server_id", "user_id" and the other literal segments below are not digits, so they
        // never match this "#" path.
        matcher.addURI(content, "respond_later/#", RESPOND_BY_ID);
        matcher.addURI(content, "respond_later/server_id/#", RESPOND_BY_SERVER_ID);
        matcher.addURI(content, "respond_later/user_id/#", RESPONDS_USER);
        matcher.addURI(content, "respond_later/close/#", RESPOND_CLOSE);
        matcher.addURI(content, "respond_later/delete/#", RESPOND_DELETE);

        matcher.addURI(content, "respond_later/synced", RESPOND_TO_BE_SYNCED);
        // A second path that maps to RESPOND_LATER, so both paths are handled identically in every
        // method.
        matcher.addURI(content, "respond_later/user_respond_late", RESPOND_LATER);
        matcher.addURI(content, "respond_later/server_id", RESPOND_LATER_COMMON);
        matcher.addURI(content, "respond_later/is_responded/#", RespondLaterList);

        // Maps the join path to the private POSTS_JOIN_RESPOND_LATER code used by query and
        // getType.
        matcher.addURI(content, "response_later_common", POSTS_JOIN_RESPOND_LATER);
        Log.e(LOG_TAG, "UriMatcher " + matcher);
        // re-registers the details path, so it now resolves to RESPOND_ALL
        matcher.addURI(content, "response_message_details", RESPOND_ALL);
      // "delete_posts" is not numeric, so it does not collide with "user_post/#"; its segment
      // count keeps it apart from "user_post/delete/#".
      matcher.addURI(content, "user_post/delete_posts", ALL_POSTS_TO_BE_DELETED);

        return matcher;
    }


    /**
     * The value read by getUserFromUri is bound as the post's _id, and soft-deleted posts are
     * excluded.
     */
    private Cursor getPostById(Uri uri, String[] projection, String sortOrder) {
        String user = AmuletContract.UserPostEntry.getUserFromUri(uri);

        String[] selectionArgs = new String[]{user};

        return sAmuletQueryBuilder.query(mOpenHelper.getReadableDatabase(), projection, sPostById, selectionArgs, null, null, sortOrder);
    }

    private Cursor getPostByServerId(Uri uri, String[] projection, String sortOrder) {
        // The server id parsed from the URI is bound into "server_id = ? and is_deleted = 0".
        String serverId = AmuletContract.UserPostEntry.getServerIdFromUri(uri);

        String[] selectionArgs = new String[]{serverId};

        return sAmuletQueryBuilder.query(mOpenHelper.getReadableDatabase(), projection, sPostByServerId, selectionArgs, null, null, sortOrder);
    }


    private Cursor getPostsByUser(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Nothing read from the URI reaches the query; rows are filtered only by the caller's
        // selection and arguments.
        AmuletContract.UserPostEntry.getUserFromUri(uri);

        return sAmuletQueryBuilder.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }


    /**
     * A plain pass-through query on user_posts using the caller's selection, arguments and
     * ordering.
     */
    private Cursor getPosts(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return sAmuletQueryBuilder.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void postToServer(ContentValues values) {
        // LoadDataService receives the values directly; no local row is written on this path.
        LoadDataService.startActionPostData(getContext(), values);
    }



    private Cursor getResponseMessage(Uri uri, String[] projection, String sortOrder) {
        // The header value from the URI is bound to "req_id = ?" on response_message.
        String resHeader = AmuletContract.ResponseMessage.getResponseHeaderFromUri(uri);

        String[] selectionArgs = new String[]{resHeader};

        return mOpenHelper.getReadableDatabase().query(
                "response_message", projection, sResponseMessageHeader, selectionArgs, null, null, sortOrder
        );
    }

    private Cursor getResponseMessageByReqOwnerResponder(Uri uri, String[] projection, String sortOrder) {
        String reqId = AmuletContract.ResponseMessage.getResponseHeaderFromUri(uri);
        String ownerId = AmuletContract.ResponseMessage.getOwnerIdFromUri(uri);
        String userId = AmuletContract.ResponseMessage.getResponderIdFromUri(uri);

        // The order matches the three placeholders in sResponseMessageHeaderOwnerResponder:
        // request, owner, responder.
        String[] selectionArgs = new String[]{reqId, ownerId, userId};

        return mOpenHelper.getReadableDatabase().query(
                "response_message", projection, sResponseMessageHeaderOwnerResponder, selectionArgs, null, null, sortOrder
        );
    }

    private Cursor getResponseMessageDetails(Uri uri, String[] projection, String sortOrder) {
        // Details are filtered by their res_msg_id, the header id read from the URI.
        String resHeader = AmuletContract.ResponseMessageDetails.getResponseHeaderDetailsFromUri(uri);

        String[] selectionArgs = new String[]{resHeader};

        return mOpenHelper.getReadableDatabase().query(
                "response_message_details", projection, sResponseMessageDetails, selectionArgs, null, null, sortOrder
        );
    }

    private Cursor getResponseMessagesToBeSynced(Uri uri, String[] projection, String sortOrder) {
        // Returns unsynced response_message rows; the caller's selection is not consulted.
        String selection = sResponseMessagesToBeSynced;
        return mOpenHelper.getReadableDatabase().query(
                "response_message", projection, selection, null, null, null, sortOrder
        );
    }

    private Cursor getResponseMessageDetailsToBeSynced(Uri uri, String[] projection, String sortOrder) {
        Log.e(LOG_TAG, "JOIN QUERY");

        String selection = sResponseMessageDetailsToBeSynced;


        // Runs the detail-unsynced filter over the header-to-detail join, so each row also carries
        // its header's columns.
        return sConversationDetailsToBeSynced.query(mOpenHelper.getReadableDatabase(),
                projection, selection, null, null, null, sortOrder
        );

    }


    private Cursor getSharedContactsToBeSynced(Uri uri, String[] projection, String sortOrder) {
        String selection = sSharedContactsToBeSynced;
        // Despite the SHARED_CONTACT_BY_REQ_ID route that leads here, no request id from the URI
        // is applied; only the unsynced filter is.
        return mOpenHelper.getReadableDatabase().query(
                "shared_contacts", projection, selection, null, null, null, sortOrder
        );
    }


    // query to join table "response_message_details" and "response_message"
    private Cursor getJoinConversations(Uri uri, String[] projection, String selection) {

        String dd1 = "response_message.req_id = ?";

        // The selection becomes the single bind argument, so the caller must pass a non-null
        // value; Android rejects null bind values with an IllegalArgumentException.
        return djChats.query(mOpenHelper.getReadableDatabase(), projection, dd1, new String[]{selection},
                null, null, null);

    }

    /**
     * Build the column map for the join of the detail and conversation tables.
     * The columns are qualified with their table name because both tables share
     * column names (e.g. _id), which would make the query ambiguous otherwise.
     *
     * @return projection map for the joined conversation tables
     */
    private static HashMap<String, String> buildColumnMap() {

        HashMap<String, String> map = new HashMap<>();
        // The separator that turns a qualified header column name into its alias.
        String ALIAS_JOINER = "_";

        /* inner join */
        String[] response_message_detailsProjection = AmuletContract.ResponseMessageDetails.TABLE_COLUMNS;
        // Detail columns keep their bare names: "response_message_details._id" maps to
        // "response_message_details._id as _id".
        for (String col : response_message_detailsProjection) {
            String qualifiedCol = "response_message_details." + col;
            map.put(qualifiedCol, qualifiedCol + " as " + col);
        }

        /* inner joins */
        String[] response_message_Projection = AmuletContract.ResponseMessage.TABLE_COLUMNS;
        // Header columns get aliases built from the qualified name, so "response_message._id"
        // becomes "response_message._id AS response_message__id" and cannot clash with the detail
        // _id.
        for (String col : response_message_Projection) {
            String qualifiedCol = "response_message." + col;
            String alias = qualifiedCol.replace(".", ALIAS_JOINER);
            map.put(qualifiedCol, qualifiedCol + " AS " + alias);
        }

        // Keys are the qualified names, so RESPOND_ALL callers must ask for "table.column" forms.
        return map;

    }


}
