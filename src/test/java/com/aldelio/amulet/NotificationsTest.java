/*
 * Checks the notifications screen against a live test server. Users are signed in through TestApp,
 * and notifications are produced by posting messages and shared contacts as form calls. The
 * screens are built with Robolectric and polled with TestApp.waitFor until their data arrives. The
 * row and rowText helpers scroll the RecyclerView to a position and idle, so that position gets a
 * bound view holder. The unread helper counts unread flags on one server page, to confirm that
 * opening a row marks it read on the server.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldelio.amulet.activity.ConversationActivity;
import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.NotificationActivity;
import com.aldelio.amulet.activity.NotificationFragment;
import com.aldelio.amulet.activity.ReferContactActivity;
import com.aldelio.amulet.activity.ShareContactListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notifications screen: the list with its pages, opening one (marked read, its target), the badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Base for every direct server call in post and unread; the path and the sessionToken query
     * are appended to it.
     */
    private static final String HOST = "http://web.service-host.example";

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    /** Job 36-37: a request owner with 12 notifications from two users: badge, two pages, open one of each kind. */
    @Test
    public void ownerSeesPagesOpensAndMarksRead() throws Exception {
        String id = "n" + System.nanoTime();
        JSONObject ann = new JSONObject(TestApp.signIn(id + "a", "Ann Responder"));
        JSONObject bob = new JSONObject(TestApp.signIn(id + "b", "Bob Sharer"));
        // The owner signs in last, so the list and notification screens below are shown for the
        // owner.
        JSONObject owner = new JSONObject(TestApp.signIn(id + "o", "Olga Owner"));
        long request = TestApp.postRequest(owner.getString("sessionToken"), "Need a ride", "", "1~4~");
        // Six rounds give 6 messages from Ann and 6 shared contacts from Bob: 12 notifications for
        // the owner, which is the badge count and item count checked below.
        for (int i = 0; i < 6; i++) {
            post(ann, "/converse/message", "requestId=" + request + "&responderId=" + ann.getLong("userid")
                    + "&message=I can drive " + i);
            post(bob, "/response", "action=shareContact&requestId=" + request + "&name=Driver " + i
                    + "&phoneNumber=555010" + i + "&email=&serviceType=2");
        }

        ListRequestsActivity list = Robolectric.buildActivity(ListRequestsActivity.class).setup().get();
        // Runs only the LOADING_DATA services the list started, which also fetch the notification
        // count for the badge.
        TestApp.runServices(started -> started.getAction().endsWith("LOADING_DATA"));
        TextView badge = (TextView) list.findViewById(R.id.txt_notif_count);
        TestApp.waitFor(10000, () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("12", badge.getText().toString());

        list.findViewById(R.id.ic_notif).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.rv_notification);
        // 12 items means the adapter has loaded past its first page, so both pages are in.
        TestApp.waitFor(10000, () -> rv.getAdapter().getItemCount() == 12);

        // Newest first: Bob's share was the last post of the loop, so it is row 0, and Ann's last
        // message is row 1.
        assertEquals("Bob Sharer has shared a contact on your request \"Need a ride\"", rowText(rv, 0));
        assertEquals("Ann Responder has sent you a message on \"Need a ride\"", rowText(rv, 1));
        // An unread row is shown activated; after the click below, the same row must no longer be.
        assertTrue(row(rv, 1).isActivated());

        row(rv, 1).performClick();
        Intent chat = TestApp.nextStarted(screen, 5000);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(request, chat.getLongExtra(ConversationActivity.EXTRA_REQUEST_ID, -1));
        assertEquals(owner.getLong("userid"), chat.getLongExtra(ConversationActivity.EXTRA_OWNER_ID, -1));
        assertEquals(ann.getLong("userid"), chat.getLongExtra(ConversationActivity.EXTRA_RESPONSE_USER_ID, -1));
        // The response is still open, so the closed flag is passed as the string "0", not as a
        // number.
        assertEquals("0", chat.getStringExtra(ConversationActivity.EXTRA_RESPONSE_IS_CLOSED));
        assertFalse(row(rv, 1).isActivated());
        // The read mark reaches the server later, so the count is polled: 12 minus this row gives
        // 11, and opening the share row below brings it to 10.
        TestApp.waitFor(10000, () -> unread(owner) == 11);

        row(rv, 0).performClick();
        Intent refer = TestApp.nextStarted(screen, 5000);
        assertEquals(request, refer.getLongExtra(ReferContactActivity.EXTRA_REQUEST_ID, -1));
        assertEquals(bob.getLong("userid"), refer.getLongExtra(ReferContactActivity.EXTRA_USER_ID, -1));
        Activity contacts = Robolectric.buildActivity(ReferContactActivity.class, refer).setup().get();
        // A shared-contact notification opens ReferContactActivity, whose container must hold the
        // contact list fragment.
        assertTrue(contacts.getFragmentManager().findFragmentById(R.id.container) instanceof ShareContactListFragment);
        TestApp.waitFor(10000, () -> unread(owner) == 10);
    }

    /** The helper's side: a refresh keeps the pages, a thank-you only marks read, a closed request's chat has no reply bar. */
    @Test
    public void helperRefreshesAndOpensOnClosedRequest() throws Exception {
        String id = "h" + System.nanoTime();
        JSONObject owner = new JSONObject(TestApp.signIn(id + "o", "Olga Owner"));
        JSONObject helper = new JSONObject(TestApp.signIn(id + "h", "Hari Helper"));
        // 11 messages plus the thank-you from the close below make 12 notifications for the
        // helper.
        long request = messaged(owner, helper, "Need blood", 11);
        // Closing with whoHelped set to the helper produces the thank-you notification that ends
        // up as row 0.
        post(owner, "/requestHelp", "action=syncRequest&serverId=" + request + "&isClosed=1&whoHelped=" + helper.getLong("userid"));

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.rv_notification);
        TestApp.waitFor(10000, () -> rv.getAdapter().getItemCount() == 12);
        NotificationFragment fragment = (NotificationFragment) screen.getFragmentManager().findFragmentById(R.id.container);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout);
        // A refresh reloads only the first page, 10 items. Scrolling to the last loaded row,
        // position 9, then fetches the next page, back up to 12.
        fragment.onRefresh();
        TestApp.waitFor(10000, () -> !refresh.isRefreshing());
        assertEquals(10, rv.getAdapter().getItemCount());
        rv.scrollToPosition(9);
        TestApp.waitFor(10000, () -> rv.getAdapter().getItemCount() == 12);

        assertEquals("Olga Owner has thanked you for your help on request \"Need blood\"", rowText(rv, 0));
        // A thank-you row only marks itself read: unread drops to 11 and no activity is started.
        row(rv, 0).performClick();
        TestApp.waitFor(10000, () -> unread(helper) == 11);
        assertNull(shadowOf(screen).getNextStartedActivity());

        row(rv, 1).performClick();
        Intent chat = TestApp.nextStarted(screen, 5000);
        assertEquals(owner.getLong("userid"), chat.getLongExtra(ConversationActivity.EXTRA_OWNER_ID, -1));
        assertEquals(helper.getLong("userid"), chat.getLongExtra(ConversationActivity.EXTRA_RESPONSE_USER_ID, -1));
        Activity conversation = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        // The request is closed, so the conversation hides its reply bar, the view lll2.
        assertEquals(View.GONE, conversation.findViewById(R.id.lll2).getVisibility());
    }

    /** Each older page starts where the list held so far ends, so a third page shows the rest. */
    @Test
    public void thirdPageShowsTheOldestNotifications() throws Exception {
        String id = "p" + System.nanoTime();
        JSONObject owner = new JSONObject(TestApp.signIn(id + "o", "Olga Owner"));
        JSONObject helper = new JSONObject(TestApp.signIn(id + "h", "Hari Helper"));
        // At 10 items per page, 25 notifications need a third page.
        messaged(owner, helper, "Need a lift", 25);

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.rv_notification);
        // Each poll scrolls to the current last item and idles, so the next older page is
        // requested. The count reaches exactly 25 only if every page starts where the list held so
        // far ends.
        TestApp.waitFor(10000, () -> {
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            TestApp.idle();
        }, () -> rv.getAdapter().getItemCount() == 25);
    }

    // ---- helpers

    private static String rowText(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.txt_content)).getText().toString();
    }

    private static View row(RecyclerView rv, int position) {
        // The scroll and idle make the RecyclerView lay out and bind this position; without them
        // an off-screen position has no holder and the assert fails.
        rv.scrollToPosition(position);
        TestApp.idle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static int unread(JSONObject user) throws Exception {
        // One page of up to 100 items, starting at index 0, covers every notification these tests
        // create, so counting there gives the user's unread total.
        JSONArray all = new JSONObject(TestApp.call(HOST + "/notifications/list?pageSize=100&lastInd=0&direction=1&sessionToken="
                + user.getString("sessionToken"), null)).getJSONArray("dataList");
        int unread = 0;
        for (int i = 0; i < all.length(); i++) {
            // Each item whose isRead flag is false adds one.
            unread += all.getJSONObject(i).getBoolean("isRead") ? 0 : 1;
        }
        return unread;
    }

    /** Posts the owner's request and that many messages from the owner to the helper on it; returns its id. */
    private static long messaged(JSONObject owner, JSONObject helper, String text, int count) throws Exception {
        long request = TestApp.postRequest(owner.getString("sessionToken"), text, "", "4~");
        for (int i = 0; i < count; i++) {
            post(owner, "/converse/message", "requestId=" + request + "&responderId=" + helper.getLong("userid")
                    + "&message=Are you there " + i);
        }
        return request;
    }

    private static JSONObject post(JSONObject user, String path, String form) throws Exception {
        // Spaces in the form become plus signs, the form encoding of a space. Other characters are
        // sent as given, so an & or = in a text would split the field.
        return new JSONObject(TestApp.call(HOST + path + "?sessionToken=" + user.getString("sessionToken"),
                form.replace(" ", "+")));
    }
}
