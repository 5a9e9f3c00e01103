package com.gh.sdk.dto;

/**
 * The server a user last entered.
 */
public class GHUserServer extends GHServerInfo {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
