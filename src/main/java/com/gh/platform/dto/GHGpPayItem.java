/*
 * Plain holder filled from the item list reply. The pay flow keeps the items whose gameItemId
 * equals the wanted id, ignoring case, and then asks for their Play products. toString leaves
 * skuDetails out, so it prints the same before and after the Play answer.
 */
package com.gh.platform.dto;

import com.android.billingclient.api.SkuDetails;

/**
 * A game item from the item list, with its Play product once the Play store has answered.
 */
public class GHGpPayItem {
    private String id;
    private String productid;
    private String gameItemId;
    /**
     * Stays null until it is set.
     */
    private SkuDetails skuDetails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getGameItemId() {
        return gameItemId;
    }

    public void setGameItemId(String gameItemId) {
        this.gameItemId = gameItemId;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    @Override
    public String toString() {
        return "GHGpPayItem{id='" + id + "', productid='" + productid + "', gameItemId='" + gameItemId + "'}";
    }
}
