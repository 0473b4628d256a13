package com.aldelio.amulet.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema contract shared by the content provider and the database helper. Table names, column
 * names, URI paths and MIME types are defined here so both sides build and read the same strings.
 */
public class AmuletContract {

    /**
     * Every content URI below starts with this authority. It must match the authority the provider
     * is registered under, or the resolver finds no provider for these URIs.
     */
    public static final String CONTENT_AUTHORITY = "com.aldelio.amulet";
    //Base Uri. All other Uris will append to this
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    //Paths to different tables
    public static final String PATH_USER_POSTS = "user_post";
    public static final String PATH_RESP_LATER = "respond_later";
    public static final String PATH_RESPONSE_MESSAGE = "response_message";
    public static final String PATH_SHARED_CONTACT = "shared_contact";
    public static final String PATH_RESPONSE_MESSAGE_DETAILS = "response_message_details";
    public static final String PATH_REQ_ID = "req_id";
    public static final String PATH_SERVER_ID = "server_id";
    public static final String PATH_USER_ID = "user_id";
    public static final String PATH_RESPONDED = "is_responded";
    public static final String PATH_RESPONSE_MESSAGE_SYNC = "sync";
    public static final String PATH_DELETE_USER_POSTS = "delete_posts";

    //endpoints for server
    public static final String SERVER_URL = "http://server.example/";
    /**
     * Unlike most endpoints below, this one and GET_SYSTEM_TAGS carry no trailing "?", so no query
     * string can be appended to them directly.
     */
    public static final String URL_ENDPOINT_POST_REQUEST = "requestHelp";
    /**
     * Endpoints ending in "?" take their query appended directly, e.g. URL_ENDPOINT_USER + "id=5"
     * gives "user?id=5". SERVER_URL ends in "/", so the two join without an extra separator.
     */
    public static final String URL_ENDPOINT_USER = "user?";
    public static final String URL_ENDPOINT_GCMREGISTER = "register?";
    public static final String URL_ENDPOINT_ACTIVITY_LIST = "activity?";
    public static final String URL_ENDPOINT_GET_REQUESTS = "getRequests?";
    public static final String URL_ENDPOINT_CONVERSE = "converse?";
    public static final String URL_ENDPOINT_RESPONSE = "response?";
    public static final String URL_ENDPOINT_SHOW_IMAGE = "showImage?";
    public static final String GET_SYSTEM_TAGS = "getSystemTags";

    //special keys to identify actions
    public static final String ACTION_USER_LOGIN = "login";
    public static final String ACTION_USER_PROFILE_UPDATE = "profileUpdate";
    public static final String ACTION_RESPONSE_CONVERSATION = "conversation";
    public static final String ACTION_RESPONSE_MESSAGE = "message";
    public static final String ACTION_RESPONSE_SHARE_CONTACT = "shareContact";
    public static final String ACTION_REQUEST_SYNC = "syncRequest";

    //respond later
    public static final String PATH_RESPONSE_LATER_COM = "response_later_common";
    /**
     * Spelled out instead of built from BASE_CONTENT_URI. It equals BASE_CONTENT_URI + "/" +
     * PATH_RESPONSE_LATER_COM, so a change to CONTENT_AUTHORITY or that path has to be repeated
     * here by hand.
     */
    public static final String ACT_LATER = "content://com.aldelio.amulet/response_later_common";


    /**
     * Contract for the user_posts table. Row URIs take the forms user_post/5,
     * user_post/server_id/123, user_post/user_id/42 and user_post/delete/123 under the authority.
     */
    public static class UserPostEntry implements BaseColumns {

        /* Inner class that defines the table contents */

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_POSTS).build();

        // Table name
        public static final String TABLE_NAME = "user_posts";

        /*Inherited from BaseColumn*/
        public static final String COLUMN_ID = "_id";

        /**
         * Declared UNIQUE NOT NULL in the table, because response_message.req_id and
         * shared_contacts.request_id point at this column rather than at _id.
         */
        public static final String COLUMN_SERVER_ID = "server_id";

        public static final String COLUMN_REQUEST = "request";

        public static final String COLUMN_TAGS = "tags";

        public static final String COLUMN_IMAGE = "image";

        public static final String COLUMN_URGENCY = "urgency";

