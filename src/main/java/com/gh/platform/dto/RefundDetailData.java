/*
 * Holds the details of one refund as plain strings, with a getter and setter for each field and a
 * readable toString.
 */
package com.gh.platform.dto;

public class RefundDetailData {
    /**
     * Amount and currency are kept as the strings they were set to. Nothing here parses or checks
     * them, so any formatting is left to the caller.
     */
    private String amount;
    private String currency;
    private String itemTitle;
    private String productId;
    private String refundGdorderid;
    /**
     * Both times are strings as given, and this class enforces no format on them.
     */
    private String refundTime;
    private String storedTime;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getRefundGdorderid() {
        return refundGdorderid;
    }

    public void setRefundGdorderid(String refundGdorderid) {
        this.refundGdorderid = refundGdorderid;
    }

    public String getRefundTime() {
        return refundTime;
    }

    public void setRefundTime(String refundTime) {
        this.refundTime = refundTime;
    }

    public String getStoredTime() {
        return storedTime;
    }

    public void setStoredTime(String storedTime) {
        this.storedTime = storedTime;
    }

    /**
     * Lists every field in declaration order, each one quoted. A field that was never set prints
     * as null inside the quotes, for example amount='null'.
     */
    @Override
    public String toString() {
        return "RefundDetailData{" +
                "amount='" + amount + '\'' +
                ", currency='" + currency + '\'' +
                ", itemTitle='" + itemTitle + '\'' +
                ", productId='" + productId + '\'' +
                ", refundGdorderid='" + refundGdorderid + '\'' +
                ", refundTime='" + refundTime + '\'' +
                ", storedTime='" + storedTime + '\'' +
                '}';
    }
}
