/*
 * Drives the conversation screens under Robolectric against a server that the test also talks to
 * directly. Each test signs fresh users in at the server and posts requests and messages there
 * through TestApp. It then signs one of them into the app, opens Chat from the request list, and
 * checks both what the lists show and what the server stored. The run suffix gives each run its
 * own users and request texts, so rows left by earlier runs never match. All waiting goes through
 * waitFor, which keeps running started services and the main looper until a check holds.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.ConversationActivity;
import com.aldelio.amulet.activity.ConversationDetailFragment;
import com.aldelio.amulet.activity.ConversationMasterFragment;
import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.UserPostSingleViewActivity;
import com.aldelio.amulet.activity.UserPostsActivity;
import com.aldelio.amulet.data.AmuletContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Conversations (jobs 33-35): open them from a request row, send a message, load the earlier ones. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private static final String HOST = "http://web.service-host.example/";
    /**
     * Base-36 form of the nanosecond clock, appended to user ids and request texts; for example
     * 1000000 becomes "lfls".
     */
    private final String run = Long.toString(System.nanoTime(), 36);

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    /** Job 33: the owner's Chat opens one header per responder, also for a responder whose first message arrives while it is open. */
    @Test
    public void ownerSeesOneConversationPerResponder() throws Exception {
        JSONObject owner = user("o", "Olga Owner");
        JSONObject asha = user("a", "Asha Responder");
        JSONObject ben = user("b", "Ben Responder");
        long request = TestApp.postRequest(owner.getString("sessionToken"), "Need a ladder " + run, "", "4");
        // The first responder writes before the app is signed in, so one header should already
        // exist when Chat opens.
        say(asha, request, owner, asha, "I have one");
        TestApp.signIn(owner.getString("serviceUserId"), "Olga Owner");

        ConversationActivity chat = openChat("Need a ladder " + run);
        assertTrue(chat.getFragmentManager().findFragmentById(R.id.container) instanceof ConversationMasterFragment);
        ListView list = (ListView) chat.findViewById(R.id.list_conversation);
        // The header list fills asynchronously, so poll for the name before counting rows.
        waitFor(() -> rows(list).contains("Asha Responder"));
        assertEquals(1, list.getAdapter().getCount());

        // The second responder's message, as the server lists it, becomes the payload of a
        // simulated push; two fields are added to it before it is sent.
        JSONObject push = say(ben, request, owner, ben, "Me too");
        push.put("ownerImage", "").put("requestText", "Need a ladder " + run);
        // Sent as an ordered broadcast with the GCM receive action while the header list is open;
        // the new header must appear without reopening the screen.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", push.toString()), null);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(rows(list).contains("Ben Responder"));

        // Position 1 is the header that the push added, and clicking it must replace the header
        // list with that thread.
        list.performItemClick(null, 1, 0);
        // Lets pending main-thread work, such as the fragment swap, finish before the container is
        // checked.
        TestApp.idle();
        assertTrue(chat.getFragmentManager().findFragmentById(R.id.container) instanceof ConversationDetailFragment);
        ListView thread = (ListView) chat.findViewById(R.id.list_conversation_details);
        waitFor(() -> rows(thread).contains("Me too"));
    }

    /** Job 34: a responder's Chat goes straight to the thread; a blank text sends nothing, a text is shown and uploaded. */
    @Test
    public void responderSendsAMessage() throws Exception {
        JSONObject owner = user("o", "Olga Owner");
        JSONObject asha = user("a", "Asha Responder");
        long request = TestApp.postRequest(owner.getString("sessionToken"), "Need a drill " + run, "", "4");
        TestApp.signIn(asha.getString("serviceUserId"), "Asha Responder");

        ConversationActivity chat = openChat("Need a drill " + run);
        // For a user who responded rather than owns the request, the container holds the thread
        // directly, with no header list.
        assertTrue(chat.getFragmentManager().findFragmentById(R.id.container) instanceof ConversationDetailFragment);
        // Nothing has been said yet, so there is nothing earlier to load.
        assertEquals(View.GONE, chat.findViewById(R.id.loadMore).getVisibility());
        ListView thread = (ListView) chat.findViewById(R.id.list_conversation_details);
        TextView text = (TextView) chat.findViewById(R.id.message_text);
        // First send with an empty text box.
        chat.findViewById(R.id.send_button).performClick();
        TestApp.runServices();
        // Services are run and a short pause given, so anything the blank send queued would show
        // up before the empty thread is asserted.
        Thread.sleep(50);
        assertEquals(0, thread.getAdapter().getCount());

        text.setText("Hi, happy to help");
        chat.findViewById(R.id.send_button).performClick();
        // Both the local row and the server copy must appear; the owner's session reads the server
        // copy.
        waitFor(() -> rows(thread).contains("Hi, happy to help") && messages(owner, request, owner, asha).length() == 1);
        // A successful send clears the text box.
        assertEquals("", text.getText().toString());
        JSONObject stored = messages(owner, request, owner, asha).getJSONObject(0);
        assertEquals("Hi, happy to help", stored.getString("message"));
        // The sender must be the responder's server id, taken from the login answer's userid.
        assertEquals(asha.getLong("userid"), stored.getLong("senderId"));
    }

    /** Job 35: the owner (through the list of conversations) and a responder each load the other's earlier messages. */
    @Test
    public void eachSideLoadsTheOthersMessages() throws Exception {
        JSONObject olga = user("o", "Olga Owner");
        JSONObject asha = user("a", "Asha Responder");
        long ladder = TestApp.postRequest(olga.getString("sessionToken"), "Need a ladder " + run, "", "4");
        say(asha, ladder, olga, asha, "I have one");
        long drill = TestApp.postRequest(asha.getString("sessionToken"), "Need a drill " + run, "", "4");
        // About 400 days back: 400 * 24 * 60 * 60 * 1000 = 34,560,000,000 ms, which is past int
        // range, hence the 400L.
        long yearAgo = System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000;
        // An old message, so the thread has to show it with a full date.
        say(olga, drill, asha, olga, "Take mine", yearAgo);
        say(asha, drill, asha, olga, "Thanks, when?");
        TestApp.signIn(olga.getString("serviceUserId"), "Olga Owner");

        ConversationActivity chat = openChat("Need a drill " + run);
        ListView thread = (ListView) chat.findViewById(R.id.list_conversation_details);
        // The signed-in user only responded to this request, so Chat opens the thread at once,
        // with earlier messages behind load more.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.loadMore).getVisibility());
        chat.findViewById(R.id.loadMore).performClick();
        waitFor(() -> rows(thread).contains("Thanks, when?"));
        assertTrue(rows(thread).contains("Take mine"));
        // The year-old message is expected dated as month, day and year in the default locale.
        assertTrue(rows(thread).contains(new SimpleDateFormat("MMM d, yyyy").format(new Date(yearAgo))));
        // Once everything earlier is loaded, the control hides.
        assertEquals(View.GONE, chat.findViewById(R.id.loadMore).getVisibility());

        // The signed-in user owns this request, so Chat opens on the list of headers.
        chat = openChat("Need a ladder " + run);
        ListView list = (ListView) chat.findViewById(R.id.list_conversation);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        TestApp.idle();
        ListView ownerThread = (ListView) chat.findViewById(R.id.list_conversation_details);
        // The owner's thread opens empty, and the responder's message arrives only through load
        // more.
        assertEquals(0, ownerThread.getAdapter().getCount());
        chat.findViewById(R.id.loadMore).performClick();
        waitFor(() -> rows(ownerThread).contains("I have one"));
        ((TextView) chat.findViewById(R.id.message_text)).setText("Great, bring it over");
        chat.findViewById(R.id.send_button).performClick();
        // Checked through the responder's session, so the owner's reply must have reached the
        // other side.
        waitFor(() -> messages(asha, ladder, olga, asha).length() == 2);
        assertEquals("Great, bring it over", messages(asha, ladder, olga, asha).getJSONObject(1).getString("message"));
    }

    /** Job 35: the thread is left before the earlier messages come; they show when it is opened again. */
    @Test
    public void earlierMessagesKeptWhenTheThreadIsLeftFirst() throws Exception {
        JSONObject olga = user("o", "Olga Owner");
        JSONObject asha = user("a", "Asha Responder");
        long drill = TestApp.postRequest(asha.getString("sessionToken"), "Need a drill " + run, "", "4");
        say(asha, drill, asha, olga, "Thanks, when?");
        TestApp.signIn(olga.getString("serviceUserId"), "Olga Owner");

        // The controller is kept so the screen can be paused, stopped and destroyed right after
        // load more, without waiting for the answer.
        ActivityController<ConversationActivity> left = Robolectric.buildActivity(ConversationActivity.class,
                chatIntent("Need a drill " + run)).setup();
        left.get().findViewById(R.id.loadMore).performClick();
        left.pause().stop().destroy();
        // A fresh screen on the same request must still show the messages fetched for the
        // destroyed one.
        ListView thread = (ListView) openChat("Need a drill " + run).findViewById(R.id.list_conversation_details);
        waitFor(() -> rows(thread).contains("Thanks, when?"));
    }

    /** Job 34's rule: a conversation opened from a closed request (My Requests, the request's Chat) has no send bar. */
    @Test
    public void closedRequestHidesTheSendBar() throws Exception {
        JSONObject owner = user("o", "Olga Owner");
        JSONObject asha = user("a", "Asha Responder");
        long request = TestApp.postRequest(owner.getString("sessionToken"), "Need a saw " + run, "", "4");
        say(asha, request, owner, asha, "I can lend one");
        // Closes the request at the server through the syncRequest action with isClosed=1, naming
        // the responder in whoHelped.
        TestApp.call(HOST + "requestHelp", "sessionToken=" + owner.getString("sessionToken") + "&action=syncRequest&serverId="
                + request + "&userId=" + owner.getLong("userid") + "&isClosed=1&whoHelped=" + asha.getLong("userid"));
        TestApp.signIn(owner.getString("serviceUserId"), "Olga Owner");

        // The request list is opened only so the app stores the closed request locally; the wait
        // on the stored count makes sure it is there before My Requests opens.
        Robolectric.buildActivity(ListRequestsActivity.class).setup();
        waitFor(() -> stored("Need a saw " + run) == 1);
        UserPostsActivity mine = Robolectric.buildActivity(UserPostsActivity.class).setup().get();
        ListView posts = (ListView) mine.findViewById(R.id.list_view_all_posts);
        waitFor(() -> rows(posts).contains("Need a saw " + run));
        // The owner was created in this run and posted only this request, so position 0 is the
        // closed one.
        posts.performItemClick(null, 0, 0);
        // Each screen is built from the intent the previous one started, along the path a user
        // would tap.
        UserPostSingleViewActivity single = Robolectric.buildActivity(UserPostSingleViewActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        single.findViewById(R.id.image_action_1).performClick();
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(single).getNextStartedActivity()).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.list_conversation);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        TestApp.idle();
        // Reached from a closed request, the thread must keep lll2 gone.
        assertEquals(View.GONE, chat.findViewById(R.id.lll2).getVisibility());
    }

    // ---- helpers

    /** Signs the test's users in at the server (not in the app) and returns the answer. */
    private JSONObject user(String who, String name) throws Exception {
        // The prefix and run suffix make new server users each run; for example "o" gives
        // "conv-o-" followed by the run text.
        String id = "conv-" + who + "-" + run;
        // The id is kept with the answer as serviceUserId, which TestApp.signIn later needs.
        return new JSONObject(TestApp.login(id, name)).put("serviceUserId", id);
    }

    /** Another party's message, sent to the server the way the app uploads one; returns it as the server lists it. */
    private JSONObject say(JSONObject sender, long request, JSONObject owner, JSONObject responder, String text) throws Exception {
        return say(sender, request, owner, responder, text, System.currentTimeMillis());
    }

    /** The same message, sent at this time. */
    private JSONObject say(JSONObject sender, long request, JSONObject owner, JSONObject responder, String text,
            long sentAt) throws Exception {
        // responseMessageId is always sent as 1. Names and text are URL-encoded for the form body,
        // so a space becomes "+".
        TestApp.call(HOST + "converse/message", "sessionToken=" + sender.getString("sessionToken")
                + "&responseMessageId=1&senderId=" + sender.getLong("userid")
                + "&senderName=" + URLEncoder.encode(sender.getString("name"), "UTF-8")
                + "&message=" + URLEncoder.encode(text, "UTF-8") + "&createdDt=" + sentAt
                + "&requestId=" + request + "&ownerId=" + owner.getLong("userid") + "&ownerName="
                + URLEncoder.encode(owner.getString("name"), "UTF-8") + "&responderId=" + responder.getLong("userid")
                + "&responderName=" + URLEncoder.encode(responder.getString("name"), "UTF-8"));
        // Takes the last listed message as the one just sent, relying on the server listing a
        // conversation's messages in the order they were sent.
        JSONArray all = messages(sender, request, owner, responder);
        return all.getJSONObject(all.length() - 1);
    }

    private JSONArray messages(JSONObject viewer, long request, JSONObject owner, JSONObject responder) throws Exception {
        // A conversation is picked out by request, owner and responder, and read with the viewer's
        // session.
        return new JSONObject(TestApp.call(HOST + "converse/allMessages?sessionToken=" + viewer.getString("sessionToken")
                + "&requestId=" + request + "&ownerUserId=" + owner.getLong("userid") + "&responseUserId="
                + responder.getLong("userid"), null)).getJSONArray("data");
    }

    /** Opens the request list as the app does, waits for the request's row and clicks its Chat action. */
    private ConversationActivity openChat(String request) throws Exception {
        // Each call builds a new request list and a new conversation screen; earlier screens are
        // left as they are.
        return Robolectric.buildActivity(ConversationActivity.class, chatIntent(request)).setup().get();
    }

    /** The intent of the Chat action of the request's row in the request list. */
    private Intent chatIntent(String request) throws Exception {
        ListRequestsActivity home = Robolectric.buildActivity(ListRequestsActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list_view_all_posts);
        // A one-element array lets the lambda hand the matched row out.
        View[] row = new View[1];
        waitFor(() -> {
            // Stops before the footer positions at the end; with 5 entries and 1 footer it checks
            // positions 0 to 3.
            for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                // Rows are inflated anew rather than read from the screen, so requests scrolled
                // out of view are found too.
                View v = list.getAdapter().getView(i, null, list);
                if (((TextView) v.findViewById(R.id.text_request)).getText().toString().equals(request)) {
                    row[0] = v;
                    return true;
                }
            }
            return false;
        });
        // The row's first action icon is Chat, and the intent it starts is what this helper
        // returns.
        row[0].findViewById(R.id.image_action_1).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The requests the app has stored, which My Requests reads when it opens. */
    private static int stored(String request) {
        // try-with-resources closes the cursor even if counting throws.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AmuletContract.UserPostEntry.CONTENT_URI,
                null, "request = ?", new String[]{request}, null)) {
            return c.getCount();
        }
    }

    /** The text of every row of a list, as the user sees it. */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (View v : TestApp.views(adapter.getView(i, null, list))) {
                // Hidden text views are skipped, so a test matches only what the user would see.
                if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                    text.append(((TextView) v).getText()).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** Does the host's part (the services the app started, the main looper) until the condition holds. */
    private static void waitFor(TestApp.Check done) throws Exception {
        // Passes TestApp.waitFor a limit of 20000 and runServices as the work done between checks.
        TestApp.waitFor(20000, TestApp::runServices, done);
    }
}
