package com.gh.sdk.ad;

import android.app.Activity;

/**
 * Stand-in for the ad service: no ad network is rebuilt here; it only keeps the game's activity.
 */
public class GHAD {
    private final Activity activity;

    public GHAD(Activity activity) {
        this.activity = activity;
    }
}
