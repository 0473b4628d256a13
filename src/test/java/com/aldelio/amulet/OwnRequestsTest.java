/*
 * Tests the owner's side of a request against the test servers. setUp creates three users, posts a
 * request by the last one, and adds two contact shares and a message on it. Each test then drives
 * the list, single view, close, delete or refer screens with Robolectric. Background work is run
 * by hand with TestApp.runServices. Outcomes are read from the content provider, the notification
 * list or the public request page, and are polled with TestApp.waitFor. openOwnRequest stores the
 * main request ListView in mainList, which later polls use to see the request leave the list, so
 * it must run first in those tests.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.CloseRequestActivity;
import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.ReferContactActivity;
import com.aldelio.amulet.activity.UserPostSingleViewActivity;
import com.aldelio.amulet.activity.UserPostsActivity;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.service.LoadDataService;
import com.aldelio.amulet.service.RespondLaterService;
import com.aldelio.amulet.service.ShareContactService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** The user's own requests: My Requests, the own request with its activity, close, delete, referred contacts. */
@RunWith(RobolectricTestRunner.class)
public class OwnRequestsTest {

    /**
     * The users as returned by TestApp.signIn; the token and id helpers read sessionToken and
     * userid from them.
     */
    private JSONObject ravi;
    private JSONObject meera;
    private JSONObject owner;
    /**
     * The request posted in setUp; noReferredContactsHidesTheList replaces it and text with a
     * fresh request before opening it.
     */
    private long requestId;
    private String text;
    /**
     * Set only by openOwnRequest; it stays null in tests that never call it.
     */
    private ListView mainList;

