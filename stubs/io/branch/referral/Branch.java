// Stand-in for the Branch SDK's Branch (io.branch.referral) with its BranchReferralInitListener and
// BranchLinkCreateListener.
//
// A link is LINK_BASE ("https://links.example/r") with its parameters as query parameters
// (see io.branch.indexing.BranchUniversalObject.generateShortUrl). initSession reads the link in the
// Uri it is given (the intent's data): a link under LINK_BASE's scheme, host and path hands all its
// query parameters, as strings, to the listener; no link, or any other Uri, hands an empty
// JSONObject. The error is always null. The listener runs on the main thread after the caller
// returns. Nothing leaves the machine.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public static final String LINK_BASE = "https://links.example/r";

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * @return null until getAutoInstance has been called.
     */
    public static synchronized Branch getInstance() {
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        Uri base = Uri.parse(LINK_BASE);
        if (data != null && base.getScheme().equals(data.getScheme()) && base.getHost().equals(data.getHost())
                && base.getPath().equals(data.getPath())) {
            try {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(params, null);
            }
        });
        return true;
    }
}
