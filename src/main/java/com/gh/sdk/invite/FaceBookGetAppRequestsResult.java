package com.gh.sdk.invite;

import java.util.Set;

/**
 * Code 200 carries the Facebook user id and the senders of the app requests; any other code only
 * a message.
 */
public class FaceBookGetAppRequestsResult {
    private final int code;
    private final String fbUserId;
    private final Set<?> fromBeanSet;
    private final String message;

    public FaceBookGetAppRequestsResult(int code, String fbUserId, Set<?> fromBeanSet, String message) {
        this.code = code;
        this.fbUserId = fbUserId;
        this.fromBeanSet = fromBeanSet;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getFbUserId() {
        return fbUserId;
    }

    public Set<?> getFromBeanSet() {
        return fromBeanSet;
    }

    public String getMessage() {
        return message;
    }
}
