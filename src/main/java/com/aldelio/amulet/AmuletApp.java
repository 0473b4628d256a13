/*
 * Sets up the application process. onCreate starts OneSignal push messaging and Branch, then
 * fetches this device's OneSignal tags asynchronously and sends back defaults for any tags that
 * are missing. attachBaseContext installs MultiDex before onCreate runs, so classes in secondary
 * dex files can load during startup.
 */
package com.aldelio.amulet;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.onesignal.OneSignal;
import com.aldelio.amulet.data.AmuletUserHelper;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class AmuletApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // OneSignal must be initialised before the getTags call below, because the tag query goes
        // through it.
        OneSignal.startInit(this).init();

        // Branch object initialization
        Branch.getAutoInstance(this);

        // The handler runs when the tags arrive. postData collects only the defaults to be
        // written, so tags that are already set are left as they are.
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                JSONObject postData = new JSONObject();
                if (tags != null) {
                    Log.d("debug",tags.toString());

                    try {
                        // phone_verified is written as "false" only when the tag is absent or
                        // "false" and the locally stored user is not verified either. A user who
                        // is verified locally keeps whatever tag already exists.
                        if (tags.optString("phone_verified", "false").equals("false") && !AmuletUserHelper.getInstance().getUser(getApplicationContext()).isPhoneVerified()) {
                            postData.put("phone_verified", "false");
                        }
                        if (tags.optString("request_posted", "false").equals("false")) {
                            postData.put("request_posted", "false");
                        }
                        // opt returns null only when the key is missing, so these two tags are
                        // seeded on first use and never overwritten.
                        if (tags.opt("action_performed") == null) {
                            postData.put("action_performed", "false");
                        }
                        if (tags.opt("action_performed_datetime") == null) {
                            postData.put("action_performed_datetime", "20150101");
                        }
                    } catch (JSONException e) {
                        Log.e("Application", "Could not set tags : " + e.getMessage());
                    }
                }
                // Skipping an empty postData avoids a sendTags call when every tag already exists
                // or when tags was null.
                if(postData.length() > 0) {
                    OneSignal.sendTags(postData);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
