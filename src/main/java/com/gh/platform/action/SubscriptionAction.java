/*
 * Runs Google Play subscription billing for the SDK: building and connecting a BillingClient,
 * reconciling owned subscriptions, loading subscription items, creating server orders, launching
 * the purchase flow and acknowledging purchases. init must run before any other method, because it
 * creates mBillingClient. After a successful connection, queryPurchases saves and acknowledges
 * owned subscriptions and then hands control to the caller through getItemList. Server item lists
 * (action 711) and Play SKU details are matched in querySkuListener. An order request (action 713)
 * is answered in nativeJsonRequestHandler, which launches the billing flow; its results return
 * through mPurchasesUpdatedListener and the acknowledgement callback. All results are passed back
 * through the inherited map and changedNativeData codes.
 */
package com.gh.platform.action;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gh.core.GHPostBean;
import com.gh.ghinfo.GHInfo;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.dialog.GHGooglePayDialog;
import com.gh.platform.dto.GHGpPayItem;
import com.gh.platform.util.GHConfig;
import com.gh.platform.util.GHLog;
import com.gh.platform.util.GHTimeUtil;
import com.gh.platform.util.MD5;
import com.gh.platform.util.SubscriptionUtil;
import com.gh.platform.view.GHTip;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.util.GHDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds one BillingClient per instance; the result slots it fills ("code", "items", "gpitems",
 * "purchase") live in the map inherited from GHAction and are read by whoever observes
 * changedNativeData.
 */
public class SubscriptionAction extends GHAction {

    /**
     * Stays null until init runs; startConnection, queryPurchases, isReady and every query or
     * acknowledgement dereference it.
     */
    private BillingClient mBillingClient;
    /**
     * Passed to launchBillingFlow, so a purchase flow needs init to have received a non-null
     * activity even though the client itself can be built from context.
     */
    private Activity activity;
    /**
     * Recorded by getOrderId for the order being created.
     */
    private String serverCode;

    private OnGetItemListener getItemListener;
    /**
     * When false, connection failures only close the loading indicator with no retry dialog, and
     * getItemList does not notify getItemListener.
     */
    private boolean isBilling = false;
    private OnCancelPayListener cancelPayListener;

    public SubscriptionAction(Context c) {
        super(c);
    }

    /**
     * Stores the callbacks and builds the client with mPurchasesUpdatedListener attached, so every
     * purchase result from Play arrives there; pending purchases are enabled on the builder.
     */
    public void init(Activity activity, OnGetItemListener getItemListener, OnCancelPayListener cancelPayListener, boolean isBilling) {
        this.activity = activity;
        this.getItemListener = getItemListener;
        this.cancelPayListener = cancelPayListener;
        this.isBilling = isBilling;

        GHDebug.debug(context, "context.getPackageName():" + context.getApplicationContext().getPackageName());
        if (activity != null) {
            GHDebug.debug(context, "activity.getApplicationContext():" + activity.getApplicationContext().getPackageName());
            // Prefers the activity as the builder context and falls back to the action's own
            // context.
            mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(mPurchasesUpdatedListener).build();
        } else {
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(mPurchasesUpdatedListener).build();
        }
    }

    /**
     * Connects asynchronously; on OK it continues into queryPurchases, otherwise it shows a dialog
     * whose retry calls startConnection again and whose OK calls cancelPayListener, which must
     * then be non-null.
     */
    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    handlerCancelLoading();
                    if (!isBilling) return;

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
                if (!isBilling) return;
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

