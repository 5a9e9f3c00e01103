/*
 * An action builds this bean, sets flags through its setters and hands it to GHAction.jsonRequest.
 * That method reads the URL, body and timeout to post, and reads the flags to decide on loading,
 * error tips and retry. The same bean reaches the reply handlers, so values put into data come
 * back with the reply.
 */
package com.gh.core;

import java.util.HashMap;
import java.util.Map;

/**
 * One request of an action: where it goes, its action number and its form body. The data map
 * rides along for the reply handlers and is never sent.
 */
public class GHPostBean {
    private String url;
    private int action;
    private Map<String, String> body;
    /**
     * All four flags start true. Unless the caller turns them off, a request shows loading, shows
     * a tip on an error code, shows a tip on no reply, and offers a retry.
     */
    private boolean showLoading = true;
    private boolean handlerError = true;
    private boolean handlerService = true;
    private boolean showRetry = true;
    /**
     * Used for both the connect and the read timeout, in milliseconds: 30 * 1000 is 30 seconds
     * each.
     */
    private int time = 30 * 1000;
    /**
     * When true, GHAction hands the parsed reply to nativeJsonRequestHandler instead of applying
     * its own code check.
     */
    private boolean isNative;
    private Map<String, Object> data = new HashMap<>();

    public GHPostBean(String url, int action, Map<String, String> body) {
        this.url = url;
        this.action = action;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public int getAction() {
        return action;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public boolean isHandlerError() {
        return handlerError;
    }

    public void setHandlerError(boolean handlerError) {
        this.handlerError = handlerError;
    }

    public boolean isHandlerService() {
        return handlerService;
    }

    public void setHandlerService(boolean handlerService) {
        this.handlerService = handlerService;
    }

    public boolean isShowRetry() {
        return showRetry;
    }

    public void setShowRetry(boolean showRetry) {
        this.showRetry = showRetry;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
