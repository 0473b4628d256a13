/*
 * Receives Google Cloud Messaging intents handed over by GcmBroadcastReceiver and turns data
 * messages into stored conversations and system notifications. Send-error and deleted notices are
 * only logged. For ordinary messages, the JSON string in the "message" extra is classified by
 * getTypeOfResponse. One of three parsers then builds a ConversationDetail, SharedContactData or
 * HelpRequestData, and the matching send…Notification method posts it. Conversation messages are
 * also written through ConversationManager before their notification is shown. All notification
 * methods and cancelNotification reassign the one static NotificationManager field.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.aldelio.amulet.R;
import com.aldelio.amulet.activity.ConversationActivity;
import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.NotificationActivity;
import com.aldelio.amulet.activity.ReferContactActivity;
import com.aldelio.amulet.manager.ConversationManager;
import com.aldelio.amulet.model.ConversationDetail;
import com.aldelio.amulet.model.ConversationHeader;
import com.aldelio.amulet.model.HelpRequestData;
import com.aldelio.amulet.model.SharedContactData;

import java.io.File;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it runs onHandleIntent on a worker thread, one queued intent at a time, and
 * stops itself once the queue is empty.
 */
public class GcmIntentService extends IntentService
{
    /**
     * Static, so it is shared by every instance and by the static cancelNotification; each
     * notification method fetches the system service again before posting rather than relying on
     * an earlier value.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Payload type codes produced by getTypeOfResponse; TYPE_UNKNOWN is returned when the string
     * is not JSON or carries none of the recognised keys, and such payloads are dropped without a
     * notification.
     */
    public static final int TYPE_UNKNOWN = -100;
    public static final int TYPE_CONVERSATION = 101;
    public static final int TYPE_SHARED_CONTACT = 102;
    public static final int TYPE_CLOSED_REQUEST_ATTRIBUTION = 103;
    public static final int TYPE_DELETE_OWNER_POST = 110;

    /**
     * Fixed notification ids; posting again with the same id replaces the earlier notification, so
     * only the newest message and the newest shared contact stay visible.
     */
    public static final int NOTIFICATION_ID_MESSAGE = 1;
    public static final int NOTIFICATION_ID_SHARE_CONTACT = 2;
    public static final int NOTIFICATION_ID_DELETE_OWNERS_POST = 10;

    public static final String LOG_TAG = "GCM Demo";

    /**
     * One manager per service instance, used only on the conversation path to store the header and
     * the detail row.
     */
    ConversationManager conversationManager = new ConversationManager();

