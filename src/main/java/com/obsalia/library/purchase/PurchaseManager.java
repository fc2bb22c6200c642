/*
 * Wraps Google Play Billing for one-time (INAPP) products and reports each outcome through a
 * PurchaseManagerListener callback instead of return values. A purchase runs as a chain of async
 * steps: reconnect if the client is not ready, check whether the product is already owned, query
 * its SkuDetails if not cached, launch the billing flow, and finally receive the result in
 * onPurchasesUpdated. Three fields record which product each pending step belongs to, so a
 * callback can resume the purchase and a repeated failure for the same product ends with an error.
 * initialize must run first, since every method uses billingClient and listener.
 */
package com.obsalia.library.purchase;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obsalia.library.util.Result;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener, IPurchaseManager {
    private Activity activity;
    private BillingClient billingClient;
    /**
     * Holds the product whose purchase waits on a reconnect; connect's callback resumes it when
     * setup succeeds. If purchase is called again for the same product while the client is still
     * not ready, the field is cleared and the call fails rather than reconnecting again. It is
     * cleared whenever purchase finds the client ready.
     */
    private String startConnectionForSku;
    /**
     * Holds the product whose SkuDetails query was started by purchase. While it is set, query
     * results go to onPurchase instead of onQuery, and the query callback clears it.
     */
    private String startQueryForSku;
    /**
     * Set just before launchBillingFlow. onPurchasesUpdated uses it to tag results and to compute
     * isSafe. It is cleared only after an OK update with a non-empty list.
     */
    private String startPurchaseForSku; // remember current purchase sku
    /**
     * The list is static, so all instances share it, and each constructor replaces it with an
     * empty list.
     */
    private static List<SkuDetails> skuDetailsList; // remember current sku list for activity
    private PurchaseManagerListener listener;

    public PurchaseManager() {
        skuDetailsList = new ArrayList<>();
    }

    @Override
    public void initialize(Activity activity, PurchaseManagerListener listener) {
        this.listener = listener;
        this.activity = activity;
        // The billing library rejects a client built without enablePendingPurchases.
        // setListener(this) sends flow results to onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        connect();
    }

    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Result result;
                if (startConnectionForSku != null) { // using automatically for purchase when connected.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The client is ready now, so this purchase call clears
                        // startConnectionForSku and moves on to the ownership check.
                        purchase(startConnectionForSku);
                    } else {
                        // The field stays set after a failed setup. A later purchase of the same
                        // product while still not ready therefore fails at once instead of
                        // reconnecting.
                        listener.onPurchase(new PurchaseResult(false, 0, "BillingClient couldn't initialized for sku.", startConnectionForSku, false));
                    }
                } else { // using for only initialize steps.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        result = new Result(true, BillingClient.BillingResponseCode.OK, "BillingClient initialized successfully.");
                        listener.onInitialize(result);
                    } else {
                        result = new Result(false, responseCode, billingResult.getDebugMessage());
                        listener.onInitialize(result);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is reported through onInitialize with code 0, even during a
                // purchase. Nothing reconnects here; the next purchase call does.
                Result result = new Result(false, 0, "BillingClient disconnected.");
                listener.onInitialize(result);
            }
        });
    }

    @Override
    public void query(List<String> productIds) {
        // query does not reconnect; it fails straight away with code 0.
        if (!billingClient.isReady()) {
            QueryResult queryResult = new QueryResult(false, 0, "BillingClient is not ready.");
            listener.onQuery(queryResult);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                int responseCode = billingResult.getResponseCode();
                if (startQueryForSku != null) { // using automatically for purchase sku when queried.
                    // error handling
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        listener.onPurchase(new PurchaseResult(false, responseCode, billingResult.getDebugMessage(), startQueryForSku, false));
                    } else if (list == null || list.isEmpty()) {
                        listener.onPurchase(new PurchaseResult(false, 0, "Sku not found.", startQueryForSku, false));
                    } else {
                        // This path appends without clearing, so the cache can hold one product
                        // twice; getSkuDetails returns the first match.
                        skuDetailsList.addAll(list); // update current sku list
                        purchase(startQueryForSku); // start purchasing.
                    }
                    startQueryForSku = null;
                } else { // using for only query steps.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        listener.onQuery(new QueryResult(false, responseCode, billingResult.getDebugMessage()));
                    } else if (list == null || list.isEmpty()) {
                        listener.onQuery(new QueryResult(false, 0, "Inventory is null or empty."));
                    } else {
                        // A plain query replaces the whole cache with the new results.
                        skuDetailsList.clear();
                        skuDetailsList.addAll(list); // update current sku list
                        listener.onQuery(new QueryResult(skuDetailsList));
                    }
                }
            }
        });
    }

    @Override
    public void purchase(String productId) {
        // if disconnected
        if (!billingClient.isReady()) {
            if (startConnectionForSku != null && startConnectionForSku.equals(productId)) { // start loop error control.
                startConnectionForSku = null;
                listener.onPurchase(new PurchaseResult(false, 0, "BillingClient is not ready.", productId, false));
            } else { // sku didn't matched, application can purchase another sku. So we don't return error.
                startConnectionForSku = productId;
                connect();
            }
            return;
        }
        // if client is ready for connection
        startConnectionForSku = null; // triggering the gate.
        // purchase flow with checking already purchased or not
        checkAlreadyPurchasedAsync(productId, new OnPurchaseResultListener() {
            @Override
            public void onComplete(boolean success, Purchase purchase) {
                if (purchase != null) { // returning already purchased product as successful
                    handlePurchase(purchase, true);
                } else {
                    // Example: purchase("gem") with an empty cache. The product is not owned, and
                    // the lookup here returns null, so startQueryForSku becomes "gem" and
                    // query(["gem"]) runs. Its callback caches the details and calls
                    // purchase("gem") again, which now finds them and launches the flow. If a
                    // second pass still finds no details while startQueryForSku is "gem", the
                    // purchase ends with "Sku not found."
                    SkuDetails skuDetails = getSkuDetails(productId);
                    // if there is already product information in skuDetailList, normal purchasing work continue.
                    if (skuDetails == null) {
                        // if there is no information about product even in the middle of the queryFlow.
                        // that means the product is not in the Google Play console.
                        if (startQueryForSku == null || !startQueryForSku.equals(productId)) {
                            startQueryForSku = productId; // remember this sku for query response
                            List<String> skuList = new ArrayList<>();
                            skuList.add(productId);
                            query(skuList); // start query skuDetails for current sku
                        } else { // error control for loop.
                            startQueryForSku = null;
                            listener.onPurchase(new PurchaseResult(false, 0, "Sku not found.", productId, false));
                        }
                        return;
                    }
                    startQueryForSku = null;
                    // remember the sku to continue after the response successfully.
                    startPurchaseForSku = productId;
                    // sku was found from query or already in list
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    // The outcome of the flow arrives later through onPurchasesUpdated, not from
                    // this call.
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            }
        });
    }

    private void checkAlreadyPurchasedAsync(final String productId, final OnPurchaseResultListener onPurchaseResultListener) {
        getPurchasedProductsAsync(new OnPurchasedProductListener() {
            @Override
            public void onComplete(boolean success, BillingResult result, List<Purchase> purchaseList) {
                if (success) {
                    if (purchaseList == null || purchaseList.isEmpty()) {
                        onPurchaseResultListener.onComplete(false, null);
                        return;
                    }
                    for (Purchase purchase : purchaseList) {
                        // Only PURCHASED purchases count, so a pending one is treated as not
                        // owned. Only the first SKU of each purchase is compared. A failed history
                        // query also yields "not owned", so purchase goes on to the flow.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && purchase.getSkus().get(0).equals(productId)) {
                            onPurchaseResultListener.onComplete(true, purchase);
                            return;
                        }
                    }
                    onPurchaseResultListener.onComplete(false, null);
                } else {
                    onPurchaseResultListener.onComplete(false, null);
                }
            }
        });
    }

    private void getPurchasedProductsAsync(final OnPurchasedProductListener onPurchasedProductListener) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // A non-OK response passes a null list, which callers use as their failure
                    // signal.
                    onPurchasedProductListener.onComplete(false, billingResult, null);
                } else {
                    onPurchasedProductListener.onComplete(true, billingResult, purchaseList);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // True when no purchase flow was started by this manager.
        boolean isSafeSkuToPurchase = (startPurchaseForSku == null);
        final int code = billingResult.getResponseCode();
        // If the started item is already owned, look up the existing purchase
        if (!isSafeSkuToPurchase && code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // ITEM_ALREADY_OWNED for the product this manager launched: the owned purchase is
            // looked up and reported as a success with isSafe false. If it is not found, the
            // original code reaches ContinuePurchasesUpdated and is reported as a failure.
            checkAlreadyPurchasedAsync(startPurchaseForSku, new OnPurchaseResultListener() {
                @Override
                public void onComplete(boolean success, Purchase purchase) {
                    if (purchase != null) { // return already purchased product as successful
                        handlePurchase(purchase, false);
                    } else {
                        ContinuePurchasesUpdated(billingResult, list, false, code);
                    }
                }
            });
        }
        else {
            ContinuePurchasesUpdated(billingResult, list, isSafeSkuToPurchase, code);
        }
    }

    private void ContinuePurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list, boolean isSafe, int code) {
        // If purchase is not successful, drop immediately this process.
        if (code != BillingClient.BillingResponseCode.OK) {
            // Neither error path clears startPurchaseForSku. Until the next successful update,
            // later updates are tagged with that product and get isSafe false.
            listener.onPurchase(new PurchaseResult(false, code, billingResult.getDebugMessage(), startPurchaseForSku, isSafe));
            return;
        }
        // Purchase list can't be null or empty
        if (list == null || list.isEmpty()) {
            listener.onPurchase(new PurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, isSafe));
            return;
        }
        // The listener gets one onPurchase call per purchase in the list.
        for (Purchase purchase : list) {
            handlePurchase(purchase, isSafe);
        }
        startPurchaseForSku = null; // triggering the gate.
    }

    private void handlePurchase(Purchase purchase, boolean isSafe) {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            PurchaseResult purchaseResult = new PurchaseResult(purchase, isSafe);
            listener.onPurchase(purchaseResult);
        }
        else {
            // The purchase state stands in for the response code, so the listener can tell a
            // pending purchase from an unspecified one by that value.
            int responseCode = purchaseState;
            String debugMessage = "Purchase is pending or in an unknown state.";
            String productId = purchase.getSkus().get(0);
            PurchaseResult result = new PurchaseResult(false, responseCode, debugMessage, productId, isSafe);
            listener.onPurchase(result);
        }
    }

    @Override
    public boolean consume(String purchaseToken) {
        // Returns false without contacting billing; consumeAsync does the actual consume.
        return false;
    }

    @Override
    public void consumeAsync(final String token) {
        // The purchase query only gates on a successful response. Its list is not used, and the
        // token is consumed as given.
        getPurchasedProductsAsync(new OnPurchasedProductListener() {
            @Override
            public void onComplete(boolean success, BillingResult result, List<Purchase> purchases) {
                if (success) {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                    billingClient.consumeAsync(params, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            Result r;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // On success, the message field carries the purchase token that
                                // the consume callback returns.
                                r = new Result(true, billingResult.getResponseCode(), s);
                                listener.onConsumeComplete(r);
                            } else {
                                r = new Result(false, billingResult.getResponseCode(), billingResult.getDebugMessage());
                                listener.onConsumeComplete(r);
                            }
                        }
                    });
                } else {
                    listener.onConsumeComplete(new Result(false, result.getResponseCode(), result.getDebugMessage()));
                }
            }
        });
    }

    @Override
    public int retryAll() {
        // Returns 0 without doing any work; retryAllAsync does the actual replay.
        return 0;
    }

    @Override
    public void retryAllAsync() {
        getPurchasedProductsAsync(new OnPurchasedProductListener() {
            @Override
            public void onComplete(boolean isSuccess, BillingResult billingResult, List<Purchase> purchaseList) {
                // getPurchasedProductsAsync passes null on any non-OK response, so this path
                // handles every failure.
                if (purchaseList == null) {
                    listener.onRetryComplete(new Result(false, billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    return;
                }
                if (isSuccess) {
                    // Example: three owned purchases, one of them pending, give two successful
                    // onPurchase calls and one failed one, then onRetryComplete with message "3".
                    // The count includes every purchase, whatever its state.
                    int count = purchaseList.size();
                    for (Purchase p : purchaseList) {
                        handlePurchase(p, true);
                    }
                    listener.onRetryComplete(new Result(true, billingResult.getResponseCode(), Integer.toString(count)));
                } else {
                    listener.onRetryComplete(new Result(false, billingResult.getResponseCode(), billingResult.getDebugMessage()));
                }
            }
        });
    }

    @Override
    public void getStorefrontCountry() {
        // The country comes from the Play Store's billing config. Failures carry an empty country.
        billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult billingResult, @Nullable BillingConfig billingConfig) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                    // The country code comes from the BillingConfig returned by Play.
                    listener.onStorefrontCountry(new StorefrontResult(true, billingResult.getResponseCode(), "Storefront country fetched successfully.", billingConfig.getCountryCode()));
                } else {
                    listener.onStorefrontCountry(new StorefrontResult(false, billingResult.getResponseCode(), billingResult.getDebugMessage(), ""));
                }
            }
        });
    }

    // Utils
    private SkuDetails getSkuDetails(String productId) {
        // A linear scan of the shared cache that returns the first SKU match, or null if there is
        // none.
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(productId)) {
                return skuDetails;
            }
        }
        return null;
    }
}
