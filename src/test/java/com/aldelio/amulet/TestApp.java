package com.aldelio.amulet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.aldelio.amulet.data.AmuletUserHelper;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** What the tests share: the server replacement, a fresh install, a signed-in user, waiting for the app, the host's part. */
public final class TestApp {

    /** A condition a test waits for. */
    public interface Check {
        boolean done() throws Exception;
    }

    /** The host's part in one step of a wait. */
    public interface Step {
        void run() throws Exception;
    }

    private TestApp() {
    }

    /** Starts the server replacement in this JVM and forgets the user that an earlier test left in AmuletUserHelper. */
    public static void freshInstall() throws Exception {
        server.AmuletServer.start();
        Field cached = AmuletUserHelper.class.getDeclaredField("amuletUser");
        cached.setAccessible(true);
        cached.set(AmuletUserHelper.getInstance(), null);
    }

    /** Signs a person in at the server as the app's login does, and returns the answer (the app stores nothing). */
    public static String login(String serviceUserId, String name) throws Exception {
        return call("http://web.service-host.example/user?action=login", "email="
                + URLEncoder.encode(serviceUserId + "@mail.example", "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
                + "&serviceUserId=" + serviceUserId + "&location=Pune&imageUrl=&token=t&service=Facebook");
    }

    /** Signs a person in at the server as the app's login does, and stores the answer as the app stores it. */
    public static String signIn(String serviceUserId, String name) throws Exception {
        String json = login(serviceUserId, name);
        AmuletUserHelper.getInstance().saveUserToPreferences(RuntimeEnvironment.getApplication(), json);
        freshInstall();
        return json;
    }

    /** The user the server holds for this sign-in (Facebook or Google), as its login answer gives it. */
    public static JSONObject serverUser(String service, String serviceUserId) throws Exception {
        return new JSONObject(call("http://web.service-host.example/user?action=login",
                "service=" + service + "&serviceUserId=" + serviceUserId));
    }

    /** Posts a help request from Pune at the server as the app does, with these tags and actions ("2~4~"); returns its id. */
    public static long postRequest(String sessionToken, String text, String tags, String actions) throws Exception {
        return postRequest(sessionToken, text, tags, actions, "Pune", null);
    }

    /** The same post (a multipart POST to /requestHelp) from this place, with an image in Base64 unless it is null. */
    public static long postRequest(String sessionToken, String text, String tags, String actions, String location,
            String image) throws Exception {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (image != null) {
            entity.addPart("imageUploaded", new StringBody(image));
        }
        String[][] parts = {{"helpText", text}, {"tags", tags}, {"urgency", "1"}, {"actions", actions},
                {"location", location}, {"latitude", "18.52"}, {"longitude", "73.85"}, {"isClosed", "0"}, {"isDeleted", "0"}};
        for (String[] part : parts) {
            entity.addPart(part[0], new StringBody(part[1]));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://web.request-service.example/requestHelp?sessionToken="
                + sessionToken).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream out = c.getOutputStream()) {
            entity.writeTo(out);
        }
        return new JSONObject(answer(c)).getLong("serverId");
    }

    /** A call to the server replacement: a form POST, or a GET when form is null; returns its answer, which must be a 200. */
    public static String call(String url, String form) throws Exception {
        return answer(open(url, form));
    }

    /** The same call, returning the answer whatever its status (a 404's page too). */
    public static String callAnyStatus(String url, String form) throws Exception {
        HttpURLConnection c = open(url, form);
        return read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
    }

    private static HttpURLConnection open(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String answer(HttpURLConnection c) throws Exception {
        String body = read(c.getInputStream());
        assertEquals(200, c.getResponseCode());
        return body;
    }

    private static String read(InputStream stream) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the check holds; fails when it does not within the given time. */
    public static void waitFor(long millis, Check done) throws Exception {
        waitFor(millis, TestApp::idle, done);
    }

    /** Does the step, then sleeps 50 ms, until the check holds; fails when it does not within the given time. */
    public static void waitFor(long millis, Step step, Check done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step.run();
            Thread.sleep(50);
        }
    }

    /** Does the host's part for the services the app started: runs each IntentService with its intent, then the main looper. */
    public static void runServices() throws Exception {
        runServices(started -> true);
    }

    /** The same for the started services of this class; the others are dropped. */
    public static void runServices(Class<?> only) throws Exception {
        runServices(started -> only.getName().equals(started.getComponent().getClassName()));
    }

    /** The same for the started services whose intents pass the filter; the others are dropped. */
    public static void runServices(Predicate<Intent> which) throws Exception {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (which.test(started)
                    && IntentService.class.isAssignableFrom(Class.forName(started.getComponent().getClassName()))) {
                handle(started);
            }
        }
        idle();
    }

    /** Runs the next service the app started (of this class, when given: those before it are dropped), then the main looper. */
    public static void runNextService(Class<?> wanted) throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (wanted != null && !wanted.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        handle(started);
        idle();
    }

    private static void handle(Intent started) throws Exception {
        Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName())
                .asSubclass(IntentService.class);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildIntentService(type, started).create().get(), started);
    }

    /** The view and all views under it, each before its children. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** How many receivers the app holds registered for this local broadcast action. */
    @SuppressWarnings("unchecked")
    public static int localReceivers(String action) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> held = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())))
                .get(action);
        return held == null ? 0 : held.size();
    }

    /** Runs the main looper until the activity has started another one, for at most the given time. */
    public static Intent nextStarted(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        return next;
    }
}
