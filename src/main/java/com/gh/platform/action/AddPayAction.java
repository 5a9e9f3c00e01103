/*
 * Creating the object builds the form body from an AddInfo and posts it straight away. Loading,
 * error tips and no-reply tips are all off, so the result only reaches observers as a GHData of
 * type 718. The reply is handled later on the main looper, so observers added right after
 * construction on that thread still receive it.
 */
package com.gh.platform.action;

import android.content.Context;

import com.gh.core.GHPostBean;

import java.util.HashMap;

/**
 * Tells the pay server about a Play purchase that it could not finish yet, so that the server can
 * finish that order later.
 */
public class AddPayAction extends GHAction {
    public static final int ACTION_ADD_PAY = 718;

    public AddPayAction(Context context, AddInfo info) {
        super(context);
        HashMap<String, String> body = new HashMap<>();
        // A field left null in AddInfo is dropped from the body, because post skips null values.
        body.put("originalJson", info.originalJson);
        body.put("purchaseOrderId", info.purchaseOrderId);
        body.put("serverId", info.serverId);
        // The key sent is gdOrderid; it carries the ghOrderId value.
        body.put("gdOrderid", info.ghOrderId);
        body.put("sku", info.sku);
        GHPostBean bean = new GHPostBean("https://pay.gameportal.example/google/addPay", ACTION_ADD_PAY, body);
        bean.setShowLoading(false);
        bean.setHandlerError(false);
        bean.setHandlerService(false);
        jsonRequest(bean);
    }

    /**
     * Plain holder filled through setters; any field never set stays null and so is not sent.
     */
    public static class AddInfo {
        private String originalJson;
        private String purchaseOrderId;
        private String serverId;
        private String ghOrderId;
        private String sku;

        public void setOriginalJson(String originalJson) {
            this.originalJson = originalJson;
        }

        public void setPurchaseOrderId(String purchaseOrderId) {
            this.purchaseOrderId = purchaseOrderId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public void setGHOrderId(String ghOrderId) {
            this.ghOrderId = ghOrderId;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }
    }
}