    public GcmIntentService()
    {
        // The name is given to the IntentService worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.e(LOG_TAG, "GCM ");
        Bundle bundle = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Returns one of the GoogleCloudMessaging MESSAGE_TYPE_* strings, which selects the branch
        // below.
        String messageType = gcm.getMessageType(intent);

        if (!bundle.isEmpty())
        { // the intent carries extras
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            { // if GCM message type is send_error，log it as a send error
                Log.e(LOG_TAG, "Send error: " + bundle.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            { // if GCM message type is deleted，log the deleted messages
                Log.e(LOG_TAG, "Deleted messages on server: " + bundle.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            { // if GCM message type is message，handle it as a new message

                Log.e(LOG_TAG, "GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType): " + messageType.toString());

                //converted data came as "message" --> message key
                if(bundle.get("message")!=null)
                {
                    // Each branch calls getTypeOfResponse again, so the same string may be parsed
                    // up to three times; the checks are independent, and the key order inside
                    // getTypeOfResponse decides which branch wins.
                    if(getTypeOfResponse(bundle.get("message").toString())==TYPE_CONVERSATION)
                    {
                        Log.e(LOG_TAG,"getTypeOfResponse: "+bundle.get("message").toString()+ "-->TYPE_CONVERSATION :"+TYPE_CONVERSATION);

                        String strData = "";
                        strData = bundle.get("message").toString();

                        //parse the JSON string to ConversationDetail object
                        ConversationDetail convDetail = getDataFromJSON(strData);
                        // The header combines identity fields from the detail with the responder
                        // image, which is read by a second, separate parse of the same JSON.
                        ConversationHeader convHeader = new ConversationHeader(Long.valueOf(convDetail.requestId), Long.valueOf(convDetail.ownerId), convDetail.ownerName, Long.valueOf(convDetail.responderId), convDetail.responderName, getResponseUserImageFromJSON(strData), convDetail.message);

                        Log.e(LOG_TAG,"inserting the message using the received info");

                        if(convDetail!=null)
                        {
                            // The id returned for the existing or newly inserted header becomes
                            // the detail's responseMessageId, which ties the stored message to its
                            // conversation header; the detail is then stored with synced set to 1.
                            convHeader.id = conversationManager.checkOrInsertConversationHeader(getApplicationContext(), convHeader);
                            convDetail.responseMessageId = convHeader.id;
                            convDetail.synced = 1;
                            conversationManager.insertConversationDetail(getApplicationContext(), convDetail);
                        }
                        // Called even when convDetail is null; in that case the method only logs
                        // and posts nothing.
                        sendIncomingMessageNotification(convDetail);

                        Log.e(LOG_TAG, "Received: " + bundle.toString());
                    }
                    else if(getTypeOfResponse(bundle.get("message").toString())==TYPE_SHARED_CONTACT)
                    {
                        Log.e(LOG_TAG,"getTypeOfResponse: "+bundle.get("message").toString()+ "-->TYPE_SHARED_CONTACT :"+TYPE_SHARED_CONTACT);

                        SharedContactData contactData = getContactFromJson(bundle.get("message").toString());
                        sendIncomingSharedContactNotification(contactData);
                    }
                    else if(getTypeOfResponse(bundle.get("message").toString())==TYPE_CLOSED_REQUEST_ATTRIBUTION)
                    {
                        Log.e(LOG_TAG,"getTypeOfResponse: "+bundle.get("message").toString()+ "-->TYPE_CLOSED_REQUEST_ATTRIBUTION :"+TYPE_CLOSED_REQUEST_ATTRIBUTION);

                        HelpRequestData requestData = getRequestFromJson(bundle.get("message").toString());
                        sendIncomingRequestCloseNotification(requestData);
                    }
                }
            }
        }

        // release the wake lock held by the broadcast receiver
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds a notification that opens ConversationActivity. The same PendingIntent serves as both
     * the tap target and the Reply action, while Dismiss goes to CancelNotificationService.
     */
    private void sendIncomingMessageNotification(ConversationDetail convDetail)
    {
        Log.e("GCM", "start");
        NotificationCompat.Builder mBuilder;

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, ConversationActivity.class);

        if(convDetail!=null)
        {
            Log.e(LOG_TAG, "dj msg received detail.requestId" + convDetail.requestId + "\n"
                    + "detail.ownerId " + convDetail.ownerId + "\n" + "detail.ownerName " + convDetail.ownerName + "\n" +
                    "detail.responderId " + convDetail.responderId + "\n"
                    + "detail.responderName " + convDetail.responderName);

            Log.e("respond user image", "" + convDetail.responseUserImage);

            // These extras carry the conversation's request, owner and responder identity into the
            // launched activity, so a tap can open the right thread.
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", convDetail.requestId);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_ID", convDetail.ownerId);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_NAME", convDetail.ownerName);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.OWNER_IMAGE", convDetail.ownerImage);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", convDetail.responderId);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_NAME", convDetail.responderName);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_IMAGE", convDetail.responseUserImage);

            // Records the target activity by its simple class name in the "ActivityToBeLaunched"
            // extra.
            notificationIntent.putExtra("ActivityToBeLaunched", ConversationActivity.class.getSimpleName());


            String msg;
            // The sender's name forms the title; for example, senderName "Ann" gives "Ann messaged
            // on".
            msg = String.format("%s messaged on", convDetail.senderName);

            PendingIntent pIntent;

            // The platform TaskStackBuilder is used from Jelly Bean on, and the support library's
            // copy before that. Request code 0 together with FLAG_UPDATE_CURRENT means a newer
            // message overwrites the extras of the existing PendingIntent, and FLAG_ONE_SHOT lets
            // it fire only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pIntent = TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(notificationIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                pIntent = android.support.v4.app.TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(notificationIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Intent dismissIntent = new Intent(this, CancelNotificationService.class);
            dismissIntent.putExtra("dismiss", "dismiss");
            // The current time in milliseconds, cast to int, keeps only the low 32 bits and may be
            // negative. It is still a valid request code and differs between calls made at
            // different times.
            PendingIntent piDismiss = PendingIntent.getService(this, (int) System.currentTimeMillis() /* Request code */, dismissIntent,
                    0);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The request text fills both the collapsed content line and the expanded BigTextStyle
            // body. The light blinks green for 1000 ms on and 3000 ms off.
            mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(msg)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(convDetail.getRequestText()))
                    .setAutoCancel(true)
                    .setContentText(convDetail.getRequestText())
                    .setSound(alarmSound)
                    .setLights(Color.GREEN, 1000, 3000);

            // From Lollipop the small icon is the transparent-background logo tinted with
            // colorLightGreen; older versions get the variant drawn on its own purple background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightGreen));
                mBuilder.setSmallIcon(R.drawable.logo_144_purple_nobg);
            } else {
                mBuilder.setSmallIcon(R.drawable.logo_144_white_purplebg);
            }

            // Reply and the content tap share pIntent, so both open the same conversation screen.
            mBuilder.addAction(R.drawable.ic_reply, "Reply", pIntent);
            mBuilder.addAction(R.drawable.ic_dismiss, "Dismiss", piDismiss);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(pIntent);
            // Uses the fixed id 1, so a new incoming message replaces the previous message
            // notification.
            mNotificationManager.notify(NOTIFICATION_ID_MESSAGE, mBuilder.build());
        }
    }

    /**
     * Builds a thank-you notification for a closed request that opens NotificationActivity on top
     * of a ListRequestsActivity back stack.
     */
    private void sendIncomingRequestCloseNotification(HelpRequestData helpRequest)
    {
        Log.e("GCM Demo","send incoming close request atribution notification: "+helpRequest.helpText);

        NotificationCompat.Builder mBuilder;
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, NotificationActivity.class);

        if (helpRequest != null)
        {
            notificationIntent.putExtra("ActivityToBeLaunched", NotificationActivity.class.getSimpleName());

            String request_text, msg;

            // Help text longer than 50 characters is cut to its first 50 characters plus "...".
            // For example, 60 characters become 53, and text of 50 or fewer characters is kept
            // whole.
            if (helpRequest.helpText.length() > 50)
            {
                request_text = helpRequest.helpText.substring(0, 50) + "...";
            }
            else
            {
                request_text = helpRequest.helpText;
            }

            // The helped user's name and the shortened text are placed in the title, for example:
            // Thank you for helping Ann with "Need a ride...". It has been closed successfully.
            msg = String.format("Thank you for helping %s with \"%s\". It has been closed successfully.",
                    helpRequest.user, request_text);

            Log.e("GCM Demo", "helpRequest: " + helpRequest);

            // ListRequestsActivity's parent stack is added first, so Back from
            // NotificationActivity returns through the request list. Without FLAG_UPDATE_CURRENT,
            // an existing matching PendingIntent keeps its old extras.
            PendingIntent pIntent = TaskStackBuilder.create(this)
                    .addParentStack(ListRequestsActivity.class)
                    .addNextIntentWithParentStack(notificationIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(msg)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(request_text))
                    .setContentText(request_text)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setSound(alarmSound, AudioManager.STREAM_NOTIFICATION)
                    .setLights(Color.GREEN, 1000, 3000);
            Log.e("gcm", "msg " + msg);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightGreen));
                mBuilder.setSmallIcon(R.drawable.logo_144_purple_nobg);
            } else {
                mBuilder.setSmallIcon(R.drawable.logo_144_white_purplebg);
            }
            // The type constant 103 doubles as the notification id, which keeps this notification
            // separate from ids 1 and 2.
            mNotificationManager.notify(TYPE_CLOSED_REQUEST_ATTRIBUTION, mBuilder.build());
        }
    }

    /**
     * Builds a shared-contact notification that opens ReferContactActivity on tap and offers Call
     * and Save actions handled by ShareContactActionService.
     */
    private void sendIncomingSharedContactNotification(SharedContactData contactData)
    {
        Log.e("GCM Demo","sendIncomingSharedContactNotification: "+contactData.toString());

        NotificationCompat.Builder mBuilder;
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, ReferContactActivity.class);

        if(contactData!=null)
        {
            // The extra keys are named USER_ID and CREATED_BY, and their values come from
            // createdById and createdBy, which getContactFromJson fills from the JSON keys
            // "userId" and "userName".
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.REQUEST_ID", contactData.requestId);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.USER_ID", contactData.createdById);
            notificationIntent.putExtra("com.aldelio.amulet.service.extra.CREATED_BY", contactData.createdBy);

            notificationIntent.putExtra("ActivityToBeLaunched", ReferContactActivity.class.getSimpleName());

            String request_text, msg;

            // For example, createdBy "Ann" gives the title "Ann has shared a contact".
            msg = String.format("%s has shared a contact",contactData.createdBy);

            Log.e("GCM Demo", "contact: " + contactData.toString());

            // The body is the request text, cut to 50 characters plus "..." when longer, followed
            // by a newline and "name:phone". For example, "Need a plumber" with contact Bob at 555
            // gives "Need a plumber\nBob:555".
            if (contactData.requestText.length() > 50)
            {
                request_text = contactData.requestText.substring(0, 50) + "...";
                request_text = request_text + "\n"+contactData.contactName+":"+contactData.phoneNumber;
                Log.e("GCM Demo","request_text1: "+request_text);
            }
            else
            {
                request_text = contactData.requestText + "\n"+contactData.contactName+":"+contactData.phoneNumber;
                Log.e("GCM Demo","request_text2: "+request_text);
            }



            try {
                Log.e("GCM Demo","1");
                Random randomCode = new Random();
                int m = randomCode.nextInt(8999) + 1000;

                Log.e("GCM Demo", "random in gcm 2");

                // The action string tells ShareContactActionService which button was pressed. The
                // phone number and the notification id travel as extras.
                Intent callIntent=new Intent(getApplicationContext(),ShareContactActionService.class);
                callIntent.setAction("CALL_DATA");
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                callIntent.putExtra("phone",contactData.phoneNumber);
                callIntent.putExtra("notificationid", NOTIFICATION_ID_SHARE_CONTACT);

                Intent saveIntent=new Intent(getApplicationContext(),ShareContactActionService.class);
                saveIntent.setAction("SAVE_DATA");
                saveIntent.putExtra("phone",contactData.phoneNumber);
                saveIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                saveIntent.putExtra("notificationid", NOTIFICATION_ID_SHARE_CONTACT);

                PendingIntent pIntentDetail = TaskStackBuilder.create(this)
                        .addParentStack(ListRequestsActivity.class)
                        .addNextIntentWithParentStack(notificationIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


                Log.e("GCM Demo", "5");
                // Call and Save both use request code 0 but have different actions. Because
                // PendingIntent matching compares actions and ignores extras, they stay two
                // distinct PendingIntents, while FLAG_UPDATE_CURRENT refreshes the phone extra on
                // each new contact.
                PendingIntent callPendingIntent = PendingIntent.getService(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Log.e("GCM Demo", "6");
                PendingIntent savePendingIntent = PendingIntent.getService(this, 0, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Log.e("GCM Demo", "7");

                Log.e("GCM Demo","8");

                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // Tapping the body opens the contact details through pIntentDetail. The two
                // actions start the service directly without opening an activity.
                mBuilder = new NotificationCompat.Builder(this)
                        .setContentTitle(msg)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(request_text))
                        .setContentText(request_text)
                        .addAction(R.drawable.call_01, "Call", callPendingIntent)
                        .addAction(R.drawable.address_01, "Save", savePendingIntent)
                        .setAutoCancel(true)
                        .setContentIntent(pIntentDetail)
                        .setSound(alarmSound, AudioManager.STREAM_NOTIFICATION)
                        .setLights(Color.GREEN, 1000, 3000);
                Log.e("gcm","contact.requestText "+contactData.requestText);
                Log.e("gcm","msg "+msg);
                Log.e("gcm","contact.requestText "+contactData.requestText);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightGreen));
                    mBuilder.setSmallIcon(R.drawable.logo_144_purple_nobg);
                } else {
                    mBuilder.setSmallIcon(R.drawable.logo_144_white_purplebg);
                }

                // Uses the fixed id 2, so a newer shared contact replaces the previous one.
                mNotificationManager.notify(NOTIFICATION_ID_SHARE_CONTACT, mBuilder.build());
            }
            catch (Exception e)
            {
                // Any exception raised while building or posting this notification is logged and
                // swallowed, so onHandleIntent carries on.
                Log.e("gcm","exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Classifies a payload by which key it contains. A key counts when getString finds it present
     * and non-null. The keys are tried in the order responderName, phoneNumber, isClosed, and the
     * first match wins. For example, a payload holding both responderName and phoneNumber is
     * treated as TYPE_CONVERSATION.
     */
    private int getTypeOfResponse(String jsonString)
    {
        JSONObject jsonObject;
        int responseType = TYPE_UNKNOWN;

        try
        {
            // A string that is not a JSON object ends the check at once with TYPE_UNKNOWN.
            jsonObject = new JSONObject(jsonString);
            Log.e(LOG_TAG,"getTypeOfResponse "+jsonObject);
        }
        catch (JSONException e)
        {
            //Do nothing
            return responseType;
        }

        try
        {
            jsonObject.getString("responderName");
            return TYPE_CONVERSATION;
        }
        catch (JSONException e)
        {
            //Do nothing
        }

        try
        {
            jsonObject.getString("phoneNumber");
            return TYPE_SHARED_CONTACT;
        }
        catch (JSONException e)
        {
            //Do nothing
        }

        try
        {
            jsonObject.getString("isClosed");
            return TYPE_CLOSED_REQUEST_ATTRIBUTION;
        }
        catch (JSONException e)
        {
            //Do nothing
        }

        return responseType;
    }

    /**
     * Static helper for code that cancels a posted notification by id without an instance of this
     * service; it also overwrites the shared manager field.
     */
    public static void cancelNotification(Context ctx, int notifyId)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
        mNotificationManager.cancel(notifyId);
    }

    /**
     * Returns null only when the string does not parse as JSON. If a later key is missing, the
     * JSONException stops the assignments at that point and the partly filled object is still
     * returned. For example, a missing "senderId" leaves senderName, message, createdDt and
     * responseUserImage at their defaults.
     */
    private ConversationDetail getDataFromJSON(String jsonString)
    {
        JSONObject jsonObject;
        ConversationDetail convDetail = null;

        Log.e(LOG_TAG,"JSON in GCM Service : "+jsonString);

        try
        {
            jsonObject = new JSONObject(jsonString);
            convDetail = new ConversationDetail();
            convDetail.requestId = jsonObject.getLong("requestId");
            convDetail.requestText = jsonObject.getString("requestText");
            convDetail.ownerId = jsonObject.getLong("ownerId");
            convDetail.ownerName = jsonObject.getString("ownerName");
            convDetail.ownerImage = jsonObject.getString("ownerImage");
            convDetail.responderId = jsonObject.getLong("responderId");
            convDetail.responderName = jsonObject.getString("responderName");
            convDetail.senderId = jsonObject.getLong("senderId");
            convDetail.senderName = jsonObject.getString("senderName");
            convDetail.message = jsonObject.getString("message");
            convDetail.createdDt = jsonObject.getLong("createdDt");

            // The JSON key is "responderImage", but the value is stored in responseUserImage; this
            // is also the value getResponseUserImageFromJSON reads.
            convDetail.responseUserImage = jsonObject.getString("responderImage");

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return convDetail;
    }

    /**
     * Parses the string again just for the responder image, and returns null when the JSON is
     * invalid or the key is missing.
     */
    private String getResponseUserImageFromJSON(String jsonString)
    {
        JSONObject jsonObject;
        String strImage = null;

        Log.e(LOG_TAG, "JSON in GCM Service : " + jsonString);

        try
        {
            jsonObject = new JSONObject(jsonString);
            strImage = jsonObject.getString("responderImage");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return strImage;
    }

    /**
     * Maps the payload keys onto the model: "userId" and "userName" go to createdById and
     * createdBy, and "name" goes to contactName. As in the other parsers, a missing key leaves the
     * remaining fields unset.
     */
    private SharedContactData getContactFromJson(String jsonString)
    {
        JSONObject jsonObject;

        SharedContactData contactDetail = null;

        Log.e(LOG_TAG,"JSON in GCM Service : "+jsonString);

        try
        {
            jsonObject = new JSONObject(jsonString);
            contactDetail = new SharedContactData();
            contactDetail.requestId = jsonObject.getLong("requestId");
            contactDetail.requestText = jsonObject.getString("requestText");
            contactDetail.createdById = jsonObject.getLong("userId");
            contactDetail.createdBy = jsonObject.getString("userName");
            contactDetail.phoneNumber = jsonObject.getString("phoneNumber");
            contactDetail.contactName = jsonObject.getString("name");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return contactDetail;
    }

    /**
     * Reads the closed-request payload. Only invalid JSON yields null, and a missing key returns a
     * partly filled object.
     */
    private HelpRequestData getRequestFromJson(String jsonString)
    {
        JSONObject jsonObject;

        HelpRequestData requestDetail = null;

        Log.e(LOG_TAG,"JSON in GCM Service : "+jsonString);

        try
        {
            jsonObject = new JSONObject(jsonString);
            requestDetail = new HelpRequestData();
            requestDetail.serverId = jsonObject.getLong("serverId");
            requestDetail.helpText = jsonObject.getString("helpText");
            requestDetail.user = jsonObject.getString("user");
            requestDetail.userId = jsonObject.getLong("userId");
            requestDetail.imageUri = Uri.fromFile(new File(jsonObject.getString("userImage")));
            // Read as an int here, while getTypeOfResponse only checks that the key is present.
            requestDetail.isClosed = jsonObject.getInt("isClosed");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return requestDetail;
    }
}
