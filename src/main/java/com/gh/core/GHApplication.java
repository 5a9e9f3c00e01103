/*
 * Holds the screens that register themselves so that finishActivitys can close all that are still
 * registered. The constructor sets the static instance, and getInstance builds one only when none
 * exists yet.
 */
package com.gh.core;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK's open screens so that they can all be closed together.
 */
public class GHApplication extends Application {
    private static GHApplication instance;
    private final List<Activity> activitys = new ArrayList<>();

    public GHApplication() {
        instance = this;
    }

    public static GHApplication getInstance() {
        if (instance == null) {
            instance = new GHApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activitys.add(activity);
    }

    public void removeActivity(Activity activity) {
        activitys.remove(activity);
    }

    public void finishActivitys() {
        // Loops over a copy so that removeActivity calls made while screens close cannot change
        // the list mid-loop.
        for (Activity activity : new ArrayList<>(activitys)) {
            activity.finish();
        }
        activitys.clear();
    }
}
