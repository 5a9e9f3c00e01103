package com.gh.platform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.Purchase;
import com.gh.platform.dto.GHCoinStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A record per Play purchase until the game server has delivered it, keyed by the Play order id.
 * Its data holds the state (0 bought, 1 consumed), "Sku", "Original" (the purchase JSON) and the
 * game order's ghOrderId, sv and sku when known; it is kept encoded.
 */
public class GHCoinUtil {
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("gh_coin", Context.MODE_PRIVATE);
    }

    /**
     * Keeps what an earlier save of the same purchase stored; curDataMap may be null.
     */
    public static void save(Context context, int state, Purchase purchase, Map<String, String> curDataMap) {
        String id = TextUtils.isEmpty(purchase.getOrderId()) ? getGoogleOrderId(purchase) : purchase.getOrderId();
        GHCoinStatus old = get(context, id);
        JSONObject data = old == null ? new JSONObject() : JSON.parseObject(old.getStatusData());
        data.put("state", state);
        data.put("Sku", purchase.getSku());
        data.put("Original", purchase.getOriginalJson());
        if (curDataMap != null) {
            data.putAll(curDataMap);
        }
        sp(context).edit().putString(id, AES.encode(data.toJSONString())).apply();
    }

    public static void remove(Context context, String orderId) {
        sp(context).edit().remove(orderId).apply();
    }

    /**
     * Null when nothing is stored for that order.
     */
    public static GHCoinStatus get(Context context, String orderId) {
        String data = sp(context).getString(orderId, null);
        return data == null ? null : status(orderId, data);
    }

    public static List<GHCoinStatus> getAll(Context context) {
        List<GHCoinStatus> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : sp(context).getAll().entrySet()) {
            list.add(status(entry.getKey(), (String) entry.getValue()));
        }
        return list;
    }

    private static GHCoinStatus status(String orderId, String data) {
        GHCoinStatus status = new GHCoinStatus();
        status.setStatusId(orderId);
        status.setStatusData(AES.decode(data));
        return status;
    }

    /**
     * Stands for the order id of a purchase that has none: the same for one purchase token.
     */
    public static String getGoogleOrderId(Purchase purchase) {
        return "GH." + MD5.getMD5(purchase.getPurchaseToken());
    }
}