        public static final String COLUMN_RESPONSE_COUNT = "res_count";

        public static final String COLUMN_ACTIONS = "actions";

        public static final String COLUMN_USER = "user";

        public static final String COLUMN_USER_ID = "user_id";

        public static final String COLUMN_USER_IMAGE = "user_image";

        public static final String COLUMN_USER_IS_PHONE_VERIFIED = "phoneVerified";

        public static final String COLUMN_USER_PHONE = "user_phone";

        public static final String COLUMN_LOCATION = "location";

        public static final String COLUMN_LATITUDE = "latitude";

        public static final String COLUMN_LONGITUDE = "longitude";

        public static final String COLUMN_READABLE_CREATE_DATE = "readableCreateDate";

        //Is post marked as closed on server
        public static final String COLUMN_IS_CLOSED = "is_closed";

        //Is post marked as deleted on server
        public static final String COLUMN_IS_DELETED = "is_deleted";

        //Is used to keep a check on which posts are synced and which are not.
        public static final String COLUMN_SYNCED = "synced";

        public static final String COLUMN_CREATE_DATE = "create_date";

        public static final String COLUMN_UPDATE_DATE = "update_date";

        public static final String COLUMN_IMAGE_UPLOADED = "imageUploaded";

        /**
         * Evaluates to "vnd.android.cursor.dir/com.aldelio.amulet/user_post". CONTENT_ITEM_TYPE
         * differs only in the "vnd.android.cursor.item" prefix.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_USER_POSTS;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_USER_POSTS;


        //0 is default for not synced
        public static final int SYNCED_NO = 0;
        //1 is used once synced
        public static final int SYNCED_YES = 1;

        //build uri to query for a post using local Id
        public static Uri buildPostsUriWithId(long id) {
            // Local row id as the last segment, e.g. 5 gives user_post/5.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        //build uri to query for a post using server post id
        public static Uri buildPostsUriWithServerId(long server_id) {
            // Gives user_post/server_id/123, with the server id in path segment 2, where
            // getServerIdFromUri reads it.
            Uri mUri = CONTENT_URI.buildUpon().appendPath(PATH_SERVER_ID).build();
            return ContentUris.withAppendedId(mUri, server_id);
        }

        //Query requests posted by a user
        public static Uri buildPostsUriWithUser(long user_id){
            // Gives user_post/user_id/42. Appending the id as a string yields the same path as
            // ContentUris.withAppendedId would.
            return CONTENT_URI.buildUpon().appendPath(PATH_USER_ID).appendPath("" + user_id).build();
        }

        public static Uri buildPostsUri(){
            return CONTENT_URI;
        }

        //build uri to update posts when they are closed
        public static Uri buildPostsUriForClose(){
            // Carries no id, and is the same URI buildPostsUriForDeletePost returns, so nothing in
            // the path tells a close from a delete.
            return CONTENT_URI.buildUpon().appendPath(PATH_SERVER_ID).build();
        }

        //build uri to update posts when they are deleted
        public static Uri buildPostsUriForDeletePost(){
            return CONTENT_URI.buildUpon().appendPath(PATH_SERVER_ID).build();
        }

        //build uri to update posts when they are deleted
        public static Uri buildPostsUriForDelete(long server_id){
            // The segment here is "delete", not PATH_DELETE_USER_POSTS ("delete_posts"), so this
            // URI and buildDeletePostsUri differ. The id sits in segment 2.
            return CONTENT_URI.buildUpon().appendPath("delete").appendPath(""+server_id).build();
        }

        //build uri to query posts that are to be synced
        public static Uri buildPostsUriForSync(){
            // The literal "to_be_synced" is also used by UserRespondLater, under a different table
            // path.
            return CONTENT_URI.buildUpon().appendPath("to_be_synced").build();
        }

        public static Uri buildDeletePostsUri()
        {
            return CONTENT_URI.buildUpon().appendPath(PATH_DELETE_USER_POSTS).build();
        }

        /**
         * Reads segment 2 without checking segment 1, so it returns "42" from user_post/user_id/42
         * and equally "123" from user_post/server_id/123. A URI with fewer than three segments
         * makes get(2) throw IndexOutOfBoundsException.
         */
        public static String getUserFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Same index as getUserFromUri, so the two are interchangeable. The caller must already
         * know which URI shape it holds.
         */
        public static String getServerIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }
    //Respond Later Table to store all actions where user hits respond later.

    public static class UserRespondLater implements BaseColumns{

        /**
         * Contract for the respond_later table. Its row layout mirrors user_posts, with
         * is_responded in place of is_closed.
         */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_RESP_LATER).build();

        // Table name
        public static final String TABLE_NAME = "respond_later";


        /**
         * Same value as BaseColumns._ID. Android cursor adapters look up a column with exactly
         * this name.
         */
        public static final String COLUMN_ID = "_id";

        //server id of the post
        public static final String COLUMN_SERVER_ID = "server_id";

        public static final String COLUMN_REQUEST = "request";

        public static final String COLUMN_TAGS = "tags";

        public static final String COLUMN_IMAGE = "image";

        public static final String COLUMN_URGENCY = "urgency";

        public static final String COLUMN_ACTIONS = "actions";

        public static final String COLUMN_USER = "user";

        public static final String COLUMN_USER_ID = "user_id";

        public static final String COLUMN_USER_IMAGE = "user_image";

        public static final String COLUMN_USER_PHONE = "user_phone";

        public static final String COLUMN_USER_IS_PHONE_VERIFIED = "phoneVerified";

        public static final String COLUMN_LOCATION = "location";

        public static final String COLUMN_LATITUDE = "latitude";

        public static final String COLUMN_LONGITUDE = "longitude";

        //Has the post been responded to
        public static final String COLUMN_IS_RESPONDED = "is_responded";

        //Is post marked as deleted on server
        public static final String COLUMN_IS_DELETED = "is_deleted";

        //Is used to keep a check on which posts are synced and which are not.
        public static final String COLUMN_SYNCED = "synced";

        public static final String COLUMN_CREATE_DATE = "create_date";

        public static final String COLUMN_UPDATE_DATE = "update_date";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESP_LATER;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESP_LATER;

        /**
         * As a query projection, this array's order fixes each column's cursor index. It lists 17
         * of the table's 20 columns; latitude, longitude and synced are not read through it.
         */
        public static final String[] RESPOND_LATER_COLUMNS = {
                COLUMN_ID,
                COLUMN_REQUEST,
                COLUMN_TAGS,
                COLUMN_URGENCY,
                COLUMN_ACTIONS,
                COLUMN_USER,
                COLUMN_USER_ID,
                COLUMN_IMAGE,
                COLUMN_LOCATION,
                COLUMN_IS_RESPONDED,
                COLUMN_IS_DELETED,
                COLUMN_CREATE_DATE,
                COLUMN_UPDATE_DATE,
                COLUMN_SERVER_ID,
                COLUMN_USER_IMAGE,
                COLUMN_USER_PHONE,
                COLUMN_USER_IS_PHONE_VERIFIED
        };

        /**
         * Fixed positions 0 to 19. They are valid cursor indices only for a projection that lists
         * the columns in exactly this order.
         */
        public static final int ID = 0,
                SERVER_ID = 1,
                REQUEST = 2,
                TAGS = 3,
                URGENCY = 4,
                ACTIONS = 5,
                USER_ID = 6,
                USER_NAME = 7,
                USER_IMAGE = 8,
                USER_PHONE = 9,
                USER_IS_PHONE_VERIFIED = 10,
                IMAGE_POSTED_BY_USER = 11,
                LOCATION = 12,
                LATITUDE = 13,
                LONGITUDE = 14,
                IS_RESPONDED = 15,
                IS_DELETED = 16,
                SYNCED = 17,
                CREATE_DATE = 18,
                UPDATE_DATE = 19;

        //0 is default for not responded
        public static final int RESPONDED_NO = 0;
        //1 is used once responded
        public static final int RESPONDED_YES = 1;

        //Sync status values
        public static final int SYNCED_NO = 0;
        public static final int SYNCED_YES = 1;

        //build uri to query for a post using local Id
        public static Uri buildRespondLaterUriWithId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        //build uri to query for a post using server post id
        public static Uri buildRespondLaterUriWithServerId(long server_id) {
            // Gives respond_later/server_id/77, with the id in segment 2.
            Uri mUri = CONTENT_URI.buildUpon().appendPath(PATH_SERVER_ID).build();
            return ContentUris.withAppendedId(mUri, server_id);
        }

        public static Uri buildResLaterUriForSync(){
            // Path "synced" makes a different URI from buildRespondLaterUriForSync, which uses
            // "to_be_synced".
            return CONTENT_URI.buildUpon().appendPath("synced").build();
        }

        //Query respond later entries of a user
        public static Uri buildRespondLaterUriWithUser(long user_id){
            return CONTENT_URI.buildUpon().appendPath(PATH_USER_ID).appendPath("" + user_id).build();
        }

        public static Uri buildRespondLatersUri(){
            return CONTENT_URI;
        }

        //build uri to update a respond later entry when its post is closed
        public static Uri buildRespondLaterUriForClose(long post_id){
            // Gives respond_later/close/77. The post id sits in segment 2, like every other
            // id-bearing path of this table.
            return CONTENT_URI.buildUpon().appendPath("close").appendPath("" + post_id).build();
        }

        //build uri to update a respond later entry when its post is deleted
        public static Uri buildRespondLaterUriForDelete(long post_id){
            return CONTENT_URI.buildUpon().appendPath("delete").appendPath("" + post_id).build();
        }

        //query respond later for to be responded
        public static Uri buildRespondLaterUriForRespond(){
            return CONTENT_URI.buildUpon().appendPath("to_be_responded").build();
        }

        //query respond later for to be synced
        public static Uri buildRespondLaterUriForSync(){
            return CONTENT_URI.buildUpon().appendPath("to_be_synced").build();
        }

        public static Uri buildRespondLaterUri(String responded){
            // The argument is appended as text, so a null value becomes the literal segment
            // "null", e.g. respond_later/is_responded/null.
            return CONTENT_URI.buildUpon().appendPath(PATH_RESPONDED).appendPath("" + responded).build();
        }

        /**
         * Segment 2 regardless of what segment 1 is: "42" from respond_later/user_id/42, "77" from
         * respond_later/close/77.
         */
        public static String getRespondLaterUserFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getRespondLaterServerIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    //Table to record all responses a user has to certain posts.

    public static class ResponseMessage implements BaseColumns{

        /**
         * Contract for response_message, the header row of one conversation about one post between
         * its owner and one responder.
         */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_RESPONSE_MESSAGE).build();

        // Table name
        public static final String TABLE_NAME = "response_message";


        public static final String COLUMN_REQ_ID = "req_id";

        public static final String COLUMN_SERVER_ID = "server_id";

        public static final String COLUMN_REQ_OWNER_ID = "owner_id";

        public static final String COLUMN_REQ_OWNER_NAME = "owner_name";

        public static final String COLUMN_RES_USER_ID = "res_user_id";

        public static final String COLUMN_RES_USER_NAME = "res_user_name";

        public static final String COLUMN_RES_USER_IMAGE = "res_user_image";

        public static final String COLUMN_LAST_MESSAGE = "last_message";

        public static final String COLUMN_LOAD_PREVIOUS = "load_previous";

        public static final String COLUMN_CREATED_DATE = "created_date";

        public static final String COLUMN_UPDATED_DATE = "updated_date";

        //Is used to keep a check on which posts are synced and which are not.
        public static final String COLUMN_SYNCED = "synced";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESPONSE_MESSAGE;

        /**
         * Omits the authority, e.g. "vnd.android.cursor.dir/response_message", unlike
         * CONTENT_TYPE.
         */
        public static final String CONTENT_TYPEDJ =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + PATH_RESPONSE_MESSAGE;

        public static final String CONTENT_ITEM_TYPEDJ =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + PATH_RESPONSE_MESSAGE;


        //0 is default for not synced
        public static final int SYNCED_NO = 0;
        //1 is used once synced
        public static final int SYNCED_YES = 1;
        //2 is used when the entity is latest updated.
        public static final int SYNCED_UPDATE = 2;

        /**
         * Source for getQualifiedColumns. It has no res_user_name, last_message or load_previous,
         * so those are never returned qualified.
         */
        public static final String [] TABLE_COLUMNS = {
                _ID,
                COLUMN_REQ_ID,
                COLUMN_SERVER_ID,
                COLUMN_REQ_OWNER_ID,
                COLUMN_REQ_OWNER_NAME,
                COLUMN_RES_USER_ID,
                COLUMN_RES_USER_IMAGE,
                COLUMN_CREATED_DATE,
                COLUMN_UPDATED_DATE,
                COLUMN_SYNCED
        };

        //Build a uri for the table with a request id.
        public static Uri buildResponseMessageUri(long req_id){
            // Gives response_message/7, which getResponseHeaderFromUri reads back as "7".
            return ContentUris.withAppendedId(CONTENT_URI, req_id);
        }

        //This is used to get request ID stored in the response message header
        public static String getResponseHeaderFromUri(Uri uri) {
            // Segment 1. For response_message/7/3/9 this is "7". On the sync URI it returns
            // "sync", so that URI must be told apart first.
            return uri.getPathSegments().get(1);
        }

        public static String getOwnerIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getResponderIdFromUri(Uri uri) {
            return uri.getPathSegments().get(3);
        }

        /**
         * Append order fixes the readers. For req 7, owner 3 and responder 9 it gives
         * response_message/7/3/9, read back by segments 1, 2 and 3.
         */
        public static Uri buildResponseMessageOwnerResUserUri(long req_id, long owner_id, long res_user_id){

            Uri mUri = ContentUris.withAppendedId(CONTENT_URI, req_id);

            return ContentUris.withAppendedId(ContentUris.withAppendedId(mUri, owner_id), res_user_id);
        }

        /**
         * Segment 1 is "sync", the same slot that holds the request id in the other URIs of this
         * table.
         */
        public static Uri buildToBeSyncedUri(){
            return CONTENT_URI.buildUpon().appendPath(PATH_RESPONSE_MESSAGE_SYNC).build();
        }

        /**
         * Needed for joins with response_message_details, since both tables have _id, created_date
         * and synced columns that would otherwise be ambiguous.
         */
        public static String[] getQualifiedColumns(){

            String records[] = new String[TABLE_COLUMNS.length];

            for(int i=0; i< TABLE_COLUMNS.length; i++){
                records[i] = addPrefix(TABLE_COLUMNS[i]);
            }

            return records;
        }

        /**
         * "_id" becomes "response_message._id".
         */
        public static String addPrefix(String item){
            return TABLE_NAME + "." + item;
        }
    }

    //Table to record All response messages that happens between a user and another person

    public static class ResponseMessageDetails implements BaseColumns{

        /**
         * Contract for response_message_details, one row per message. Each row points at its
         * header through res_msg_id, which references response_message._id.
         */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_RESPONSE_MESSAGE_DETAILS).build();

        // Table name
        public static final String TABLE_NAME = "response_message_details";


        public static final String COLUMN_RES_MSG_ID = "res_msg_id";

        public static final String COLUMN_SENDER_ID = "sender_id";

        public static final String COLUMN_SENDER_NAME = "sender_name";

        public static final String COLUMN_MESSAGE = "message";

        public static final String COLUMN_CREATED_DATE = "created_date";

        //Is used to keep a check on which posts are synced and which are not.
        public static final String COLUMN_SYNCED = "synced";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESPONSE_MESSAGE_DETAILS;

        public static final String[] TABLE_COLUMNS = {
                _ID,
                COLUMN_RES_MSG_ID,
                COLUMN_SENDER_ID,
                COLUMN_SENDER_NAME,
                COLUMN_MESSAGE,
                COLUMN_SYNCED,
                COLUMN_CREATED_DATE
        };

        /**
         * An underscore keeps aliases free of the "." used by addPrefix, so an aliased name can be
         * read back from a cursor as a plain column name.
         */
        public static final String ALIAS_JOINER = "_";

        /*
            These methods link the header of one conversation and the details of the
            conversation, since a conversation between two people is accessed through its header.
         */

        //This is used to get the header of response message details header to link to response message
        public static String getResponseHeaderDetailsFromUri(Uri uri){
            // Segment 1. For response_message_details/5 this is "5", the header's _id.
            return uri.getPathSegments().get(1);
        }

        //Build base uri for response message details
        public static Uri buildResponseMessageDetailsUri(){
            return CONTENT_URI;
        }

        //Build uri for searching detailed responses as a list
        public static Uri buildResponseDetailsUriByHeaderId(long header_id){
            // The id is response_message._id, not the request id, since res_msg_id references that
            // column.
            return ContentUris.withAppendedId(CONTENT_URI, header_id);
        }

        //Build uri for entities to be synced.
        public static Uri buildToBeSyncedUri(){
            // Segment 1 is "sync", so getResponseHeaderDetailsFromUri on this URI returns "sync".
            return CONTENT_URI.buildUpon().appendPath(PATH_RESPONSE_MESSAGE_SYNC).build();
        }

        /**
         * Both tables share several column names, so columns are table-qualified for joins, e.g.
         * "response_message_details.message".
         */
        public static String[] getQualifiedColumns(){

            String records[] = new String[TABLE_COLUMNS.length];

            for(int i=0; i< TABLE_COLUMNS.length; i++){
                records[i] = addPrefix(TABLE_COLUMNS[i]);
            }

            return records;
        }

        public static String addPrefix(String item){
            return TABLE_NAME + "." + item;
        }

        /**
         * "message" becomes "response_message_details_message".
         */
        public static String addAliasPrefix(String item){
            return TABLE_NAME + ALIAS_JOINER + item;
        }


    }

    //Table to store all contacts that a user shares with another user
    public static class SharedContacts implements BaseColumns{

        //Page URI for query
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHARED_CONTACT).build();

        // Table name
        public static final String TABLE_NAME = "shared_contacts";

        //The request id for which the contact was to be shared
        public static final String COLUMN_REQUEST_ID = "request_id";

        //Name of contact to be shared
        public static final String COLUMN_CONTACT_NAME = "contact_name";

        //Email of contact to be shared
        public static final String COLUMN_EMAIL = "contact_email";

        //Phone Number of contact to be shared
        public static final String COLUMN_PHONE_NUMBER = "contact_phone";

        //the type of service that person to be shared provides, can be value of SERVICE TYPE
        public static final String COLUMN_SERVICE_TYPE = "service_type";

        //Used to create values for SERVICE TYPE
        public static final int SERVICE_TYPE_ME = 1;
        /**
         * Allowed values are 1 to 3 only; the schema comment for service_type relies on the same
         * range.
         */
        public static final int SERVICE_TYPE_USED = 2;
        public static final int SERVICE_TYPE_HEARD = 3;

        //user defined name of person sharing the contact
        public static final String COLUMN_CREATED_BY = "created_by";

        //id of person sharing the contact
        public static final String COLUMN_CREATED_BY_ID = "created_by_id";

        //Used to check if an entity is synced with the server or no.
        public static final String COLUMN_SYNCED = "synced";

        public static final String COLUMN_CREATED_DATE = "created_date";

        public static final String COLUMN_UPDATED_DATE = "updated_date";

        //Used to create values for SYNCED
        public static final int SYNCED_NO = 0;
        public static final int SYNCED_YES = 1;

        //MIME type for cursor
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SHARED_CONTACT;

        //build uri to query all shared contact for a user, for all requests
        public static Uri buildSharedContactsUri(){
            return CONTENT_URI;
        }

        //build uri to query all shared contacts for a specific request of a user.
        public static Uri buildSharedContactUriByRequestId(long server_id){
            // Despite the parameter name, the value is the request id matched against
            // shared_contacts.request_id. Gives shared_contact/req_id/12.
            Uri mUri = CONTENT_URI.buildUpon().appendPath(PATH_REQ_ID).build();
            return ContentUris.withAppendedId(mUri, server_id);
        }

        //build uri to query contacts according to user id
        public static Uri buildSharedContactUriByUserId(long user_id)
        {
            // Gives shared_contact/user_id/42, with the id in segment 2.
            Uri mUri = CONTENT_URI.buildUpon().appendPath(PATH_USER_ID).build();
            return ContentUris.withAppendedId(mUri, user_id);
        }

        //include this in an uri to get all posts that haven't been synced yet
        public static Uri buildPostsUriForSync(){
            // Same "sync" segment as the two conversation tables, under the shared_contact path.
            return CONTENT_URI.buildUpon().appendPath(PATH_RESPONSE_MESSAGE_SYNC).build();
        }

    }

}
