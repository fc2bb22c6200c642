/*
 * Wraps the Amazon billing client behind the shared purchase-manager interface and turns its
 * asynchronous callbacks into Result objects delivered to a PurchaseManagerListener. initialize
 * builds the client and connects it. query, purchase, retryAll and consume then all go through
 * that client, and purchase and query first check isReady. A purchase first looks for an owned
 * purchase, then for cached SKU details, fetching them through query if they are missing, and only
 * then launches the billing flow, whose outcome arrives in onPurchasesUpdated. The fields
 * startPurchaseForSku and startQueryForSku carry that in-progress state between these callbacks.
 */
package com.obsalia.library.purchase.amazon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.amazon.device.iap.billingclient.api.BillingClient;
import com.amazon.device.iap.billingclient.api.BillingClientStateListener;
import com.amazon.device.iap.billingclient.api.BillingFlowParams;
import com.amazon.device.iap.billingclient.api.BillingResult;
import com.amazon.device.iap.billingclient.api.ConsumeParams;
import com.amazon.device.iap.billingclient.api.ConsumeResponseListener;
import com.amazon.device.iap.billingclient.api.Purchase;
import com.amazon.device.iap.billingclient.api.PurchasesResponseListener;
import com.amazon.device.iap.billingclient.api.PurchasesUpdatedListener;
import com.amazon.device.iap.billingclient.api.SkuDetails;
import com.amazon.device.iap.billingclient.api.SkuDetailsParams;
import com.amazon.device.iap.billingclient.api.SkuDetailsResponseListener;
import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.StorefrontResult;
import com.obsalia.library.util.Result;

import java.util.ArrayList;
import java.util.List;

public class AmazonPurchaseManager implements IPurchaseManager, PurchasesUpdatedListener
{
    /**
     * Connection state written by connect(): 0 until a setup callback arrives, 1 after a
     * successful setup, and -1 after a failed setup or a disconnect.
     */
    public int initializeStatus;
    /**
     * Holds this instance so the anonymous Runnable in initialize can register it as the client's
     * purchases listener.
     */
    private AmazonPurchaseManager amazonPurchaseManager;
    private PurchaseManagerListener listener;
    private BillingClient billingClient;
    private Activity activity;
    /**
     * SKU of the billing flow launched by purchase(). While it is non-null, onPurchasesUpdated
     * treats updates as answers to that flow rather than as retries. It is cleared once a
     * non-empty purchase list has been handled.
     */
    private String startPurchaseForSku;
    /**
     * SKU whose details are being fetched on behalf of purchase(). While it is set, the query
     * callback reports to onPurchase instead of onQuery, and purchase() will not start a second
     * query for the same SKU.
     */
    private String startQueryForSku;

    /**
     * Cache of SKU details shared by all instances. Each constructor call empties it, a public
     * query replaces its contents, and a purchase-driven query appends to it.
     */
    private static List<SkuDetails> skuDetailsList;

    public AmazonPurchaseManager()
    {
        skuDetailsList = new ArrayList<>();
    }

