package com.gh.platform.dto;

/**
 * An account bound to a user. Types 3 and 4 hold a trial account's info.
 */
public class GHBindingUserRecord {
    private String userId;
    private int bindingType;
    private String bindingInfo;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getBindingType() {
        return bindingType;
    }

    public void setBindingType(int bindingType) {
        this.bindingType = bindingType;
    }

    public String getBindingInfo() {
        return bindingInfo;
    }

    public void setBindingInfo(String bindingInfo) {
        this.bindingInfo = bindingInfo;
    }
}
