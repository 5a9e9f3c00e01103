package com.gh.platform.plugin;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the SDK's screens from the game's activity.
 */
public class GHPluginActivityHelper {
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
