// Stand-in for the Facebook Android SDK's GraphRequest (com.facebook) and its
// GraphJSONObjectCallback: the "me" request is answered here from the account the access token was
// made for. The "fields" parameter picks the fields (default "id,name"): id, name, email (left out
// when the account has none) and picture ({"data":{"url":...}}); other fields are left out. The
// callback runs on the main thread, after the caller returns.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = me();
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private JSONObject me() {
        Bundle account = accessToken.account;
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("picture")) {
                    if (account.getString("picture") != null) {
                        me.put("picture", new JSONObject().put("data",
                                new JSONObject().put("url", account.getString("picture"))));
                    }
                } else if (field.equals("id") || field.equals("name") || field.equals("email")) {
                    // put leaves out a null value
                    me.put(field, account.getString(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
