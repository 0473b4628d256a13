// Stand-in for the OneSignal push SDK's OneSignal (com.onesignal) with its Builder and
// GetTagsHandler: the tags that are sent are kept in this app's shared preferences "OneSignal"
// (key "tags", one JSON object of string values; an empty value deletes the tag), and getTags
// answers with them (an empty object when none were sent) on the main thread after the caller
// returns. Nothing leaves the machine.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneSignal {

    private static final String LOG_TAG = "OneSignal";
    private static Context appContext;

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public void init() {
            synchronized (OneSignal.class) {
                appContext = context;
            }
        }
    }

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void getTags(final GetTagsHandler handler) {
        final JSONObject tags = readTags();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(tags);
            }
        });
    }

    public static void sendTag(String key, String value) {
        try {
            sendTags(new JSONObject().put(key, value));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not send tag " + key, e);
        }
    }

    public static synchronized void sendTags(JSONObject keyValues) {
        JSONObject tags = readTags();
        try {
            Iterator<String> keys = keyValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = keyValues.optString(key);
                if (value.isEmpty()) {
                    tags.remove(key);
                } else {
                    tags.put(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not send tags", e);
            return;
        }
        preferences().edit().putString("tags", tags.toString()).commit();
    }

    private static synchronized JSONObject readTags() {
        try {
            return new JSONObject(preferences().getString("tags", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }
}