    /**
     * Starts the client connection. Response code 0 counts as success; any other code, or a later
     * disconnect, reports a failed Result and sets initializeStatus to -1. Listener calls are
     * null-checked here because the single-argument initialize sets no listener.
     */
    private void connect()
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == 0)
                {
                    if (listener != null)
                        listener.onInitialize(new Result(true, 0, "BillingClient initialized successfully."));
                    
                    initializeStatus = 1;
                }
                else
                {
                    if (listener != null)
                        listener.onInitialize(new Result(false, responseCode, billingResult.getDebugMessage()));
                    
                    initializeStatus = -1;
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                if (listener != null)
                    listener.onInitialize(new Result(false, 0, "BillingClient disconnected."));

                initializeStatus = -1;
            }
        });
    }

    /**
     * Answers through the callback with the first in-app purchase in state 1 whose first SKU
     * equals sku. It answers null on an error code, a null list or no match, and only the first
     * SKU of each purchase is compared.
     */
    private void checkAlreadyPurchased(final String sku, final CheckAlreadyPurchaseListener listener)
    {
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, @Nullable List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() != 0)
                {
                    listener.onAlreadyPurchaseQueried(null);
                    return;
                }
                else if (purchases == null)
                {
                    listener.onAlreadyPurchaseQueried(null);
                    return;
                }

                for (Purchase purchase : purchases)
                {
                    if (purchase.getPurchaseState() == 1 && purchase.getSkus().get(0).equals(sku))
                    {
                        listener.onAlreadyPurchaseQueried(purchase);
                        return;
                    }
                }

                listener.onAlreadyPurchaseQueried(null);
            }
        });
    }

    public interface CheckAlreadyPurchaseListener
    {
        void onAlreadyPurchaseQueried(Purchase purchase);
    }

    /**
     * Linear search of the shared cache by SKU; returns null when the details were never fetched.
     */
    private SkuDetails getSkuDetails(String sku)
    {
        for (SkuDetails skuDetail : skuDetailsList)
        {
            if (skuDetail.getSku().equals(sku))
                return skuDetail;
        }

        return null;
    }

    /**
     * Only purchase state 1 yields a success result carrying the Purchase. Any other state is
     * reported as a failure whose code is that state, so a purchase in state 2 gives code 2 with
     * the pending message.
     */
    private void handlePurchase(Purchase purchase, boolean retry)
    {
        Log.d("Billing", "handle purchase: " + purchase.getOriginalJson());

        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == 1)
            listener.onPurchase(new AmazonPurchaseResult(purchase, retry));
        else
            listener.onPurchase(new AmazonPurchaseResult(false, purchaseState, "Purchase is pending or in an unknown state.", purchase.getSkus().get(0), retry));
    }

    @Override
    public void initialize(final Activity activity, PurchaseManagerListener listener)
    {
        this.listener = listener;
        this.activity = activity;

        amazonPurchaseManager = this;

        // The client is built and connected on the main thread, so it is still null when this
        // method returns; callers should wait for onInitialize before purchasing, querying or
        // consuming.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                billingClient = BillingClient.newBuilder(AmazonPurchaseManager.this.activity)
                        .enablePendingPurchases()
                        .setListener(amazonPurchaseManager)
                        .build();

                connect();
            }
        });
    }

    /**
     * Replaces the listener that all later results go to, without touching the client.
     */
    public void SetDelegate(PurchaseManagerListener listener)
    {
        this.listener = listener;
    }


    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, @Nullable final List<Purchase> list)
    {
        // A null startPurchaseForSku means no flow from purchase() is pending, so the update is
        // reported with retry set to true.
        final boolean isRetry = startPurchaseForSku == null;

        final int code = billingResult.getResponseCode();
        Log.d("Billing", "on purchase: " + code);

        if (!isRetry)
        {
            // 7: item already owned
            if (code == 7)
            {
                // When the store says the item is already owned, the owned purchase is fetched and
                // reported instead of an error. If none is found, the failure with the original
                // code is reported.
                checkAlreadyPurchased(startPurchaseForSku, new CheckAlreadyPurchaseListener()
                {
                    @Override
                    public void onAlreadyPurchaseQueried(Purchase purchase)
                    {
                        if (purchase != null)
                        {
                            handlePurchase(purchase, isRetry);
                        }
                        else if (code != 0)
                        {
                            listener.onPurchase(new AmazonPurchaseResult(false, code, billingResult.getDebugMessage(), startPurchaseForSku, isRetry));
                        }
                        else if (list == null || list.isEmpty())
                        {
                            listener.onPurchase(new AmazonPurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, isRetry));
                        }
                        else
                        {
                            for (Purchase purchase2 : list)
                            {
                                handlePurchase(purchase2, isRetry);
                            }

                            startPurchaseForSku = null;
                        }
                    }
                });
            }
            else if (code != 0)
            {
                listener.onPurchase(new AmazonPurchaseResult(false, code, billingResult.getDebugMessage(), startPurchaseForSku, isRetry));
            }
            else if (list == null || list.isEmpty())
            {
                listener.onPurchase(new AmazonPurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, isRetry));
            }
            else
            {
                // Every purchase in the list is reported separately, so the listener may get
                // several results for one update.
                for (Purchase purchase : list)
                {
                    handlePurchase(purchase, isRetry);
                }

                startPurchaseForSku = null;
            }
        }
        else if (code != 0)
        {
            listener.onPurchase(new AmazonPurchaseResult(false, code, billingResult.getDebugMessage(), startPurchaseForSku, isRetry));
        }
        else if (list == null || list.isEmpty())
        {
            listener.onPurchase(new AmazonPurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, isRetry));
        }
        else
        {
            for (Purchase purchase : list)
            {
                handlePurchase(purchase, isRetry);
            }

            startPurchaseForSku = null;
        }
    }

    @Override
    public void purchase(final String sku)
    {
        // Fails at once, with retry false, when the client is not connected.
        if (!billingClient.isReady())
        {
            listener.onPurchase(new AmazonPurchaseResult(false, 0, "BillingClient is not ready.", sku, false));
            return;
        }

        checkAlreadyPurchased(sku, new CheckAlreadyPurchaseListener()
        {
            @Override
            public void onAlreadyPurchaseQueried(Purchase purchase)
            {
                // An SKU that is already owned is reported as a retry success without launching a
                // new flow.
                if (purchase != null)
                {
                    handlePurchase(purchase, true);
                }
                else
                {
                    SkuDetails skuDetails = getSkuDetails(sku);
                    if (skuDetails == null)
                    {
                        // If a lookup for this same SKU is already marked in startQueryForSku, the
                        // purchase fails with "Sku not found" instead of querying again.
                        // Otherwise, purchase("a") with an empty cache sets startQueryForSku to
                        // "a" and calls query, and the query callback caches the details and calls
                        // purchase("a") again, which then finds them.
                        if (startQueryForSku != null && startQueryForSku.equals(sku))
                        {
                            startQueryForSku = null;
                            listener.onPurchase(new AmazonPurchaseResult(false, 0, "Sku not found.", sku, false));
                        }
                        else
                        {
                            startQueryForSku = sku;

                            List<String> list = new ArrayList<>();
                            list.add(sku);
                            query(list);
                        }

                        return;
                    }

                    Log.d("Billing", "on sku details: " + skuDetails);

                    // The pending query mark is dropped and the flow's SKU recorded so
                    // onPurchasesUpdated can attribute the result to this call.
                    startQueryForSku = null;
                    startPurchaseForSku = sku;

                    BillingFlowParams purchaseFlowParams = BillingFlowParams.newBuilder().
                            setSkuDetails(skuDetails).
                            build();


                    // The outcome is not returned here; it arrives later through
                    // onPurchasesUpdated.
                    billingClient.launchBillingFlow(activity, purchaseFlowParams);
                }
            }
        });
    }

    @Override
    public void query(final List<String> skus)
    {
        // Fails through onQuery when the client is not connected.
        if (!billingClient.isReady())
        {
            listener.onQuery(new AmazonQueryResult(false, 0, "BillingClient is not ready."));
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType("inapp")
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> list)
            {
                int responseCode = billingResult.getResponseCode();
                Log.d("Billing", "on query: " + responseCode);

                // A set startQueryForSku means this response serves a purchase. Errors then go to
                // onPurchase, and on success the new details are appended to the cache and the
                // purchase is retried.
                if (startQueryForSku != null)
                {
                    if (responseCode != 0)
                    {
                        listener.onPurchase(new AmazonPurchaseResult(false, responseCode, billingResult.getDebugMessage(), startQueryForSku, false));
                    }
                    else if (list == null || list.isEmpty())
                    {
                        listener.onPurchase(new AmazonPurchaseResult(false, 0, "Sku not found.", startQueryForSku, false));
                    }
                    else
                    {
                        skuDetailsList.addAll(list);

                        purchase(startQueryForSku);
                    }

                    // Cleared after each purchase-driven response, whatever its outcome.
                    startQueryForSku = null;
                }
                else
                {
                    if (responseCode != 0)
                    {
                        listener.onQuery(new AmazonQueryResult(false, responseCode, billingResult.getDebugMessage()));
                    }
                    else if (list == null || list.isEmpty())
                    {
                        listener.onQuery(new AmazonQueryResult(false, 0, "Inventory is null or empty."));
                    }
                    else
                    {
                        // A public query replaces the whole cache, and the result is built on that
                        // same shared list.
                        skuDetailsList.clear();
                        skuDetailsList.addAll(list);

                        listener.onQuery(new AmazonQueryResult(skuDetailsList));
                    }
                }
            }
        });
    }

    /**
     * Returns 0 immediately. Each in-app purchase found is later reported through handlePurchase
     * with retry true, while an error code or a null list produces no callback at all.
     */
    @Override
    public int retryAll()
    {
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, @Nullable List<Purchase> list)
            {
                if (billingResult.getResponseCode() != 0)
                    return;
                else if (list == null)
                    return;

                for (Purchase purchase : list)
                {
                    handlePurchase(purchase, true);
                }
            }
        });

        return 0;
    }

    /**
     * Returns true as soon as the consume request is submitted, before the store answers.
     */
    @Override
    public boolean consume(String argPurchaseToken)
    {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(argPurchaseToken).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s)
            {
            }
        });

        return true;
    }

    @Override
    public void consumeAsync(String argPurchaseToken)
    {
    }

    @Override
    public void retryAllAsync() {
    }

    /**
     * Always reports an unsupported-feature failure synchronously, with an empty country string.
     */
    @Override
    public void getStorefrontCountry()
    {
        listener.onStorefrontCountry(new StorefrontResult(false, 0, "Storefront country is not supported on Amazon.", ""));
    }

    /**
     * Builds and connects the client on the calling thread and sets no listener. Connection
     * results are therefore visible only through initializeStatus until SetDelegate supplies a
     * listener.
     */
    public void initialize(final Activity activity)
    {
        this.activity = activity;

        amazonPurchaseManager = this;

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(amazonPurchaseManager)
                .build();

        connect();
    }
}
