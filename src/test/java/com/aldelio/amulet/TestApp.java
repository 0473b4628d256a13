package com.aldelio.amulet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.aldelio.amulet.data.AmuletUserHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What the tests share: the server replacement, a fresh install, a signed-in user, waiting for the app. */
public final class TestApp {

    private TestApp() {
    }

    /** Starts the server replacement in this JVM and forgets the user that an earlier test left in AmuletUserHelper. */
    public static void freshInstall() throws Exception {
        server.AmuletServer.start();
        Field cached = AmuletUserHelper.class.getDeclaredField("amuletUser");
        cached.setAccessible(true);
        cached.set(AmuletUserHelper.getInstance(), null);
    }

    /** Signs a person in at the server as the app's login does, and stores the answer as the app stores it. */
    public static String signIn(String serviceUserId, String name) throws Exception {
        String form = "email=" + URLEncoder.encode(serviceUserId + "@mail.example", "UTF-8")
                + "&name=" + URLEncoder.encode(name, "UTF-8") + "&serviceUserId=" + serviceUserId
                + "&location=Pune&imageUrl=&token=t&service=Facebook";
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://web.service-host.example/user?action=login").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        String json = body.toString("UTF-8");
        Context context = RuntimeEnvironment.getApplication();
        AmuletUserHelper.getInstance().saveUserToPreferences(context, json);
        freshInstall();
        return json;
    }

    /** Runs the main looper until the activity has started another one, for at most the given time. */
    public static Intent nextStarted(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return next;
    }
}
