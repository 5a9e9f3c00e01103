// Stand-in for the Facebook SDK (a sign-in and social service): its state. Only a test's own call
// adds app requests or invitable friends; there are none by default.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookStandIn {
    public static final String USER_ID = "100000000000001";
    static JSONArray appRequests = new JSONArray();
    static JSONArray invitableFriends = new JSONArray();

    private FacebookStandIn() {
    }

    /**
     * Not started, nobody signed in, no app requests or friends.
     */
    public static synchronized void reset() {
        FacebookSdk.initialized = false;
        AccessToken.setCurrentAccessToken(null);
        appRequests = new JSONArray();
        invitableFriends = new JSONArray();
    }

    public static void addAppRequest(String fromId, String fromName) throws JSONException {
        appRequests.put(new JSONObject().put("id", String.valueOf(appRequests.length() + 1))
                .put("from", new JSONObject().put("id", fromId).put("name", fromName))
                .put("to", new JSONObject().put("id", USER_ID)));
    }

    public static void addInvitableFriend(String id, String name) throws JSONException {
        invitableFriends.put(new JSONObject().put("id", id).put("name", name));
    }
}
