package com.gh.core;

import java.util.Map;

/**
 * What an action hands its observers: the request type, whether it succeeded, and the values
 * the action collected for it.
 */
public class GHData {
    private int requestType;
    private boolean success;
    private Map<String, Object> data;

    public GHData(int requestType, boolean success, Map<String, Object> data) {
        this.requestType = requestType;
        this.success = success;
        this.data = data;
    }

    public int getRequestType() {
        return requestType;
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
