/*
 * Drives the app's request list, request detail, refer-contact, contact search and act-later
 * screens under Robolectric, as a signed-in user viewing requests that two other users posted
 * straight through the server. setUp reinstalls, signs in, fixes the device location, creates the
 * two other users with otherUser (one with a phone number, one with an empty one) and posts one
 * request for each. Tests open screens through openList and openDetail, find rows by exact request
 * text with position, row and tap, and press labelled buttons with action. They then check started
 * intents, toasts, dialogs, the local act-later table and server lists. Asynchronous work moves on
 * only inside waitUntil, so each check of background results goes through it.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.ReferContactActivity;
import com.aldelio.amulet.activity.RespondLaterActivity;
import com.aldelio.amulet.activity.SearchContactActivity;
import com.aldelio.amulet.activity.UserListActivity;
import com.aldelio.amulet.data.AmuletContract;
import com.aldelio.amulet.data.AmuletUserHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Responding to another user's request: view, call, share, refer, act later, dismiss (jobs 15 to 24). */
@RunWith(RobolectricTestRunner.class)
public class RespondTest {

    /**
     * Base of every raw server call in this class; otherUser, ids and the tests append a path and
     * query to it.
     */
    private static final String HOST = "http://web.service-host.example";

    private Application app;
    /**
     * Session token of the user the app is signed in as; the act-later and getRequests queries use
     * it, so they return this user's view.
     */
    private String token;
    private String bobToken;
    private String caraToken;
    /**
     * Both request texts end with the run's tag, so the rows can be found by exact text and differ
     * from any other run's texts.
     */
    private String bobText;
    private String caraText;
    /**
     * Server ids returned by postRequest, compared with share links, the server's act-later list
     * and its deletedIds.
     */
    private long bobId;
    private long caraId;

    @Before
    public void setUp() throws Exception {
        // Must come before signIn, which reads the session token out of the JSON it returns.
        TestApp.freshInstall();
        app = RuntimeEnvironment.getApplication();
        // Base-36 text of the nanosecond clock, appended to service ids and request texts to keep
        // them apart between runs.
        String tag = Long.toString(System.nanoTime(), 36);
        token = new JSONObject(TestApp.signIn("fb-asha-" + tag, "Asha Rao")).getString("sessionToken");
        // Same coordinates otherUser sends for the other two users.
        AmuletUserHelper.getInstance().setLatLong(app, "18.52", "73.85");
        bobToken = otherUser("fb-bob-" + tag, "Bob Das", "9876500011");
        // The empty phone number gives the requester with no number that callTheRequester expects
        // to produce a toast instead of a dial intent.
        caraToken = otherUser("fb-cara-" + tag, "Cara Sen", "");
        bobText = "Need a ride to the clinic " + tag;
        caraText = "Looking for a maths tutor " + tag;
        bobId = TestApp.postRequest(bobToken, bobText, "", "2~3~1~");
        // This request is posted through the six-argument postRequest, unlike the first one.
        caraId = TestApp.postRequest(caraToken, caraText, "", "1~2~3~", "Not Available", null);
    }

    @Test
    public void viewAnotherUsersRequest() throws Exception {
        // The second requester shares a contact on the first request, so the detail screen's
        // activity list has exactly one entry to check.
        TestApp.call(HOST + "/response", "sessionToken=" + caraToken + "&action=shareContact&requestId=" + bobId
                + "&name=Ravi&email=&phoneNumber=9876543210&serviceType=2");
        UserListActivity detail = openDetail(bobText);
        assertEquals(bobText, text(detail, R.id.text_request));
        assertEquals("Bob Das", text(detail, R.id.text_user_name));
        assertEquals("Pune", text(detail, R.id.text_location));
        ListView activity = (ListView) detail.findViewById(R.id.list_request_activity);
        // The activity list's adapter is filled asynchronously, so the test waits for it to exist
        // and hold one item before reading row 0.
        waitUntil(() -> activity.getAdapter() != null && activity.getAdapter().getCount() == 1);
        assertEquals("Cara Sen has shared a contact",
                text(activity.getAdapter().getView(0, null, activity), R.id.text_activity_message));
        // The test expects plainTokenRequests to report an empty string after the screens have
        // made their calls.
        assertEquals("", server.AmuletServer.plainTokenRequests());
    }

