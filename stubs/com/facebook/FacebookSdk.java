// Stand-in for the Facebook Android SDK's FacebookSdk (com.facebook): there is no app id to read and
// no server to reach, so initialising has nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
