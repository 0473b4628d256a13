package com.aldelio.amulet.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and versions the local SQLite database. There is no migration step: a schema change
 * reaches existing installs only by wiping all tables.
 */
public class AmuletDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "amulet.db";

    /**
     * Raising this makes the next open run onUpgrade, which drops every table with its data.
     * Lowering it makes SQLiteOpenHelper throw on open, since onDowngrade is not overridden.
     */
    private static final int DATABASE_VERSION = 4;

    public AmuletDbHelper(Context context){
        // A null CursorFactory makes SQLite return its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // user_posts.server_id is UNIQUE because SQLite accepts it as a foreign key parent only if
        // it is a primary key or has a unique index. Dropping UNIQUE breaks the references from
        // response_message and shared_contacts.
        final String SQL_CREATE_USER_POSTS =
                " Create table " + AmuletContract.UserPostEntry.TABLE_NAME + " ( " +
                        AmuletContract.UserPostEntry.COLUMN_ID + " INTEGER PRIMARY KEY, " +
                        AmuletContract.UserPostEntry.COLUMN_SERVER_ID + " INTEGER UNIQUE NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_REQUEST + " TEXT NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_TAGS + " TEXT, " +
                        AmuletContract.UserPostEntry.COLUMN_URGENCY + " INTEGER, " +
                        AmuletContract.UserPostEntry.COLUMN_ACTIONS + " TEXT NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_USER_ID + " INTEGER NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_USER + " TEXT NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_USER_IMAGE + " TEXT NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_USER_PHONE + " TEXT, " +
                        AmuletContract.UserPostEntry.COLUMN_USER_IS_PHONE_VERIFIED + " TEXT, " +
                        AmuletContract.UserPostEntry.COLUMN_IMAGE + " TEXT, " +
                        AmuletContract.UserPostEntry.COLUMN_LOCATION + " TEXT NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_LATITUDE + " DOUBLE NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_LONGITUDE + " DOUBLE NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_IS_CLOSED + " INTEGER NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_IS_DELETED + " INTEGER NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_SYNCED + " INTEGER NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_CREATE_DATE + " DATE NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_UPDATE_DATE + " DATE NOT NULL, " +
                        AmuletContract.UserPostEntry.COLUMN_RESPONSE_COUNT+ " TEXT " + " )";

        //this table shall be used to store the responses a user makes to other people's posts.
        final String SQL_CREATE_RESPONSE_MESSAGE =
                "Create table " + AmuletContract.ResponseMessage.TABLE_NAME + " ( " +
                        AmuletContract.ResponseMessage._ID + " INTEGER PRIMARY KEY, " +
                        //This is the id of response message sent to us by the server. It may be null.
                        AmuletContract.ResponseMessage.COLUMN_SERVER_ID + " INTEGER, " +
                        //this is the id of the post that has been responded to.
                        AmuletContract.ResponseMessage.COLUMN_REQ_ID + " INTEGER NOT NULL, " +
                        AmuletContract.ResponseMessage.COLUMN_REQ_OWNER_ID + " INTEGER NOT NULL, " +
                        AmuletContract.ResponseMessage.COLUMN_REQ_OWNER_NAME + " TEXT NOT NULL, " +
                        AmuletContract.ResponseMessage.COLUMN_RES_USER_ID + " INTEGER NOT NULL, " +
                        AmuletContract.ResponseMessage.COLUMN_RES_USER_NAME + " TEXT NOT NULL, " +
                        AmuletContract.ResponseMessage.COLUMN_RES_USER_IMAGE + " TEXT, " +
                        AmuletContract.ResponseMessage.COLUMN_CREATED_DATE + " INTEGER NOT NULL, " +
                        AmuletContract.ResponseMessage.COLUMN_UPDATED_DATE + " INTEGER NOT NULL, " +
                        AmuletContract.ResponseMessage.COLUMN_SYNCED + " INTEGER NOT NULL, "+
                        AmuletContract.ResponseMessage.COLUMN_LAST_MESSAGE + " TEXT, " +
                        AmuletContract.ResponseMessage.COLUMN_LOAD_PREVIOUS + " INTEGER DEFAULT 0, " +
                "FOREIGN KEY (" + AmuletContract.ResponseMessage.COLUMN_REQ_ID + ") REFERENCES " +
                        AmuletContract.UserPostEntry.TABLE_NAME +
                        "(" + AmuletContract.UserPostEntry.COLUMN_SERVER_ID + " ), " +

                        //This constraint does not allow entry of multiple records with same
                        //post id, owner id and responder id.
                "UNIQUE (" + AmuletContract.ResponseMessage.COLUMN_REQ_ID + ", " +
                        AmuletContract.ResponseMessage.COLUMN_REQ_OWNER_ID + ", " +
                        AmuletContract.ResponseMessage.COLUMN_RES_USER_ID + " )" +
                "ON CONFLICT FAIL )";

        //This table contains the individual messages of a conversation whose header is
        //stored in the response message table.
        final String SQL_CREATE_RESPONSE_MESSAGE_DETAILS =
                "Create table " + AmuletContract.ResponseMessageDetails.TABLE_NAME + " ( " +
                        AmuletContract.ResponseMessageDetails._ID + " INTEGER PRIMARY KEY, " +
                        //The message header which shall be used to identify a message
                        AmuletContract.ResponseMessageDetails.COLUMN_RES_MSG_ID + " INTEGER NOT NULL, " +
                        //the id of the user who has sent message, either owner or other person
                        AmuletContract.ResponseMessageDetails.COLUMN_SENDER_ID + " INTEGER NOT NULL, " +
                        //the name of the user who has sent the message, either owner or other person
                        AmuletContract.ResponseMessageDetails.COLUMN_SENDER_NAME + " TEXT NOT NULL, " +
                        //the message that has been sent to user, from either the owner or any other person.
                        AmuletContract.ResponseMessageDetails.COLUMN_MESSAGE + " TEXT NOT NULL, " +
                        //Column to check if the record has been uploaded to the server.
                        AmuletContract.ResponseMessageDetails.COLUMN_SYNCED + " INTEGER NOT NULL, " +
                        //when was the message sent, in simple long, including date and time.
                        AmuletContract.ResponseMessageDetails.COLUMN_CREATED_DATE + " INTEGER NOT NULL, "+
                        //links each message to its header in the response message table.
                "FOREIGN KEY (" + AmuletContract.ResponseMessageDetails.COLUMN_RES_MSG_ID + ")" +
                        "REFERENCES " + AmuletContract.ResponseMessage.TABLE_NAME +
                        "(" + AmuletContract.ResponseMessage._ID + ") )";

        //This table shall contain contact details that are to be shared by the user with other people
        final String SQL_CREATE_SHARED_CONTACT =
                "Create table " + AmuletContract.SharedContacts.TABLE_NAME + " ( " +
                        //this is a local id to determine each entry to the table
                        AmuletContract.SharedContacts._ID + " INTEGER PRIMARY KEY, " +
                        //this is the id of the request for which the contact is to be shared.
                        AmuletContract.SharedContacts.COLUMN_REQUEST_ID + " INTEGER NOT NULL, " +
                        //this is the name of the contact that is to be shared.
                        AmuletContract.SharedContacts.COLUMN_CONTACT_NAME + " TEXT NOT NULL, " +
                        //this is the email address of the person to be shared
                        AmuletContract.SharedContacts.COLUMN_EMAIL + " TEXT NOT NULL, " +
                        //this is the phone number of the person to be shared
                        AmuletContract.SharedContacts.COLUMN_PHONE_NUMBER + " TEXT NOT NULL, " +
                        //the type of service provided by the shared contact, can be 1,2 or 3
                        AmuletContract.SharedContacts.COLUMN_SERVICE_TYPE + " INTEGER NOT NULL, " +
                        //the name of the person who is sharing the contact
                        AmuletContract.SharedContacts.COLUMN_CREATED_BY + " TEXT NOT NULL, " +
                        //the id of the user who is sharing the contact
                        AmuletContract.SharedContacts.COLUMN_CREATED_BY_ID + " INTEGER NOT NULL, " +
                        //Column to check if the record has been uploaded to the server.
                        AmuletContract.SharedContacts.COLUMN_SYNCED + " INTEGER NOT NULL, " +
                        //when was the contact added, in simple long, including date and time
                        AmuletContract.SharedContacts.COLUMN_CREATED_DATE + " INTEGER NOT NULL, " +
                        //when was the contact added or edited last
                        AmuletContract.SharedContacts.COLUMN_UPDATED_DATE + " INTEGER NOT NULL, " +
                //links each contact to its request in the user_posts table.
                "FOREIGN KEY (" + AmuletContract.SharedContacts.COLUMN_REQUEST_ID + ")" +
                        "REFERENCES " + AmuletContract.UserPostEntry.TABLE_NAME +
                        "(" + AmuletContract.UserPostEntry.COLUMN_SERVER_ID + ") )";

        //Respond Later
        final String SQL_CREATE_RESPOND_LATER =
                " Create table " + AmuletContract.UserRespondLater.TABLE_NAME + " ( " +
                        AmuletContract.UserRespondLater.COLUMN_ID + " INTEGER PRIMARY KEY, " +
                        AmuletContract.UserRespondLater.COLUMN_SERVER_ID + " INTEGER UNIQUE NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_REQUEST + " TEXT NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_TAGS + " TEXT, " +
                        AmuletContract.UserRespondLater.COLUMN_URGENCY + " INTEGER, " +
                        AmuletContract.UserRespondLater.COLUMN_ACTIONS + " TEXT NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_USER_ID + " INTEGER NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_USER + " TEXT NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_USER_IMAGE + " TEXT NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_USER_PHONE + " TEXT, " +
                        AmuletContract.UserRespondLater.COLUMN_USER_IS_PHONE_VERIFIED + " TEXT, " +
                        AmuletContract.UserRespondLater.COLUMN_IMAGE + " TEXT, " +
                        AmuletContract.UserRespondLater.COLUMN_LOCATION + " TEXT NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_LATITUDE + " DOUBLE NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_LONGITUDE + " DOUBLE NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_IS_RESPONDED + " INTEGER NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_IS_DELETED + " INTEGER NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_SYNCED + " INTEGER NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_CREATE_DATE + " DATE NOT NULL, " +
                        AmuletContract.UserRespondLater.COLUMN_UPDATE_DATE + " DATE NOT NULL" + " )";

        // Tables are created parents first: user_posts, then response_message, then its details.
        // SQLite checks the FOREIGN KEY clauses only on connections with foreign key support
        // switched on, and nothing in this helper switches it on.
        sqLiteDatabase.execSQL(SQL_CREATE_USER_POSTS);
        // UNIQUE (req_id, owner_id, res_user_id) ON CONFLICT FAIL means a second header for the
        // same post, owner and responder aborts the insert with a constraint error. Earlier
        // changes made by the same statement are kept.
        sqLiteDatabase.execSQL(SQL_CREATE_RESPONSE_MESSAGE);
        // Each message row references response_message._id, so a header must exist before its
        // messages are inserted.
        sqLiteDatabase.execSQL(SQL_CREATE_RESPONSE_MESSAGE_DETAILS);
        // Contacts reference user_posts.server_id through request_id, not user_posts._id.
        sqLiteDatabase.execSQL(SQL_CREATE_SHARED_CONTACT);
        // respond_later has no foreign key. Its UNIQUE server_id allows one entry per post.
        sqLiteDatabase.execSQL(SQL_CREATE_RESPOND_LATER);

    }

    /**
     * Ignores both version numbers, so every upgrade is a full rebuild. Rows still marked unsynced
     * (synced = 0) are lost along with the rest.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        //Drops all tables and recreates them, losing existing data.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AmuletContract.UserPostEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AmuletContract.ResponseMessage.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " +
                AmuletContract.ResponseMessageDetails.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AmuletContract.UserRespondLater.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AmuletContract.SharedContacts.TABLE_NAME);
        // Recreates all five tables empty, with the same statements used on first install.
        onCreate(sqLiteDatabase);

    }
}
