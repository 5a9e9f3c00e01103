// Stand-in for the Google Play Billing client: the one in-process store behind every
// BillingClient, plus hooks that only tests call (reset, payNextFlow, failConnection,
// addOwned, owned, isAcknowledged). Nothing is ever charged.
package com.android.billingclient.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStandIn {
    private static final Object LOCK = new Object();

    private static List<SkuDetails> catalog;
    private static final Map<String, List<Purchase>> ownedByType = new LinkedHashMap<String, List<Purchase>>();
    private static final Set<String> acknowledgedTokens = new HashSet<String>();
    private static boolean payNext;
    private static int connectionCode = BillingClient.BillingResponseCode.OK;
    private static int orderCounter;
    private static String packageName;

    private BillingStandIn() {
    }

    // ---- Test hooks (only tests call these) ----

    /** Test hook: no owned purchases, next flow unpaid, connections answer OK. */
    public static void reset() {
        synchronized (LOCK) {
            ownedByType.clear();
            acknowledgedTokens.clear();
            payNext = false;
            connectionCode = BillingClient.BillingResponseCode.OK;
        }
    }

    /** Test hook: the next purchase flow (one only) is paid. */
    public static void payNextFlow() {
        synchronized (LOCK) {
            payNext = true;
        }
    }

    /** Test hook: every later startConnection answers this code, until reset(). */
    public static void failConnection(int responseCode) {
        synchronized (LOCK) {
            connectionCode = responseCode;
        }
    }

    /** Test hook: owns a new purchase; orderId "" leaves orderId out of the json. */
    public static Purchase addOwned(String skuType, String sku, String orderId, int purchaseState) {
        synchronized (LOCK) {
            Purchase purchase = newPurchase(skuType, sku, orderId, purchaseState, packageName, null, null);
            own(skuType, purchase);
            return purchase;
        }
    }

    /** Test hook: a copy of the owned purchases of that type. */
    public static List<Purchase> owned(String skuType) {
        synchronized (LOCK) {
            List<Purchase> list = ownedByType.get(skuType);
            return list == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(list);
        }
    }

    /** Test hook (also used by Purchase): whether the store acknowledged that token. */
    public static boolean isAcknowledged(String purchaseToken) {
        synchronized (LOCK) {
            return acknowledgedTokens.contains(purchaseToken);
        }
    }

    // ---- Store, used by BillingClient ----

    static void rememberPackageName(String name) {
        synchronized (LOCK) {
            packageName = name;
        }
    }

    static int connectionCode() {
        synchronized (LOCK) {
            return connectionCode;
        }
    }

    static List<SkuDetails> catalog() {
        synchronized (LOCK) {
            if (catalog == null) {
                catalog = loadCatalog();
            }
            return catalog;
        }
    }

    /** The owned purchases of that product; the store sells none of them again until consumed. */
    static List<Purchase> owned(String skuType, String sku) {
        List<Purchase> list = new ArrayList<Purchase>();
        for (Purchase purchase : owned(skuType)) {
            if (purchase.getSku().equals(sku)) {
                list.add(purchase);
            }
        }
        return list;
    }

    /** Runs a purchase flow: null when unpaid, else the new owned purchase. */
    static Purchase purchaseFlow(BillingFlowParams params, String clientPackageName) {
        synchronized (LOCK) {
            if (!payNext) {
                return null;
            }
            payNext = false;
            SkuDetails details = params.getSkuDetails();
            orderCounter++;
            // Order ids count up from GPA.0000-1, and reset() does not restart the count.
            Purchase purchase = newPurchase(details.getType(), details.getSku(), "GPA.0000-" + orderCounter,
                    Purchase.PurchaseState.PURCHASED, clientPackageName,
                    params.getObfuscatedAccountId(), params.getObfuscatedProfileId());
            own(details.getType(), purchase);
            return purchase;
        }
    }

    /** Removes the owned purchase with that token; false when none or not paid (pending). */
    static boolean consume(String purchaseToken) {
        synchronized (LOCK) {
            for (List<Purchase> list : ownedByType.values()) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getPurchaseToken().equals(purchaseToken)) {
                        if (list.get(i).getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            return false;
                        }
                        list.remove(i);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Marks the owned purchase with that token acknowledged; false when none or not paid (pending). */
    static boolean acknowledge(String purchaseToken) {
        synchronized (LOCK) {
            for (List<Purchase> list : ownedByType.values()) {
                for (int i = 0; i < list.size(); i++) {
                    Purchase purchase = list.get(i);
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            return false;
                        }
                        acknowledgedTokens.add(purchaseToken);
                        list.set(i, withAcknowledged(purchase));
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // ---- Helpers ----

    private static void own(String skuType, Purchase purchase) {
        List<Purchase> list = ownedByType.get(skuType);
        if (list == null) {
            list = new ArrayList<Purchase>();
            ownedByType.put(skuType, list);
        }
        list.add(purchase);
    }

    private static Purchase newPurchase(String skuType, String sku, String orderId, int purchaseState,
            String pkg, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject();
            if (orderId != null && !orderId.isEmpty()) {
                json.put("orderId", orderId);
            }
            if (pkg != null) {
                json.put("packageName", pkg);
            }
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", purchaseState);
            // Each token is a random UUID, so tokens differ between runs.
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(skuType));
            json.put("acknowledged", false);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            if (profileId != null) {
                json.put("obfuscatedProfileId", profileId);
            }
            // Every purchase carries an empty signature, where Google Play signs each purchase's
            // json.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase withAcknowledged(Purchase purchase) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            json.put("acknowledged", true);
            return new Purchase(json.toString(), purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<SkuDetails> loadCatalog() {
        // Products come from a catalog.json resource beside this class, loaded once on first use;
        // a missing file throws IllegalStateException.
        InputStream in = BillingStandIn.class.getResourceAsStream("catalog.json");
        if (in == null) {
            throw new IllegalStateException("catalog.json not found on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            List<SkuDetails> list = new ArrayList<SkuDetails>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
            return list;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
