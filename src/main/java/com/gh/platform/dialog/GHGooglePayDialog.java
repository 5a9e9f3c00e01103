package com.gh.platform.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.gh.platform.util.GHToast;

/**
 * Tells why a Play payment can't go on, with Retry and OK.
 */
public class GHGooglePayDialog {
    private final Context context;
    private final GHGooglePayDialogListener listener;

    public GHGooglePayDialog(Context context, GHGooglePayDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The message is the string resource named resName, followed by the code.
     */
    public void show(String resName, int code) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(GHToast.getText(context, resName) + " (" + code + ")")
                .setNegativeButton(GHToast.getText(context, "gh_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRetry();
                    }
                })
                .setPositiveButton(GHToast.getText(context, "gh_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOK();
                    }
                })
                .show();
    }

    /**
     * 315: no items, 316: no Play product, 317: the product was not found.
     */
    public void show(int code) {
        show("gh_pay_error_" + code, code);
    }

    public interface GHGooglePayDialogListener {
        void onRetry();

        void onOK();
    }
}
