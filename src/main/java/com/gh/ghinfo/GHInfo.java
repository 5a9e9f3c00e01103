/*
 * init builds a one-line device description once and keeps it in a static field, so getDeviceInfo
 * returns null until init has run. The machine ID is read from private preferences and created the
 * first time it is asked for.
 */
package com.gh.ghinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.gh.platform.util.GHLog;

import java.util.UUID;

/**
 * Device info that goes with the SDK's requests.
 */
public class GHInfo {
    private static GHInfo instance;
    private static String deviceInfo;

    private GHInfo() {
    }

    public static GHInfo getInstance() {
        if (instance == null)
            instance = new GHInfo();
        return instance;
    }

    public static void init(Context context) {
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
                + " (" + Build.VERSION.SDK_INT + ")";
        GHLog.log("device:" + deviceInfo + " machineID:" + getInstance().getMachineID(context));
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Made once per install and kept.
     */
    public String getMachineID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("gh_info", Context.MODE_PRIVATE);
        String machineId = sp.getString("machine_id", null);
        // A missing key means first use or cleared app data. A new random UUID is stored with
        // apply, which writes in the background, and is returned at once.
        if (machineId == null) {
            machineId = UUID.randomUUID().toString();
            sp.edit().putString("machine_id", machineId).apply();
        }
        return machineId;
    }
}
