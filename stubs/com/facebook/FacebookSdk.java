// Stand-in for the Facebook SDK (a sign-in and social service): the calls the game SDK makes.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static boolean initialized;

    /**
     * The device's Facebook account is signed in when the SDK first starts; a logout lasts.
     */
    public static synchronized void sdkInitialize(Context context) {
        if (!initialized) {
            AccessToken.setCurrentAccessToken(new AccessToken(FacebookStandIn.USER_ID));
        }
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
