// Stand-in for the Branch SDK's BranchUniversalObject (io.branch.indexing): the content a link is
// made for. generateShortUrl builds, on this machine, a link under Branch.LINK_BASE whose query
// parameters are the content metadata, plus "$og_title" (title), "$og_description" (description)
// and "~feature" (from LinkProperties), each only when set; a null value is left out. Opening the
// link hands these back through Branch.initSession. The listener runs on the main thread after the
// caller returns.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {

    private String title;
    private String description;
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 final Branch.BranchLinkCreateListener callback) {
        Map<String, String> params = new LinkedHashMap<String, String>(metadata);
        params.put("$og_title", title);
        params.put("$og_description", description);
        params.put("~feature", linkProperties.getFeature());
        Uri.Builder link = Uri.parse(Branch.LINK_BASE).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                link.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        final String url = link.build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }
}
