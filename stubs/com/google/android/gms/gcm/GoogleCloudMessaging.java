// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (com.google.android.gms.gcm).
//
// register() returns a registration id made on this machine. A push is a broadcast with the action
// "com.google.android.c2dm.intent.RECEIVE" (the payload as string extras, e.g. "message") that the
// host delivers to the app's own receiver; getMessageType tells its kind: the intent's
// "message_type" extra when it has one (MESSAGE_TYPE_DELETED, MESSAGE_TYPE_SEND_ERROR), else
// MESSAGE_TYPE_MESSAGE; null for an intent with another action.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
