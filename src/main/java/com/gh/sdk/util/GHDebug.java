package com.gh.sdk.util;

import android.content.Context;

import com.gh.platform.util.GHLog;
import com.gh.sdk.sp.GHDebugSharedPreferences;

public class GHDebug {
    /**
     * Logs only while the SDK debug flag is on.
     */
    public static void debug(Context context, String msg) {
        if (new GHDebugSharedPreferences(context).isSDKDebug()) {
            GHLog.log(msg);
        }
    }
}
