package com.gh.sdk.dto;

/**
 * The account as the game receives it from login.
 */
public class User {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
