package com.gh.platform.util;

public class GHTimeUtil {
    /**
     * Seconds since the epoch, as sent with signed requests.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
