/*
 * Plain bean of four fields that fastjson reads and writes through the getters and setters when
 * GHLib stores it as encoded JSON.
 */
package com.gh.sdk.dto;

/**
 * The signed-in account as the login server returned it.
 */
public class GHInfoUser {
    /**
     * Also the key value GHLib stores the record under, so changing it re-saves the record under
     * the new id.
     */
    private String userid;
    private String sessionid;
    private String token;
    /**
     * Stays 0 when never set.
     */
    private int loginType;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
