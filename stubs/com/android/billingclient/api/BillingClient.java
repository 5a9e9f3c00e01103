// Stand-in for the Google Play Billing client: a client over the in-process store in
// BillingStandIn. It never charges anything; every callback is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private final String packageName;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.packageName = context == null ? null : context.getPackageName();
        this.purchasesListener = purchasesListener;
        if (packageName != null) {
            BillingStandIn.rememberPackageName(packageName);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        final int code = BillingStandIn.connectionCode();
        // onBillingServiceDisconnected is never called here, and isReady turns true only when this
        // posted callback runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = code == BillingResponseCode.OK;
                listener.onBillingSetupFinished(BillingResult.of(code));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResult.of(BillingResponseCode.OK),
                BillingStandIn.owned(skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        List<String> wanted = params.getSkusList();
        for (SkuDetails details : BillingStandIn.catalog()) {
            if (details.getType().equals(params.getSkuType()) && wanted.contains(details.getSku())) {
                found.add(details);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResult.of(BillingResponseCode.OK), found);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final int code = BillingStandIn.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(BillingResult.of(code), token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final int code = BillingStandIn.acknowledge(params.getPurchaseToken())
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(BillingResult.of(code));
            }
        });
    }

    /**
     * Shows no purchase screen and always returns OK; the listener later gets ITEM_ALREADY_OWNED
     * while the product is owned, USER_CANCELED unless BillingStandIn.payNextFlow was called, else
     * OK with a new purchase, and nothing when no listener was set.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> owned = BillingStandIn.owned(params.getSkuDetails().getType(), params.getSkuDetails().getSku());
        final Purchase purchase = owned.isEmpty() ? BillingStandIn.purchaseFlow(params, packageName) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener == null) {
                    return;
                }
                if (!owned.isEmpty()) {
                    purchasesListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED), owned);
                } else if (purchase == null) {
                    purchasesListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED), null);
                } else {
                    purchasesListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK),
                            Collections.singletonList(purchase));
                }
            }
        });
        return BillingResult.of(BillingResponseCode.OK);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a context, listener or enablePendingPurchases; Play Billing's build()
         * throws IllegalArgumentException for each.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