    /**
     * Uses the client's synchronous query for subscriptions only, so it must run after setup
     * succeeds, which is why startConnection calls it from the OK branch.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        handlerCancelLoading();
        GHDebug.debug(context, "purchasesResult:" + purchasesResult.getResponseCode());

        if (purchasesResult != null) {
            GHDebug.debug(context, "purchasesResult.getResponseCode():" + purchasesResult.getResponseCode());
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                GHDebug.debug(context, "purchaseList:" + purchaseList);
                // Each owned subscription is saved locally and then acknowledged; the
                // acknowledgement completes later in consumePurchaseListener, so getItemList below
                // can run before those results arrive.
                for (Purchase purchase : purchaseList) {
                    logPurchase(purchase);
                    if (purchase != null) {
                        SubscriptionUtil.save(context, purchase);
                    }
                    consumePurchase(purchase);
                }
                // getItemList is reached on every branch, so the caller proceeds to item loading
                // even when the purchase query fails.
                getItemList();
            } else {
                getItemList();
            }
        } else {
            getItemList();
        }
    }

    /**
     * Receives results of launchBillingFlow; success saves and acknowledges each purchase, while
     * cancel and other errors both close loading and report 709 as failed.
     */
    PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            GHDebug.debug(context, "onPurchasesUpdated getResponseCode:" + billingResult.getResponseCode());
            // Loading is shown here and closed by consumePurchaseListener once the acknowledgement
            // returns.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                handlerShowLoading();
                for (Purchase purchase : purchases) {
                    logPurchase(purchase);
                    if (purchase != null) {
                        SubscriptionUtil.save(context, purchase);
                    }
                    consumePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null) {
                // 处理已经订阅并消耗丢单情况
                handlerShowLoading();
                // Unlike the OK branch, these purchases are acknowledged again without being saved
                // or logged.
                for (Purchase purchase : purchases) {
                    consumePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                GHLog.log("-----USER_CANCELED---");
                handlerCancelLoading();
                changedNativeData(709, false);
            } else {
                // Any other response code, including ITEM_ALREADY_OWNED with a null list, gets the
                // same handling as a user cancel.
                handlerCancelLoading();
                changedNativeData(709, false);
            }

        }
    };

    //--------    订阅列表查询   --------
    public interface OnQuerySkuListener {
        void onQuerySku(int responseCode, List<SkuDetails> skuDetailsList, List<GHGpPayItem> gpItems);
    }

    /**
     * Keeps only server items whose product id matches a returned SKU, ignoring case, and attaches
     * that SkuDetails. Example: SKUs "sub_a" and "sub_b" with items whose product ids are "SUB_A"
     * and "sub_c" keep just the "SUB_A" item. An item is added once for each SKU it matches.
     */
    OnQuerySkuListener querySkuListener = new OnQuerySkuListener() {
        @Override
        public void onQuerySku(int responseCode, List<SkuDetails> skuDetailsList, List<GHGpPayItem> gpItems) {
            GHDebug.debug(context, "onSkuDetailsResponseCode:" + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                GHDebug.debug(context, "skuDetailsList:" + skuDetailsList.size());

                List<GHGpPayItem> tempItems = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    GHDebug.debug(context, "skuDetails:" + skuDetails.getSku() + "    " + skuDetails.getTitle());

                    GHDebug.debug(context, "purchase getOriginalJson:" + skuDetails.getOriginalJson());

                    for (GHGpPayItem item : gpItems) {
                        if (skuDetails.getSku().equalsIgnoreCase(item.getProductid())) {
                            item.setSkuDetails(skuDetails);
                            tempItems.add(item);
                        }
                    }
                }
                // With no match, "gpitems" is not written, so any earlier value in the map stays
                // as it was.
                if (tempItems.size() > 0) {
                    map.put("gpitems", tempItems);
                }
                changedNativeData(712, true);
            } else {
                // A failed query reports 712 with the same true flag as success; only the map
                // contents differ.
                changedNativeData(712, true);
            }
        }
    };

    /**
     * 订阅列表查询
     */
    public class QuerySku {

        /**
         * The server items whose product ids are queried; the same list is handed back to the
         * listener for matching.
         */
        private List<GHGpPayItem> gpitems;
        private OnQuerySkuListener querySkuListener;
        private BillingClient billingClient;

        public QuerySku(BillingClient billingClient, List<GHGpPayItem> gpitems, OnQuerySkuListener onQuerySkuListener) {
            this.gpitems = gpitems;
            this.querySkuListener = onQuerySkuListener;
            this.billingClient = billingClient;
        }

        /**
         * Collects every item's product id and asks Play for subscription details asynchronously;
         * the reply comes back through mSkuDetailsResponseListener.
         */
        public void getSkuList() {
            GHDebug.debug(context, "gpitems:" + gpitems);

            List<String> skuList = new ArrayList<>();
            for (GHGpPayItem item:gpitems) {
                skuList.add(item.getProductid());
            }
            GHDebug.debug(context, "skuList:" + skuList);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setType(BillingClient.SkuType.SUBS).setSkusList(skuList);
            billingClient.querySkuDetailsAsync(params.build(), mSkuDetailsResponseListener);
        }

        /**
         * Forwards the raw response code, the details list (which may be null) and the original
         * items to the listener supplied at construction.
         */
        private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                querySkuListener.onQuerySku(billingResult.getResponseCode(), skuDetailsList, gpitems);
            }
        };
    }

    //--------    订阅查询  结束    --------

    //--------    消耗订阅   --------
    public interface OnConsumePurchaseListener {
        void onConsumePurchase(int responseCode, Purchase purchase);
    }

    /**
     * On success the acknowledged purchase goes into the map under "purchase" and 710 is reported
     * as true; on failure only the loading indicator is closed and nothing is reported.
     */
    private OnConsumePurchaseListener consumePurchaseListener = new OnConsumePurchaseListener() {

        @Override
        public void onConsumePurchase(int responseCode, Purchase purchase) {
            handlerCancelLoading();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                GHDebug.debug(context, "onConsumePurchase:" + purchase.getOrderId());

                logPurchase(purchase);

                map.put("purchase", purchase);
                changedNativeData(710, true);
            } else {
                handlerCancelLoading();
            }

        }
    };

    /**
     * Creating an instance starts the acknowledgement at once in the constructor; the purchase
     * must be non-null because its token is read immediately.
     */
    public class consumePurchase {

        private BillingClient mBillingClient;
        private Purchase purchase;
        private OnConsumePurchaseListener consumePurchaseListener;

        public consumePurchase(BillingClient mBillingClient, Purchase purchase, OnConsumePurchaseListener consumePurchaseListener) {
            this.mBillingClient = mBillingClient;
            this.purchase = purchase;
            this.consumePurchaseListener = consumePurchaseListener;
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            this.mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }

        /**
         * Pairs the acknowledgement result with the purchase it was created for, so concurrent
         * acknowledgements report the right purchase.
         */
        private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                GHDebug.debug(context, "onConsumeResponse: " + billingResult.getResponseCode());
                consumePurchaseListener.onConsumePurchase(billingResult.getResponseCode(), purchase);
            }
        };

    }

    /**
     * Builds a helper object only to trigger the acknowledgement; the result arrives through
     * consumePurchaseListener.
     */
    public void consumePurchase(Purchase purchase) {
        new consumePurchase(mBillingClient, purchase, consumePurchaseListener);
    }


    //--------    消耗订阅   结束     --------

    public interface OnGetItemListener {
        void onGetItem();
    }

    //--------    获取订阅物品   --------
    public void getSkuList(List<GHGpPayItem> items) {
        // Loading is shown before the asynchronous SKU query, whose result is handled in
        // querySkuListener.
        handlerShowLoading();
        new QuerySku(mBillingClient, items, querySkuListener).getSkuList();
    }

    /**
     * Requests the item list from the server; without a logged-in user it returns silently, and
     * the response is parsed in jsonRequestHandle under action 711.
     */
    public void getSingleItem(String serverCode, String roleId, String prodItemId) {

        GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(context);
        if (userInfo == null) {
            return;
        }
        String sessionid = userInfo.getSessionid();
        String token = userInfo.getToken();
        String gamecode = GHAppInfo.getInstance().getGameCode(context);

        String language = GHLib.getInstance().getLanguage(context);
        String time = GHTimeUtil.getTimestamp();
        String gh_version = GHAppInfo.getInstance().getVersion(context);
        String platform = GHAppInfo.getInstance().getPlatform(context);
        // The signature covers session, token, game code, server code, version, language,
        // platform, two fixed "android" values and the timestamp, in that order; roleId and
        // prodItemId are sent but not signed.
        String signature = MD5.getMD5(sessionid + token + gamecode + serverCode + gh_version + language + platform + "androidandroid" + time + GHConfig.LOGIN_KEY);

        Map<String, String> param = new HashMap<>();
        param.put("gamecode", gamecode);
        param.put("sessionid", sessionid);
        param.put("token", token);
        param.put("language", language);
        param.put("version", gh_version);
        param.put("servercode", serverCode);
        param.put("roleid", roleId);
        param.put("platform", platform);
        param.put("comefrom", "android");
        param.put("channel", "android");
        param.put("timestamp", time);
        param.put("signature", signature);
        if (prodItemId != null) {
            // The item id is sent only when given, so a null prodItemId asks for the full list.
            param.put("proItemid", prodItemId);
        }
        String url = "https://data.sdkhost.example/item/get/itemList";
        GHPostBean gb = new GHPostBean(url, 711, param);
        jsonRequest(gb);
    }

    /**
     * Only notifies the caller when the action was initialised for billing and a listener exists.
     */
    public void getItemList() {
        if (isBilling) {
            if (getItemListener != null) {
                getItemListener.onGetItem();
            }
        }
    }

    //--------    获取订阅物品   结束     --------

    //--------    创建订单   --------
    public void getOrderId(GHGpPayItem item, String serverCode, String roleId) {
        // Loading starts here; it is closed on the error paths or later in the purchase callbacks.
        this.serverCode = serverCode;
        handlerShowLoading();

        GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(context);
        if (userInfo == null) {
            // With no logged-in user, 703 is reported as failed and no request is sent.
            changedNativeData(703, false);
            return;
        }
        String machineid = GHInfo.getInstance().getMachineID(context);
        String sessionid = userInfo.getSessionid();
        String token = userInfo.getToken();
        String gamecode = GHAppInfo.getInstance().getGameCode(context);

        String payType;
        // A missing game item id becomes an empty string, which later keeps "payType" out of the
        // request.
        if (item.getGameItemId() == null) {
            payType = "";
        } else {
            payType = item.getGameItemId();
        }

        String proItemid = item.getId();
        String time = GHTimeUtil.getTimestamp();
        // Requires the item to carry SkuDetails, which only items matched in querySkuListener
        // have.
        String purchaseCurrencyCode = item.getSkuDetails().getPriceCurrencyCode();
        // Converts micros to currency units, e.g. 4990000 micros gives 4.99.
        float gpMoney = item.getSkuDetails().getPriceAmountMicros()/1000.0f/1000.0f;
        String gpPrice = String.format(Locale.ENGLISH, "%.2f", gpMoney);
        // Strips a ".00" fraction so whole prices are sent without decimals: "5.00" becomes "5",
        // while "4.99" and "4.50" stay unchanged.
        gpPrice = gpPrice.split("\\.00")[0];
        // Signed fields are machine id, session, token, item id, game code, server code, "android"
        // and the timestamp; role id, currency and price are not signed.
        String signature = MD5.getMD5(machineid + sessionid + token + proItemid + gamecode + serverCode + "android" + time + GHConfig.LOGIN_KEY);
        Map<String, String> param = new HashMap<>();
        param.put("machineid", machineid);
        param.put("sessionid", sessionid);
        param.put("token", token);
        param.put("gamecode", gamecode);
        param.put("itemid", proItemid);
        param.put("comefrom", "android");
        param.put("platform", GHAppInfo.getInstance().getPlatform(context));
        param.put("timestamp", time);
        param.put("signature", signature);
        param.put("servercode", serverCode);
        param.put("roleid", roleId);
        if (!payType.isEmpty()) {
            param.put("payType", payType);
        }
        param.put("gpCurrency", purchaseCurrencyCode);
        param.put("gpPrice", gpPrice);
        String url = "https://pay.sdkhost.example/google/order";

        GHPostBean gb = new GHPostBean(url, 713, param);

        // The item and its SkuDetails travel with the request because nativeJsonRequestHandler
        // reads them back to build the billing flow.
        Map<String, Object> data = new HashMap<>();
        data.put("item", item);
        data.put("mSkuDetails", item.getSkuDetails());

        gb.setNative(true);
        gb.setData(data);
        jsonRequest(gb);
    }

    //--------    创建订单   结束     --------

    public boolean isReady() {
        // Returns whether the client is connected; nativeJsonRequestHandler checks it before
        // launching a purchase.
        return mBillingClient.isReady();
    }


    public interface OnCancelPayListener {
        void onCancelPay();
    }

    /**
     * Shows message and code in one tip, e.g. ("Billing", 312) shows "Billing code:312"; the
     * confirm button only dismisses it.
     */
    public void showParamsError(String message, int code) {
        String error = message + " code:" + code;
        new GHTip(context).setMessageStr(error)
                .setOnSingleListener("gh_confirm", new GHTip.SingleListener() {
                    @Override
                    public void onPositive() {

                    }
                })
                .show();
    }

    /**
     * Records the response code for every action; only a successful 711 response has its "data"
     * array parsed with fastjson into GHGpPayItem objects under "items".
     */
    @Override
    public void jsonRequestHandle(JSONObject json, int action, int code, GHPostBean gb) {
        super.jsonRequestHandle(json, action, code, gb);

        map.put("code", code);
        if (action == 711 && code == default_code) {
            String data = json.optString("data");
            List<GHGpPayItem> items = JSON.parseArray(data, GHGpPayItem.class);
            map.put("items", items);
        }
    }

    /**
     * On a successful 713 reply it launches the purchase, using the MD5 of the user id as the
     * account identifier and the server's "gdOrderid" as the profile identifier, which logPurchase
     * reads back from purchases. Any failing code reports 713 as failed, whatever the action.
     */
    @Override
    public void nativeJsonRequestHandler(JSONObject json, int action, int code, GHPostBean gb) {
        GHLog.log("native" + action);
        if (code == default_code) {
            if (action == 713) {
                GHGpPayItem item = (GHGpPayItem) gb.getData().get("item");
                String gpOrderId = json.optString("gdOrderid");
                SkuDetails details = (SkuDetails) gb.getData().get("mSkuDetails");
                GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(context);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .setObfuscatedAccountId(MD5.getMD5(userInfo.getUserid()))
                        .setObfuscatedProfileId(gpOrderId)
                        .build();
                // Readiness is checked after the parameters are built; if the client has
                // disconnected, loading is closed and an error tip is shown instead of the flow.
                if (!isReady()) {
                    handlerCancelLoading();
                    showParamsError("Billing", 312);
                    return;
                }
                mBillingClient.launchBillingFlow(activity, billingFlowParams);

            }
        } else {
            changedNativeData(713, false);
        }
    }

    /**
     * Writes each purchase field to the debug log, including the profile identifier set when the
     * flow was launched; the purchase must be non-null.
     */
    private void logPurchase(Purchase purchase) {
        GHDebug.debug(context, "purchase getOrderId:" + purchase.getOrderId());
        GHDebug.debug(context, "purchase getOriginalJson:" + purchase.getOriginalJson());
        GHDebug.debug(context, "purchase getPackageName:" + purchase.getPackageName());
        GHDebug.debug(context, "purchase getSignature:" + purchase.getSignature());
        GHDebug.debug(context, "purchase getSku:" + purchase.getSku());
        GHDebug.debug(context, "purchase getPurchaseTime:" + purchase.getPurchaseTime());
        GHDebug.debug(context, "purchase getPurchaseToken:" + purchase.getPurchaseToken());
        GHDebug.debug(context, "purchase isAutoRenewing:" + purchase.isAutoRenewing());
        GHDebug.debug(context, "getObfuscatedProfileId:" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
    }

}
