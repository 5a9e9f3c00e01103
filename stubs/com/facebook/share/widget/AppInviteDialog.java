// Stand-in for the Facebook SDK (a sign-in and social service): an invite with an app link is
// sent, on the main looper, when someone is signed in.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final AppInviteContent content) {
        final boolean signedIn = AccessToken.getCurrentAccessToken() != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (!signedIn || content.getApplinkUrl() == null) {
                    callback.onError(new FacebookException(signedIn ? "no app link" : "not signed in"));
                } else {
                    callback.onSuccess(new Result());
                }
            }
        });
    }

    public static class Result {
    }
}
