/*
 * Static entry points for SDK setup, logout and log upload. init sets up the info module and the
 * Facebook SDK with the application context, then scans the crash-log folder and sends any
 * non-empty logs. actionLog and checkCrashLog share one lazily created log action, built by
 * whichever of them runs first.
 */
package com.gh.platform.app;

import android.content.Context;
import android.os.Environment;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.gh.ghinfo.GHInfo;
import com.gh.platform.action.GHLogAction;
import com.gh.platform.util.GHIOUtil;
import com.gh.sdk.GHLib;
import com.gh.sdk.util.GHLibConfig;

import java.io.File;
import java.util.ArrayList;

public class GHApp {
    public static boolean isFireBaseInit;
    private
    static GHLogAction logAction;

    public static void init(Context context) {
        GHInfo.init(context.getApplicationContext());
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        checkCrashLog(context.getApplicationContext());
    }


    public static void logoutSdk(Context context) {
        GHLib.getInstance().getConfigSP(context).setLoginFree(false);
        // Facebook logout runs only once its SDK is initialized.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }

    public static void actionLog(Context context) {
        if (logAction == null) {
            logAction = new GHLogAction(context);
            logAction.setContext(context);
        }
        logAction.ghLogEvent();
    }

    public static void checkCrashLog(Context context) {
        String appName = context.getPackageName();
        // The folder is external storage, then GAME_NAME_PATH, then the package name, then
        // ghcrash.
        String root = Environment.getExternalStorageDirectory().toString() + File.separator
                + GHLibConfig.GAME_NAME_PATH + File.separator + appName + File.separator + "ghcrash" + File.separator;
        ArrayList<String> crashCache = new ArrayList<>();
        File file = new File(root);
        File[] files = file.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which leaves the cache
        // empty; files of zero length are skipped.
        if (files != null) {
            for (File file1 : files
                    ) {
                if (file1.exists() && file1.length() > 0) {
                    String log = GHIOUtil.readCrashLog(context, file1);
                    crashCache.add(log);
                }
            }
        }
        if (logAction == null) {
            logAction = new GHLogAction(context);
            logAction.setContext(context);
        }
        // Nothing is sent when no log was read.
        if (crashCache.size() > 0) {
            logAction.sendCrashLog(crashCache);
        }
    }


}
