/*
 * Writes each message to logcat at debug level under the tag GHSDK; a null message prints as
 * "null".
 */
package com.gh.platform.util;

import android.util.Log;

public class GHLog {
    public static void log(Object msg) {
        Log.d("GHSDK", String.valueOf(msg));
    }
}
