/*
 * Reads the stored server and role, then drives a GoogleBillingAction through two answers as its
 * observer. When the action calls onGetItem, it asks for the items of that server code and role
 * id. The answer with request type 405 hands its "items" list to getSkuList, and the one with 406
 * passes its "gpitems" list on to the listener. With no server or no role, the constructor returns
 * before registering or connecting, so nothing is requested and the listener is never called. The
 * purchase and cancel callbacks do nothing.
 */
package com.gh.platform.util;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.gh.core.GHData;
import com.gh.platform.action.GoogleBillingAction;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.dto.GHGpPayItem;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHServerInfo;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Fetches the game's items for the stored server and role with their Google Play prices, in the
 * player's currency, and hands them to the listener when one is given.
 */
public class PriceInternationalizationHelper implements Observer, GoogleBillingAction.OnGetItemListener,
        GoogleBillingAction.OnCancelPayListener {
    private final GoogleBillingAction action;
    private final OnPriceListener listener;
    private GHServerInfo server;
    private GHRoleIdInfo role;

    public PriceInternationalizationHelper(Activity activity, OnPriceListener listener) {
        this.listener = listener;
        action = new GoogleBillingAction(activity);
        server = GHAppInfo.getInstance().getServer(activity);
        // Role is read only when a server exists, so server is non-null whenever role is;
        // onGetItem dereferences both.
        role = server == null ? null : GHAppInfo.getInstance().getRoleInfo(activity);
        if (role == null) {
            return;
        }
        action.addObserver(this);
        action.init(activity, this, this, true, false);
        action.startConnection();
    }

    @Override
    public void onGetItem() {
        action.getSingleGHItem(server.getServercode(), role.getRoleId());
    }

    @Override
    public void update(Observable o, Object arg) {
        GHData data = (GHData) arg;
        // The key depends on the answer: "items" for 405 and "gpitems" for any other type; the
        // cast to a list of GHGpPayItem is unchecked.
        List<GHGpPayItem> items = (List<GHGpPayItem>) data.getData().get(data.getRequestType() == 405 ? "items" : "gpitems");
        if (data.getRequestType() == 405 && items != null) {
            action.getSkuList(items);
        } else if (data.getRequestType() == 406) {
            GHLog.log("prices:" + items);
            if (listener != null && items != null) {
                listener.onPrices(items);
            }
        }
    }

    @Override
    public void onReward(List<Purchase> purchaseList, List<SkuDetails> skuDetailList) {
    }

    @Override
    public void onCancelPay() {
    }

    public interface OnPriceListener {
        void onPrices(List<GHGpPayItem> items);
    }
}
