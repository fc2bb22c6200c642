/*
 * Tests the Play Billing PurchaseManager as Unity drives it, with callbacks recorded by
 * RecordingPurchaseListener. Each result prints as fields joined by "§", starting with 1 for
 * success or 0 for failure. The first test uses the real BillingClient, which cannot reach a store
 * in this environment. The other tests initialize normally, then swap the private billingClient
 * for a Mockito mock whose answers call the listeners synchronously, so events appear without
 * draining.
 */
package com.obsalia.library.purchase;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obsalia.library.DreamUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    /**
     * The 1990000 micros are reported as price 1.99 with currency USD.
     */
    private static final String GEM_JSON = "{\"productId\":\"gem_pack\",\"type\":\"inapp\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\"}";

    private DreamUnityPlayerActivity activity;
    private final RecordingPurchaseListener listener = new RecordingPurchaseListener();
    private PurchaseManager manager;
    /** Plays the Play Store inside these tests; the first test uses the real Play Billing. */
    private BillingClient store;
    private final List<SkuDetails> storeProducts = new ArrayList<>();
    private final List<Purchase> ownedPurchases = new ArrayList<>();

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * jsonState is the raw purchaseState, and the tests use 0 for a completed purchase and 4 for a
     * pending one. The token is built from the sku, so gem_pack gets tok-gem_pack.
     */
    private static Purchase purchase(String sku, int jsonState) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku
                + "\",\"purchaseState\":" + jsonState + "}", "sig");
    }

    /**
     * Five rounds of idling the main looper and sleeping 100 ms give the real BillingClient about
     * half a second to post callbacks from its other threads.
     */
    private static void drain() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(DreamUnityPlayerActivity.class);
        manager = new PurchaseManager();
        // isReady answers true, so calls go straight to the stubbed answers. Those answers hand
        // over copies of storeProducts and ownedPurchases, so later edits to the lists affect only
        // later calls.
        store = mock(BillingClient.class);
        when(store.isReady()).thenReturn(true);
        doAnswer(call -> {
            ((SkuDetailsResponseListener) call.getArgument(1)).onSkuDetailsResponse(result(0, ""), new ArrayList<>(storeProducts));
            return null;
        }).when(store).querySkuDetailsAsync(any(), any());
        doAnswer(call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(0, ""), new ArrayList<>(ownedPurchases));
            return null;
        }).when(store).queryPurchasesAsync(anyString(), any(PurchasesResponseListener.class));
    }

    /**
     * Initializes with the real client first, so the listener is set and its initialize result can
     * be drained and cleared. Only then is the mock written into the private field, which leaves
     * each test's event list empty.
     */
    private void useStore() throws Exception {
        manager.initialize(activity, listener);
        drain();
        listener.events.clear();
        Field field = PurchaseManager.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(manager, store);
    }

    @Test
    public void withoutPlayStoreEveryCallReportsPlayBillingsAnswer() throws Exception {
        IPurchaseManager unity = manager;
        unity.initialize(activity, listener);
        drain();
        // The failed initialize carries Play Billing's own code 3 and its debug message.
        assertEquals("initialize:0§3§Billing service unavailable on device.", listener.events.get(0));
        unity.query(Collections.singletonList("gem_pack"));
        unity.purchase("gem_pack");
        drain();
        // query and purchase report their own not-ready messages with code 0, while consume, retry
        // and storefront below report the client's -1 disconnected answer.
        assertEquals("query:0§0§BillingClient is not ready.", listener.events.get(1));
        assertEquals("purchase:0§gem_pack§0§BillingClient couldn't initialized for sku.§0", listener.events.get(2));
        listener.events.clear();
        unity.consumeAsync("tok");
        unity.retryAllAsync();
        unity.getStorefrontCountry();
        drain();
        assertEquals(Arrays.asList("consume:0§-1§Service connection is disconnected.",
                "retry:0§-1§Service connection is disconnected.",
                "storefront:0§-1§Service connection is disconnected."), listener.events);
    }

    @Test
    public void queryReportsProductsFailuresAndEmptyInventory() throws Exception {
        useStore();
        manager.query(Collections.singletonList("gem_pack"));
        // The product is added after the first query, so that query sees an empty inventory and
        // the second one finds the product.
        storeProducts.add(new SkuDetails(GEM_JSON));
        manager.query(Collections.singletonList("gem_pack"));
        // The store now fails with code 6 and a null list, and both the code and the debug message
        // pass through unchanged.
        doAnswer(call -> {
            ((SkuDetailsResponseListener) call.getArgument(1)).onSkuDetailsResponse(result(6, "Internal error."), null);
            return null;
        }).when(store).querySkuDetailsAsync(any(), any());
        manager.query(Collections.singletonList("gem_pack"));
        assertEquals(Arrays.asList("query:0§0§Inventory is null or empty.", "query:1§gem_pack§1.99§USD",
                "query:0§6§Internal error."), listener.events);
    }

    @Test
    public void purchaseQueriesThenBuysAndReportsTheUpdate() throws Exception {
        useStore();
        manager.purchase("gem_pack");
        // Without product details, the purchase fails before any billing flow is launched.
        assertEquals(Collections.singletonList("purchase:0§gem_pack§0§Sku not found.§0"), listener.events);
        verify(store, never()).launchBillingFlow(any(), any());

        storeProducts.add(new SkuDetails(GEM_JSON));
        manager.purchase("gem_pack");
        verify(store).launchBillingFlow(any(), any());
        // Called directly, as Play Billing would, a cancel with code 1 and no purchases is
        // reported against the sku being bought.
        manager.onPurchasesUpdated(result(1, "User canceled."), null);
        // A successful update reports success, sku, order id, raw JSON, a 0 flag and the purchase
        // token.
        manager.onPurchasesUpdated(result(0, ""), Collections.singletonList(purchase("gem_pack", 0)));
        assertEquals(Arrays.asList("purchase:0§gem_pack§0§Sku not found.§0",
                "purchase:0§gem_pack§1§User canceled.§0",
                "purchase:1§gem_pack§GPA.1§" + purchase("gem_pack", 0).getOriginalJson() + "§0§tok-gem_pack"), listener.events);
    }

    @Test
    public void ownedPurchasesAreReportedInsteadOfBuyingAgain() throws Exception {
        useStore();
        ownedPurchases.add(purchase("gem_pack", 0));
        // gem_pack is owned but has no product details yet, and it is still reported as owned with
        // flag 1.
        manager.purchase("gem_pack");
        storeProducts.add(new SkuDetails(GEM_JSON));
        ownedPurchases.clear();
        manager.purchase("gem_pack");
        ownedPurchases.add(purchase("gem_pack", 0));
        // ITEM_ALREADY_OWNED with a null list makes the manager read the owned purchases again and
        // report the one found, this time with flag 0.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Owned."), null);
        // Only the second purchase, with details present and nothing owned, launched the flow.
        verify(store).launchBillingFlow(any(), any());
        String owned = "purchase:1§gem_pack§GPA.1§" + purchase("gem_pack", 0).getOriginalJson();
        assertEquals(Arrays.asList(owned + "§1§tok-gem_pack", owned + "§0§tok-gem_pack"), listener.events);
    }

    @Test
    public void reconnectsOnceForASkuThenFails() throws Exception {
        useStore();
        // isReady stays false even though startConnection reports success at once, and the
        // purchase ends in a single not-ready failure.
        when(store.isReady()).thenReturn(false);
        doAnswer(call -> {
            ((BillingClientStateListener) call.getArgument(0)).onBillingSetupFinished(result(0, ""));
            return null;
        }).when(store).startConnection(any());
        manager.purchase("gem_pack");
        assertEquals(Collections.singletonList("purchase:0§gem_pack§0§BillingClient is not ready.§0"), listener.events);
    }

    @Test
    public void retryCountsEveryOwnedPurchaseAndPendingOnesFail() throws Exception {
        useStore();
        ownedPurchases.add(purchase("gem_pack", 0));
        ownedPurchases.add(purchase("coin_pack", 4));
        manager.retryAllAsync();
        // Event 0 is left unchecked; the pending coin_pack fails with code 2 and a trailing 1.
        assertEquals("purchase:0§coin_pack§2§Purchase is pending or in an unknown state.§1", listener.events.get(1));
        // The retry summary counts both owned purchases, including the failed one.
        assertEquals("retry:1§0§2", listener.events.get(2));
    }

    @Test
    public void consumeAndStorefrontReportTheStoresAnswers() throws Exception {
        useStore();
        doAnswer(call -> {
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(0, ""), "tok-gem_pack");
            return null;
        }).when(store).consumeAsync(any(), any());
        BillingConfig config = mock(BillingConfig.class);
        when(config.getCountryCode()).thenReturn("DE");
        doAnswer(call -> {
            ((BillingConfigResponseListener) call.getArgument(1)).onBillingConfigResponse(result(0, ""), config);
            return null;
        }).when(store).getBillingConfigAsync(any(), any());
        manager.consumeAsync("tok-gem_pack");
        manager.getStorefrontCountry();
        // Consume reports code 0 and the consumed token, and storefront reports the country code
        // taken from the billing config.
        assertEquals(Arrays.asList("consume:1§0§tok-gem_pack", "storefront:1§DE"), listener.events);
    }
}
