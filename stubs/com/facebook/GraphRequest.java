// Stand-in for the Facebook SDK (a sign-in and social service): Graph requests answered from
// FacebookStandIn's app requests and invitable friends, on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken token, String graphPath, Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) {
        return new GraphRequest(token, graphPath, callback);
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    /**
     * The answer comes from FacebookStandIn at the moment executeAsync runs, with no network call.
     * An error arrives as an "error" object inside getJSONObject(), whereas the SDK reports it
     * through getError().
     */
    private JSONObject answer() {
        try {
            if (token == null) {
                return new JSONObject().put("error", new JSONObject().put("message", "no access token"));
            }
            JSONArray data;
            if ("me/apprequests".equals(graphPath)) {
                data = FacebookStandIn.appRequests;
            } else if ("me/invitable_friends".equals(graphPath)) {
                data = FacebookStandIn.invitableFriends;
            } else {
                return new JSONObject().put("error", new JSONObject().put("message", "unknown path " + graphPath));
            }
            return new JSONObject().put("data", new JSONArray(data.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
