/*
 * Reads and writes one boolean, gh_sdk_debug, in the private "gh_debug" preferences file. It reads
 * false until set, and setSDKDebug saves with apply().
 */
package com.gh.sdk.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class GHDebugSharedPreferences {
    private static final String SDK_DEBUG = "gh_sdk_debug";
    private final SharedPreferences sp;

    public GHDebugSharedPreferences(Context context) {
        sp = context.getSharedPreferences("gh_debug", Context.MODE_PRIVATE);
    }

    public boolean isSDKDebug() {
        return sp.getBoolean(SDK_DEBUG, false);
    }

    public void setSDKDebug(boolean debug) {
        sp.edit().putBoolean(SDK_DEBUG, debug).apply();
    }
}
