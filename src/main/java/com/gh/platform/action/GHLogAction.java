/*
 * Both senders start from a common body of game code, platform, machine ID, device text and
 * timestamp, then add their own fields. They post through send with the dialog and every tip off,
 * so a request that gets no reply is only written to the log.
 */
package com.gh.platform.action;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.gh.core.GHPostBean;
import com.gh.ghinfo.GHInfo;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.util.GHTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends events and crash logs to the log server, quietly: no loading, no tips.
 */
public class GHLogAction extends GHAction {
    public static final int ACTION_EVENT = 901;
    public static final int ACTION_CRASH = 902;

    public GHLogAction(Context context) {
        super(context);
    }

    public void ghLogEvent() {
        sendEvent("launch", null);
    }

    public void sendEvent(String type, HashMap<String, Object> data) {
        Map<String, String> body = body();
        body.put("event", type);
        // Null data is sent as an empty JSON object rather than left out.
        body.put("data", data == null ? "{}" : JSON.toJSONString(data));
        send("https://log.gameportal.example/log/event", ACTION_EVENT, body);
    }

    public void sendCrashLog(ArrayList<String> logs) {
        Map<String, String> body = body();
        // The whole list goes as one JSON array string, for example ["a","b"].
        body.put("logs", JSON.toJSONString(logs));
        send("https://log.gameportal.example/log/crash", ACTION_CRASH, body);
    }

    private Map<String, String> body() {
        Map<String, String> body = new HashMap<>();
        body.put("gamecode", GHAppInfo.getInstance().getGameCode(context));
        body.put("platform", GHAppInfo.getInstance().getPlatform(context));
        body.put("machineid", GHInfo.getInstance().getMachineID(context));
        // Null until GHInfo.init has run, and post then leaves device out of the body.
        body.put("device", GHInfo.getDeviceInfo());
        body.put("timestamp", GHTimeUtil.getTimestamp());
        return body;
    }

    private void send(String url, int action, Map<String, String> body) {
        GHPostBean bean = new GHPostBean(url, action, body);
        bean.setShowLoading(false);
        bean.setHandlerError(false);
        bean.setHandlerService(false);
        jsonRequest(bean);
    }
}
