/*
 * Subclasses build a GHPostBean and call jsonRequest, which may show a dialog, posts on a new
 * thread and hands the reply back to the main looper. onReply then parses the reply, shows tips
 * according to the bean's flags and routes it to jsonRequestHandle or nativeJsonRequestHandler. It
 * usually ends in changedNativeData, which copies map into a GHData for the observers and clears
 * it. map is shared by every request of one action object, so overlapping requests on the same
 * action fill the same map.
 */
package com.gh.platform.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gh.core.GHData;
import com.gh.core.GHPostBean;
import com.gh.platform.util.GHLog;
import com.gh.platform.view.GHTip;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

/**
 * Base of the SDK's actions: posts requests to the servers and tells its observers how each one
 * ended, as a GHData holding the request type and what the handlers put into map.
 */
public class GHAction extends Observable {
    /**
     * Names a base address (e.g. http://127.0.0.1:8080) that replaces the scheme and host of every
     * request URL; unset, requests go where their URL says.
     */
    public static final String SERVER_PROPERTY = "gh.server";
    /**
     * Used for tips when no screen has been set, and passed to the helpers that read stored
     * values.
     */
    protected Context context;
    protected Map<String, Object> map = new HashMap<>();
    /**
     * The reply code that means success. A reply without a code field reads as 0 through optInt,
     * so it does not match.
     */
    protected int default_code = 1000;
    private Context objectActivity;
    private ProgressDialog loading;
    /**
     * Bound to the main looper so that reply handling, dialogs and tips run on the UI thread,
     * whatever thread started the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * init runs inside this constructor, before a subclass's own field initializers, so an
     * override must not rely on those fields.
     */
    public GHAction(Context context) {
        this.context = context;
        init();
    }

    public void init() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The screen that shows the loading and the tips.
     */
    public void setObjectActivity(Context objectActivity) {
        this.objectActivity = objectActivity;
    }

    public void handlerShowLoading() {
        // A dialog is made only for a live Activity. A plain Context or a finishing screen gets
        // none, and a dialog already showing is not replaced.
        if (objectActivity instanceof Activity && !((Activity) objectActivity).isFinishing()
                && (loading == null || !loading.isShowing())) {
            loading = new ProgressDialog(objectActivity);
            loading.setCancelable(false);
            loading.show();
        }
    }

    public void handlerCancelLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next handlerShowLoading builds a
        // fresh one.
        loading = null;
    }

    /**
     * Hands the collected values to the observers and starts a new collection.
     */
    public void changedNativeData(int type, boolean success) {
        // Observers get a copy, so clearing map right after does not empty what they received.
        GHData data = new GHData(type, success, new HashMap<>(map));
        map.clear();
        // notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(data);
    }

    /**
     * Sends the event to the log server. data may be null.
     */
    public void handlerLogEvent(String type, HashMap<String, Object> data) {
        new GHLogAction(context).sendEvent(type, data);
    }

    /**
     * Posts the body form-encoded off the main thread; the reply is handled on the main looper.
     */
    public void jsonRequest(final GHPostBean bean) {
        // The dialog is made before the thread starts, so with showLoading set this must be called
        // on the main thread.
        if (bean.isShowLoading()) {
            handlerShowLoading();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                String error = null;
                try {
                    reply = post(bean);
                } catch (Exception e) {
                    error = e.toString();
                }
                final String json = reply;
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Paired with the show above, so the dialog closes whether the request got
                        // a reply or not.
                        if (bean.isShowLoading()) {
                            handlerCancelLoading();
                        }
                        onReply(bean, json, message);
                    }
                });
            }
        }).start();
    }

    private static String post(GHPostBean bean) throws Exception {
        StringBuilder body = new StringBuilder();
        // Null values are skipped rather than sent empty. Keys and values are URL-encoded as
        // UTF-8, so a value of x y is sent as x+y.
        for (Map.Entry<String, String> entry : bean.getBody().entrySet()) {
            if (entry.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        String url = bean.getUrl();
        // With the property set, only the scheme, host and port change: base B with a URL whose
        // path is /a/b and query x=1 posts to B/a/b?x=1.
        String base = System.getProperty(SERVER_PROPERTY);
        if (base != null && !base.isEmpty()) {
            URI uri = URI.create(url);
            url = base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The bean's time applies to connecting and to reading separately, not to the request
            // as a whole.
            connection.setConnectTimeout(bean.getTime());
            connection.setReadTimeout(bean.getTime());
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Gathers the whole body before decoding, so a multi-byte UTF-8 character split
                // across two buffers still decodes intact.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private void onReply(final GHPostBean bean, String reply, String error) {
        JSONObject json = null;
        try {
            // A null reply means the request threw. Text that is not a JSON object replaces error
            // with the raw reply. Either way json stays null and the no-reply branch below runs.
            json = reply == null ? null : new JSONObject(reply);
        } catch (Exception e) {
            error = "bad reply: " + reply;
        }
        int action = bean.getAction();
        if (json == null) {
            GHLog.log("request " + action + " failed: " + error);
            requestFailed(error, action, bean);
            // With handlerService on, a tip shows the error. Its button sends the same bean again
            // when showRetry is set; otherwise it only closes the tip.
            if (bean.isHandlerService()) {
                GHTip tip = new GHTip(objectActivity != null ? objectActivity : context).setMessageStr(error);
                tip.setOnSingleListener(bean.isShowRetry() ? "gh_retry" : "gh_confirm", new GHTip.SingleListener() {
                    @Override
                    public void onPositive() {
                        if (bean.isShowRetry()) {
                            jsonRequest(bean);
                        }
                    }
                }).show();
            }
            // Observers hear of the failure even when a retry is offered, and a retry that later
            // gets a reply notifies them again.
            changedNativeData(action, false);
            return;
        }
        int code = json.optInt("code");
        // Native beans skip the code check and the error tip, and their handler decides success
        // itself.
        if (bean.isNative()) {
            nativeJsonRequestHandler(json, action, code, bean);
        } else if (code != default_code && bean.isHandlerError()) {
            new GHTip(objectActivity != null ? objectActivity : context).setMessageStr(json.optString("message") + " code:" + code)
                    .setOnSingleListener("gh_confirm", null).show();
            // On this path observers get the failing code under the key code.
            map.put("code", code);
            changedNativeData(action, false);
        } else {
            jsonRequestHandle(json, action, code, bean);
            changedNativeData(action, true);
        }
    }

    /**
     * Keeps the reply's values in map for the observers.
     */
    public void jsonRequestHandle(JSONObject json, int action, int code, GHPostBean bean) {
        // Copies every top-level key. Nested objects and arrays stay as org.json values, and a
        // JSON null arrives as JSONObject.NULL, not null.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
    }

    /**
     * A native request reports itself; by default like any other.
     */
    public void nativeJsonRequestHandler(JSONObject json, int action, int code, GHPostBean bean) {
        jsonRequestHandle(json, action, code, bean);
        // Success here means the code equals default_code. An override that leaves out this call
        // leaves observers without news of the request.
        changedNativeData(action, code == default_code);
    }

    /**
     * The request got no reply.
     */
    public void requestFailed(String message, int action, GHPostBean bean) {
    }
}
