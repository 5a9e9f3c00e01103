package com.gh.platform.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gh.platform.action.GHCoinAction;

/**
 * Started with each Play purchase flow: when no delivery answer has removed it in time, the
 * purchases that were consumed but not delivered are sent again.
 */
public class ReTimePay {
    /**
     * Longer than a delivery request may take.
     */
    public static final long DELAY = 180 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable payMiss;

    public ReTimePay(final Context context) {
        payMiss = new Runnable() {
            @Override
            public void run() {
                GHCoinAction action = new GHCoinAction(context);
                action.setContext(context);
                action.start();
            }
        };
        handler.postDelayed(payMiss, DELAY);
    }

    public void removeReTime() {
        handler.removeCallbacks(payMiss);
    }
}
