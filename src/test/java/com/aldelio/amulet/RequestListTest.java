/*
 * Exercises the request list screen and the screens reached from it against the same in-process
 * server as the app. Each test signs in two accounts, posts requests tagged with a letter and
 * nanoTime, and starts the app through Start.launch, which must land on ListRequestsActivity.
 * Loading runs through started services and posted work, so checks go through until. On each round
 * until runs pending services and advances the main looper 20 ms, then re-tests its condition.
 * rows reads the list by rendering each adapter row, and the tags let assertions pick out this
 * test's rows among requests left by earlier tests.
 */
package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.ListRequestsActivity;
import com.aldelio.amulet.activity.ProfileActivity;
import com.aldelio.amulet.activity.RespondLaterActivity;
import com.aldelio.amulet.activity.UserPostsActivity;
import com.aldelio.amulet.data.AmuletUserHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** The request list: browse and refresh, load more, the badge, the drawer, the full-size image. */
@RunWith(RobolectricTestRunner.class)
public class RequestListTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    @Test
    public void browseShowsOpenRequestsNewestFirstAndRefreshAsksAgain() throws Exception {
        String tag = "b" + System.nanoTime();
        JSONObject other = new JSONObject(TestApp.signIn(tag + "-other", "Bela Shah"));
        JSONObject me = new JSONObject(TestApp.signIn(tag + "-me", "Asha Rao"));
        List<String> open = new ArrayList<>();
        // Sized 13 so ids[n] holds request n for n from 1 to 12; ids[0] is unused.
        long[] ids = new long[13];
        for (int i = 1; i <= 12; i++) {
            // Even-numbered requests are this user's and odd-numbered ones the other's; the "2~4~"
            // field is passed as it stands.
            ids[i] = TestApp.postRequest((i % 2 == 0 ? me : other).getString("sessionToken"), tag + " request " + i,
                    "home", "2~4~");
            // Added at the front, so the expected list runs newest first, as the screen shows it.
            open.add(0, tag + " request " + i);
        }
        // The other account closes request 9, so it must drop out of the open list.
        form("/requestHelp", other, "action=syncRequest&serverId=" + ids[9] + "&isClosed=1&whoHelped=");
        open.remove(tag + " request 9");
        // A contact shared on request 12, which is this user's, is what sets the badge to 1.
        form("/response", other, "action=shareContact&requestId=" + ids[12] + "&name=Ravi&phoneNumber=9876543210");

        ListRequestsActivity list = openList();
        ListView view = (ListView) list.findViewById(R.id.list_view_all_posts);
        // Only the first nine rows are compared; they must be this test's newest open requests,
        // from 12 down to 3 without 9.
        until(() -> rows(view).size() >= 9);
        assertEquals(open.subList(0, 9), rows(view).subList(0, 9));
        TextView badge = (TextView) list.findViewById(R.id.txt_notif_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        TestApp.postRequest(other.getString("sessionToken"), tag + " request 13", "home", "2~4~");
        // Between loads, request 13 is added and a respondLater delete for request 11 is sent.
        // After the refresh, 13 must be on top and 11 gone.
        form("/respondLater/delete", other, "requestId=" + ids[11]);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_list_screen);
        // The swipe layout is only enabled while the list sits at its top, so row 0 is selected on
        // every round until it is.
        until(() -> {
            view.setSelection(0);
            return swipe.isEnabled();
        });
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        until(() -> rows(view).get(0).equals(tag + " request 13") && !swipe.isRefreshing());
        assertFalse(rows(view).contains(tag + " request 11"));
    }

    @Test
    public void loadMoreAppendsPagesUntilOneIsShort() throws Exception {
        String tag = "m" + System.nanoTime();
        JSONObject other = new JSONObject(TestApp.signIn(tag + "-other", "Bela Shah"));
        JSONObject me = new JSONObject(TestApp.signIn(tag + "-me", "Asha Rao"));
        // Everything the server already lists to this user, taken in one page of up to 100000,
        // with its open entries counted.
        JSONArray held = new JSONObject(TestApp.call("http://web.service-host.example/getRequests?startIndex=0&offset=100000"
                + "&sessionToken=" + me.getString("sessionToken"), null)).getJSONArray("data");
        int open = 0;
        for (int i = 0; i < held.length(); i++) {
            open += held.getJSONObject(i).getInt("isClosed") == 0 ? 1 : 0;
        }
        // Enough that the server then holds a multiple of ten: the last page asked for is empty.
        int count = 12 + (10 - (held.length() + 12) % 10) % 10;
        List<String> posted = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            TestApp.postRequest((i % 2 == 0 ? me : other).getString("sessionToken"), tag + " request " + i, "home", "2~4~");
            posted.add(0, tag + " request " + i);
        }

        ListRequestsActivity list = openList();
        ListView view = (ListView) list.findViewById(R.id.list_view_all_posts);
        // Scrolling to the last row each round triggers the next page, until a short page removes
        // the load-more footer.
        until(() -> {
            view.setSelection(view.getCount() - 1);
            return view.getFooterViewsCount() == 0;
        });
        // Every open request the server held, plus all of this test's new ones, must be loaded,
        // with the new ones first and newest at the top.
        assertEquals(open + count, rows(view).size());
        assertEquals(posted, rows(view).subList(0, count));
        assertEquals(1, AmuletUserHelper.getInstance().getLoader(list));
    }

    @Test
    public void drawerShowsMenuAndOpensProfilePrivacyAndActLater() throws Exception {
        String tag = "d" + System.nanoTime();
        JSONObject other = new JSONObject(TestApp.signIn(tag + "-other", "Bela Shah"));
        JSONObject me = new JSONObject(TestApp.signIn(tag + "-me", "Asha Rao"));
        long saved = TestApp.postRequest(other.getString("sessionToken"), tag + " saved for later", "home", "2~4~");
        // This user saves the other's request for later, so Act Later has exactly one entry to
        // show.
        form("/respondLater/add", me, "requestId=" + saved);

        ListRequestsActivity list = openList();
        DrawerLayout drawer = (DrawerLayout) list.findViewById(R.id.drawer_layout);
        RecyclerView nav = (RecyclerView) list.findViewById(R.id.list_leftnav);
        until(() -> nav.getChildCount() == 5);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            titles.add(((TextView) nav.getChildAt(i).findViewById(R.id.txt_nav_name)).getText().toString());
        }
        assertEquals(List.of("Requests", "My Requests", "Feedback", "Privacy Policy", "Act Later"), titles);

        Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
        // Clicks the toolbar's image buttons, the navigation toggle among them, to open the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        until(() -> {
            // DrawerLayout moves its drawer in computeScroll, which runs during draw, so the decor
            // view is drawn into a 1x1 bitmap each round until the drawer is open.
            list.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            return drawer.isDrawerOpen(Gravity.START);
        });

        TextView name = (TextView) list.findViewById(R.id.txt_user_name);
        assertEquals("Asha Rao", name.getText().toString());
        name.performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Entry 3 is Privacy Policy, which opens the policy page in a browser with ACTION_VIEW.
        nav.getChildAt(3).performClick();
        Intent privacy = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://web.helpdesk.example/privacy.htm", privacy.getDataString());

        nav.getChildAt(4).performClick();
        Intent actLater = shadowOf(list).getNextStartedActivity();
        assertEquals(RespondLaterActivity.class.getName(), actLater.getComponent().getClassName());
        RespondLaterActivity later = Robolectric.buildActivity(RespondLaterActivity.class, actLater).setup().get();
        ListView saves = (ListView) later.findViewById(R.id.list_view_all_posts);
        // Act Later must list exactly the one request saved above.
        until(() -> saves.getAdapter() != null && rows(saves).equals(List.of(tag + " saved for later")));
    }

    @Test
    public void feedbackIsSentFromTheDrawer() throws Exception {
        TestApp.signIn("f" + System.nanoTime(), "Asha Rao");
        ListRequestsActivity list = openList();
        RecyclerView nav = (RecyclerView) list.findViewById(R.id.list_leftnav);
        until(() -> nav.getChildCount() > 2);
        // Feedback is sent twice, to show the dialog opens again and sends again after the first
        // send.
        for (int i = 1; i <= 2; i++) {
            nav.getChildAt(2).performClick();
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Feedback", shadowOf(dialog).getTitle().toString());
            // The nanoTime suffix makes each message unique, so server.AmuletServer.feedback finds
            // exactly this one.
            String message = "The list loads slowly " + i + " " + System.nanoTime();
            shownEditText(dialog.getWindow().getDecorView()).setText(message);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> !dialog.isShowing());
            assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
            // The server stores properties with each feedback, and they must name the sending
            // screen and show a signed-in user.
            JSONObject properties = new JSONObject(server.AmuletServer.feedback(message));
            assertEquals("ListRequestsActivity", properties.getString("activityName"));
            assertTrue(properties.getBoolean("loggedIn"));
        }
    }

    /**
     * Returns the first visible EditText in the dialog, or null when there is none, and its caller
     * then fails on null.
     */
    private static EditText shownEditText(View view) {
        return (EditText) TestApp.views(view).stream()
                .filter(v -> v instanceof EditText && v.getVisibility() == View.VISIBLE).findFirst().orElse(null);
    }

    @Test
    public void myRequestsListsOnlyTheUsersOwnRequests() throws Exception {
        String tag = "o" + System.nanoTime();
        JSONObject other = new JSONObject(TestApp.signIn(tag + "-other", "Bela Shah"));
        JSONObject me = new JSONObject(TestApp.signIn(tag + "-me", "Asha Rao"));
        List<String> mine = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            TestApp.postRequest((i % 2 == 0 ? me : other).getString("sessionToken"), tag + " request " + i, "home", "2~4~");
            if (i % 2 == 0) {
                mine.add(0, tag + " request " + i);
            }
        }
        ListRequestsActivity list = openList();
        ListView view = (ListView) list.findViewById(R.id.list_view_all_posts);
        RecyclerView nav = (RecyclerView) list.findViewById(R.id.list_leftnav);
        // Scrolls until every one of this user's requests has loaded and the drawer has its My
        // Requests entry.
        until(() -> {
            view.setSelection(view.getCount() - 1);
            return rows(view).containsAll(mine) && nav.getChildCount() > 1;
        });

        nav.getChildAt(1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(UserPostsActivity.class.getName(), next.getComponent().getClassName());
        UserPostsActivity posts = Robolectric.buildActivity(UserPostsActivity.class, next).setup().get();
        ListView own = (ListView) posts.findViewById(R.id.list_view_all_posts);
        // The user's accounts are new, so My Requests must show exactly the six even-numbered
        // requests, newest first.
        until(() -> own.getAdapter() != null && rows(own).equals(mine));
    }

    @Test
    public void tappingARequestImageShowsItFullSize() throws Exception {
        String tag = "i" + System.nanoTime();
        JSONObject other = new JSONObject(TestApp.signIn(tag + "-other", "Bela Shah"));
        TestApp.signIn(tag + "-me", "Asha Rao");
        // A blank 40x30 JPEG, sent as Base64 along with the request.
        BufferedImage photo = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpeg);
        TestApp.postRequest(other.getString("sessionToken"), tag + " with a photo", "home", "2~4~", "Pune",
                Base64.getEncoder().encodeToString(jpeg.toByteArray()));

        ListRequestsActivity list = openList();
        ListView view = (ListView) list.findViewById(R.id.list_view_all_posts);
        until(() -> rows(view).contains(tag + " with a photo"));
        // Renders a fresh view for that request's row and clicks its uploaded image.
        View row = view.getAdapter().getView(rows(view).indexOf(tag + " with a photo"), null, view);
        row.findViewById(R.id.image_user_uploaded).performClick();
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.image_large_overlay) != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The first dialog shown in the test must no longer be showing once the full-size image is
        // up.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertNotNull(((ImageView) shown.findViewById(R.id.image_large_overlay)).getDrawable());
    }

    @Test
    public void unknownSessionShowsTheErrorAndTheEmptyView() throws Exception {
        JSONObject me = new JSONObject(TestApp.signIn("u" + System.nanoTime(), "Asha Rao"));
        Application app = RuntimeEnvironment.getApplication();
        // A session token the server does not know is saved as the user's, so the list load fails.
        AmuletUserHelper.getInstance().saveUserToPreferences(app, me.put("sessionToken", "expired").toString());
        TestApp.freshInstall();

        ListRequestsActivity list = openList();
        until(() -> "No network connection, unable to load requests. ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutblank).getVisibility());
        // The list falls back to its empty view, with its prompt text.
        assertEquals("You don't have any open requests. Do you need help with something?",
                ((TextView) list.findViewById(R.id.blankshare)).getText().toString());
    }

    @Test
    public void leavingTheListReleasesItsReceivers() throws Exception {
        TestApp.signIn("l" + System.nanoTime(), "Asha Rao");
        int before = TestApp.localReceivers("com.aldelio.amulet.REQUEST_PROCESSED");
        // A full create-to-destroy run must unregister every receiver it registered for
        // REQUEST_PROCESSED, so the count returns to its value before.
        Robolectric.buildActivity(ListRequestsActivity.class).setup().pause().stop().destroy();
        assertEquals(before, TestApp.localReceivers("com.aldelio.amulet.REQUEST_PROCESSED"));
    }

    // ---- helpers

    private static ListRequestsActivity openList() throws Exception {
        // Start.launch returns the intent the app's start flow leads to, which must be the request
        // list.
        Intent next = Start.launch();
        assertEquals(ListRequestsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ListRequestsActivity.class, next).setup().get();
    }

    /** The request texts the list shows, top to bottom, as its adapter renders them. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Unwraps the header/footer wrapper so the load-more footer is never read as a row.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row must contain text_request, or reading it throws.
            TextView text = adapter.getView(i, null, list).findViewById(R.id.text_request);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * A pull down from the top of the list, as the finger makes it; then the end of the spinner's
     * animation, which Robolectric does not draw.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Touch down at y 10, moves to 200, 600 and 1000 at 20 ms steps, and the finger lifts at
        // 100 ms, all at x 100. That is far enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 200, 600, 1000};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1000, 0));
        // onAnimationEnd is not public on View, so it is called reflectively on each child that
        // still holds an animation, ending the spinner's move.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** The host's part: runs the services the app started, and the main looper, until done holds. */
    private static void until(TestApp.Check done) throws Exception {
        // Waits up to 60 seconds, running the services and the looper before each check.
        TestApp.waitFor(60000, () -> {
            TestApp.runServices();
            idle();
        }, done);
    }

    private static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A form POST to the server as the user. */
    private static String form(String path, JSONObject user, String form) throws Exception {
        // The session token goes last, so form is sent as given, followed by &sessionToken=.
        return TestApp.call("http://web.service-host.example" + path, form + "&sessionToken=" + user.getString("sessionToken"));
    }
}
