/*
 * Checks the subscription store that SubscriptionUtil and SubscriptionDb share: rows are keyed by
 * status id, so saving the same id again updates that row in place, query() lists rows newest
 * first, and delete returns how many rows it removed.
 */
package com.gh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.gh.SdkTestBase;
import com.gh.platform.db.SubscriptionDb;
import com.gh.platform.dto.GHCoinStatus;
import com.gh.platform.util.SubscriptionUtil;

import org.junit.Test;

public class SubscriptionDbTest extends SdkTestBase {
    @Test
    public void saveInsertsOrUpdatesListsNewestFirstAndDeletes() {
        Purchase first = BillingStandIn.addOwned(BillingClient.SkuType.SUBS, "com.sample.subs04", "GPA.S1", Purchase.PurchaseState.PURCHASED);
        Purchase second = BillingStandIn.addOwned(BillingClient.SkuType.SUBS, "com.sample.subs04", "GPA.S2", Purchase.PurchaseState.PURCHASED);
        SubscriptionUtil.save(app, first);
        SubscriptionUtil.save(app, second);
        // Saving GPA.S1 a second time updates its row: the count stays 2 and GPA.S2 is still
        // first, so an update does not move a row to the front.
        SubscriptionUtil.save(app, first);
        SubscriptionDb db = new SubscriptionDb(app);
        assertEquals(2, db.query().size());
        assertEquals("GPA.S2", db.query().get(0).getStatusId());
        // The status data saved from a purchase is JSON that holds its product id under Sku.
        assertEquals("com.sample.subs04", com.alibaba.fastjson.JSON.parseObject(SubscriptionUtil.get(app, "GPA.S1").getStatusData()).getString("Sku"));
        assertEquals(1, db.delete("GPA.S1"));
        assertNull(SubscriptionUtil.get(app, "GPA.S1"));
        // Deleting an id that is already gone returns 0 rather than failing.
        assertEquals(0, db.delete("GPA.S1"));
    }

    @Test
    public void savedDataReadsBackAsGivenAfterInsertAndUpdate() {
        SubscriptionDb db = new SubscriptionDb(app);
        GHCoinStatus status = new GHCoinStatus();
        status.setStatusId("GPA.S3");
        status.setStatusData("{\"Sku\":\"a\"}");
        db.save(status);
        assertEquals("{\"Sku\":\"a\"}", db.query("GPA.S3").getStatusData());
        status.setStatusData("{\"Sku\":\"b\"}");
        db.save(status);
        assertEquals("{\"Sku\":\"b\"}", db.query().get(0).getStatusData());
    }
}
