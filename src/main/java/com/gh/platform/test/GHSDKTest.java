/*
 * Runs the SDK's flows for a test screen through one shared instance, created on first use, which
 * keeps the login listener and a single Facebook CallbackManager. Server list, server check and
 * customer service read the stored signed-in user. The two server calls post through GHAction with
 * the session id added and get a GHData back in an Observer; the chosen server is saved for that
 * user before the listener hears of it. Payment steps a GoogleBillingAction from one request type
 * to the next inside its Observer. The Facebook calls open the SDK's dialogs or make a Graph
 * request and pass status codes on.
 */
package com.gh.platform.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.gh.core.GHData;
import com.gh.core.GHPostBean;
import com.gh.platform.action.GHAction;
import com.gh.platform.action.GoogleBillingAction;
import com.gh.platform.activity.GhLoginActivity;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.dto.GHCoinStatus;
import com.gh.platform.dto.GHGpPayItem;
import com.gh.platform.test.listener.CheckServerListener;
import com.gh.platform.test.listener.FacebookAppInviteListener;
import com.gh.platform.test.listener.FacebookGetAppRequestsFromBeanListener;
import com.gh.platform.test.listener.FacebookShareListener;
import com.gh.platform.test.listener.LoginListener;
import com.gh.platform.test.listener.PayListener;
import com.gh.platform.test.listener.ServerListListener;
import com.gh.platform.util.GHCoinUtil;
import com.gh.platform.util.GHToast;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHServerInfo;
import com.gh.sdk.dto.GHUserServer;
import com.gh.sdk.dto.Server;
import com.gh.sdk.invite.FaceBookGetAppRequestsResult;
import com.gh.sdk.invite.FacebookAppInviteContent;
import com.gh.sdk.share.ShareFacebookContent;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The SDK's entry points as the test screen calls them. Facebook results come as 200 (done),
 * 400 (cancelled) or 500 (failed).
 */
public class GHSDKTest {
    /**
     * Request types set on GHPostBean for the server list post and the server check post.
     */
    public static final int ACTION_SERVER_LIST = 802;
    public static final int ACTION_CHECK_SERVER = 803;
    private static GHSDKTest instance;
    private LoginListener loginListener;
    /**
     * Both Facebook dialogs register their callbacks with this one manager.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Created on the first call; later calls get the same instance, so the login listener set
     * through it is shared.
     */
    public static GHSDKTest getInstance() {
        if (instance == null)
            instance = new GHSDKTest();
        return instance;
    }

    public void gamedreamerLogin(Activity activity, LoginListener listener) {
        // The listener is stored before GhLoginActivity starts, replacing any earlier one.
        setGHLoginListener(listener);
        activity.startActivity(new Intent(activity, GhLoginActivity.class));
    }

    /**
     * Told of every login made on the login screen.
     */
    public void setGHLoginListener(LoginListener listener) {
        // Only one listener is kept; passing null clears it.
        this.loginListener = listener;
    }

    public LoginListener getGHLoginListener() {
        return loginListener;
    }

    /**
     * Posts a request for the signed-in user; its outcome goes to the observer.
     */
    private void request(Activity activity, String url, int type, Map<String, String> body, Observer observer) {
        // With no signed-in user nothing is sent and the observer is never called, so the caller's
        // listener never hears back.
        GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(activity);
        if (userInfo == null) {
            return;
        }
        // The body map is changed in place, so callers must hand in a map of their own.
        body.put("sessionid", userInfo.getSessionid());
        GHAction action = new GHAction(activity);
        action.setObjectActivity(activity);
        // The observer is added before the request is sent, so it is in place when the reply
        // comes.
        action.addObserver(observer);
        action.jsonRequest(new GHPostBean(url, type, body));
    }

    /**
     * The server becomes the signed-in user's server.
     */
    private Server saveServer(Activity activity, Server server) {
        // The stored record carries only the user id and the server's code and name; the same
        // Server is returned so callers can pass it straight on.
        GHUserServer userServer = new GHUserServer();
        userServer.setUserId(GHAppInfo.getInstance().getUserInfo(activity).getUserid());
        userServer.setServercode(server.getServercode());
        userServer.setServername(server.getServername());
        GHAppInfo.getInstance().saveUserServer(activity, userServer);
        return server;
    }

