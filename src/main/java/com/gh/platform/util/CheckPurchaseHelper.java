/*
 * Finishes Google Play purchases against the SDK's order state. init builds a GoogleBillingAction,
 * registers this object as its Observer and connects; update then reacts to each request type the
 * action reports. A 707 purchase is matched with locally saved coin status and then paid, re-sent
 * as a coin request or passed to AddPayAction. A 715 purchase is stored by SKU and leads through
 * 405/406 item lists and a 716 order id to pay. A 720 purchase leads to payRefund, and a 719
 * result notifies the RefundPayListener.
 */
package com.gh.platform.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.gh.core.GHData;
import com.gh.platform.action.AddPayAction;
import com.gh.platform.action.GoogleBillingAction;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.dialog.RewardDialog;
import com.gh.platform.dto.GHCoinStatus;
import com.gh.platform.dto.GHGpPayItem;
import com.gh.platform.dto.RefundDetailData;
import com.gh.platform.listener.RefundPayListener;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHServerInfo;
import com.gh.sdk.util.GHDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Observes the billing action's results and serves as its item and cancel-pay listener; those two
 * callbacks do nothing here.
 */
public class CheckPurchaseHelper implements Observer,
        GoogleBillingAction.OnGetItemListener, GoogleBillingAction.OnCancelPayListener {

    private Context context;
    private GoogleBillingAction action;
    /**
     * Both fields keep the literal NONE when init finds no stored role or server, and both are
     * sent to getSingleGHItem and getOrderId.
     */
    private String roleId = "NONE";
    private String serverCode = "NONE";
    private RefundDetailData refundDetail;

    /**
     * Set only by the refund constructor. It decides whether init passes the activity to the
     * billing action.
     */
    private boolean isRefundPay;
    private RefundPayListener refundPayListener;
    private Activity activity;
    private boolean isRew;

    /**
     * Refund flow: keeps the activity and the listener that case 719 notifies.
     */
    public CheckPurchaseHelper(Activity activity, RefundDetailData refundDetail, RefundPayListener refundPayListener) {
        this.context = activity;
        this.isRefundPay = true;
        this.refundDetail = refundDetail;
        this.activity = activity;
        this.refundPayListener = refundPayListener;
        init();
    }

    /**
     * SKU of the last 715 purchase. The 405 and 406 handlers look for it in the item lists they
     * receive.
     */
    private String proItemid;
    /**
     * Keyed by SKU, so a later purchase of the same SKU replaces the earlier one. Case 716 looks
     * the purchase up by the skuId it receives.
     */
    private Map<String,Purchase> mapPurchase = new HashMap<>();
    /**
     * The Boolean is unboxed into the boolean field, so passing null throws a
     * NullPointerException.
     */
    public CheckPurchaseHelper(Context context,Boolean isRew) {
        this.context = context;
        this.isRew=isRew;
        init();
    }

    public void init() {
        // Without stored user info, init returns before it creates the action, and action stays
        // null.
        if (GHAppInfo.getInstance().getUserInfo(context) == null) {
            return;
        }
        GHServerInfo serverInfo = GHAppInfo.getInstance().getServer(context);
        GHRoleIdInfo roleInfo = GHAppInfo.getInstance().getRoleInfo(context);
        if (serverInfo != null) {
            this.serverCode = serverInfo.getServercode();
        }
        if (roleInfo != null) {
            this.roleId = roleInfo.getRoleId();
        }

        action = new GoogleBillingAction(context);
        action.setContext(context);
        action.setObjectActivity(context);
        // The observer is registered before startConnection, so results reported after the
        // connection reach update.
        action.addObserver(this);
        GHLog.log("----CheckPurchaseHelper----");
        // The refund flag and detail are passed even in the normal flow, where they are false and
        // null.
        action.setRefundPayData(isRefundPay, refundDetail);
        if (isRefundPay) {
            action.init(activity, this, this, false,isRew);
        } else {
            action.init(null, this, this, false,isRew);
        }
        action.startConnection();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Every notification must carry a GHData because of this cast. When a request fails, only
        // request type 703 is acted on, with a toast.
        GHData req = (GHData) arg;
        int requestType = req.getRequestType();
        if (req.isSuccess()) {
            switch (requestType) {
                // Takes the first item whose product id matches proItemid ignoring case, so at
                // most one item reaches getSkuList. For items [A, d60] and proItemid D60, only d60
                // is queried.
                case 405:
                    List<GHGpPayItem> items = (List<GHGpPayItem>) req.getData().get("items");
                    if (items != null && items.size() > 0) {
                        if (action.isReady()) {
                            List<GHGpPayItem> itemList = new ArrayList<>();
                            for (GHGpPayItem item : items) {
                                if (item.getProductid().equalsIgnoreCase(proItemid)) {
                                    itemList.add(item);
                                    break;
                                }
                            }
                            // The three toast texts separate three cases: no matching item, action
                            // not ready, and an empty list.
                            if (itemList.size()==0){
                                GHToast.showToast(context, "Billing317");
                                return;
                            }
                            action.getSkuList(itemList);
                        } else {
                            GHToast.showToast(context, "Billing312");
                        }
                    } else {
                        GHToast.showToast(context, "Billing315");
                    }
                    break;

                case 707:
                    // A purchase with no order id is dropped. Otherwise the coin status saved for
                    // that order id chooses the path.
                    Purchase purchase = (Purchase) req.getData().get("purchase");
                    String gpOrderId = purchase.getOrderId();

                    if (gpOrderId == null) {
                        return;
                    }
                    GHCoinStatus coinStatus = GHCoinUtil.get(context, gpOrderId);
                    GHDebug.debug(context, "efunfunCoinStatus:" + coinStatus);
                    int purchaseState = purchase.getPurchaseState();
                    if (coinStatus != null) {
                        try {
                            JSONObject statusJsonOb = new JSONObject(coinStatus.getStatusData());
                            // When the saved status holds ghOrderId, a PURCHASED purchase is paid
                            // against that order with the saved server id sv, and any other state
                            // goes to AddPayAction. Without ghOrderId, the saved Sku is used
                            // instead.
                            if (statusJsonOb.has("ghOrderId")) {
                                String ghOrderId = statusJsonOb.getString("ghOrderId");
                                String serverId = statusJsonOb.getString("sv");
                                AddPayAction.AddInfo addInfo = new AddPayAction.AddInfo();
                                addInfo.setOriginalJson(purchase.getOriginalJson());
                                addInfo.setPurchaseOrderId(gpOrderId);
                                addInfo.setServerId(serverId);
                                addInfo.setGHOrderId(ghOrderId);
                                // Each path registers the AddInfo under the Play order id before
                                // it calls pay, reSendCoinRequest or AddPayAction.
                                action.setAddPayMap(gpOrderId, addInfo);
                                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    action.pay(purchase.getOriginalJson(), gpOrderId, serverId, ghOrderId, false);
                                } else {
                                    new AddPayAction(context, addInfo);
                                }
                            } else {
                                AddPayAction.AddInfo addInfo = new AddPayAction.AddInfo();
                                addInfo.setOriginalJson(purchase.getOriginalJson());
                                addInfo.setPurchaseOrderId(gpOrderId);
                                addInfo.setSku(statusJsonOb.getString("Sku"));

                                action.setAddPayMap(gpOrderId, addInfo);
                                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    action.reSendCoinRequest(purchase.getOriginalJson(), statusJsonOb.getString("Sku"), gpOrderId);
                                } else {
                                    new AddPayAction(context, addInfo);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With no saved status, the SKU comes from the purchase itself.
                        AddPayAction.AddInfo addInfo = new AddPayAction.AddInfo();
                        addInfo.setOriginalJson(purchase.getOriginalJson());
                        addInfo.setPurchaseOrderId(gpOrderId);
                        addInfo.setSku(purchase.getSku());

                        action.setAddPayMap(gpOrderId, addInfo);
                        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                            action.reSendCoinRequest(purchase.getOriginalJson(), purchase.getSku(), gpOrderId);
                        } else {
                            new AddPayAction(context, addInfo);
                        }
                    }
                    break;
                case 715:
                    purchase = (Purchase) req.getData().get("purchase");
                    // Stores the purchase so case 716 can find it, then asks for the item list
                    // using the role and server from init.
                    mapPurchase.put(purchase.getSku(), purchase);
                    proItemid = purchase.getSku();
                    action.getSingleGHItem(serverCode, roleId);
                    break;
                case 716:
                    String gdorder_id = (String) req.getData().get("gdorderId");
                    String sku =(String) req.getData().get("skuId");
                    // Finds the stored purchase by skuId. An empty Play order id is replaced with
                    // one from GHCoinUtil and written into a copy of the original JSON as orderId,
                    // so both pay arguments carry the same id.
                    Purchase rewardPurchase = mapPurchase.get(sku);
                    String orderId = rewardPurchase.getOrderId();
                    String originalJson =rewardPurchase.getOriginalJson();
                    if (TextUtils.isEmpty(rewardPurchase.getOrderId())){
                        //处理订单号为空
                        orderId = GHCoinUtil.getGoogleOrderId(rewardPurchase);
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(rewardPurchase.getOriginalJson());
                        jsonObject.put("orderId",orderId);
                        originalJson = jsonObject.toJSONString();
                    }
                    GHDebug.debug(context, "gpOrderId:" + orderId);
                    // The server code here comes from GHLib, not from the serverCode field that
                    // init set.
                    action.pay(originalJson, orderId, GHLib.getInstance().getServer(context).getServercode(), gdorder_id, false);
                    break;
                case 406:
                    // A non-empty list goes to getRewOrder, which matches it against proItemid.
                    List<GHGpPayItem> gpitems = (List<GHGpPayItem>) req.getData().get("gpitems");
                    if (gpitems != null && gpitems.size() > 0) {
                        getRewOrder(gpitems);
                    } else {
                        GHToast.showToast(context, "Billing316");
                    }
                    break;
                case 720:
                    // Follows the same lookup as 707 but skips the purchase-state check. A saved
                    // ghOrderId leads to payRefund; otherwise the coin request is re-sent with the
                    // saved Sku or the purchase's own SKU.
                    purchase = (Purchase) req.getData().get("purchase");
                    gpOrderId = purchase.getOrderId();

                    if (gpOrderId == null) {
                        return;
                    }
                    GHCoinStatus status = GHCoinUtil.get(context, gpOrderId);
                    GHDebug.debug(context, "efunfunCoinStatusRefund:" + status);
                    if (status != null) {
                        try {
                            JSONObject statusJsonObject = new JSONObject(status.getStatusData());
                            if (statusJsonObject.has("ghOrderId")) {
                                String ghOrderId = statusJsonObject.getString("ghOrderId");
                                action.payRefund(ghOrderId, purchase.getOriginalJson(), gpOrderId);
                            } else {
                                action.reSendCoinRequest(purchase.getOriginalJson(), statusJsonObject.getString("Sku"), gpOrderId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        action.reSendCoinRequest(purchase.getOriginalJson(), purchase.getSku(), gpOrderId);
                    }
                    break;
                case 719:
                    // Only code 1000 notifies the listener, and only if one was given; other codes
                    // are ignored.
                    int refundCode = (Integer) req.getData().get("code");
                    if (refundCode == 1000) {
                        if (refundPayListener != null) {
                            refundPayListener.onRefundPaySuccess();
                        }
                    }
                    break;
            }
        } else {
            if (req.getRequestType() == 703) {
                GHToast.showFastToast(context, "gh_gp_get_order_failed");
            }
        }
    }

    @Override
    public void onReward(List<Purchase> rewPurchaseList, List<SkuDetails> skuDetailList){
        // Shows the dialog only for a non-empty purchase list. Titles are cut at the first "(" and
        // joined with "、". For example, "Gem Pack (X)" and "Gold (X)" give " Gem Pack 、Gold ".
        if (rewPurchaseList != null && rewPurchaseList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (SkuDetails item : skuDetailList) {
                if (sb.length() == 0) {
                    sb.append(" " + item.getTitle().split("\\(")[0]);
                } else {
                    sb.append("、" + item.getTitle().split("\\(")[0]);
                }
            }

            new RewardDialog(context, sb.toString()).setOnGetRewardListener(new RewardDialog.GetRewardListener() {
                @Override
                public void onGetReward() {
                    // Once the reward is accepted, each non-null purchase is saved through
                    // GHCoinUtil.save before consumePurchase is called for it.
                    for (Purchase purchase : rewPurchaseList) {
                        if (purchase != null) {
                            GHCoinUtil.save(context,0, purchase, null);
                        }
                        action.consumePurchase(purchase);
                    }
                }
            }).show();
        }
    }

    /**
     * Maps each product id to its index, and a duplicate keeps its last index. For ids [A, B, A]
     * and proItemid A, the order is requested for the third item. Unlike case 405, the match here
     * is exact.
     */
    public void getRewOrder(List<GHGpPayItem> gpitems) {
        Map<String,Integer> map = new HashMap<>();
        for (int i = 0; i < gpitems.size(); i++) {
            map.put(gpitems.get(i).getProductid(), i);
        }
        if (map.keySet().contains(proItemid)) {
            int position = map.get(proItemid);
            action.getOrderId(gpitems.get(position), serverCode, roleId, true);
        } else {
            GHToast.showToast(context, "Billing317");
        }
    }

    @Override
    public void onGetItem() {

    }

    @Override
    public void onCancelPay() {
    }

}
