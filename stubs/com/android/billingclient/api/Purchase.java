// Stand-in for the Google Play Billing client: one purchase, read from its JSON.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public int getPurchaseState() {
        // Gives the raw JSON value, or UNSPECIFIED_STATE when it is absent, whereas the Play
        // library maps the stored state to PURCHASED or PENDING.
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getDeveloperPayload() {
        return json.has("developerPayload") ? json.optString("developerPayload") : null;
    }

    public boolean isAcknowledged() {
        // Also true when BillingStandIn.isAcknowledged reports the token, a check the Play library
        // does not make.
        return json.optBoolean("acknowledged") || BillingStandIn.isAcknowledged(getPurchaseToken());
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(optStringOrNull("obfuscatedProfileId"));
    }

    private String optStringOrNull(String name) {
        return json.has(name) && !json.isNull(name) ? json.optString(name) : null;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
