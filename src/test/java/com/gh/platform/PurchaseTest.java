/*
 * Drives the SDK's Google Play purchase paths end to end. BillingStandIn acts as the billing
 * client, and the game server records each request as a line of path, parameters and, after "->",
 * its reply code. Each test signs in, seeds owned purchases and GHCoinUtil records, then runs
 * CheckPurchaseHelper or GHSDKTest.gamedreamerPay. It waits on server lines, stored records and
 * the owned list, so one assertion can check both what was sent and what came back. Pay callbacks
 * land in payResults as "success code" strings.
 */
package com.gh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.gh.SdkTestBase;
import com.gh.core.GHData;
import com.gh.core.GHPostBean;
import com.gh.platform.action.GHAction;
import com.gh.platform.test.GHSDKTest;
import com.gh.platform.util.CheckPurchaseHelper;
import com.gh.platform.util.GHCoinUtil;
import com.gh.sdk.GHLib;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseTest extends SdkTestBase {
    private static final String INAPP = BillingClient.SkuType.INAPP;
    /**
     * One entry per pay callback, in arrival order. JUnit builds a new test instance per test, so
     * the list starts empty each time.
     */
    private final List<String> payResults = new ArrayList<>();

    /**
     * A game order for the item, made on the pay server for the signed-in user.
     */
    private String gameOrder(String itemId) {
        Map<String, String> body = new HashMap<>();
        body.put("sessionid", GHLib.getInstance().getUserInfo(app).getSessionid());
        body.put("itemid", itemId);
        List<GHData> reply = new ArrayList<>();
        GHAction action = new GHAction(app);
        // The reply reaches the observer as GHData. waitFor keeps idling the main looper until
        // that reply has been added.
        action.addObserver((o, arg) -> reply.add((GHData) arg));
        action.jsonRequest(new GHPostBean("https://pay.gameportal.example/google/order", 0, body));
        waitFor(() -> !reply.isEmpty());
        // The new order's id comes back under gdOrderid. Callers later expect it in the
        // /google/pay line.
        return (String) reply.get(0).getData().get("gdOrderid");
    }

    /**
     * Builds the status data saved beside a purchase: the game order id it pays for, plus sv set
     * to S1.
     */
    private static Map<String, String> record(String ghOrderId) {
        Map<String, String> data = new HashMap<>();
        data.put("ghOrderId", ghOrderId);
        data.put("sv", "S1");
        return data;
    }

    /**
     * Starts a purchase of proItemid from the given activity. Only proItemid is put in the order
     * map.
     */
    private void pay(Activity game, String proItemid) {
        Map<String, String> orderInfo = new HashMap<>();
        orderInfo.put("proItemid", proItemid);
        GHSDKTest.getInstance().gamedreamerPay(game, (success, code) -> payResults.add(success + " " + code), orderInfo);
    }

    @Test
    public void checkAtStartDeliversOrdersResendsTheRestAndKeepsPending() throws Exception {
        // The role id R1 saved here is what resends carry as roleid=R1.
        signIn("tester", "R1");
        String ordered = gameOrder("101");
        // GPA.C1 is owned and its record names a real game order, so it is delivered through
        // /google/pay with that order id.
        GHCoinUtil.save(app, 0, BillingStandIn.addOwned(INAPP, "com.sample.d60", "GPA.C1", Purchase.PurchaseState.PURCHASED), record(ordered));
        // GPA.C2 is owned with no record, so it is resent through /google/pay4miss by product and
        // role.
        BillingStandIn.addOwned(INAPP, "com.sample.d300", "GPA.C2", Purchase.PurchaseState.PURCHASED);
        Purchase pending = BillingStandIn.addOwned(INAPP, "com.sample.d60", "GPA.C3", Purchase.PurchaseState.PENDING);
        // GPA.C4 exists only as a saved record built from raw purchase JSON and is not owned. It
        // is resent too, which is why two pay4miss lines for d300 are expected below.
        GHCoinUtil.save(app, 1, new Purchase("{\"orderId\":\"GPA.C4\",\"productId\":\"com.sample.d300\",\"purchaseToken\":\"t4\"}", ""), null);

        new CheckPurchaseHelper(app, false);
        // The wait ends once C1's delivery got 1000 and the records of both resent purchases are
        // gone.
        waitFor(() -> served("/google/pay gdOrderid=" + ordered + " -> 1000") == 1
                && GHCoinUtil.get(app, "GPA.C2") == null && GHCoinUtil.get(app, "GPA.C4") == null);
        assertEquals(2, served("/google/pay4miss productid=com.sample.d300 roleid=R1 -> 1000"));
        // C1's record is removed after its delivery succeeded.
        assertNull(GHCoinUtil.get(app, "GPA.C1"));
        // A pending purchase is neither consumed nor credited until it is paid.
        assertEquals(pending.getPurchaseToken(), BillingStandIn.owned(INAPP).get(0).getPurchaseToken());
        // The pending purchase keeps its record, with state 0 in the status data.
        assertEquals(0, JSON.parseObject(GHCoinUtil.get(app, "GPA.C3").getStatusData()).getIntValue("state"));
    }

    @Test
    public void unknownOrderGoesToAddPayOnceAndARoleLessResendKeepsItsRecord() {
        // An empty role id is saved, so resends carry roleid= with nothing after it.
        signIn("tester", "");
        // GD-none matches no game order, so /google/pay answers 2505 and the purchase is then
        // reported once through /google/addPay by its Play order id.
        GHCoinUtil.save(app, 0, BillingStandIn.addOwned(INAPP, "com.sample.d60", "GPA.U1", Purchase.PurchaseState.PURCHASED), record("GD-none"));
        BillingStandIn.addOwned(INAPP, "com.sample.d300", "GPA.U2", Purchase.PurchaseState.PURCHASED);

        new CheckPurchaseHelper(app, false);
        waitFor(() -> served("/google/addPay purchaseOrderId=GPA.U1") == 1
                && served("/google/pay4miss productid=com.sample.d300 roleid= -> 2515") == 1);
        assertEquals(1, served("/google/pay gdOrderid=GD-none -> 2505"));
        // After addPay, U1's record is removed.
        assertNull(GHCoinUtil.get(app, "GPA.U1"));
        // U2's resend was answered 2515, and its record stays stored.
        assertNotNull(GHCoinUtil.get(app, "GPA.U2"));
    }

    @Test
    public void rewardIsClaimedThenOrderedAndDelivered() {
        signIn("tester", "R1");
        // An owned gift product with no record is not resent. The check offers it as a reward in a
        // dialog instead.
        BillingStandIn.addOwned(INAPP, "com.sample.gift.rew", "GPA.R1", Purchase.PurchaseState.PURCHASED);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        new CheckPurchaseHelper(game, true);
        // The reward dialog is recognised by its gh_xtips_ok view, so other dialogs shown on the
        // way do not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id("gh_xtips_ok")) != null);
        Dialog reward = ShadowDialog.getLatestDialog();
        String message = ((TextView) reward.findViewById(id("gh_xtips_msg"))).getText().toString();
        // The message holds the product title and the role as name(id), here Hero(R1).
        assertTrue(message, message.contains(" Daily Gift ") && message.contains("Hero(R1)"));
        // Until the user confirms, the purchase stays owned and unconsumed.
        assertEquals(1, BillingStandIn.owned(INAPP).size());

        // Confirming places a game order for item 103, delivers it through /google/pay with the
        // new GD order, then consumes the purchase and drops its record.
        reward.findViewById(id("gh_xtips_ok")).performClick();
        waitFor(() -> GHCoinUtil.get(app, "GPA.R1") == null);
        assertEquals(1, served("/google/order itemid=103"));
        assertEquals(1, served("/google/pay gdOrderid=GD", "-> 1000"));
        assertTrue(BillingStandIn.owned(INAPP).isEmpty());
    }

    @Test
    public void inAppPurchaseIsCancelledUnpaidAndDeliveredWhenPaid() {
        signIn("tester", "R1");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Without payNextFlow the flow is not paid. The order for item 102 is still placed first,
        // then the listener gets false 708.
        pay(game, "D300");
        waitFor(() -> payResults.size() == 1);
        assertEquals("false 708", payResults.get(0));
        // The trailing space keeps gpPrice=5 from also matching a longer price such as 5.99.
        assertEquals(1, served("/google/order itemid=102 roleid=R1 gpPrice=5 "));

        // The next flow is paid, so the D60 purchase is ordered, delivered and consumed, and the
        // listener gets true 0.
        BillingStandIn.payNextFlow();
        pay(game, "D60");
        waitFor(() -> payResults.size() == 2);
        assertEquals("true 0", payResults.get(1));
        assertEquals(1, served("/google/order itemid=101 roleid=R1 gpPrice=4.99 "));
        assertTrue(BillingStandIn.owned(INAPP).isEmpty());
    }

    @Test
    public void leftoverPurchaseIsDeliveredWithoutAnsweringTheFlow() {
        signIn("tester", "R1");
        String ordered = gameOrder("101");
        // An owned purchase with a record is left over, so starting an unrelated D300 purchase
        // also delivers it.
        GHCoinUtil.save(app, 0, BillingStandIn.addOwned(INAPP, "com.sample.d60", "GPA.L1", Purchase.PurchaseState.PURCHASED), record(ordered));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        pay(game, "D300");
        waitFor(() -> !payResults.isEmpty() && GHCoinUtil.get(app, "GPA.L1") == null);
        assertEquals(1, served("/google/pay gdOrderid=" + ordered + " -> 1000"));
        // Only the unpaid D300 flow answers the listener, once. Delivering the leftover adds no
        // callback.
        assertEquals("[false 708]", payResults.toString());
    }

    @Test
    public void deliveryWithoutReplyTellsTheListenerAFailure() throws Exception {
        signIn("tester", "R1");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        BillingStandIn.payNextFlow();
        pay(game, "D60");
        // The game server goes away once Play has sold the item, before the delivery is sent.
        for (int i = 0; i < 3000 && BillingStandIn.owned(INAPP).isEmpty(); i++) {
            // Tasks run one at a time, so the loop stops as soon as the purchase is owned, before
            // the delivery request can run.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // Once requests point at port 1 on the local host, the delivery gets no reply.
        System.setProperty(GHAction.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            waitFor(() -> payResults.size() == 1);
        } finally {
            // The real address comes back even if the wait fails, so later tests still reach the
            // server.
            System.setProperty(GHAction.SERVER_PROPERTY, server.baseUrl());
        }
        // A delivery with no reply reaches the listener as false 704.
        assertEquals("[false 704]", payResults.toString());
    }

    @Test
    public void connectionErrorDialogOnlyInBillingMode() {
        signIn("tester", "R1");
        // BILLING_UNAVAILABLE has the value 3, which is the number the tip shows below.
        BillingStandIn.failConnection(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A check started at launch hits the same failure but shows no dialog.
        new CheckPurchaseHelper(game, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tip());

        // A pay call on the failed connection shows the error dialog. Pressing its positive button
        // then reports false 708.
        pay(game, "D60");
        waitFor(() -> tip() != null);
        assertEquals("Google Play can't be reached. (3)", tip());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false 708]", payResults.toString());
    }
}
