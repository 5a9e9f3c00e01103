/*
 * init posts the stored session to the pay server, or shows a notice and sends nothing when no one
 * is signed in. requestSuccess parses the reply's data field as a list of orders and writes one
 * line per order under a count.
 */
package com.gh.platform.activity;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gh.core.GHData;
import com.gh.core.GHPostBean;
import com.gh.platform.action.GHAction;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.view.GHBaseActivity;
import com.gh.sdk.dto.GHInfoUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's orders that the pay server holds.
 */
public class GhOrderDetailActivity extends GHBaseActivity {
    public static final int ACTION_ORDER_LIST = 804;
    private TextView gh_order_list;
    private GHAction action;

    @Override
    public void init() {
        GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(this);
        if (userInfo == null) {
            gh_order_list.setText("Not signed in");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("sessionid", userInfo.getSessionid());
        action.jsonRequest(new GHPostBean("https://pay.gameportal.example/order/list", ACTION_ORDER_LIST, body));
    }

    @Override
    public void requestSuccess(GHData data) {
        // GHAction stores data as an org.json array, and String.valueOf gives back its JSON text,
        // which fastjson then parses into objects.
        List<JSONObject> orders = JSON.parseArray(String.valueOf(data.getData().get("data")), JSONObject.class);
        StringBuilder sb = new StringBuilder("Orders: " + orders.size());
        for (JSONObject order : orders) {
            // Each line reads order id, product id, x and epoint, then the delivery state, for
            // example A1 gem x60 delivered. A missing number reads as 0 and a missing flag as
            // false.
            sb.append('\n').append(order.getString("gdOrderid")).append(' ').append(order.getString("productid"))
                    .append(" x").append(order.getIntValue("epoint"))
                    .append(order.getBooleanValue("delivered") ? " delivered" : " not delivered");
        }
        gh_order_list.setText(sb);
    }
}
