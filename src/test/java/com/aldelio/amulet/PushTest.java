/*
 * Drives the app's push handling under Robolectric against an in-process server that keeps its
 * state across tests. Each test signs users in through TestApp and builds server state with form
 * calls. It then feeds a payload to the app as the GCM receive broadcast, runs by hand the intent
 * service that broadcast starts, and inspects the shadow NotificationManager. Notifications are
 * looked up by the fixed ids on GcmIntentService, so a later push of the same kind replaces the
 * earlier one. Notification actions are PendingIntents: the test either runs the service they
 * start or reads back the intents they saved.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.ConversationActivity;
import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.NotificationActivity;
import com.aldelio.amulet.activity.ReferContactActivity;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.service.CancelNotificationService;
import com.aldelio.amulet.service.GcmIntentService;
import com.aldelio.amulet.service.ShareContactActionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Push: GCM registration at the server, the three pushes the server's data makes, OneSignal engagement tags. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    /**
     * Shadowed by Robolectric, so every notification the app posts can be read back by id.
     */
    private NotificationManager notifications;
    /**
     * Base-36 text of nanoTime, appended to every sign-in name so each test's accounts are
     * distinct on the shared server.
     */
    private String run;

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        run = Long.toString(System.nanoTime(), 36);
    }

    /** Job 39: the request list registers the device at the server; a stored id is kept until the app version changes. */
    @Test
    public void requestListRegistersForPushAtServer() throws Exception {
        // signIn returns the account as a JSON string, and its userid is the key the server files
        // registrations under.
        long me = new JSONObject(TestApp.signIn("push-reg-" + run, "Asha Rao")).getLong("userid");
        // The prefs file where the app keeps registration_id and appVersion; the misspelt name
        // must match the app's exactly.
        SharedPreferences gcm = app.getSharedPreferences("GcmRegisterationHandler", Context.MODE_PRIVATE);

        Robolectric.buildActivity(ListRequestsActivity.class).setup();
        // Polls for up to ten seconds until both the server holds a registration for this user and
        // the device has stored its id.
        TestApp.waitFor(10000, () -> server.AmuletServer.registration(me) != null && gcm.contains("registration_id"));
        String regId = gcm.getString("registration_id", null);
        assertEquals(regId, server.AmuletServer.registration(me));

        // A second launch with a stored id and an unchanged version must not register again, so
        // after a pause and a looper drain the server still holds the first id.
        Robolectric.buildActivity(ListRequestsActivity.class).setup();
        Thread.sleep(1000);
        TestApp.idle();
        assertEquals(regId, server.AmuletServer.registration(me));

        // Setting appVersion to -7 makes the stored id look stale for the running build, so the
        // next launch registers again and the server's id changes.
        gcm.edit().putInt("appVersion", -7).commit();
        Robolectric.buildActivity(ListRequestsActivity.class).setup();
        TestApp.waitFor(10000, () -> !regId.equals(server.AmuletServer.registration(me)));
        assertEquals(gcm.getString("registration_id", null), server.AmuletServer.registration(me));
        assertEquals("", server.AmuletServer.plainTokenRequests());
    }

    /** Job 39: a registration the server refuses (a user it does not know) is shown as failed and not stored. */
    @Test
    public void refusedRegistrationIsNotStored() throws Exception {
        // A real login, but with the userid swapped for -5, which the server has no account for;
        // saving it makes it the device's user.
        String json = new JSONObject(TestApp.login("push-refused-" + run, "Asha Rao")).put("userid", -5).toString();
        AmuletUserHelper.getInstance().saveUserToPreferences(app, json);
        TestApp.freshInstall();
        Robolectric.buildActivity(ListRequestsActivity.class).setup();
        // The toast text is matched exactly, including its trailing space.
        TestApp.waitFor(10000, () -> ShadowToast.showedToast("There is some problem and it is not your fault. "));
        assertFalse(app.getSharedPreferences("GcmRegisterationHandler", Context.MODE_PRIVATE).contains("registration_id"));
    }

    /** Job 40: a message pushed to the request's owner is stored and notified; Dismiss clears it, Reply opens the thread. */
    @Test
    public void chatPushIsStoredAndNotifiedWithReplyAndDismiss() throws Exception {
        // The helper signs in before the owner, so the owner is the last account signed in here.
        JSONObject helper = new JSONObject(TestApp.signIn("push-chat-b-" + run, "Ravi Kumar"));
        JSONObject owner = new JSONObject(TestApp.signIn("push-chat-a-" + run, "Asha Rao"));
        long request = TestApp.postRequest(owner.getString("sessionToken"), "Need a ride to the clinic on Monday", "", "3~");
        // The helper sends a message on the owner's request, acting as its responder.
        call("POST", "/converse/message", "sessionToken", helper.getString("sessionToken"), "requestId", "" + request,
                "responderId", helper.getString("userid"), "message", "I can drive you at 5");
        // Fetches the thread as the owner, and its first message becomes the push payload, so the
        // push has the same fields the server lists.
        JSONObject message = call("GET", "/converse/allMessages", "sessionToken", owner.getString("sessionToken"),
                "requestId", "" + request, "ownerUserId", owner.getString("userid"),
                "responseUserId", helper.getString("userid")).getJSONArray("data").getJSONObject(0);

        // ownerImage is added to the listed message before it is pushed.
        push(message.put("ownerImage", owner.getString("imageUrl")).toString());

        Notification shown = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID_MESSAGE);
        // The title is the sender's name plus "messaged on", and the text is the request's own
        // text.
        assertEquals("Ravi Kumar messaged on", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Need a ride to the clinic on Monday", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Reply", shown.actions[0].title);
        assertEquals("Dismiss", shown.actions[1].title);

        // Dismiss starts CancelNotificationService; Robolectric does not run started services, so
        // the test runs it by hand and then expects the message notification gone.
        shown.actions[1].actionIntent.send();
        TestApp.runNextService(CancelNotificationService.class);
        assertNull(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID_MESSAGE));

        // Reply is still sent after the dismissal, so its PendingIntent must stay usable once the
        // notification is cancelled.
        Intent reply = opened(shown.actions[0].actionIntent);
        assertEquals(ConversationActivity.class.getName(), reply.getComponent().getClassName());
        ConversationActivity thread = Robolectric.buildActivity(ConversationActivity.class, reply).setup().get();
        ListView list = (ListView) thread.findViewById(R.id.list_conversation_details);
        // The thread loads in the background, so the test waits until the list holds exactly the
        // one message.
        TestApp.waitFor(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(hasText(list.getAdapter().getView(0, null, list), "I can drive you at 5"));
    }

    /** Job 41: a contact shared on the owner's request is notified; Call dials it, Save opens the contact editor. */
    @Test
    public void sharedContactPushOffersCallAndSave() throws Exception {
        JSONObject helper = new JSONObject(TestApp.signIn("push-contact-b-" + run, "Ravi Kumar"));
        JSONObject owner = new JSONObject(TestApp.signIn("push-contact-a-" + run, "Asha Rao"));
        long request = TestApp.postRequest(owner.getString("sessionToken"),
                "Looking for a physiotherapist near Kothrud for my father", "", "3~");
        // The helper shares a contact on the owner's request through the /response call's
        // shareContact action.
        call("POST", "/response", "sessionToken", helper.getString("sessionToken"), "requestId", "" + request,
                "action", "shareContact", "name", "Dr Mehta", "phoneNumber", "5550100777", "email", "", "serviceType", "2");
        JSONObject contact = call("GET", "/response", "sessionToken", owner.getString("sessionToken"),
                "requestId", "" + request).getJSONArray("data").getJSONObject(0);
        // The push needs the request's text, which the test copies from helpText in the owner's
        // listing of the request.
        contact.put("requestText", requestSeenBy(owner, request).getString("helpText"));

        push(contact.toString());

        Notification shown = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID_SHARE_CONTACT);
        assertEquals("Ravi Kumar has shared a contact", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text is the request cut to its first 50 characters plus "...", a newline, then
        // name:phone. Here "Looking for a physiotherapist near Kothrud for my " is exactly 50
        // characters.
        assertEquals("Looking for a physiotherapist near Kothrud for my ...\nDr Mehta:5550100777",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens ReferContactActivity with both the request id and the
        // sharing user's id.
        Intent detail = opened(shown.contentIntent);
        assertEquals(ReferContactActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(request, detail.getLongExtra(ReferContactActivity.EXTRA_REQUEST_ID, -1));
        assertEquals(helper.getLong("userid"), detail.getLongExtra(ReferContactActivity.EXTRA_USER_ID, -1));

        assertEquals("Call", shown.actions[0].title);
        // Call starts ShareContactActionService, which dials the number with ACTION_CALL and
        // cancels the contact notification.
        shown.actions[0].actionIntent.send();
        TestApp.runNextService(ShareContactActionService.class);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550100777", dial.getDataString());
        assertNull(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID_SHARE_CONTACT));

        assertEquals("Save", shown.actions[1].title);
        // Save is sent from the same notification after Call has cancelled it, and opens the
        // add-or-show contact screen for the tel: number.
        shown.actions[1].actionIntent.send();
        TestApp.runNextService(ShareContactActionService.class);
        Intent save = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
        assertEquals("tel:5550100777", save.getDataString());
    }

    /** Jobs 40 and 41: after a second push of a kind, the notification's Reply and tap open what that push shows. */
    @Test
    public void secondPushOpensItsOwnConversationAndRequest() throws Exception {
        TestApp.signIn("push-two-" + run, "Asha Rao");
        // Two rounds, with senders 2 then 3. Each round pushes one chat and one shared contact;
        // the contact's requestId is 5 + sender, so 7 then 8.
        for (long sender = 2; sender <= 3; sender++) {
            push(new JSONObject().put("requestId", 5).put("requestText", "Need a ride").put("ownerId", 1)
                    .put("ownerName", "Asha Rao").put("ownerImage", "").put("responderId", sender)
                    .put("responderName", "Helper " + sender).put("senderId", sender).put("senderName", "Helper " + sender)
                    .put("message", "hi").put("createdDt", 1).put("responderImage", "").toString());
            // A shared-contact payload uses userId and userName where a chat uses senderId and
            // senderName; the phone numbers come out as 5550102 and 5550103.
            push(new JSONObject().put("requestId", 5 + sender).put("requestText", "Need a doctor").put("userId", sender)
                    .put("userName", "Helper " + sender).put("phoneNumber", "555010" + sender).put("name", "Dr Mehta").toString());
        }
        // The same ids are reused, so only the second round's notifications remain. Reply must
        // carry responder 3 and the tap must carry request 8, not the first round's values.
        Notification chat = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID_MESSAGE);
        assertEquals("Helper 3 messaged on", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, opened(chat.actions[0].actionIntent)
                .getLongExtra("com.aldelio.amulet.service.extra.RESPONSE_USER_ID", -1));
        Notification contact = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID_SHARE_CONTACT);
        assertEquals(8, opened(contact.contentIntent).getLongExtra(ReferContactActivity.EXTRA_REQUEST_ID, -1));
    }

    /** Job 42: the helper named when the owner closes a request is thanked; the notification opens the notifications. */
    @Test
    public void closedRequestPushThanksTheHelper() throws Exception {
        JSONObject owner = new JSONObject(TestApp.signIn("push-close-a-" + run, "Asha Rao"));
        // The helper signs in last, so the thank-you lands on the helper's device.
        JSONObject helper = new JSONObject(TestApp.signIn("push-close-b-" + run, "Ravi Kumar"));
        long request = TestApp.postRequest(owner.getString("sessionToken"),
                "Need two units of O negative blood at Ruby Hall today", "", "3~");
        call("POST", "/converse/message", "sessionToken", helper.getString("sessionToken"), "requestId", "" + request,
                "responderId", helper.getString("userid"), "message", "I am O negative, on my way");
        // The owner closes the request through syncRequest, naming the helper in whoHelped.
        call("POST", "/requestHelp", "sessionToken", owner.getString("sessionToken"), "action", "syncRequest",
                "serverId", "" + request, "isClosed", "1", "isDeleted", "0", "whoHelped", helper.getString("userid"));
        // The request as the helper sees it is pushed whole, with isClosed set to 1.
        JSONObject closed = requestSeenBy(helper, request);
        assertEquals(1, closed.getInt("isClosed"));

        push(closed.toString());

        // The thank-you is posted under the TYPE_CLOSED_REQUEST_ATTRIBUTION constant, used here as
        // its notification id.
        Notification shown = shadowOf(notifications).getNotification(GcmIntentService.TYPE_CLOSED_REQUEST_ATTRIBUTION);
        assertNotNull("the thank-you is posted", shown);
        // The owner's name is followed by the request cut to 50 characters plus "...": "Need two
        // units of O negative blood at Ruby Hall to" is exactly 50 characters.
        assertEquals("Thank you for helping Asha Rao with \"Need two units of O negative blood at Ruby Hall to...\". "
                + "It has been closed successfully.", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationActivity.class.getName(), opened(shown.contentIntent).getComponent().getClassName());
    }

    /** The checks the pushes rest on: other GCM message types, text that is no JSON and JSON of no known kind show nothing. */
    @Test
    public void unreadablePushesAreIgnored() throws Exception {
        TestApp.signIn("push-odd-" + run, "Asha Rao");
        // A payload that would pass as a chat message; it must still show nothing, because it
        // arrives under another message type.
        JSONObject chat = new JSONObject().put("requestId", 5).put("requestText", "x").put("ownerId", 1)
                .put("ownerName", "A").put("ownerImage", "").put("responderId", 2).put("responderName", "B")
                .put("senderId", 2).put("senderName", "B").put("message", "hi").put("createdDt", 1).put("responderImage", "");
        // Sent directly, without push(), so it can carry message_type=deleted_messages.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", chat.toString()).putExtra("message_type", "deleted_messages"), null);
        TestApp.idle();
        TestApp.runNextService(null);
        push("not json");
        // Valid JSON, but with neither the chat fields nor the shared-contact fields.
        push(new JSONObject().put("requestId", 5).put("helpText", "x").toString());
        // None of the three deliveries may have left a notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Jobs 1 and 43: the app seeds the engagement tags once; sharing a request from the list tags the action and its day. */
    @Test
    public void engagementTagsAreSeededOnceAndActionsTagged() throws Exception {
        JSONObject owner = new JSONObject(TestApp.signIn("push-tags-a-" + run, "Asha Rao"));
        TestApp.signIn("push-tags-b-" + run, "Ravi Kumar");
        TestApp.postRequest(owner.getString("sessionToken"), "Need someone to walk my dog this week", "", "3~");
        TestApp.idle();
        // The seeded values are all strings: three "false" flags and a fixed start date of
        // 20150101 in yyyyMMdd form.
        JSONObject tags = tags();
        assertEquals("false", tags.getString("phone_verified"));
        assertEquals("false", tags.getString("request_posted"));
        assertEquals("false", tags.getString("action_performed"));
        assertEquals("20150101", tags.getString("action_performed_datetime"));

        ListRequestsActivity list = Robolectric.buildActivity(ListRequestsActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_view_all_posts);
        // Services are run inside the wait because the list loads through them. The adapter's
        // count includes the footer, so the wait ends once at least one real row is present.
        TestApp.waitFor(10000, () -> {
            TestApp.runServices();
            return rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getFooterViewsCount();
        });
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(hasText(row, "Need someone to walk my dog this week"));
        // The row's first action is share, which starts an ACTION_SEND chooser and must tag
        // action_performed as Broadcast with today's yyyyMMdd date.
        row.findViewById(R.id.image_action_1).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(list).getNextStartedActivity().getAction());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals("Broadcast", tags().getString("action_performed"));
        assertEquals(today, tags().getString("action_performed_datetime"));

        ((AmuletApp) app).onCreate();
        // Running the app's onCreate again after a tag has changed must not reseed the tags, so
        // Broadcast and today's date survive.
        TestApp.idle();
        assertEquals("Broadcast", tags().getString("action_performed"));
        assertEquals(today, tags().getString("action_performed_datetime"));
    }

    // ---- helpers

    private JSONObject tags() throws Exception {
        // OneSignal keeps its tags as one JSON string under "tags"; "{}" stands in when none are
        // stored yet.
        return new JSONObject(app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).getString("tags", "{}"));
    }

    /** The host's part of a GCM push: the receive broadcast to the app's receiver, then the service it starts. */
    private void push(String message) throws Exception {
        // The null permission lets any receiver get the broadcast. Idling runs the app's receiver,
        // and then the GcmIntentService it started is run by hand.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message), null);
        TestApp.idle();
        TestApp.runNextService(GcmIntentService.class);
    }

    /** Sends a notification's PendingIntent and returns the screen it opens (the last of its back stack). */
    private Intent opened(PendingIntent pending) throws Exception {
        pending.send();
        TestApp.idle();
        // For a PendingIntent built from several activities, the saved intents are the whole back
        // stack, and the last of them is the screen the user sees.
        Intent[] stack = shadowOf(pending).getSavedIntents();
        return stack[stack.length - 1];
    }

    /**
     * Walks every descendant view and needs an exact text match in some TextView.
     */
    private static boolean hasText(View view, String text) {
        return TestApp.views(view).stream()
                .anyMatch(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The request as the server lists it to this user. */
    private static JSONObject requestSeenBy(JSONObject user, long request) throws Exception {
        // Only the first 50 requests are searched; a request beyond them fails the test as not
        // listed.
        JSONArray data = call("GET", "/getRequests", "sessionToken", user.getString("sessionToken"),
                "startIndex", "0", "offset", "50").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getLong("serverId") == request) {
                return data.getJSONObject(i);
            }
        }
        throw new AssertionError("request " + request + " not listed");
    }

    /** One call to the server replacement, as form fields (POST) or query (GET). */
    private static JSONObject call(String method, String path, String... fields) throws Exception {
        // Fields come in name/value pairs, so an odd count throws on fields[i + 1]. Values are
        // URL-encoded, so ("a","1 2","b","x") becomes a=1+2&b=x.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // GET puts the form in the query and sends no body; any other method posts the form as the
        // body.
        boolean get = "GET".equals(method);
        return new JSONObject(TestApp.call("http://web.service-host.example" + path + (get ? "?" + form : ""),
                get ? null : form.toString()));
    }
}
