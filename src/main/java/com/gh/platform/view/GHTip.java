/*
 * Wraps an AlertDialog.Builder whose dialog can't be dismissed with back or an outside touch.
 * Callers chain setMessageStr and setOnSingleListener, then call show, which builds and displays a
 * new dialog each time it is called.
 */
package com.gh.platform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.gh.platform.util.GHToast;

/**
 * A message with one button.
 */
public class GHTip {
    private final Context context;
    private final AlertDialog.Builder builder;

    public GHTip(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context).setCancelable(false);
    }

    public GHTip setMessageStr(String message) {
        builder.setMessage(message);
        return this;
    }

    /**
     * buttonResName names the button's string resource; listener may be null.
     */
    public GHTip setOnSingleListener(String buttonResName, final SingleListener listener) {
        // The label is looked up as a string resource name, falling back to the name itself; the
        // dialog closes after the click whether or not a listener is set.
        builder.setPositiveButton(GHToast.getText(context, buttonResName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositive();
                }
            }
        });
        return this;
    }

    public void show() {
        builder.show();
    }

    /**
     * Called when the single button is pressed.
     */
    public interface SingleListener {
        void onPositive();
    }
}
