/*
 * Runs a subscription purchase for one product id taken from the launching intent. init reads that
 * id, checks that a server and a role are stored for the current user, then creates the pay dialog
 * and starts the billing connection through the action. Responses arrive in requestSuccess and
 * requestFail keyed by request type: 711 narrows the returned items to the requested product, and
 * 712 finds the product among the pay items and asks for an order id. Errors show the dialog or a
 * parameter error with a numeric code, and cancel or OK on the dialog finishes the activity.
 * onGetItem and onRetry read the server, role and product id fields that init sets.
 */
package com.gh.platform.activity;

import android.view.View;

import com.android.billingclient.api.Purchase;
import com.gh.core.GHData;
import com.gh.platform.action.SubscriptionAction;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.dialog.GHGooglePayDialog;
import com.gh.platform.dto.GHCoinStatus;
import com.gh.platform.dto.GHGpPayItem;
import com.gh.platform.util.GHLog;
import com.gh.platform.util.SubscriptionUtil;
import com.gh.platform.view.GHBaseActivity;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHServerInfo;
import com.gh.sdk.util.GHDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SubscriptionActivity extends GHBaseActivity
        implements GHGooglePayDialog.GHGooglePayDialogListener, SubscriptionAction.OnCancelPayListener, SubscriptionAction.OnGetItemListener {
    /**
     * Created in init only after all three parameter checks pass.
     */
    private
    GHGooglePayDialog dialog;
    private
    SubscriptionAction action;
    /**
     * Product id from the intent; case 711 matches it case-insensitively, while showPayItem uses
     * an exact key lookup.
     */
    private
    String proItemid;
    private
    GHServerInfo server;
    private
    GHRoleIdInfo role;

    /**
     * Dispatches successful responses by request type: 710 handles an acknowledged purchase, 711
     * filters the item list, 712 picks the item to order.
     */
    @Override
    public void requestSuccess(GHData msg) {
        switch (msg.getRequestType()) {
            case 710:
                GHLog.log("----CONSUME_ALL1---");
                Purchase purchase = (Purchase) msg.getData().get("purchase");
                // A purchase without an order id is dropped here with no further handling.
                if (purchase.getOrderId() == null) {
                    return;
                }

                // ghOrderId is read from the developer payload when there is one, otherwise from
                // the coin status stored locally under the order id; bad JSON or a missing key is
                // caught and only printed.
                if (purchase.getDeveloperPayload() != null) {
                    try {
                        JSONObject js = new JSONObject(purchase.getDeveloperPayload());
                        js.getString("ghOrderId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    GHCoinStatus ghCoinStatus = SubscriptionUtil.get(getActivity(), purchase.getOrderId());
                    if (ghCoinStatus != null) {
                        try {
                            JSONObject js = new JSONObject(ghCoinStatus.getStatusData());
                            js.getString("ghOrderId");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 711:
                // subscription items: keep only the requested product
                List<GHGpPayItem> gpItems = (List<GHGpPayItem>) msg.getData().get("items");
                // A null or empty list shows code 315, and a non-empty list while billing is not
                // ready shows parameter error 312.
                if (gpItems == null || gpItems.size() <= 0) {
                    dialog.show(315);
                } else if (action.isReady()) {
                    List<GHGpPayItem> gps = new ArrayList<>();
                    for (GHGpPayItem gp : gpItems
                            ) {
                        // The loop stops at the first match, so gps holds at most one item; for
                        // ids A, b, B and proItemid "b", only the second item is kept.
                        if (gp.getGameItemId().equalsIgnoreCase(proItemid)) {
                            gps.add(gp);
                            break;
                        }
                    }
                    if (gps.size() == 0) {
                        dialog.show(317);
                    } else {
                        // Hands the one-item list to the action's getSkuList.
                        action.getSkuList(gps);
                    }
                } else {
                    showParamsError("Billing", 312);
                }

                break;
            case 712:
                showPayItem(msg);
                break;
        }
    }

    @Override
    public void requestFail(GHData msg) {
        // 709 runs the cancel callback before closing, 713 shows a toast first, 710 only logs and
        // keeps the activity open, and any other type closes it.
        switch (msg.getRequestType()) {
            case 709:
                cancelPayCallback();
                finish();
                break;
            case 710:
                GHLog.log("----CONSUME_ALL2---");
                break;
            case 713:

                showToast("gh_gp_get_order_failed");
                finish();

                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void init() {
        action.handlerShowLoading();
        // Expects the launching intent to carry a HashMap serialized under PROXY_INTENT_DATA.
        HashMap<String, Object> params = (HashMap<String, Object>) getIntent().getExtras().getSerializable("PROXY_INTENT_DATA");
        proItemid = (String) params.get("proItemid");
        GHDebug.debug(getActivity(), "proItemid:" + proItemid);
        // Each failed check reports its own code (314 id, 310 server, 311 role) and returns before
        // the dialog and the billing connection are set up.
        if (!params.containsKey("proItemid")) {
            showParamsError("proItemid is null", 314);
            return;
        }
        server = GHAppInfo.getInstance().getServer(getActivity());
        if (server == null) {
            showParamsError("server is null", 310);
            return;
        }

        role = GHAppInfo.getInstance().getRoleInfo(getActivity());
        if (role == null) {
            showParamsError("role is null", 311);
            return;
        }
        dialog = new GHGooglePayDialog(getActivity(), this);
        // Registers this activity as both the cancel listener and the item listener before the
        // connection starts.
        action.init(getActivity(), this, this, true);
        action.startConnection();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void bindListener() {
    }

    @Override
    public void onCancelPay() {
        action.handlerCancelLoading();
        cancelPayCallback();
        getActivity().finish();
    }

    /**
     * Empty here, and public and non-final so it can be overridden; it runs before the finish on
     * cancel, on OK and on a 709 failure.
     */
    public void cancelPayCallback() {

    }

    @Override
    public void onRetry() {
        // Requests the same single item as onGetItem, using the stored server code, role id and
        // product id.
        action.getSingleItem(server.getServercode(), role.getRoleId(), proItemid);
    }

    @Override
    public void onOK() {
        cancelPayCallback();
        getActivity().finish();

    }

    @Override
    public void onGetItem() {
        action.getSingleItem(server.getServercode(), role.getRoleId(), proItemid);

    }

    public void showPayItem(GHData msg) {
        List<GHGpPayItem> gpItems = (List<GHGpPayItem>) msg.getData().get("gpitems");
        if (gpItems != null && gpItems.size() > 0) {
            // Maps each game item id to its index; when ids repeat the last index wins, so ids [x,
            // y, x] give x to 2.
            HashMap<String, Integer> pMap = new HashMap<String, Integer>();
            for (int i = 0; i < gpItems.size(); i++) {
                GHGpPayItem gp = gpItems.get(i);
                pMap.put(gp.getGameItemId(), i);
            }
            // An exact, case-sensitive lookup: a miss shows 317, and a null or empty list shows
            // 316.
            if (pMap.keySet().contains(proItemid)) {
                int index = pMap.get(proItemid);
                GHGpPayItem bean = gpItems.get(index);
                // Asks for an order id for the matched item under the current server code and
                // role.
                action.getOrderId(bean, server.getServercode(), role.getRoleId());

            } else {
                dialog.show(317);
            }
        } else {
            dialog.show(316);
        }

    }
}
