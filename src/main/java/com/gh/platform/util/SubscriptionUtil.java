package com.gh.platform.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.Purchase;
import com.gh.platform.db.SubscriptionDb;
import com.gh.platform.dto.GHCoinStatus;

/**
 * Subscription records by Play order id, kept in SubscriptionDb.
 */
public class SubscriptionUtil {
    /**
     * The game order id rides in the purchase's obfuscated profile id.
     */
    public static void save(Context context, Purchase purchase) {
        JSONObject data = new JSONObject();
        data.put("ghOrderId", purchase.getAccountIdentifiers().getObfuscatedProfileId());
        data.put("Sku", purchase.getSku());
        data.put("Original", purchase.getOriginalJson());
        GHCoinStatus status = new GHCoinStatus();
        status.setStatusId(purchase.getOrderId());
        status.setStatusData(data.toJSONString());
        new SubscriptionDb(context).save(status);
    }

    /**
     * Null when nothing is stored for that order.
     */
    public static GHCoinStatus get(Context context, String orderId) {
        return new SubscriptionDb(context).query(orderId);
    }
}
