/*
 * Reads every stored purchase record and keeps those whose status data has state 1. It posts one
 * request per record, carrying the signed-in user's session, token and role. Each bean carries the
 * record's id in its data, so the reply handler knows which record to drop. With all tips off, a
 * failed request shows nothing.
 */
package com.gh.platform.action;

import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.gh.core.GHPostBean;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.dto.GHCoinStatus;
import com.gh.platform.util.GHCoinUtil;
import com.gh.platform.util.GHTimeUtil;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.dto.GHRoleIdInfo;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends again the purchases that were consumed (state 1) but not delivered. A record goes once the
 * server delivers it; a failure leaves it for the next start.
 */
public class GHCoinAction extends GHAction {
    public static final int ACTION_PAY_MISS = 717;

    public GHCoinAction(Context context) {
        super(context);
    }

    public void start() {
        GHInfoUser userInfo = GHLib.getInstance().getUserInfo(context);
        // Without a signed-in user nothing is sent and every record stays stored.
        if (userInfo == null) {
            return;
        }
        // The role may be null; roleid is then null and post leaves it out of the body.
        GHRoleIdInfo role = GHLib.getInstance().getRoleInfo(context, userInfo.getUserid());
        for (GHCoinStatus status : GHCoinUtil.getAll(context)) {
            com.alibaba.fastjson.JSONObject data = JSON.parseObject(status.getStatusData());
            // Records in any other state are skipped here and remain stored.
            if (data.getIntValue("state") != 1) {
                continue;
            }
            HashMap<String, String> body = new HashMap<>();
            body.put("productid", data.getString("Sku"));
            // String.valueOf turns a missing Original into the text null before encoding.
            // Base64.DEFAULT breaks its output into lines of 76 characters.
            body.put("sdkOriginal", Base64.encodeToString(String.valueOf(data.getString("Original")).getBytes(), Base64.DEFAULT));
            body.put("sdkStatus", "1");
            body.put("machineid", GHAppInfo.getInstance().getMachineID(context));
            body.put("sessionid", userInfo.getSessionid());
            body.put("token", userInfo.getToken());
            body.put("roleid", role == null ? null : role.getRoleId());
            body.put("timestamp", GHTimeUtil.getTimestamp());
            GHPostBean bean = new GHPostBean("https://pay.gameportal.example/google/pay4miss", ACTION_PAY_MISS, body);
            bean.setShowLoading(false);
            bean.setHandlerError(false);
            bean.setHandlerService(false);
            // A new map for each bean, since each request must carry its own record id.
            HashMap<String, Object> beanData = new HashMap<>();
            beanData.put("gpOrderId", status.getStatusId());
            bean.setData(beanData);
            jsonRequest(bean);
        }
    }

    @Override
    public void jsonRequestHandle(JSONObject json, int action, int code, GHPostBean bean) {
        // Only a success code removes the record; any other code leaves it for the next start.
        // This override puts nothing into map, so observers receive an empty data map.
        if (code == default_code) {
            GHCoinUtil.remove(context, (String) bean.getData().get("gpOrderId"));
        }
    }
}
