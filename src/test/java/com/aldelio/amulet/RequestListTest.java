package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelio.amulet.activity.ListRequestsActivity;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        List<String> posted = new ArrayList<>();
        long mine = 0;
        for (int i = 1; i <= 12; i++) {
            long id = post(i % 2 == 0 ? me : other, tag + " request " + i, null);
            mine = i % 2 == 0 ? id : mine;
            posted.add(0, tag + " request " + i);
        }
        form("/response", other, "action=shareContact&requestId=" + mine + "&name=Ravi&phoneNumber=9876543210&serviceType=2");

        ListRequestsActivity list = openList();
        ListView view = (ListView) list.findViewById(R.id.list_view_all_posts);
        until(() -> rows(view).size() >= 10);
        assertEquals(posted.subList(0, 10), rows(view).subList(0, 10));
        TextView badge = (TextView) list.findViewById(R.id.txt_notif_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        post(other, tag + " request 13", null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_list_screen);
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        until(() -> rows(view).get(0).equals(tag + " request 13") && !swipe.isRefreshing());
    }

    // ---- helpers

    private static ListRequestsActivity openList() throws Exception {
        Intent next = Start.launch();
        assertEquals(ListRequestsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ListRequestsActivity.class, next).setup().get();
    }

    /** The request texts the list shows, top to bottom, as its adapter renders them. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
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
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 200, 600, 1000};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1000, 0));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** The host's part: runs the services the app started, and the main looper, until done holds. */
    private static void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Application app = RuntimeEnvironment.getApplication();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), started)
                            .create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                }
            }
            idle();
            Thread.sleep(50);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Posts a request for the user the way the app does: a multipart POST to /requestHelp. */
    private static long post(JSONObject user, String text, String imageBase64) throws Exception {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (imageBase64 != null) {
            entity.addPart("imageUploaded", new StringBody(imageBase64));
        }
        String[][] parts = {{"helpText", text}, {"tags", "home"}, {"urgency", "1"}, {"actions", "2~4~"},
                {"location", "Pune"}, {"latitude", "18.5"}, {"longitude", "73.8"}, {"isClosed", "0"},
                {"isDeleted", "0"}, {"user", user.getString("name")}, {"userId", user.getString("userid")}};
        for (String[] part : parts) {
            entity.addPart(part[0], new StringBody(part[1]));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://web.request-service.example/requestHelp?sessionToken="
                + user.getString("sessionToken")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream out = c.getOutputStream()) {
            entity.writeTo(out);
        }
        return new JSONObject(read(c)).getLong("serverId");
    }

    /** A form POST to the server as the user. */
    private static String form(String path, JSONObject user, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://web.service-host.example" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write((form + "&sessionToken=" + user.getString("sessionToken")).getBytes("UTF-8"));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        assertEquals(200, c.getResponseCode());
        return body.toString("UTF-8");
    }
}
