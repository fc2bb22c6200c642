// Stand-in for the Amazon Appstore billing-compatibility API (com.amazon.device.iap.billingclient.api),
// which is not served here: a billing client for a store that holds only what a test gives it through
// setProducts and setPurchases. It answers every call on the main looper. A billing flow is never paid:
// it answers 7 (item already owned) when a purchase holds the sku, else 1 (user cancelled).
package com.amazon.device.iap.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Replaces the products the store sells. Only tests call it. */
    public static void setProducts(List<SkuDetails> skuDetailsList) {
        products.clear();
        products.addAll(skuDetailsList);
    }

    /** Replaces the purchases the store holds as owned. Only tests call it. */
    public static void setPurchases(List<Purchase> purchaseList) {
        purchases.clear();
        purchases.addAll(purchaseList);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The connection here never drops: nothing calls onBillingServiceDisconnected, while the
     * store's client calls it when its service disconnects.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(0, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : products) {
            if (params.skus.contains(skuDetails.getSku()))
                found.add(skuDetails);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(0, ""), found));
    }

    /**
     * No purchase screen is opened and the activity is ignored in this stub, unlike the store's
     * client, which shows its purchase UI on that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        BillingResult result = new BillingResult(1, "User cancelled the purchase of " + sku + ".");
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(sku))
                result = new BillingResult(7, "Item " + sku + " is already owned.");
        }
        final BillingResult answer = result;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer, null));
        return answer;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> owned = new ArrayList<>(purchases);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(0, ""), owned));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        BillingResult result = new BillingResult(8, "Item is not owned.");
        for (Purchase purchase : new ArrayList<>(purchases)) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchases.remove(purchase);
                result = new BillingResult(0, "");
            }
        }
        final BillingResult answer = result;
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        // This store keeps pending purchases anyway.
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
