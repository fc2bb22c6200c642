/*
 * Tests AmazonPurchaseManager against the Amazon billing client, whose products and owned
 * purchases are set through static setters. A listener records every callback as a name followed
 * by the result's toString. Most results are posted to the main looper, so drain idles it and
 * returns the events since the previous drain. Results starting "1§" are successes and those
 * starting "0§" are failures.
 */
package com.obsalia.library.purchase.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.billingclient.api.BillingClient;
import com.amazon.device.iap.billingclient.api.Purchase;
import com.amazon.device.iap.billingclient.api.SkuDetails;
import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.PurchaseResult;
import com.obsalia.library.purchase.QueryResult;
import com.obsalia.library.purchase.StorefrontResult;
import com.obsalia.library.util.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseManagerTest {
    /**
     * GEM is priced at 1990000 micros in USD and reported as 1.99; COINS is a purchase of coins
     * with token t1 and state 1.
     */
    private static final String GEM = "{\"sku\":\"gem\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}";
    private static final String COINS = "{\"skus\":[\"coins\"],\"purchaseToken\":\"t1\",\"purchaseState\":1}";

    private final List<String> events = new ArrayList<>();
    private final PurchaseManagerListener recorder = new PurchaseManagerListener() {
        public boolean isDev() { return true; }
        public void onConsumeComplete(Result r) { events.add("consume " + r); }
        public void onInitialize(Result r) { events.add("init " + r); }
        public void onPurchase(PurchaseResult r) { events.add("purchase " + r); }
        public void onQuery(QueryResult r) { events.add("query " + r); }
        public void onRetryComplete(Result r) { events.add("retry " + r); }
        public void onStorefrontCountry(StorefrontResult r) { events.add("country " + r); }
    };
    private DreamUnityPlayerActivity activity;
    private AmazonPurchaseManager manager;

    @Before
    public void setUp() throws Exception {
        // The client's product and purchase lists are static, so every test resets them first.
        BillingClient.setProducts(Collections.singletonList(new SkuDetails(GEM)));
        BillingClient.setPurchases(Collections.emptyList());
        activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();
        manager = new AmazonPurchaseManager();
    }

    /**
     * Returns the events so far and clears them, so each assertion sees only what its own steps
     * produced.
     */
    private List<String> drain() {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    @Test
    public void runsFromInitializeThroughQueryPurchaseConsumeRetryAndStorefront() throws Exception {
        BillingClient.setPurchases(Collections.singletonList(new Purchase(COINS)));
        manager.initialize(activity, recorder);
        assertEquals(List.of("init 1§0§BillingClient initialized successfully."), drain());
        assertEquals(1, manager.initializeStatus);

        manager.query(List.of("gem", "none"));
        // The unknown sku "none" is left out rather than failing the query.
        assertEquals(List.of("query 1§gem§1.99§USD"), drain());

        manager.purchase("coins");
        // An owned sku is reported as a success from the existing purchase instead of being bought
        // again.
        assertEquals(List.of("purchase 1§coins§t1§" + COINS + "§1§t1"), drain());
        manager.purchase("gem");
        // gem is not owned, and its purchase ends with code 1 and a cancel message.
        assertEquals(List.of("purchase 0§gem§1§User cancelled the purchase of gem.§0"), drain());
        manager.purchase("none");
        assertEquals(List.of("purchase 0§none§0§Sku not found.§0"), drain());

        manager.retryAll();
        assertEquals(List.of("purchase 1§coins§t1§" + COINS + "§1§t1"), drain());
        // Consuming t1 returns true and removes it from what the next retryAll reports.
        assertTrue(manager.consume("t1"));
        manager.retryAll();
        assertEquals(List.of(), drain());

        manager.getStorefrontCountry();
        // The storefront lookup fails with code 0 and a fixed not-supported message.
        assertEquals(List.of("country 0§0§Storefront country is not supported on Amazon."), drain());
    }

    @Test
    public void clientBuiltWithoutListenerIsNotReadyUntilConnectedAndReportsToDelegate() {
        // The client is initialized without a listener and the delegate is set afterwards. Calls
        // made before the looper is idled find the client not ready, and the delayed initialize
        // result reaches the delegate last.
        manager.initialize(activity);
        manager.SetDelegate(recorder);
        manager.query(List.of("gem"));
        manager.purchase("gem");
        assertEquals(Arrays.asList("query 0§0§BillingClient is not ready.",
                "purchase 0§gem§0§BillingClient is not ready.§0",
                "init 1§0§BillingClient initialized successfully."), drain());
    }

    @Test
    public void secondPurchaseOfSkuBeingLookedUpIsNotFoundAndEmptyInventoryGoesToQuery() {
        manager.initialize(activity, recorder);
        drain();
        // The second purchase arrives while the first is still looking up "none". Its not-found
        // failure is recorded first, and the first lookup's empty inventory is then reported to
        // onQuery rather than onPurchase.
        manager.purchase("none");
        manager.purchase("none");
        assertEquals(Arrays.asList("purchase 0§none§0§Sku not found.§0",
                "query 0§0§Inventory is null or empty."), drain());
    }

    @Test
    public void pendingPurchaseIsNotOwnedForBuyingAndIsRetriedWithItsState() throws Exception {
        BillingClient.setPurchases(Collections.singletonList(
                new Purchase("{\"skus\":[\"gem\"],\"purchaseToken\":\"t2\",\"purchaseState\":2}")));
        manager.initialize(activity, recorder);
        drain();
        manager.purchase("gem");
        // With a state-2 purchase of gem present, buying gem fails with code 7 and an
        // already-owned message.
        assertEquals(List.of("purchase 0§gem§7§Item gem is already owned.§0"), drain());
        manager.retryAll();
        // retryAll reports that same purchase as a failure with code 2 and a trailing 1.
        assertEquals(List.of("purchase 0§gem§2§Purchase is pending or in an unknown state.§1"), drain());
    }
}
