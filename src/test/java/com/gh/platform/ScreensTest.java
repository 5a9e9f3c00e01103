/*
 * Tests two SDK screens: the subscription purchase screen and the Google refund screen.
 * subscription starts SubscriptionActivity with the order map under PROXY_INTENT_DATA and leaves
 * proItemid out when null. subscriptionTip records the latest dialog first and waits for a newer
 * one, so a tip left by an earlier call is not read again.
 */
package com.gh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.gh.SdkTestBase;
import com.gh.platform.activity.GoogleRefundActivity;
import com.gh.platform.activity.SubscriptionActivity;
import com.gh.platform.util.SubscriptionUtil;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHRoleIdInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class ScreensTest extends SdkTestBase {
    private static final String SUBS = BillingClient.SkuType.SUBS;

    private SubscriptionActivity subscription(String proItemid) {
        HashMap<String, String> orderInfo = new HashMap<>();
        // A null item leaves the key out rather than storing null, which is how the code 314 case
        // is reached.
        if (proItemid != null) {
            orderInfo.put("proItemid", proItemid);
        }
        Intent intent = new Intent(app, SubscriptionActivity.class).putExtra("PROXY_INTENT_DATA", orderInfo);
        return Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
    }

    /**
     * The next tip or dialog the subscription screen shows.
     */
    private String subscriptionTip(String proItemid) {
        // Saved before the screen starts, so the wait needs a dialog other than this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        subscription(proItemid);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && tip() != null);
        return tip();
    }

    @Test
    public void subscriptionAcknowledgesOwnedClosesUnpaidKeepsPaidAndSellsNoSecond() {
        signIn("tester", "R1");
        // An owned subscription with no record is acknowledged and recorded when the screen opens,
        // even though that flow goes unpaid.
        Purchase owned = BillingStandIn.addOwned(SUBS, "com.sample.subs01", "GPA.S9", Purchase.PurchaseState.PURCHASED);
        SubscriptionActivity unpaid = subscription("subs04");
        // With no paid flow set, the screen finishes on its own.
        waitFor(unpaid::isFinishing);
        assertTrue(BillingStandIn.isAcknowledged(owned.getPurchaseToken()));
        assertTrue(SubscriptionUtil.get(app, "GPA.S9") != null);

        // A paid flow buys a second subscription. The wait ends when both are owned and both are
        // acknowledged.
        BillingStandIn.payNextFlow();
        SubscriptionActivity paid = subscription("subs04");
        waitFor(() -> BillingStandIn.owned(SUBS).size() == 2
                && BillingStandIn.owned(SUBS).stream().allMatch(p -> BillingStandIn.isAcknowledged(p.getPurchaseToken())));
        Purchase bought = BillingStandIn.owned(SUBS).get(1);
        waitFor(() -> SubscriptionUtil.get(app, bought.getOrderId()) != null);
        // The new purchase's status data holds the game order id, which starts with GD.
        String ghOrderId = JSON.parseObject(SubscriptionUtil.get(app, bought.getOrderId()).getStatusData()).getString("ghOrderId");
        assertTrue(ghOrderId, ghOrderId.startsWith("GD"));
        // The unpaid flow and the paid flow each placed one order for item 201 at 2.99.
        assertEquals(2, served("/google/order itemid=201 roleid=R1 gpPrice=2.99 "));
        // A successful purchase leaves the screen open.
        assertFalse(paid.isFinishing());

        // Subscribed already: the flow answers ITEM_ALREADY_OWNED, nothing is sold and the screen stays.
        BillingStandIn.payNextFlow();
        SubscriptionActivity again = subscription("subs04");
        // native713 lines are counted over the whole test under the GHSDK tag, and the wait is for
        // the third.
        waitFor(() -> ShadowLog.getLogsForTag("GHSDK").stream().filter(log -> log.msg.equals("native713")).count() == 3);
        assertEquals(2, BillingStandIn.owned(SUBS).size());
        assertFalse(again.isFinishing());
    }

    @Test
    public void subscriptionErrorPaths() {
        // Each step is set up to get past the one before: no item, no user, no role, an unknown
        // item, then a wrongly cased item.
        assertEquals("proItemid is null code:314", subscriptionTip(null));
        // Nobody is signed in yet, so the screen stops at 310.
        assertEquals("server is null code:310", subscriptionTip("subs04"));
        String userId = signIn("newbie", null);
        // A user is signed in but has no role saved, so the code is 311.
        assertEquals("role is null code:311", subscriptionTip("subs04"));
        GHRoleIdInfo role = new GHRoleIdInfo();
        role.setUserId(userId);
        role.setRoleId("R2");
        GHLib.getInstance().saveRoleInfo(app, role);
        assertEquals("There are no items to buy. (315)", subscriptionTip("nosuch"));
        // SUBS04 differs from the sold subs04 only in case, yet it gives 317.
        assertEquals("This product was not found. (317)", subscriptionTip("SUBS04"));
    }

    @Test
    public void refundScreenPaysTheRefundOwed() {
        signIn("tester", "R1");
        GoogleRefundActivity screen = Robolectric.buildActivity(GoogleRefundActivity.class).setup().get();
        LinearLayout list = screen.findViewById(id("gh_refund_list"));
        // The refund list fills from the server's answer after the screen opens.
        waitFor(() -> list.getChildCount() > 0);
        // A row shows item name, price and currency.
        assertEquals("60 Diamonds 4.99 USD", ((TextView) list.getChildAt(0)).getText().toString());

        BillingStandIn.payNextFlow();
        // With the next flow paid, clicking the row buys and pays the refund. The list then shows
        // only the empty-state text.
        list.getChildAt(0).performClick();
        waitFor(() -> "The refund is paid.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "No refunds to pay".equals(((TextView) list.getChildAt(0)).getText().toString()));
        assertEquals(1, served("/google/refund/pay", "-> 1000"));
        // The bought refund item has been consumed, so nothing is left owned.
        assertTrue(BillingStandIn.owned(BillingClient.SkuType.INAPP).isEmpty());
    }
}
