/*
 * Drives the deep-link flow end to end under Robolectric. Requests are posted through TestApp, and
 * the request list is loaded so that its share button yields a link. Each link is then fed to the
 * splash screen as a VIEW intent, and the activity the splash starts next is checked. The user the
 * app holds is the one TestApp.signIn stored last, so the order of the signIn calls decides who
 * opens each link. The open helper also builds the target screen from the received intent, to
 * check that it shows the request text.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.LoginActivity;
import com.aldelio.amulet.activity.SplashActivity;
import com.aldelio.amulet.activity.UserListActivity;
import com.aldelio.amulet.activity.UserPostSingleViewActivity;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A request's shared link opens the app at the splash screen: the owner's view, anyone else's view, or login. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from TestApp.freshInstall, so state left by an earlier test cannot
        // change which screen a link opens.
        TestApp.freshInstall();
    }

    /** Job 3: links made by the share button for two users' requests, opened by each user and signed out. */
    @Test
    public void sharedLinksOpenTheRightScreen() throws Exception {
        // The nanoTime suffix makes both user ids unique per run, so sign-ins from earlier runs
        // against the same server are not reused.
        String id = "d" + System.nanoTime();
        JSONObject uma = new JSONObject(TestApp.signIn(id + "u", "Uma Owner"));
        // Vik signs in last, so Vik is the user the app holds when the first two links are opened
        // below.
        JSONObject vik = new JSONObject(TestApp.signIn(id + "v", "Vik Owner"));
        long umaRequest = TestApp.postRequest(uma.getString("sessionToken"), "Need a tutor", "Home", "2~4~");
        long vikRequest = TestApp.postRequest(vik.getString("sessionToken"), "Need a plumber", "Home", "2~4~");

        ListRequestsActivity list = Robolectric.buildActivity(ListRequestsActivity.class).setup().get();
        // Only started services whose action ends in LOADING_DATA are run, so the list fills with
        // both requests before their rows are searched.
        TestApp.runServices(started -> started.getAction().endsWith("LOADING_DATA"));
        String umaLink = shareLink(list, "Need a tutor");
        String vikLink = shareLink(list, "Need a plumber");

        // When Vik opens them, Vik's own link leads to the owner's single view and Uma's link
        // leads to the other-user screen. Both intents still carry the owner's id and name, not
        // the viewer's.
        open(vikLink, UserPostSingleViewActivity.class, vikRequest, "Need a plumber", vik);
        open(umaLink, UserListActivity.class, umaRequest, "Need a tutor", uma);

        // Signing Uma in again makes her the held user, which swaps the two outcomes above.
        TestApp.signIn(id + "u", "Uma Owner");
        open(umaLink, UserPostSingleViewActivity.class, umaRequest, "Need a tutor", uma);
        open(vikLink, UserListActivity.class, vikRequest, "Need a plumber", vik);

        // Clearing the private preferences file and reinstalling leaves no signed-in user, so the
        // splash sends the link to login.
        RuntimeEnvironment.getApplication().getSharedPreferences("AmuletAppPreferencesPrivate", Context.MODE_PRIVATE)
                .edit().clear().commit();
        TestApp.freshInstall();
        Intent next = TestApp.nextStarted(splash(umaLink), 5000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A request link that lacks its request id still takes a signed-in user on to the request list. */
    @Test
    public void unreadableRequestLinkGoesToTheList() throws Exception {
        TestApp.signIn("d" + System.nanoTime(), "Uma Owner");
        // The link has a shareType but no request id; with a user signed in, the splash still
        // moves on, to the list rather than to one request.
        Intent next = TestApp.nextStarted(splash(Branch.LINK_BASE + "?shareType=request"), 5000);
        assertEquals(ListRequestsActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- helpers

    private static void open(String link, Class<? extends Activity> screen, long request, String text, JSONObject owner)
            throws Exception {
        // Waits up to 5000 ms for the splash to start its next activity. It then checks the screen
        // class and the extras: requestId as a long (-1 if it is missing), user_id as the owner's
        // userid in string form, and user as the owner's name.
        Intent next = TestApp.nextStarted(splash(link), 5000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(request, next.getLongExtra("requestId", -1));
        assertEquals(String.valueOf(owner.getLong("userid")), next.getStringExtra("user_id"));
        assertEquals(owner.getString("name"), next.getStringExtra("user"));
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        assertEquals(text, ((TextView) shown.findViewById(R.id.text_request)).getText().toString());
    }

    private static Activity splash(String link) {
        // The link arrives as the data of an ACTION_VIEW intent, the way a tapped link reaches the
        // app.
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** Taps the share button of the row with this text and returns the link in the text it shares. */
    private static String shareLink(ListRequestsActivity list, String text) throws Exception {
        ListView rows = (ListView) list.findViewById(R.id.list_view_all_posts);
        View row = null;
        // Polls for up to 10 seconds; once time is up, the assert fails the test and names the
        // missing row text.
        long end = System.currentTimeMillis() + 10000;
        while (row == null) {
            assertTrue("no row " + text, System.currentTimeMillis() < end);
            // Scrolling to the top and idling the looper each round lets the adapter bind rows
            // that arrived since the last pass. Only attached children are searched, so a row
            // below the visible ones would not be found.
            rows.setSelection(0);
            TestApp.idle();
            Thread.sleep(50);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView help = (TextView) rows.getChildAt(i).findViewById(R.id.text_request);
                if (help != null && text.equals(help.getText().toString())) {
                    row = rows.getChildAt(i);
                }
            }
        }
        row.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser; the actual send intent sits inside it under
        // EXTRA_INTENT, with the link somewhere in its EXTRA_TEXT.
        Intent chooser = TestApp.nextStarted(list, 5000);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Takes the first run of non-space characters that starts with the link prefix, so any
        // text around the link is dropped.
        Matcher m = Pattern.compile("https://links\\.example/r\\S+").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(m.find());
        return m.group();
    }
}