    /** Two others sign in, then the owner (the stored user), who posts a request that both respond to and refer on. */
    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
        // One nanoTime suffix makes the three user ids and the request text unique, so finding a
        // row by text matches only this run's request.
        String n = String.valueOf(System.nanoTime());
        ravi = new JSONObject(TestApp.signIn("own-r" + n, "Ravi Kumar"));
        meera = new JSONObject(TestApp.signIn("own-m" + n, "Meera Das"));
        owner = new JSONObject(TestApp.signIn("own-o" + n, "Asha Rao"));
        text = "Need a blood donor " + n;
        requestId = TestApp.postRequest(token(owner), text, "Medical", "1~2~4~");
        share(ravi, requestId, "Dr Mehta", "5550101");
        share(meera, requestId, "Nurse Lata", "5550102");
        // Meera's message becomes the third activity row that ownRequestShowsItsActivity expects,
        // next to the two shared contacts.
        TestApp.callAnyStatus("http://web.service-host.example/converse/message", "sessionToken=" + token(meera) + "&senderId="
                + id(meera) + "&message=I+can+come&createdDt=" + System.currentTimeMillis() + "&requestId=" + requestId
                + "&ownerId=" + id(owner) + "&responderId=" + id(meera));
    }

    @Test
    public void myRequestsListsOwnRequestsAndOpensOne() throws Exception {
        ListRequestsActivity list = Robolectric.buildActivity(ListRequestsActivity.class).setup().get();
        // Runs the load started by the list and waits until the request reaches the provider,
        // before the drawer is used.
        loadRequests();
        RecyclerView nav = (RecyclerView) list.findViewById(R.id.list_leftnav);
        TestApp.waitFor(15000, () -> nav.getChildCount() > 1);
        // Row 1 of the left drawer opens My Requests; the wait above makes sure that row exists.
        nav.getChildAt(1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(UserPostsActivity.class.getName(), next.getComponent().getClassName());
        UserPostsActivity mine = Robolectric.buildActivity(UserPostsActivity.class, next).setup().get();
        ListView rows = (ListView) mine.findViewById(R.id.list_view_all_posts);
        TestApp.waitFor(15000, () -> row(rows, text) >= 0);
        // Exactly one row, because setUp posted only this request for the owner.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        Intent single = shadowOf(mine).getNextStartedActivity();
        assertEquals(UserPostSingleViewActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(requestId, single.getLongExtra("requestId", -1));
    }

    @Test
    public void ownRequestShowsItsActivity() throws Exception {
        UserPostSingleViewActivity view = openOwnRequest().get();
        ListView activity = (ListView) view.findViewById(R.id.list_request_activity);
        // Three activity rows: the two shared contacts and one message from setUp.
        TestApp.waitFor(15000, () -> activity.getChildCount() == 3);
        String seen = texts(activity, R.id.text_activity_message);
        assertTrue(seen, seen.contains("Ravi Kumar has shared a contact"));
        assertTrue(seen, seen.contains("Meera Das has shared a contact"));
        assertTrue(seen, seen.contains("Meera Das has sent a message"));
        assertEquals(text, ((TextView) view.findViewById(R.id.text_request)).getText().toString());
        // img_btn shows while the request is open; closeChoosingWhoHelped checks that it is GONE
        // after the close.
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_btn).getVisibility());
        assertEquals("", server.AmuletServer.plainTokenRequests());
    }

    @Test
    public void closeChoosingWhoHelped() throws Exception {
        ActivityController<UserPostSingleViewActivity> single = openOwnRequest();
        // slide_layout opens the close screen. The single view is then paused and stopped, as if
        // the close screen covered it.
        single.get().findViewById(R.id.slide_layout).performClick();
        Intent next = shadowOf(single.get()).getNextStartedActivity();
        single.pause().stop();
        CloseRequestActivity close = Robolectric.buildActivity(CloseRequestActivity.class, next).setup().get();
        ListView who = (ListView) close.findViewById(R.id.close_lv);
        // Two candidates: Ravi and Meera, the two responders from setUp.
        TestApp.waitFor(15000, () -> who.getChildCount() == 2);
        // Row order is not fixed, so Ravi's row is chosen from the joined names: 0 if they start
        // with Ravi, else 1.
        int r = texts(who, R.id.username).startsWith("Ravi Kumar") ? 0 : 1;
        who.performItemClick(who.getChildAt(r), r, r);
        // The picked row's card turns colorLightGreen.
        assertEquals(close.getResources().getColor(R.color.colorLightGreen),
                ((CardView) who.getChildAt(r).findViewById(R.id.card_view2)).getCardBackgroundColor().getDefaultColor());
        close.findViewById(R.id.close_successfully).performClick();
        answer("Great. We will send a thank you note on your behalf.");
        // The close reaches the server only after RespondLaterService is run here. Then only the
        // chosen helper gets a type 3 notification for this request, and Meera's list has none.
        TestApp.runServices(RespondLaterService.class);
        TestApp.waitFor(15000, () -> serverSays("http://web.service-host.example/notifications/list?sessionToken=" + token(ravi),
                "\"notificationType\":\"3\",\"requestId\":\"" + requestId + "\""));
        assertTrue(TestApp.callAnyStatus("http://web.helpboard.example/request/view/id/" + requestId, null)
                .contains("This request is closed."));
        assertTrue(!TestApp.callAnyStatus("http://web.service-host.example/notifications/list?sessionToken=" + token(meera), null)
                .contains("\"notificationType\":\"3\""));
        // The intent the close screen started is delivered back to the stopped single view. After
        // resuming, it hides img_btn, and the request drops out of mainList.
        single.newIntent(shadowOf(close).getNextStartedActivity()).restart().resume();
        assertEquals(View.GONE, single.get().findViewById(R.id.img_btn).getVisibility());
        TestApp.waitFor(15000, () -> row(mainList, text) < 0);
    }

    @Test
    public void closeWithNobodyAfterUnpicking() throws Exception {
        CloseRequestActivity close = Robolectric.buildActivity(CloseRequestActivity.class,
                new Intent().putExtra("requestId", String.valueOf(requestId))).setup().get();
        ListView who = (ListView) close.findViewById(R.id.close_lv);
        TestApp.waitFor(15000, () -> who.getChildCount() == 2);
        // Clicking the same row twice picks it and then unpicks it; close_successfully is visible
        // only while someone is picked.
        who.performItemClick(who.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, close.findViewById(R.id.close_successfully).getVisibility());
        who.performItemClick(who.getChildAt(0), 0, 0);
        assertEquals(View.INVISIBLE, close.findViewById(R.id.close_successfully).getVisibility());
        // unSuccessfullyClose closes with nobody picked. After the service runs, the request page
        // says closed and neither responder gets a type 3 notification.
        close.findViewById(R.id.unSuccessfullyClose).performClick();
        answer("Are you sure you want to close this request?");
        TestApp.runServices(RespondLaterService.class);
        TestApp.waitFor(15000, () -> serverSays("http://web.helpboard.example/request/view/id/" + requestId,
                "This request is closed."));
        for (JSONObject responder : new JSONObject[]{ravi, meera}) {
            assertTrue(!TestApp.callAnyStatus("http://web.service-host.example/notifications/list?sessionToken="
                    + token(responder), null).contains("\"notificationType\":\"3\""));
        }
    }

    @Test
    public void pickAHelperFromTheScrolledList() throws Exception {
        // Eight more helpers share, which makes ten candidates: position 9 is the last one, below
        // the first screenful of rows.
        for (int i = 0; i < 8; i++) {
            share(new JSONObject(TestApp.login("own-h" + i + System.nanoTime(), "Helper " + i)), requestId, "Dr " + i, "555020" + i);
        }
        CloseRequestActivity close = Robolectric.buildActivity(CloseRequestActivity.class,
                new Intent().putExtra("requestId", String.valueOf(requestId))).setup().get();
        ListView who = (ListView) close.findViewById(R.id.close_lv);
        TestApp.waitFor(15000, () -> who.getAdapter() != null && who.getChildCount() > 0);
        who.setSelection(9);
        TestApp.waitFor(15000, () -> who.getFirstVisiblePosition() > 0);
        // ListView children are only the visible rows, so position 9 is child 9 minus the first
        // visible position.
        View last = who.getChildAt(9 - who.getFirstVisiblePosition());
        who.performItemClick(last, 9, 9);
        assertEquals(close.getResources().getColor(R.color.colorLightGreen),
                ((CardView) last.findViewById(R.id.card_view2)).getCardBackgroundColor().getDefaultColor());
        assertEquals(View.VISIBLE, close.findViewById(R.id.close_successfully).getVisibility());
    }

    @Test
    public void closeScreenWhenTheServerRefuses() throws Exception {
        // The stored user gets the session token "expired", so the server refuses the close
        // screen's load of candidates.
        AmuletUserHelper.getInstance().saveUserToPreferences(RuntimeEnvironment.getApplication(),
                new JSONObject(owner.toString()).put("sessionToken", "expired").toString());
        TestApp.freshInstall();
        CloseRequestActivity close = Robolectric.buildActivity(CloseRequestActivity.class,
                new Intent().putExtra("requestId", String.valueOf(requestId))).setup().get();
        // The refusal shows as the "No network connection " toast, and card_view stays INVISIBLE.
        TestApp.waitFor(15000, () -> "No network connection ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, close.findViewById(R.id.card_view).getVisibility());
    }

    @Test
    public void deleteRequest() throws Exception {
        ActivityController<UserPostSingleViewActivity> single = openOwnRequest();
        single.get().findViewById(R.id.btn_del).performClick();
        answer("Are you sure you want to delete this request?");
        // Yes finishes the single view at once. The server delete follows when RespondLaterService
        // runs, after which the public page says not available.
        assertTrue(single.get().isFinishing());
        TestApp.runServices(RespondLaterService.class);
        TestApp.waitFor(15000, () -> serverSays("http://web.helpboard.example/request/view/id/" + requestId, "not available"));
        TestApp.waitFor(15000, () -> row(mainList, text) < 0);
        // With its only request gone, My Requests shows the blankshare message instead of rows.
        UserPostsActivity mine = Robolectric.buildActivity(UserPostsActivity.class).setup().get();
        TextView blank = (TextView) mine.findViewById(R.id.blankshare);
        TestApp.waitFor(15000, () -> "You don't have any open requests. Do you need help with something?"
                .equals(blank.getText().toString()));
    }

    @Test
    public void referredContactsWithCallAndSave() throws Exception {
        UserPostSingleViewActivity view = openOwnRequest().get();
        // For the owner, the first action is labelled Refer, and image_action_1 opens the referred
        // contacts.
        assertEquals("Refer", ((TextView) view.findViewById(R.id.text_action_1)).getText().toString());
        view.findViewById(R.id.image_action_1).performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        ReferContactActivity refer = Robolectric.buildActivity(ReferContactActivity.class, next).setup().get();
        TestApp.runServices(ShareContactService.class);
        ListView contacts = (ListView) refer.findViewById(R.id.list_view_all_shared_contacts);
        TestApp.waitFor(15000, () -> contacts.getChildCount() == 3);
        String seen = texts(contacts, R.id.text_info) + texts(contacts, R.id.text_contact_name);
        assertTrue(seen, seen.contains("Shared By Ravi Kumar") && seen.contains("Shared By Meera Das"));
        // Picks child 1 if the joined contact names start with Dr Mehta, else child 2.
        View dr = contacts.getChildAt(texts(contacts, R.id.text_contact_name).startsWith("Dr Mehta") ? 1 : 2);
        dr.findViewById(R.id.image_call_contact).performClick();
        Intent dial = shadowOf(refer).getNextStartedActivity();
        // The call button starts ACTION_CALL with the shared number, and the save button opens
        // SHOW_OR_CREATE_CONTACT with the contact name as an extra.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());
        dr.findViewById(R.id.image_save_contact).performClick();
        Intent save = shadowOf(refer).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
        assertEquals("Dr Mehta", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test
    public void noReferredContactsHidesTheList() throws Exception {
        // A fresh request with no shares replaces the setUp one, so openOwnRequest finds it by the
        // new text.
        text = "Need a ride " + System.nanoTime();
        requestId = TestApp.postRequest(token(owner), text, "Medical", "1~2~4~");
        UserPostSingleViewActivity view = openOwnRequest().get();
        view.findViewById(R.id.image_action_1).performClick();
        // Counts the local receivers for LOAD_CONTACTS before the screen exists. After destroy the
        // count must be back to this value, so the screen must unregister what it registered.
        int before = TestApp.localReceivers("com.aldelio.amulet.LOAD_CONTACTS");
        ActivityController<ReferContactActivity> refer = Robolectric.buildActivity(ReferContactActivity.class,
                shadowOf(view).getNextStartedActivity()).setup();
        TestApp.runServices(ShareContactService.class);
        View contacts = refer.get().findViewById(R.id.list_view_all_shared_contacts);
        // With no referred contacts, the list view is set to GONE.
        TestApp.waitFor(15000, () -> contacts.getVisibility() == View.GONE);
        refer.pause().stop().destroy();
        assertEquals(before, TestApp.localReceivers("com.aldelio.amulet.LOAD_CONTACTS"));
    }

    /** A plain load of the requests marks one deleted at the server as deleted here too. */
    @Test
    public void plainLoadMarksRequestsDeletedAtTheServer() throws Exception {
        TestApp.postRequest(token(ravi), "Need a ladder " + System.nanoTime(), "Home", "2~");
        // A load with null and empty arguments is the plain load; it caches this request first.
        LoadDataService.startActionLoadData(RuntimeEnvironment.getApplication(), null, "", "");
        loadRequests();
        // The request is marked deleted at the server through syncRequest with isDeleted=1, and
        // the second plain load must then set is_deleted on the cached row.
        TestApp.call("http://web.service-host.example/requestHelp", "sessionToken=" + token(owner)
                + "&action=syncRequest&serverId=" + requestId + "&isClosed=0&isDeleted=1");
        LoadDataService.startActionLoadData(RuntimeEnvironment.getApplication(), null, "", "");
        TestApp.runServices(LoadDataService.class);
        TestApp.waitFor(15000, () -> {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AmuletContract.UserPostEntry
                    .CONTENT_URI, new String[]{"is_deleted"}, "server_id = ?", new String[]{String.valueOf(requestId)}, null)) {
                return c.moveToFirst() && c.getInt(0) == 1;
            }
        });
    }

    /** Requests closed here but not yet at the server: each sync hands its pooled connection back, so all three go. */
    @Test(timeout = 120000)
    public void unsyncedRequestsAreAllSynced() throws Exception {
        // Three ids: the setUp request and two more posted by the owner.
        String[] ids = {String.valueOf(requestId), String.valueOf(TestApp.postRequest(token(owner), text + " 2", "Medical", "2~")),
                String.valueOf(TestApp.postRequest(token(owner), text + " 3", "Medical", "2~"))};
        // Loads the owner's requests into the provider, so that the update below finds all three
        // rows.
        LoadDataService.startActionLoadDataLoading(RuntimeEnvironment.getApplication(), "", "", "", "0", "10", "yes");
        loadRequests();
        ContentValues closed = new ContentValues();
        closed.put("is_closed", 1);
        closed.put("synced", 0);
        // Marks all three closed and unsynced in the provider, so the sync action sees them as
        // closed here but not at the server.
        RuntimeEnvironment.getApplication().getContentResolver().update(AmuletContract.UserPostEntry.buildPostsUriForSync(),
                closed, "server_id in (?,?,?)", ids);
        // If the sync stalls before all three are sent, the 120-second timeout fails the test;
        // otherwise each id is then checked on the public request page.
        LoadDataService.startActionSyncPostData(RuntimeEnvironment.getApplication());
        TestApp.runServices(LoadDataService.class);
        for (String id : ids) {
            assertTrue(id, serverSays("http://web.helpboard.example/request/view/id/" + id, "This request is closed."));
        }
    }

    // ---- helpers

    /** From the request list (loaded from the server), taps the own request, and shows it. */
    private ActivityController<UserPostSingleViewActivity> openOwnRequest() throws Exception {
        ListRequestsActivity list = Robolectric.buildActivity(ListRequestsActivity.class).setup().get();
        loadRequests();
        // mainList is kept so that later polls can wait for the request to leave the list.
        mainList = (ListView) list.findViewById(R.id.list_view_all_posts);
        TestApp.waitFor(15000, () -> row(mainList, text) >= 0);
        // Position and item id come from the adapter; getChildAt(row) gives that position's view
        // only while the list is scrolled to the top.
        int row = row(mainList, text);
        mainList.performItemClick(mainList.getChildAt(row), row, mainList.getAdapter().getItemId(row));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(UserPostSingleViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UserPostSingleViewActivity.class, next).setup();
    }

    /** Answers Yes in the confirmation dialog, after checking its question. */
    private static void answer(String question) {
        // Takes the most recent dialog shown, so this must be called right after the click that
        // opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(R.id.popuptxt)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
    }

    private static boolean serverSays(String url, String part) {
        try {
            // A failed call is rethrown as an unchecked AssertionError, so this method declares no
            // checked exception.
            return TestApp.callAnyStatus(url, null).contains(part);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of that view in each shown row of a list, joined by "|". */
    private static String texts(ListView list, int id) {
        StringBuilder all = new StringBuilder();
        // Only attached rows are read; a row with no TextView of that id adds nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView) {
                all.append(((TextView) v).getText()).append('|');
            }
        }
        return all.toString();
    }

    /** Runs the request load that the list screen started, and waits until the request is cached. */
    private void loadRequests() throws Exception {
        // Runs the LoadDataService started by the screen, then polls the provider for a row with
        // the request's server_id.
        TestApp.runServices(LoadDataService.class);
        TestApp.waitFor(15000, () -> {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    AmuletContract.UserPostEntry.CONTENT_URI, null, "server_id = ?",
                    new String[]{String.valueOf(requestId)}, null)) {
                // A null cursor counts as not yet cached.
                return c != null && c.getCount() > 0;
            }
        });
    }

    /** The position of the row of a request list whose text is the given one. */
    private static int row(ListView list, String text) {
        // Walks the whole adapter, not just the visible rows. Each item is a Cursor whose column 1
        // is compared with the text, and -1 means no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (c != null && text.equals(c.getString(1))) {
                return i;
            }
        }
        return -1;
    }

    private static void share(JSONObject user, long request, String name, String phone) throws Exception {
        // The contact name is URL-encoded, while the phone is sent as given and the email field is
        // left empty.
        TestApp.callAnyStatus("http://web.service-host.example/response?sessionToken=" + token(user),
                "action=shareContact&userId=" + id(user) + "&requestId=" + request + "&name=" + URLEncoder.encode(name, "UTF-8")
                        + "&email=&phoneNumber=" + phone + "&serviceType=2");
    }

    private static String token(JSONObject user) {
        // optString gives an empty string instead of throwing when the key is missing.
        return user.optString("sessionToken");
    }

    private static long id(JSONObject user) {
        // optLong gives 0 instead of throwing when userid is missing.
        return user.optLong("userid");
    }
}