    /**
     * Shows the login server's list; the server chosen is saved and handed to the listener.
     */
    public void gamedreamerServer(final Activity activity, Map<String, String> maps, final ServerListListener listener) {
        // maps is copied so that the sessionid put into the body doesn't show up in the caller's
        // map.
        request(activity, "https://login.gameportal.example/server/list", ACTION_SERVER_LIST, new HashMap<>(maps), new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                GHData data = (GHData) arg;
                // On failure no dialog is shown and the listener is not called.
                if (!data.isSuccess()) {
                    return;
                }
                // The reply's data entry is turned into its string form and parsed as a JSON array
                // of Server.
                final List<Server> servers = JSON.parseArray(String.valueOf(data.getData().get("data")), Server.class);
                String[] names = new String[servers.size()];
                for (int i = 0; i < names.length; i++) {
                    // names keeps the list's order, so the index the dialog reports picks the
                    // matching Server.
                    names[i] = servers.get(i).toString();
                }
                new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen server is saved for the user before the listener gets it.
                        listener.onServerList(saveServer(activity, servers.get(which)));
                    }
                }).show();
            }
        });
    }

    /**
     * Asks the login server for maps' serverCode; a server that exists is saved and handed on.
     */
    public void gamedreamerCheckServer(final Activity activity, Map<String, String> maps, final CheckServerListener listener) {
        Map<String, String> body = new HashMap<>();
        // Only serverCode is sent, as servercode; the other entries in maps are not used.
        body.put("servercode", maps.get("serverCode"));
        request(activity, "https://login.gameportal.example/server/check", ACTION_CHECK_SERVER, body, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                GHData data = (GHData) arg;
                if (data.isSuccess()) {
                    // The Server is built from the code and name in the reply, not from the code
                    // that was asked for.
                    Server server = new Server();
                    server.setServercode((String) data.getData().get("servercode"));
                    server.setServername((String) data.getData().get("servername"));
                    listener.onCheckServer(saveServer(activity, server));
                }
            }
        });
    }

    /**
     * Opens the customer-service page for the signed-in user and maps' serverCode.
     */
    public void gamedreamerCs(Activity activity, Map<String, String> maps) {
        GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(activity);
        // With no signed-in user, no page opens.
        if (userInfo == null) {
            return;
        }
        Uri uri = Uri.parse("https://cs.gameportal.example/cs").buildUpon()
                .appendQueryParameter("gamecode", GHAppInfo.getInstance().getGameCode(activity))
                .appendQueryParameter("userid", userInfo.getUserid())
                .appendQueryParameter("servercode", maps.get("serverCode"))
                .build();
        // ACTION_VIEW leaves it to the system to choose the app that opens the page.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Buys the item whose game item id is orderInfo's proItemid for the stored user, server and
     * role: item list 405, Play product 406, order 703, the Play flow, consume 707, delivery 704.
     * The listener gets (true, 0) on delivery, else false with the failing step's code. Purchases
     * recorded before this flow are leftovers: they are delivered too, but don't answer it.
     */
    public void gamedreamerPay(final Activity activity, final PayListener payListener, Map<String, String> orderInfo) {
        final String proItemid = orderInfo.get("proItemid");
        final GHServerInfo server = GHAppInfo.getInstance().getServer(activity);
        // The role is looked up only when a server is stored. No server gives 310; a server
        // without a role gives 311.
        final GHRoleIdInfo role = server == null ? null : GHAppInfo.getInstance().getRoleInfo(activity);
        if (role == null) {
            payListener.onPayResult(false, server == null ? 310 : 311);
            return;
        }
        // Holds the ids of every purchase record stored before the flow starts; records written
        // while the flow runs are not in this list.
        final List<String> leftovers = new ArrayList<>();
        for (GHCoinStatus status : GHCoinUtil.getAll(activity)) {
            leftovers.add(status.getStatusId());
        }
        // One action carries the whole flow, and its single observer picks the next step from each
        // GHData's request type. Types not named in the switch are ignored.
        final GoogleBillingAction action = new GoogleBillingAction(activity);
        action.setObjectActivity(activity);
        action.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                GHData data = (GHData) arg;
                switch (data.getRequestType()) {
                    case 405:
                        List<GHGpPayItem> items = (List<GHGpPayItem>) data.getData().get("items");
                        List<GHGpPayItem> chosen = new ArrayList<>();
                        // A missing list is treated like an empty one.
                        if (items != null) {
                            for (GHGpPayItem item : items) {
                                // Matching ignores case, so a game item id of GEM100 matches a
                                // proItemid of gem100. Every match goes on to the Play product
                                // request.
                                if (item.getGameItemId().equalsIgnoreCase(proItemid)) {
                                    chosen.add(item);
                                }
                            }
                        }
                        if (chosen.isEmpty()) {
                            GHToast.showToast(activity, "Billing315");
                            payListener.onPayResult(false, 315);
                        } else {
                            action.getSkuList(chosen);
                        }
                        break;
                    case 406:
                        List<GHGpPayItem> gpitems = (List<GHGpPayItem>) data.getData().get("gpitems");
                        if (gpitems == null) {
                            GHToast.showToast(activity, "Billing316");
                            payListener.onPayResult(false, 316);
                        } else {
                            // Only the first Play product in the reply is ordered, using the
                            // stored server code and role id.
                            action.getOrderId(gpitems.get(0), server.getServercode(), role.getRoleId(), false);
                        }
                        break;
                    case 703:
                        // A 703 that reaches the observer ends the flow as a failed order.
                        GHToast.showToast(activity, "gh_gp_get_order_failed");
                        payListener.onPayResult(false, 703);
                        break;
                    case 707:
                        // A purchase of a game order is delivered against it; one without is resent.
                        Purchase purchase = (Purchase) data.getData().get("purchase");
                        // The record saved under the purchase's order id holds, as JSON, the game
                        // order id as ghOrderId, along with sv.
                        GHCoinStatus status = GHCoinUtil.get(activity, purchase.getOrderId());
                        JSONObject record = status == null ? null : JSON.parseObject(status.getStatusData());
                        // A leftover is delivered by a new action that has no observer, so its 704
                        // doesn't answer this listener. This flow's own purchase uses action, so
                        // its 704 lands in the case below.
                        if (record != null && record.containsKey("ghOrderId")) {
                            (leftovers.contains(purchase.getOrderId()) ? new GoogleBillingAction(activity) : action).pay(purchase.getOriginalJson(), purchase.getOrderId(), record.getString("sv"), record.getString("ghOrderId"), true);
                        } else {
                            // This path is also taken when no record is stored for the order id at
                            // all.
                            action.reSendCoinRequest(purchase.getOriginalJson(), purchase.getSku(), purchase.getOrderId());
                        }
                        break;
                    case 704:
                        // Without a reply there is no code: the delivery failed.
                        Integer code = (Integer) data.getData().get("code");
                        // Only 1000 counts as delivered. A code of 1000 gives (true, 0), a code of
                        // 2 gives (false, 2), and no code gives (false, 704).
                        boolean delivered = code != null && code == 1000;
                        payListener.onPayResult(delivered, delivered ? 0 : code == null ? 704 : code);
                        break;
                    case 708:
                        // Gives the same answer as a cancel reported through onCancelPay.
                        payListener.onPayResult(false, 708);
                        break;
                }
            }
        });
        // The item list request is made from onGetItem, so it is sent only when the action calls
        // that method, not from this method directly.
        action.init(activity, new GoogleBillingAction.OnGetItemListener() {
            @Override
            public void onGetItem() {
                action.getSingleGHItem(server.getServercode(), role.getRoleId(), "android", proItemid);
            }

            // Purchases handed over here are not used by this flow.
            @Override
            public void onReward(List<Purchase> purchaseList, List<SkuDetails> skuDetailList) {
            }
        }, new GoogleBillingAction.OnCancelPayListener() {
            @Override
            public void onCancelPay() {
                payListener.onPayResult(false, 708);
            }
        }, true, false);
        // Started last, once the observer and both listeners are in place.
        action.startConnection();
    }

    public void gamedreamerFacebookShare(Activity activity, ShareFacebookContent content, final FacebookShareListener listener) {
        ShareDialog dialog = new ShareDialog(activity);
        // Each call makes a new dialog and registers its own callback with the shared manager.
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                listener.onFacebookShare(200);
            }

            @Override
            public void onCancel() {
                listener.onFacebookShare(400);
            }

            @Override
            public void onError(FacebookException error) {
                listener.onFacebookShare(500);
            }
        });
        // Only the content's link url is shared.
        dialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(content.getLinkUrl())).build());
    }

    public void gamedreamerFBAppInvite(Activity activity, FacebookAppInviteContent content, final FacebookAppInviteListener listener) {
        AppInviteDialog dialog = new AppInviteDialog(activity);
        dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                // The message is fixed for success and for cancel; on error it is the exception's
                // message.
                listener.onResult(200, "sent");
            }

            @Override
            public void onCancel() {
                listener.onResult(400, "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                listener.onResult(500, error.getMessage());
            }
        });
        dialog.show(new AppInviteContent.Builder()
                .setApplinkUrl(content.getAppLinkUrl())
                .setPreviewImageUrl(content.getPreviewImageUrl())
                .setPromotionDetails(content.getPromotionDetailsMsg(), content.getPromotionDetailsCode())
                .build());
    }

    /**
     * The app requests sent to the signed-in Facebook user; fromBeanSet holds their senders' ids.
     */
    public void gamedreamerFbGetAppRequests(Activity activity, final FacebookGetAppRequestsFromBeanListener listener) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // With no current token, the listener gets 401 at once and no Graph request is made.
        if (token == null) {
            listener.onResult(new FaceBookGetAppRequestsResult(401, null, null, "Facebook is not signed in"));
            return;
        }
        GraphRequest.newGraphPathRequest(token, "me/apprequests", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONArray data = response.getJSONObject().optJSONArray("data");
                // A reply without a data array gives 500, with the raw reply as its message.
                if (data == null) {
                    listener.onResult(new FaceBookGetAppRequestsResult(500, null, null, response.getJSONObject().toString()));
                    return;
                }
                // The LinkedHashSet drops repeat senders and keeps first-seen order, so requests
                // from A, B and A give A, B.
                Set<String> from = new LinkedHashSet<>();
                for (int i = 0; i < data.length(); i++) {
                    from.add(data.optJSONObject(i).optJSONObject("from").optString("id"));
                }
                // The user id comes from the token captured before the request was made.
                listener.onResult(new FaceBookGetAppRequestsResult(200, token.getUserId(), from, "ok"));
            }
        }).executeAsync();
    }
}
