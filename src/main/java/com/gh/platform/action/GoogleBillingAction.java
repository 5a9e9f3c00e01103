/*
 * Runs in-app purchases through the Play Billing client, from connecting through consuming to
 * reporting each purchase to the game server. After the two init calls, startConnection leads to
 * queryPurchases, which consumes leftover purchases and then calls getItemList and payMiss. A
 * normal purchase goes from getOrderId to a 703 order response, then the billing flow,
 * mPurchasesUpdatedListener, consumption and a changedNativeData report; the pay methods then post
 * the purchase JSON, and jsonRequestHandle clears its local coin record. The refund path, started
 * by setRefundPayData and getItemList, reuses this flow. The parts share curDataMap, addPayMap,
 * serverCode, roleId, isRefundConsume and reTimePay.
 */
package com.gh.platform.action;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gh.core.GHPostBean;
import com.gh.ghinfo.GHInfo;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.constant.GHEventType;
import com.gh.platform.dialog.GHGooglePayDialog;
import com.gh.platform.dto.GHGpPayItem;
import com.gh.platform.dto.RefundDetailData;
import com.gh.platform.util.GHCoinUtil;
import com.gh.platform.util.GHConfig;
import com.gh.platform.util.GHLog;
import com.gh.platform.util.GHTimeUtil;
import com.gh.platform.util.GHToast;
import com.gh.platform.util.MD5;
import com.gh.platform.util.ReTimePay;
import com.gh.platform.view.GHTip;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHServerInfo;
import com.gh.sdk.dto.GHUserServer;
import com.gh.sdk.util.GHDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GoogleBillingAction extends GHAction {
    private BillingClient mBillingClient;
    private Activity activity;
    /**
     * When false, connection failures end quietly with no retry dialog, and getItemList skips
     * onGetItem.
     */
    private boolean isBilling = false;
    /**
     * When true, queryPurchases asks for SKU details of the held ".rew" purchases and passes them
     * to onReward.
     */
    private boolean isRew = false;
    /**
     * Set on each pay call; copied into the map on a 704 response or failure, and it decides
     * whether that response also carries a result JSON.
     */
    private boolean isShowToast;
    /**
     * When true, getItemList starts a refund order, so refundDetail must already be set through
     * setRefundPayData.
     */
    private boolean isRefundPay;
    /**
     * Taken from the "refundConsume" key of a 703 request; it keeps its value until a later 703
     * response whose request data carries that key, and while true a successful consume reports
     * 720 instead of 707 or 715.
     */
    private boolean isRefundConsume;
    private RefundDetailData refundDetail;
    private String userId;
    private String roleId;
    /**
     * Written by getOrderId or getRefundOrder; later read into curDataMap, the profile field of
     * the billing flow and the authorization of payRefund.
     */
    private String serverCode;
    /**
     * Holds ghOrderId, sv and sku of the order being launched; it is handed to GHCoinUtil.save
     * only for purchases that arrive through the OK branch of mPurchasesUpdatedListener.
     */
    private Map<String, String> curDataMap;
    /**
     * Keyed by Play order id; an entry starts an AddPayAction when a 704 or 706 response has code
     * 2505, and any such response with a gpOrderId drops it.
     */
    private Map<String, AddPayAction.AddInfo> addPayMap;
    private OnGetItemListener getItemListener;
    private OnCancelPayListener cancelPayListener;
    /**
     * The ".rew" purchases last passed to getRewSku, kept so the asynchronous SKU callback can
     * hand them to onReward.
     */
    private List<Purchase> purchaseRewList;
    /**
     * Created just before each launchBillingFlow and cleared through removeReTime on delivery
     * responses and on user cancel; it stays null until the first launch.
     */
    private ReTimePay reTimePay;

    public GoogleBillingAction(Context context) {
        super(context);
    }

    /**
     * Both maps are created here, so this must run before an order response writes curDataMap or a
     * delivery response reads addPayMap.
     */
    @Override
    public void init() {
        super.init();
        curDataMap = new HashMap<>();
        addPayMap = new HashMap<>();
    }

    /**
     * Builds the billing client, so this must run before startConnection, isReady or any query.
     * The activity is used as the builder context when given, else the stored context; pending
     * purchases are enabled and all purchase updates go to mPurchasesUpdatedListener.
     */
    public void init(Activity activity, OnGetItemListener getItemListener, OnCancelPayListener cancelPayListener, boolean isBilling, boolean isRew) {
        this.activity = activity;
        this.getItemListener = getItemListener;
        this.cancelPayListener = cancelPayListener;
        this.isBilling = isBilling;
        this.isRew = isRew;
        GHDebug.debug(context, "context.getPackageName():" + context.getApplicationContext().getPackageName());
        if (activity != null) {
            GHDebug.debug(context, "activity.getApplicationContext():" + activity.getApplicationContext().getPackageName());
            mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(mPurchasesUpdatedListener).build();
        } else {
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(mPurchasesUpdatedListener).build();
        }
    }

    /**
     * Connects asynchronously; a successful setup goes straight on to queryPurchases. On failure
     * the loading view is dismissed, and with isBilling a dialog offers retry, which calls this
     * method again, or OK, which calls cancelPayListener, so that listener must be non-null when
     * isBilling is true.
     */
    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                GHDebug.debug(context, "onBillingSetupFinished:" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    handlerCancelLoading();
                    if (!isBilling) {
                        return;
                    }
                    new GHGooglePayDialog(context, new GHGooglePayDialog.GHGooglePayDialogListener() {
                        @Override
                        public void onRetry() {
                            startConnection();
                        }

                        @Override
                        public void onOK() {
                            cancelPayListener.onCancelPay();
                        }
                    }).show("hy_billing_connection_error", billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                GHDebug.debug(context, "---onBillingServiceDisconnected---");
                handlerCancelLoading();
                if (!isBilling) {
                    return;
                }
                new GHGooglePayDialog(context, new GHGooglePayDialog.GHGooglePayDialogListener() {
                    @Override
                    public void onRetry() {
                        startConnection();
                    }

                    @Override
                    public void onOK() {
                        cancelPayListener.onCancelPay();
                    }
                }).show("hy_billing_connection_error", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    public boolean isReady() {
        return mBillingClient.isReady();
    }

    /**
     * Reads the client's cached INAPP purchases synchronously and sorts each one: ".rew" SKUs are
     * collected or consumed, purchases with no order id are consumed only when a user, server and
     * role are all known, and all others get a state-0 coin record and are consumed. getItemList
     * and payMiss run on every outcome, including a null result or a non-OK code.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        handlerCancelLoading();
        GHDebug.debug(context, "purchasesResult:" + purchasesResult);
        if (purchasesResult != null) {
            GHDebug.debug(context, "purchasesResult.getResponseCode():" + purchasesResult.getResponseCode());
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                GHDebug.debug(context, "purchaseList:" + purchaseList);
                List<Purchase> purchaseRewList = new ArrayList<>();
                for (Purchase purchase : purchaseList) {
                    if (isGoogleRew(purchase)) {
                        // With the config value 1, reward purchases are left unconsumed for
                        // onReward; any other value saves a state-0 record and consumes them at
                        // once.
                        if (GHLib.getInstance().getConfigSP(context).getIsShowFb() == 1) {
                            purchaseRewList.add(purchase);
                        } else {
                            if (purchase != null)
                                GHCoinUtil.save(context, 0, purchase, null);
                            consumePurchase(purchase);
                        }

                        continue;
                    }

                    // A purchase without an order id gets no coin record; if no user, server or
                    // role is stored it is skipped and stays unconsumed for a later query.
                    if (TextUtils.isEmpty(purchase.getOrderId())) {
                        GHInfoUser ghInfoUser = GHAppInfo.getInstance().getUserInfo(context);
                        if (ghInfoUser != null) {
                            GHUserServer ghUserServer = GHAppInfo.getInstance().getServer(context);
                            GHRoleIdInfo ghRoleIdInfo = GHAppInfo.getInstance().getRoleInfo(context);
                            if (ghUserServer != null && ghRoleIdInfo != null)

                                consumePurchase(purchase);
                        }
                        continue;
                    }
                    if (purchase != null)
                        GHCoinUtil.save(context, 0, purchase, null);

                    consumePurchase(purchase);
                }
                // Runs even when no reward purchase was collected, in which case the SKU query is
                // made with an empty list.
                if (isRew) {
                    getRewSku(purchaseRewList);
                }
                getItemList();
                payMiss();
            } else {
                getItemList();
                payMiss();
            }
        } else {
            getItemList();
            payMiss();
        }
    }

    private void logPurchase(Purchase purchase) {
        GHDebug.debug(context, "purchase getOrderId:" + purchase.getOrderId());
        GHDebug.debug(context, "purchase getOriginalJson:" + purchase.getOriginalJson());
        GHDebug.debug(context, "purchase getPackageName:" + purchase.getPackageName());
        GHDebug.debug(context, "purchase getSignature:" + purchase.getSignature());
        GHDebug.debug(context, "purchase getSku:" + purchase.getSku());
        GHDebug.debug(context, "purchase getPurchaseTime:" + purchase.getPurchaseTime());
        GHDebug.debug(context, "purchase getPurchaseToken:" + purchase.getPurchaseToken());
    }

    /**
     * Starting the consume is a side effect of construction, so callers keep no reference; the
     * captured purchase is passed back to the listener along with the result code and token.
     */
    public class consumePurchase {
        private BillingClient mBillingClient;
        private Purchase purchase;
        private OnConsumePurchaseListener consumePurchaseListener;

        public consumePurchase(BillingClient mBillingClient, Purchase purchase, OnConsumePurchaseListener consumePurchaseListener) {
            this.mBillingClient = mBillingClient;
            this.purchase = purchase;
            this.consumePurchaseListener = consumePurchaseListener;
            // Java runs field initializers before the constructor body, so
            // mConsumeResponseListener is already set when consumeAsync receives it; the purchase
            // must be non-null here.
            mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), mConsumeResponseListener);
        }

        private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                GHDebug.debug(context, "onConsumeResponse: " + billingResult.getResponseCode());
                consumePurchaseListener.onConsumePurchase(billingResult.getResponseCode(), purchaseToken, purchase);
            }
        };
    }

    public void consumePurchase(Purchase purchase) {
        new consumePurchase(mBillingClient, purchase, consumePurchaseListener);
    }

    /**
     * On OK, a ".rew" purchase reports 715 with the purchase in the map. Other purchases get their
     * coin record saved again with state 1, a consume-success event and then a report: 720 while
     * isRefundConsume, else 715 for an empty order id and 707 otherwise. A failed consume only
     * dismisses loading and leaves any earlier record as it was.
     */
    private OnConsumePurchaseListener consumePurchaseListener = new OnConsumePurchaseListener() {
        @Override
        public void onConsumePurchase(int responseCode, String purchaseToken, Purchase purchase) {
            handlerCancelLoading();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                GHDebug.debug(context, "onConsumePurchase:" + purchase.getOrderId());
                if (isGoogleRew(purchase)) {
                    map.put("purchase", purchase);
                    changedNativeData(715, true);
                } else {
                    GHCoinUtil.save(context, 1, purchase, null);
                    HashMap<String, Object> logMap = new HashMap<>();
                    logMap.put("gpOrderid", "" + purchase.getOrderId());
                    handlerLogEvent(GHEventType.GH_EVENT_TYPE_GH_CONSUME_SUCCESS, logMap);
                    map.put("purchase", purchase);
                    GHDebug.debug(context, "isRefundConsume：" + isRefundConsume);
                    if (isRefundConsume) {
                        changedNativeData(720, true);
                    } else {
                        if (TextUtils.isEmpty(purchase.getOrderId())) {
                            changedNativeData(715, true);
                        } else {
                            changedNativeData(707, true);
                        }
                    }
                }

            } else {
                handlerCancelLoading();
            }
        }
    };

    /**
     * The response code is put in the map before the switch, so every action, handled or not,
     * exposes it.
     */
    @Override
    public void jsonRequestHandle(JSONObject result, int action, int code, GHPostBean ghPostBean) {
        GHLog.log(action);
        map.put("code", code);
        switch (action) {
            // item list
            case 405:
                if (code == default_code) {
                    // The "data" field is a JSON array that fastjson maps into GHGpPayItem
                    // objects; a non-default code leaves "items" unset.
                    List<GHGpPayItem> list = JSON.parseArray(result.optString("data"), GHGpPayItem.class);
                    map.put("items", list);
                }
                break;
            // purchase delivery
            case 704:
                removeReTime();
                // The gpOrderId key holds the Play order id passed to pay(). The local coin record
                // for it is removed on any server response code.
                if (ghPostBean.getData().containsKey("gpOrderId")) {
                    GHCoinUtil.remove(context, (String) ghPostBean.getData().get("gpOrderId"));
                    // The add-pay info is read here before removeAddPayInfoAction drops it;
                    // reversing the two calls would mean no AddPayAction is ever started.
                    if (code == 2505) {
                        addPayInfoAction((String) ghPostBean.getData().get("gpOrderId"));
                    }
                    removeAddPayInfoAction((String) ghPostBean.getData().get("gpOrderId"));
                }
                map.put("isShowToast", isShowToast);
                if (isShowToast) {
                    // For example, a default-code response with epoint 100 gives point 100 and
                    // state true, while any other code gives point 0 and state false.
                    Map<String, Object> result_map = new HashMap<>();
                    if (code == default_code) {
                        result_map.put("point", result.optInt("epoint"));
                        result_map.put("state", true);
                    } else {
                        result_map.put("point", 0);
                        result_map.put("state", false);
                    }
                    String result_json = JSON.toJSONString(result_map);
                    map.put("result", result_json);
                }
                break;
            // resent missed purchase
            case 706:
                removeReTime();
                if (ghPostBean.getData().containsKey("gpOrderId")) {
                    // Code 2515 keeps the local coin record, and every other code removes it;
                    // add-pay handling matches the 704 case.
                    if (code != 2515) {
                        GHCoinUtil.remove(context, (String) ghPostBean.getData().get("gpOrderId"));
                    }
                    if (code == 2505) {
                        addPayInfoAction((String) ghPostBean.getData().get("gpOrderId"));
                    }
                    removeAddPayInfoAction((String) ghPostBean.getData().get("gpOrderId"));
                }
                if (code == default_code) {
                    handlerLogEvent(GHEventType.GH_EVENT_TYPE_PAY_MISS, null);
                }
                break;
            // refund purchase delivery
            case 719:
                removeReTime();
                if (ghPostBean.getData().containsKey("gpOrderId")) {
                    GHCoinUtil.remove(context, (String) ghPostBean.getData().get("gpOrderId"));
                }
                break;
            default:
                break;
        }
        GHLog.log("");
    }

    /**
     * Pairs each returned SkuDetails with items whose product id matches ignoring case, attaches
     * the details and collects the item; items Play did not return are dropped. For example, with
     * items "a" and "b" and details only for "A", the list holds just item "a". "gpitems" is set
     * only for a non-empty list, but 406 is reported in every case.
     */
    OnQuerySkuListener querySkuListener = new OnQuerySkuListener() {

        @Override
        public void onQuerySku(int responseCode, List<SkuDetails> skuDetailsList, List<GHGpPayItem> gpitems) {
            GHDebug.debug(context, "onSkuDetailsResponseCode:" + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                GHDebug.debug(context, "skuDetailsList:" + skuDetailsList.size());
                List<GHGpPayItem> list = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    GHDebug.debug(context, "skuDetails:" + skuDetails.getSku() + "    " + skuDetails.getTitle());
                    for (GHGpPayItem item : gpitems) {
                        if (skuDetails.getSku().equalsIgnoreCase(item.getProductid())) {
                            item.setSkuDetails(skuDetails);
                            list.add(item);
                        }
                    }
                }
                if (list.size() > 0) {
                    map.put("gpitems", list);
                    HashMap<String, Object> logMap = new HashMap<>();
                    logMap.put("gpitems", list);
                    handlerLogEvent(GHEventType.GH_EVENT_TYPE_GET_GP_ITEM_LIST_SUCCESS, logMap);
                }
                changedNativeData(406, true);
            } else {
                changedNativeData(406, true);
            }

        }
    };

    /**
     * Handles the result of a billing flow. OK purchases are logged, saved with state 0 and the
     * current curDataMap order data, then consumed. Already-owned items are saved without that
     * data and consumed. A user cancel reports 708 false and clears the retry timer; any other
     * code reports 708 false but keeps the timer.
     */
    PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            GHDebug.debug(context, "onPurchasesUpdated getResponseCode:" + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                handlerShowLoading();
                // Loading stays shown here and is dismissed by consumePurchaseListener once each
                // consume answers.
                for (Purchase purchase : purchases) {
                    GHDebug.debug(context, "getOrderId:" + purchase.getOrderId());
                    GHDebug.debug(context, "getPurchaseState:" + purchase.getPurchaseState());
                    logPurchase(purchase);
                    HashMap<String, Object> logMap = new HashMap<>();
                    logMap.put("gpOrderid", purchase.getOrderId());
                    logMap.put("purchase", JSON.toJSONString(purchase));

                    handlerLogEvent(GHEventType.GH_EVENT_TYPE_PURCHASE_SUCCESS, logMap);
                    if (purchase != null)
                        GHCoinUtil.save(context, 0, purchase, curDataMap);

                    consumePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null) {
                handlerShowLoading();
                for (Purchase purchase : purchases) {
                    if (purchase != null)
                        GHCoinUtil.save(context, 0, purchase, null);

                    consumePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                GHLog.log("-----USER_CANCELED---");
                handlerCancelLoading();
                changedNativeData(708, false);
                removeReTime();
            } else {
                handlerCancelLoading();
                changedNativeData(708, false);
            }
        }
    };

    public interface OnQuerySkuListener {
        void onQuerySku(int responseCode, List<SkuDetails> skuDetailsList, List<GHGpPayItem> gpitems);
    }

    public interface OnConsumePurchaseListener {
        void onConsumePurchase(int responseCode, String purchaseToken, Purchase purchase);
    }

    /**
     * Keeps the item list with the request so the asynchronous SKU callback can match details back
     * to the same items.
     */
    public class QuerySku {
        private List<GHGpPayItem> gpitems;
        private OnQuerySkuListener querySkuListener;
        private BillingClient billingClient;

        public QuerySku(BillingClient billingClient, List<GHGpPayItem> gpitems, OnQuerySkuListener querySkuListener) {
            this.gpitems = gpitems;
            this.querySkuListener = querySkuListener;
            this.billingClient = billingClient;
        }

        /**
         * Forwards the raw code and details, which may be null on failure, together with the
         * original items; the matching is done by querySkuListener.
         */
        private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                querySkuListener.onQuerySku(billingResult.getResponseCode(), list, gpitems);
            }
        };

        /**
         * Asks for INAPP details of every item's product id in one request.
         */
        public void getSkuList() {
            GHDebug.debug(context, "gpitems:" + gpitems);
            List<String> skuList = new ArrayList<>();
            for (GHGpPayItem item : gpitems) {
                skuList.add(item.getProductid());
            }
            GHDebug.debug(context, "skuList:" + skuList);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList);
            billingClient.querySkuDetailsAsync(params.build(), mSkuDetailsResponseListener);
        }
    }

    /**
     * Shows loading before the query; the result arrives at querySkuListener, which reports 406.
     */
    public void getSkuList(List<GHGpPayItem> gpitems) {
        handlerShowLoading();
        new QuerySku(mBillingClient, gpitems, querySkuListener).getSkuList();
    }

    @Override
    public void nativeJsonRequestHandler(JSONObject result, int action, int code, GHPostBean ghPostBean) {
        GHLog.log("native" + action);
        if (code == default_code) {
            switch (action) {
                // order created on the game server
                case 703:
                    GHGpPayItem item = (GHGpPayItem) ghPostBean.getData().get("item");
                    String gdOrderId = result.optString("gdOrderid");
                    boolean isGoogleReward = false;
                    // The request data map filled by getOrderId or getRefundOrder supplies item,
                    // mSkuDetails, isGoogleReward and, for refunds, refundConsume.
                    if (ghPostBean.getData().containsKey("isGoogleReward")) {
                        isGoogleReward = (boolean) ghPostBean.getData().get("isGoogleReward");
                    }

                    if (ghPostBean.getData().containsKey("refundConsume")) {
                        isRefundConsume = (boolean) ghPostBean.getData().get("refundConsume");
                    }

                    // An empty server order id stops the flow and shows "order error code:-999".
                    if (TextUtils.isEmpty(gdOrderId)) {
                        handlerCancelLoading();
                        showParamsError("order error", -999);
                        return;
                    }
                    // A reward order launches no billing flow; it only hands the order id and SKU
                    // on through report 716.
                    if (isGoogleReward) {
                        map.put("gdorderId", gdOrderId);
                        map.put("skuId", item.getProductid());
                        changedNativeData(716, true);
                    } else {
                        // These entries belong to the order now being launched and are stored with
                        // its purchase when the OK branch of mPurchasesUpdatedListener saves it.
                        curDataMap.put("ghOrderId", gdOrderId);
                        curDataMap.put("sv", serverCode);
                        curDataMap.put("sku", item.getProductid());

                        HashMap<String, Object> logMap = new HashMap<>();
                        logMap.put("ghOrderId", gdOrderId);
                        logMap.put("gdOrderid", gdOrderId);
                        handlerLogEvent(GHEventType.GH_EVENT_TYPE_GET_GH_ORDER_SUCCESS, logMap);

                        SkuDetails mSkuDetails = (SkuDetails) ghPostBean.getData().get("mSkuDetails");
                        GHInfoUser ghInfoUser = GHAppInfo.getInstance().getUserInfo(context);
                        // The account field carries the MD5 of the user id, and the profile field
                        // carries the order id and server code joined by a colon, so order "A1" on
                        // server "s2" gives "A1:s2".
                        BillingFlowParams purchaseParams =
                                BillingFlowParams.newBuilder()
                                        .setSkuDetails(mSkuDetails)
                                        .setObfuscatedAccountId(MD5.getMD5(ghInfoUser.getUserid()))
                                        .setObfuscatedProfileId(gdOrderId + ":" + serverCode)
                                        .build();

                        // The readiness check comes after the order was created, so a disconnected
                        // client shows "Billing code:312" for an order that already exists.
                        if (!isReady()) {
                            handlerCancelLoading();
                            showParamsError("Billing", 312);
                            return;
                        }
                        // The retry timer is created before the flow launches, so a cancel or
                        // delivery response that follows can clear it.
                        reTimePay = new ReTimePay(context);
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    }
                    break;
            }
        } else {
            changedNativeData(703, false);
        }

    }

    @Override
    public void requestFailed(String message, int action, GHPostBean ghPostBean) {
        GHLog.log(action);
        switch (action) {
            case 704:
                map.put("isShowToast", isShowToast);
                payMiss();
                break;
            case 706:
                payMiss();
                break;
            default:
                break;
        }
    }

    /**
     * Uses "android" as the channel and sends no promo item id.
     */
    public void getSingleGHItem(String serverCode, String roleId) {
        getGHItemList(serverCode, roleId, "android", null);
    }

    public void getSingleGHItem(String serverCode, String roleId, String comeFrom, String proItemId) {
        getGHItemList(serverCode, roleId, comeFrom, proItemId);
    }

    /**
     * Sends nothing when no user is stored, since the body builder returns null.
     */
    public void getGHItemList(String serverCode, String roleId, String comeFrom, String proItemId) {
        HashMap<String, String> m = getGHItemBodyMap(serverCode, roleId, comeFrom, proItemId);
        if (m == null) return;
        GHPostBean ghPostBean = new GHPostBean("https://data.gameportal.example/item/get/itemList",
                405, m);
        jsonRequest(ghPostBean);
    }

    /**
     * Returns null when no user is stored. The signature is the MD5 of the fields joined in a
     * fixed order plus the login key, so adding, dropping or reordering a member changes it; role
     * id and promo item id are sent but not signed.
     */
    private HashMap<String, String> getGHItemBodyMap(String serverCode, String roleId, String comeFrom, String proItemId) {
        GHInfoUser ghInfoUser = GHAppInfo.getInstance().getUserInfo(context);
        if (ghInfoUser == null) return null;
        String sessionId = ghInfoUser.getSessionid();
        String token = ghInfoUser.getToken();
        String gameCode = GHAppInfo.getInstance().getGameCode(context);
        String language = GHLib.getInstance().getLanguage(context);
        String time = GHTimeUtil.getTimestamp();
        String version = GHAppInfo.getInstance().getVersion(context);
        String platform = GHAppInfo.getInstance().getPlatform(context);
        // The signed string includes the fixed "android" and the comeFrom channel, which match the
        // comefrom and channel entries below.
        String md5LoginContent = sessionId + token + gameCode + serverCode + version + language + platform + "android" + comeFrom + time + GHConfig.LOGIN_KEY;
        String signature = MD5.getMD5(md5LoginContent);
        HashMap<String, String> map = new HashMap<>();
        map.put("gamecode", gameCode);
        map.put("sessionid", sessionId);
        map.put("token", token);
        map.put("language", language);
        map.put("version", version);
        map.put("servercode", serverCode);
        map.put("roleid", roleId);
        map.put("platform", platform);
        map.put("comefrom", "android");
        map.put("channel", comeFrom);
        map.put("timestamp", time);
        map.put("signature", signature);
        if (proItemId != null)
            map.put("proItemid", proItemId);
        return map;
    }

    /**
     * Stores roleId and serverCode for the 703 handler, which uses them in curDataMap and the
     * billing profile field. A missing user reports 703 false at once; otherwise the signed order
     * request goes out, and its data map carries the item, its SKU details and the reward flag.
     */
    public void getOrderId(GHGpPayItem item, String serverCode, String roleId, boolean isGoogleReward) {
        this.roleId = roleId;
        this.serverCode = serverCode;
        handlerShowLoading();
        GHInfoUser ghInfoUser = GHAppInfo.getInstance().getUserInfo(context);
        if (ghInfoUser == null) {
            changedNativeData(703, false);
            return;
        }
        String machineId = GHInfo.getInstance().getMachineID(context);
        String sessionId = ghInfoUser.getSessionid();
        String token = ghInfoUser.getToken();
        String gameCode = GHAppInfo.getInstance().getGameCode(context);

        // A null game item id becomes empty, and the payType entry is then left out of the
        // request.
        String payType = item.getGameItemId() == null ? "" : item.getGameItemId();
        // The order is placed with the item's own id, while product id is what the SKU query and
        // curDataMap use.
        String productId = item.getId();
        String time = GHTimeUtil.getTimestamp();

        String md5LoginContent = machineId + sessionId + token + productId + gameCode + serverCode + "android" + time + GHConfig.LOGIN_KEY;
        String signature = MD5.getMD5(md5LoginContent);
        HashMap<String, String> map = new HashMap<>();
        map.put("machineid", machineId);
        map.put("sessionid", sessionId);
        map.put("token", token);

        map.put("gamecode", gameCode);
        map.put("itemid", productId);
        map.put("comefrom", "android");
        map.put("platform", GHAppInfo.getInstance().getPlatform(context));

        map.put("timestamp", time);
        map.put("signature", signature);

        map.put("servercode", serverCode);
        map.put("roleid", roleId);
        if (!payType.isEmpty())
            map.put("payType", payType);
        String gpCurrency = null;
        String gpPrice = null;
        if (item.getSkuDetails() != null) {
            gpCurrency = item.getSkuDetails().getPriceCurrencyCode();
            // Micros are divided down to currency units; for example, 4990000 gives 4.99 and the
            // text "4.99", while 5000000 gives "5.00", which the split on ".00" turns into "5".
            float gpdolar = (float) item.getSkuDetails().getPriceAmountMicros() / 1000 / 1000;
            gpPrice = String.format(Locale.ENGLISH, "%.2f", gpdolar).split("\\.00")[0];
        }
        if (item.getSkuDetails() != null) {
            map.put("gpCurrency", gpCurrency);
            map.put("gpPrice", gpPrice);
        }

        GHPostBean ghPostBean = new GHPostBean("https://pay.gameportal.example/google/order", 703, map);
        HashMap<String, Object> data = new HashMap<>();
        data.put("item", item);
        data.put("mSkuDetails", item.getSkuDetails());
        data.put("isGoogleReward", isGoogleReward);
        ghPostBean.setNative(true);
        ghPostBean.setData(data);
        jsonRequest(ghPostBean);
    }

    /**
     * Posts a finished purchase for delivery under action 704. The purchase JSON goes as Base64
     * sdkOriginal with the server order id, and gpOrderId stays in the local data map only so the
     * 704 handler can clear its coin record. The loading view is shown only when isShowToast, and
     * the timeout is 120 seconds.
     */
    public void pay(String jsonStr, String gpOrderId, String serverId, String orderId, boolean isShowToast) {
        this.isShowToast = isShowToast;

        String sdkStatus = "1";
        // The authorization is Base64 of "gameCode:serverId:version:android:platform".
        // Base64.DEFAULT wraps long output and ends it with a newline, and the server receives it
        // in that form.
        String authorization = GHAppInfo.getInstance().getGameCode(context) + ":" + serverId + ":" + GHAppInfo.getInstance().getVersion(context) + ":android:" + GHAppInfo.getInstance().getPlatform(context);
        authorization = Base64.encodeToString(authorization.getBytes(), Base64.DEFAULT);
        HashMap<String, String> map = new HashMap<>();
        map.put("authorization", authorization);
        map.put("sdkOriginal", Base64.encodeToString(jsonStr.getBytes(), Base64.DEFAULT));
        map.put("sdkStatus", sdkStatus);
        map.put("gdOrderid", orderId);
        GHPostBean ghPostBean = new GHPostBean("https://pay.gameportal.example/google/pay",
                704, map);
        ghPostBean.setShowLoading(isShowToast);
        ghPostBean.setHandlerError(false);
        ghPostBean.setHandlerService(false);
        ghPostBean.setShowRetry(false);
        ghPostBean.setTime(120 * 1000);
        HashMap<String, Object> mapData = new HashMap<>();
        mapData.put("gpOrderId", gpOrderId);
        ghPostBean.setData(mapData);
        jsonRequest(ghPostBean);
    }

    /**
     * Re-posts a stored purchase under action 706 with the user's session, token, machine id and
     * current role. It returns silently without a user, and any exception while building the body
     * is printed with nothing sent. A null gpOrderId leaves the data map empty, so the 706 handler
     * touches no coin record.
     */
    public void reSendCoinRequest(String purchaseOriginalJson, String sku, String gpOrderId) {
        GHDebug.debug(context, "purchaseOriginalJson:" + purchaseOriginalJson);
        try {
            GHInfoUser ghInfoUser = GHAppInfo.getInstance().getUserInfo(context);
            GHServerInfo serverInfo = GHAppInfo.getInstance().getServer(context);
            if (ghInfoUser == null) return;
            GHRoleIdInfo idInfo = GHAppInfo.getInstance().getRoleInfo(context, ghInfoUser.getUserid());
            String sdkStatus = "1";
            String authorization = GHAppInfo.getInstance().getGameCode(context) + ":" + serverInfo.getServercode() + ":" + GHAppInfo.getInstance().getVersion(context) + ":android:" + GHAppInfo.getInstance().getPlatform(context);
            authorization = Base64.encodeToString(authorization.getBytes(), Base64.DEFAULT);
            HashMap<String, String> map = new HashMap<>();
            map.put("authorization", authorization);
            map.put("sdkOriginal", Base64.encodeToString(purchaseOriginalJson.getBytes(), Base64.DEFAULT));
            map.put("sdkStatus", sdkStatus);
            map.put("machineid", GHAppInfo.getInstance().getMachineID(context));
            map.put("sessionid", ghInfoUser.getSessionid());
            map.put("token", ghInfoUser.getToken());
            map.put("roleid", idInfo.getRoleId());
            map.put("productid", sku);
            map.put("timestamp", GHTimeUtil.getTimestamp());
            GHPostBean ghPostBean = new GHPostBean("https://pay.gameportal.example/google/pay4miss",
                    706, map);
            ghPostBean.setShowLoading(false);
            ghPostBean.setHandlerError(false);
            ghPostBean.setHandlerService(false);
            ghPostBean.setShowRetry(false);
            ghPostBean.setTime(120 * 1000);
            HashMap<String, Object> mapData = new HashMap<>();
            if (gpOrderId != null) {
                mapData.put("gpOrderId", gpOrderId);
            }
            ghPostBean.setData(mapData);
            jsonRequest(ghPostBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnGetItemListener {
        void onGetItem();

        void onReward(List<Purchase> purchaseList, List<SkuDetails> skuDetailList);
    }

    /**
     * onGetItem fires only when isBilling and a listener is set; when isRefundPay is set, the
     * refund order starts as well, independent of isBilling.
     */
    public void getItemList() {
        if (isBilling) if (getItemListener != null) getItemListener.onGetItem();
        if (isRefundPay) {
            //下单
            getRefundSkuDetail(refundDetail.getProductId());
        }

    }

    public interface OnCancelPayListener {
        void onCancelPay();
    }

    /**
     * Each call starts a fresh GHCoinAction.
     */
    public void payMiss() {
        GHCoinAction ghCoinAction = new GHCoinAction(context);
        ghCoinAction.setContext(context);
        ghCoinAction.start();
    }

    /**
     * Ends the connection when the client was built; if init never ran, there is nothing to close.
     */
    public void onDestroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Appends the code to the text, so "order error" with -999 shows "order error code:-999"; the
     * confirm listener runs no code.
     */
    public void showParamsError(String message, int errorCode) {
        message += " code:" + errorCode;
        GHTip ghTip = new GHTip(context);
        ghTip.setMessageStr(message).setOnSingleListener("gh_confirm", new GHTip.SingleListener() {
            @Override
            public void onPositive() {

            }
        }).show();
    }

    /**
     * The null check covers calls made before any billing flow has created a timer.
     */
    private void removeReTime() {
        if (reTimePay != null) {
            reTimePay.removeReTime();
        }
    }

    /**
     * A second call with the same Play order id replaces the earlier info.
     */
    public void setAddPayMap(String gpOrderId, AddPayAction.AddInfo info) {
        addPayMap.put(gpOrderId, info);
    }

    public void removeAddPayInfoAction(String gpOrderId) {
        if (addPayMap.containsKey(gpOrderId)) {
            addPayMap.remove(gpOrderId);
        }
    }

    /**
     * Only starts an AddPayAction; removing the entry is left to removeAddPayInfoAction.
     */
    public void addPayInfoAction(String gpOrderId) {
        if (addPayMap.containsKey(gpOrderId)) {
            new AddPayAction(context, addPayMap.get(gpOrderId));
        }
    }

    /**
     * The suffix test is case-sensitive: "gem.rew" counts as a reward SKU, while "gem.REW" does
     * not.
     */
    public boolean isGoogleRew(Purchase purchase) {
        if (purchase.getSku().endsWith(".rew")) {
            return true;
        }
        return false;
    }

    /**
     * Stores the list first, since the callback reads purchaseRewList. The callback ignores the
     * response code and passes the details as given, possibly null, to onReward, so
     * getItemListener must be non-null.
     */
    public void getRewSku(List<Purchase> purchaseList) {
        GHDebug.debug(context, "purchaseList:" + purchaseList);
        this.purchaseRewList = purchaseList;
        List<String> skuList = new ArrayList<>();
        for (Purchase purchase : purchaseList) {
            skuList.add(purchase.getSku());
        }
        GHDebug.debug(context, "skuList:" + skuList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        GHDebug.debug(context, "list:" + skuDetailsList);
                        getItemListener.onReward(purchaseRewList, skuDetailsList);
                    }
                });
    }

    /**
     * Queries the single refund SKU, then matches the results against refundDetail's product id
     * rather than the argument. Only the first match starts getRefundOrder, no match does nothing,
     * and a failed query shows the "Billing317" toast.
     */
    public void getRefundSkuDetail(String skuId) {
        GHDebug.debug(context, "productId:" + skuId);
        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        GHDebug.debug(context, "skuList:" + skuList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        GHDebug.debug(context, "list:" + skuDetailsList);

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails.getSku().equalsIgnoreCase(refundDetail.getProductId())) {
                                    getRefundOrder(skuDetails);
                                    break;
                                }
                            }
                        } else {
                            GHToast.showToast(context, "Billing317");
                        }
                    }
                });
    }

    /**
     * Creates a refund order under action 703 using the stored server and role, defaulting each to
     * "NONE". It writes them into serverCode and roleId for the billing flow and payRefund, and
     * sets refundConsume in the data so the later consume reports 720. A missing user reports 703
     * false.
     */
    public void getRefundOrder(SkuDetails skuDetails) {
        GHInfoUser ghInfoUser = GHAppInfo.getInstance().getUserInfo(context);
        if (ghInfoUser == null) {
            changedNativeData(703, false);
            return;
        }
        String gameCode = GHAppInfo.getInstance().getGameCode(context);
        String platform = GHAppInfo.getInstance().getPlatform(context);
        GHServerInfo ghServerInfo = GHLib.getInstance().getServer(context);
        String servercode = "NONE";
        if (ghServerInfo != null) {
            servercode = ghServerInfo.getServercode();
        }
        String roleid = "NONE";
        GHRoleIdInfo ghRoleIdInfo = GHLib.getInstance().getRoleInfo(context, ghInfoUser.getUserid());
        if (ghRoleIdInfo != null) {
            roleid = ghRoleIdInfo.getRoleId();
        }
        roleId = roleid;
        serverCode = servercode;
        String sessionid = ghInfoUser.getSessionid();
        String token = ghInfoUser.getToken();
        String timestamp = GHTimeUtil.getTimestamp();

        HashMap<String, String> map = new HashMap<>();
        map.put("gamecode", gameCode);
        map.put("platform", platform);
        map.put("comefrom", "android");
        map.put("servercode", servercode);
        map.put("roleid", roleid);
        map.put("sessionid", sessionid);
        map.put("token", token);
        map.put("productId", refundDetail.getProductId());
        map.put("machineid", GHAppInfo.getInstance().getMachineID(context));
        map.put("timestamp", timestamp);
        map.put("amount", refundDetail.getAmount());
        map.put("refundGdorderid", refundDetail.getRefundGdorderid());
        String gpCurrency = null;
        String gpPrice = null;
        if (skuDetails != null) {
            gpCurrency = skuDetails.getPriceCurrencyCode();
            float gpdolar = (float) skuDetails.getPriceAmountMicros() / 1000 / 1000;
            gpPrice = String.format(Locale.ENGLISH, "%.2f", gpdolar).split("\\.00")[0];
        }
        if (skuDetails != null) {
            map.put("gpCurrency", gpCurrency);
            map.put("gpPrice", gpPrice);
        }
        GHPostBean ghPostBean = new GHPostBean("https://pay.gameportal.example/google/refund/order",
                703, map);
        HashMap<String, Object> data = new HashMap<>();
        // A placeholder item holding only the product id is enough, since the 703 handler reads
        // nothing else from it.
        GHGpPayItem item = new GHGpPayItem();
        item.setProductid(refundDetail.getProductId());
        data.put("item", item);
        data.put("mSkuDetails", skuDetails);
        data.put("isGoogleReward", false);
        data.put("refundConsume", true);
        ghPostBean.setNative(true);
        ghPostBean.setData(data);
        jsonRequest(ghPostBean);
    }

    /**
     * Posts the refund purchase under action 719, using the serverCode field from the last order
     * for the authorization and "NONE" as role when none is stored. gpOrderId stays local so the
     * 719 handler can remove the coin record.
     */
    public void payRefund(String ghOrderId, String purchaseOriginalJson, String gpOrderId) {
        GHInfoUser userInfo = GHLib.getInstance().getUserInfo(context);
        String roleId = "NONE";
        GHRoleIdInfo ghRoleIdInfo = GHLib.getInstance().getRoleInfo(context, userInfo.getUserid());
        if (ghRoleIdInfo != null) {
            roleId = ghRoleIdInfo.getRoleId();
        }
        String authorization = GHAppInfo.getInstance().getGameCode(context) + ":" + serverCode + ":"
                + GHAppInfo.getInstance().getVersion(context) + ":android:" + GHAppInfo.getInstance().getPlatform(context);
        authorization = Base64.encodeToString(authorization.getBytes(), Base64.DEFAULT);
        HashMap<String, String> map = new HashMap<>();
        map.put("sdkOriginal", Base64.encodeToString(purchaseOriginalJson.getBytes(), Base64.DEFAULT));
        map.put("sdkStatus", "1");
        map.put("roleid", roleId);
        map.put("sessionid", userInfo.getSessionid());
        map.put("token", userInfo.getToken());
        map.put("timestamp", GHTimeUtil.getTimestamp());
        map.put("authorization", authorization);
        map.put("gdOrderid", ghOrderId);
        GHPostBean ghPostBean = new GHPostBean("https://pay.gameportal.example/google/refund/pay", 719, map);
        ghPostBean.setHandlerError(false);
        ghPostBean.setHandlerService(false);
        ghPostBean.setShowRetry(false);
        ghPostBean.setTime(120 * 1000);
        HashMap<String, Object> mapData = new HashMap<>();
        mapData.put("gpOrderId", gpOrderId);
        ghPostBean.setData(mapData);
        jsonRequest(ghPostBean);
    }

    /**
     * Only stores the flag and details; the refund flow starts at the next getItemList call.
     */
    public void setRefundPayData(boolean _isRefundPay, RefundDetailData _data) {
        isRefundPay = _isRefundPay;
        refundDetail = _data;
    }

    public boolean isRefundPay() {
        return isRefundPay;
    }
}