    @Test
    public void callTheRequester() throws Exception {
        ListRequestsActivity list = openList(bobText);
        // openList waits only for the row it is given, so the second request's row needs its own
        // wait.
        waitUntil(() -> row(list, caraText) != null);
        action(row(list, bobText), "Call");
        // The number stored by otherUser comes back as the tel: data of a dial intent.
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876500011", dial.getDataString());
        action(row(list, caraText), "Call");
        // The first dial intent was already taken from the queue, so null here means the second
        // Call started nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("User has removed the phone number. Please use other actions to contact.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRequestText() throws Exception {
        ListRequestsActivity list = openList(bobText);
        waitUntil(() -> row(list, caraText) != null);
        // The two share texts differ: the first carries "from Pune" and the second has no location
        // part, while both keep the double space after the name.
        action(row(list, bobText), "Share");
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Bob Das  from Pune has posted a request on Amulet. Can you help? "
                + "http://web.helpdesk.example/request/view/id/" + bobId, send.getStringExtra(Intent.EXTRA_TEXT));
        action(row(list, caraText), "Share");
        assertEquals("Cara Sen  has posted a request on Amulet. Can you help? "
                + "http://web.helpdesk.example/request/view/id/" + caraId,
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromRequestScreenNamesTheOwner() throws Exception {
        UserListActivity detail = openDetail(bobText);
        // The detail screen's Share uses its own format: request text, "#location #", owner name
        // and link.
        action(detail.findViewById(R.id.container), "Share");
        assertEquals(bobText + "#Pune #posted by: Bob Das - http://web.helpnet.example/request/view/id/" + bobId,
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareRequestLink() throws Exception {
        ListRequestsActivity list = openList(caraText);
        // This is the row's share button, not a labelled action, and it leads to a chooser intent;
        // nextStarted waits for it with a limit of 5000.
        row(list, caraText).findViewById(R.id.btn_share).performClick();
        Intent chooser = TestApp.nextStarted(list, 5000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text to check sits on the intent the chooser wraps under EXTRA_INTENT.
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "Cara Sen has posted a request on Amulet. Click here to respond ";
        assertTrue(body, body.startsWith(prefix));
        // Whatever follows the fixed prefix is parsed as a URI, so the request id, the request
        // text and the share type are checked as decoded query parameters.
        Uri link = Uri.parse(body.substring(prefix.length()).trim());
        assertEquals(String.valueOf(caraId), link.getQueryParameter("requestId"));
        assertEquals(caraText, link.getQueryParameter("request"));
        assertEquals("request", link.getQueryParameter("shareType"));
    }

    @Test
    public void referAContact() throws Exception {
        // Registers the fake Contacts provider under the contacts authority, so the search screen
        // lists its single person.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        UserListActivity detail = openDetail(bobText);
        action(detail.findViewById(R.id.container), "Refer");
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(bobId, next.getLongExtra(ReferContactActivity.EXTRA_REQUEST_ID, -1));
        ReferContactActivity refer = Robolectric.buildActivity(ReferContactActivity.class, next)
                .setup().get();
        refer.findViewById(R.id.share_attach_contact).performClick();
        // The attach button starts the contact search for a result; its intent is kept so the
        // result can be fed back to the same request.
        ShadowActivity.IntentForResult pick = shadowOf(refer).getNextStartedActivityForResult();
        SearchContactActivity search = Robolectric.buildActivity(SearchContactActivity.class, pick.intent)
                .setup().get();
        ListView contacts = (ListView) search.findViewById(R.id.contact_list);
        // Clicking row 0 makes the search screen set its result, which is then handed to the refer
        // screen as if the search had returned.
        contacts.performItemClick(view(contacts, 0), 0, contacts.getAdapter().getItemId(0));
        shadowOf(refer).receiveResult(pick.intent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        assertEquals("Ravi Kumar", text(refer, R.id.share_name));
        refer.findViewById(R.id.share_submit).performClick();
        // Submitting finishes the screen at once; the server call happens in the service work run
        // next.
        assertTrue(refer.isFinishing());
        TestApp.runServices();
        waitUntil(() -> "Contact shared successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the server's responses for the first request as the signed-in user and takes the
        // first entry, expected to be this referral.
        JSONObject shared = new JSONObject(TestApp.call(HOST + "/response?requestId=" + bobId + "&sessionToken=" + token, null))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("Ravi Kumar", shared.getString("name"));
        // Non-digits are stripped, so any spacing or punctuation the app adds to the number does
        // not matter; only the ten digits are compared.
        assertEquals("9876543210", shared.getString("phoneNumber").replaceAll("[^0-9]", ""));
        assertEquals("", server.AmuletServer.plainTokenRequests());
    }

    @Test
    public void referChecksNameAndPhone() throws Exception {
        ReferContactActivity refer = Robolectric.buildActivity(ReferContactActivity.class,
                new Intent(app, ReferContactActivity.class).putExtra(ReferContactActivity.EXTRA_REQUEST_ID, bobId))
                .setup().get();
        EditText name = (EditText) refer.findViewById(R.id.share_name);
        EditText phone = (EditText) refer.findViewById(R.id.share_phone);
        // Nine digits, with the name left empty, so both fields are expected to get errors.
        phone.setText("987654321");
        refer.findViewById(R.id.share_submit).performClick();
        assertEquals("Contact name is required", String.valueOf(name.getError()));
        assertEquals("Phone number is incorrect", String.valueOf(phone.getError()));
        // On failed validation the screen stays open and no service is started.
        assertFalse(refer.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void referRefusedByTheServerIsNotReportedShared() throws Exception {
        // Stores "expired" as the session token in the app's private preferences before
        // freshInstall runs.
        app.getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE).edit()
                .putString("sessionToken", "expired").commit();
        TestApp.freshInstall();
        ReferContactActivity refer = Robolectric.buildActivity(ReferContactActivity.class,
                new Intent(app, ReferContactActivity.class).putExtra(ReferContactActivity.EXTRA_REQUEST_ID, bobId))
                .setup().get();
        ((EditText) refer.findViewById(R.id.share_name)).setText("Ravi Kumar");
        ((EditText) refer.findViewById(R.id.share_phone)).setText("9876543210");
        refer.findViewById(R.id.share_submit).performClick();
        TestApp.runServices();
        // Only the absence of the success toast is checked, so any other toast or none passes.
        assertNotEquals("Contact shared successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actLater() throws Exception {
        UserListActivity detail = openDetail(caraText);
        detail.findViewById(R.id.actLaterbtn).performClick();
        // The dialog states the list's limit of six; the text keeps its trailing space.
        assertEquals("The request has been added to your Act Later list. You can add 6 requests to this list ",
                dialogText());
        TestApp.runServices();
        // The add reaches the server only through the service work, so the test waits until the
        // server lists the request.
        waitUntil(() -> actLaterOnServer().contains(caraId));
        // A fresh detail screen from the same intent shows state after the add: the act button
        // shown and dismiss no longer clickable.
        UserListActivity again = Robolectric.buildActivity(UserListActivity.class, detail.getIntent()).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_act).getVisibility());
        assertFalse(again.findViewById(R.id.tv_dismiss).isClickable());
        RespondLaterActivity later = openActLater();
        waitUntil(() -> row(later, caraText) != null);
    }

    @Test
    public void actLaterListHoldsSix() throws Exception {
        // Five extra requests are posted and added straight at the server; with the first request
        // added after the loop, the server list holds six.
        for (int i = 0; i < 5; i++) {
            TestApp.call(HOST + "/respondLater/add", "sessionToken=" + token + "&requestId="
                    + TestApp.postRequest(bobToken, bobText + " " + i, "", "2~"));
        }
        TestApp.call(HOST + "/respondLater/add", "sessionToken=" + token + "&requestId=" + bobId);
        UserListActivity detail = openDetail(caraText);
        // Opening the detail goes through the list, which copies the server's six entries into the
        // local table.
        waitUntil(() -> actLaterRows() == 6);
        detail.findViewById(R.id.actLaterbtn).performClick();
        assertEquals("Your Act Later list is full. Respond to some before adding more.", dialogText());
        // A full list leaves both the local table and the server unchanged.
        assertEquals(6, actLaterRows());
        assertFalse(actLaterOnServer().contains(caraId));
    }

    @Test
    public void dismissARequest() throws Exception {
        ListRequestsActivity list = openList(bobText);
        UserListActivity detail = openDetail(list, bobText);
        // Dismiss asks for confirmation first, and only btn_yes goes on.
        detail.findViewById(R.id.tv_dismiss).performClick();
        assertEquals("Are you sure you can't help with this request?", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(detail.isFinishing());
        TestApp.runServices();
        // The list screen opened earlier is still live; after the services run, its row must
        // vanish and the server must report the id among deletedIds.
        waitUntil(() -> row(list, bobText) == null && hiddenOnServer().contains(bobId));
    }

    @Test
    public void respondingClearsActLater() throws Exception {
        TestApp.call(HOST + "/respondLater/add", "sessionToken=" + token + "&requestId=" + bobId);
        TestApp.call(HOST + "/respondLater/add", "sessionToken=" + token + "&requestId=" + caraId);
        ListRequestsActivity list = openList(bobText);
        // Two server-side adds show up locally only after the list screen syncs.
        waitUntil(() -> actLaterRows() == 2);
        TestApp.runServices();
        UserListActivity detail = openDetail(list, bobText);
        // Calling from the detail screen counts as responding, so the first request is expected to
        // leave the act-later list on both server and device.
        action(detail.findViewById(R.id.container), "Call");
        assertEquals("tel:9876500011", shadowOf(detail).getNextStartedActivity().getDataString());
        TestApp.runServices();
        waitUntil(() -> !actLaterOnServer().contains(bobId) && actLaterRows() == 1);
        ActivityController<RespondLaterActivity> later = Robolectric.buildActivity(RespondLaterActivity.class).setup();
        waitUntil(() -> row(later.get(), caraText) != null);
        // Sharing from the act-later screen is expected to clear the second entry too.
        action(row(later.get(), caraText), "Share");
        assertEquals(Intent.ACTION_SEND, shadowOf(later.get()).getNextStartedActivity().getAction());
        TestApp.runServices();
        waitUntil(() -> actLaterOnServer().isEmpty() && actLaterRows() == 0);
        // The screen goes through pause and resume before the check that the row is gone.
        later.pause().resume();
        waitUntil(() -> row(later.get(), caraText) == null);
    }

    @Test
    public void actLaterListSyncedFromServer() throws Exception {
        RespondLaterActivity empty = openActLater();
        // With nothing added, the blank message reports none out of six.
        assertEquals("You can add up to 6 requests to this list. Right now you've added none",
                text(empty, R.id.blankshare));
        TestApp.call(HOST + "/respondLater/add", "sessionToken=" + token + "&requestId=" + bobId);
        TestApp.call(HOST + "/respondLater/add", "sessionToken=" + token + "&requestId=" + caraId);
        // The returned screen is not used; opening it is what brings the server's two entries into
        // the local table.
        openList(bobText);
        waitUntil(() -> actLaterRows() == 2);
        RespondLaterActivity later = openActLater();
        waitUntil(() -> row(later, bobText) != null && row(later, caraText) != null);
        tap(later, bobText);
        Intent next = shadowOf(later).getNextStartedActivity();
        UserListActivity detail = Robolectric.buildActivity(UserListActivity.class, next).setup().get();
        assertEquals(bobText, text(detail, R.id.text_request));
        // When opened from the act-later list, the detail screen hides img_btn.
        assertEquals(View.GONE, detail.findViewById(R.id.img_btn).getVisibility());
    }

    // ---- the app's screens

    /** The request list as the app opens it, with its services run, until the request's row shows. */
    private ListRequestsActivity openList(String requestText) throws Exception {
        // Services run after setup so the list can load; the wait gives up only at waitUntil's
        // limit.
        ListRequestsActivity list = Robolectric.buildActivity(ListRequestsActivity.class).setup().get();
        TestApp.runServices();
        waitUntil(() -> row(list, requestText) != null);
        return list;
    }

    private UserListActivity openDetail(String requestText) throws Exception {
        // Always opens a new list screen first, so a detail reached this way has its own list
        // behind it.
        return openDetail(openList(requestText), requestText);
    }

    /** Taps the request's row in the list and opens the screen the app starts for it. */
    private UserListActivity openDetail(ListRequestsActivity list, String requestText) throws Exception {
        tap(list, requestText);
        Intent next = shadowOf(list).getNextStartedActivity();
        // The row tap is expected to start the detail screen, not some other activity.
        assertEquals(UserListActivity.class.getName(), next.getComponent().getClassName());
        UserListActivity detail = Robolectric.buildActivity(UserListActivity.class, next).setup().get();
        // Lets pending work run once; callers wait for anything asynchronous on the detail screen
        // themselves.
        TestApp.idle();
        return detail;
    }

    private RespondLaterActivity openActLater() {
        RespondLaterActivity later = Robolectric.buildActivity(RespondLaterActivity.class).setup().get();
        // Returns without waiting for rows, so callers wait for the rows they need.
        TestApp.idle();
        return later;
    }

    /** The position in the screen's request list of the row that shows this request text, or -1. */
    private static int position(Activity screen, String requestText) {
        ListView listView = (ListView) screen.findViewById(R.id.list_view_all_posts);
        // The adapter is checked on each pass, so a list whose adapter is not set yet yields -1
        // rather than failing.
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            View row = view(listView, i);
            TextView t = row == null ? null : (TextView) row.findViewById(R.id.text_request);
            if (t != null && requestText.equals(t.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The row that shows this request text, as the list's adapter makes it, or null. */
    private static View row(Activity screen, String requestText) {
        int position = position(screen, requestText);
        return position < 0 ? null : view((ListView) screen.findViewById(R.id.list_view_all_posts), position);
    }

    private static View view(ListView listView, int position) {
        // Rows whose adapter reports a negative view type get no view, so position skips them and
        // row returns null for them. Other rows are built fresh with no convert view, so the view
        // returned is not the one on screen.
        return listView.getAdapter().getItemViewType(position) < 0 ? null
                : listView.getAdapter().getView(position, null, listView);
    }

    /** Taps the row that shows this request text. */
    private static void tap(Activity screen, String requestText) {
        ListView listView = (ListView) screen.findViewById(R.id.list_view_all_posts);
        // Callers wait for the row first; position must be a real index here.
        int position = position(screen, requestText);
        listView.performItemClick(view(listView, position), position, listView.getAdapter().getItemId(position));
    }

    /** Taps the action button labelled so (Refer, Call, Share, Chat) in a row or on the request screen. */
    private static void action(View root, String label) {
        // The two arrays are matched by index: when text_action_2 reads "Share", image_action_2 is
        // clicked.
        int[] labels = {R.id.text_action_1, R.id.text_action_2, R.id.text_action_3};
        int[] buttons = {R.id.image_action_1, R.id.image_action_2, R.id.image_action_3};
        for (int i = 0; i < labels.length; i++) {
            if (label.equals(text(root, labels[i]))) {
                root.findViewById(buttons[i]).performClick();
                return;
            }
        }
        // Fails the test when no label matches, instead of silently doing nothing.
        fail("no action " + label);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Always reads the most recently shown dialog, so it must be called right after the click
        // that opens it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popuptxt)).getText().toString();
    }

    private int actLaterRows() {
        // Counts every row in the app's local act-later table; try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(AmuletContract.UserRespondLater.CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The request ids in this user's act-later list at the server. */
    private Set<Long> actLaterOnServer() {
        // Each entry in the server's data array is an object whose serverId is a request id.
        return ids("/respondLater?sessionToken=" + token, "data", "serverId");
    }

    private static Set<Long> ids(String path, String array, String key) {
        try {
            JSONArray data = new JSONObject(TestApp.call(HOST + path, null)).getJSONArray(array);
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < data.length(); i++) {
                // A null key means the array holds plain ids, as deletedIds does; otherwise each
                // element is an object read by that key.
                ids.add(key == null ? data.getLong(i) : data.getJSONObject(i).getLong(key));
            }
            return ids;
        } catch (Exception e) {
            // Any failure, in the call or in parsing, becomes an AssertionError, so callers need
            // no throws clause and a bad response fails the test.
            throw new AssertionError(e);
        }
    }

    /** The request ids the server no longer lists for this user. */
    private Set<Long> hiddenOnServer() {
        // Reads deletedIds from this user's request list at the server.
        return ids("/getRequests?sessionToken=" + token, "deletedIds", null);
    }

    /** The device's contacts: one person with one phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Whatever columns are asked for come back as one row, so the search screen finds one
            // contact whatever its projection.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The name and number columns get the fixed values checked in referAContact; every
                // other column, such as an id, gets 1.
                row[i] = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(projection[i]) ? "Ravi Kumar"
                        : ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? "9876543210" : 1;
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Lets the app's threads, the server and the main looper (its clock moving on) work until the condition holds. */
    private static void waitUntil(TestApp.Check condition) throws Exception {
        // Each step advances the main looper's clock by 50 ms, running tasks posted with delays up
        // to that point.
        TestApp.Step step = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Runs one step first, so pending work runs at least once even when the condition already
        // holds.
        step.run();
        // 20000 is passed as the limit TestApp.waitFor takes.
        TestApp.waitFor(20000, step, condition);
    }

    // ---- the server, as the other users reach it

    private static String otherUser(String serviceId, String name, String phone) throws Exception {
        // Logs in straight at the server, bypassing the app; the name is URL-encoded because it
        // contains a space.
        JSONObject user = new JSONObject(TestApp.call(HOST + "/user?action=login", "serviceUserId=" + serviceId + "&name="
                + URLEncoder.encode(name, "UTF-8") + "&service=Facebook&location=Pune&imageUrl=&token=t"));
        // Sets the phone number, which may be empty, and the location "Pune" that the detail
        // screen and share texts show.
        TestApp.call(HOST + "/user?action=profileUpdate", "userid=" + user.getLong("userid") + "&phoneNumber=" + phone
                + "&location=Pune&latitude=18.52&longitude=73.85");
        return user.getString("sessionToken");
    }
}
