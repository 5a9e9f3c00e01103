package com.gh.platform.app;

import android.content.Context;

import com.gh.platform.util.GHLog;

/**
 * Reports SDK errors by code, e.g. 5001 when no user is stored.
 */
public class GHAppError {
    private static GHAppError instance;

    public static GHAppError getInstance() {
        if (instance == null)
            instance = new GHAppError();
        return instance;
    }

    public void onNull(Context context, int code) {
        GHLog.log("GHAppError code:" + code + " in " + context.getPackageName());
    }
}
