/*
 * Drives HuaweiPurchaseManager against the HMS IAP client that Iap hands out for the test's
 * activity, and checks the exact strings it reports to a RecordingPurchaseListener. Each test
 * first stocks that client with products, owned purchases or a failing environment check, then
 * calls initialize with the activity and listener before any query, purchase, retry or consume.
 * closePurchaseScreen answers the purchase screen, and the store's contents then decide the
 * outcome. Each event is a kind, a colon and fields split by §, compared in the order they were
 * reported.
 */
package com.obsalia.library.purchase.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.purchase.RecordingPurchaseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPurchaseManagerTest {
    private static final String INITIALIZED = "initialize:1§0§BillingClient initialized successfully.";
    /**
     * Reported both by a query and by a purchase whose product had to be fetched, when the store
     * sells none of the ids asked for.
     */
    private static final String NO_INVENTORY = "query:0§0§Inventory is null or empty.";
    private final DreamUnityPlayerActivity activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();
    /**
     * The same client the manager gets later, because Iap keeps one client per activity, so
     * products, purchases and failures set on it here are what the manager's calls see.
     */
    private final IapClient store = Iap.getIapClient(activity);
    private final RecordingPurchaseListener listener = new RecordingPurchaseListener();
    private final HuaweiPurchaseManager manager = new HuaweiPurchaseManager();

    /** Plays the purchase screen, which the user closes: its result returns to the activity. */
    private void closePurchaseScreen() {
        // Null if the manager started no activity for result, which would end the test with a
        // NullPointerException on the next line.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4002, screen.requestCode);
        // RESULT_CANCELED and the null data decide nothing: the store's parse ignores the intent
        // and answers from the product whose screen it last opened, giving 60051 if that product
        // has an owned purchase in state 0, else 60000.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void queriesBuysUnpaidRetriesOwnedPurchasesAndConsumes() throws Exception {
        // 1990000 micros reach the listener as 1.99 in the query event, that is, divided by
        // 1,000,000.
        store.addProduct("gems", 1990000, "EUR");
        store.addProduct("coins", 990000, "EUR");
        // Only state 0 counts as owned for the purchase screen; coins, in state 1, is listed by
        // the store but never blocks a purchase.
        store.addOwnedPurchase("gems", "order-1", "token-1", 0);
        store.addOwnedPurchase("coins", "order-2", "token-2", 1);
        manager.initialize(activity, listener);
        manager.query(Collections.singletonList("gems"));
        // Not in the cache that the query filled: fetched, added to the cache, then bought.
        manager.purchase("coins");
        // coins is in state 1, so the screen parses to 60000 and the third event carries the
        // store's own message.
        closePurchaseScreen();
        manager.retryAll();
        // Removes the gems purchase from the store, so the second retryAll hands on nothing;
        // neither call adds an event, as the count of five shows.
        manager.consume("token-1");
        manager.retryAll();
        manager.getStorefrontCountry();

        // The five events are initialize, query, the cancelled purchase, one retried purchase and
        // the storefront answer.
        assertEquals(5, listener.events.size());
        assertEquals(Arrays.asList(INITIALIZED, "query:1§gems§1.99§EUR",
                "purchase:0§coins§60000§The purchase was cancelled: this store takes no payment.§0"), listener.events.subList(0, 3));
        // Only the purchase in the purchased state is handed on again, and only until it is consumed.
        assertTrue(listener.events.get(3), listener.events.get(3).matches("purchase:1§gems§order-1§\\{.*\"purchaseToken\":\"token-1\".*\\}§1§token-1"));
        assertEquals("storefront:0§0§Storefront country is not supported on Huawei.", listener.events.get(4));
    }

    @Test
    public void buyingAnOwnedProductIsHandedOnAsARetryWith60051() throws Exception {
        store.addProduct("gems", 1990000, "EUR");
        // State 0, so the purchase screen parses to 60051 with this purchase attached.
        store.addOwnedPurchase("gems", "order-1", "token-1", 0);
        manager.initialize(activity, listener);
        manager.purchase("gems");
        closePurchaseScreen();

        // The 60051 event carries the manager's own message, not the store's, and ends in 1 where
        // the cancelled purchase in the first test ends in 0.
        assertEquals(Arrays.asList(INITIALIZED, "purchase:0§gems§60051§Purchase is pending or in an unknown state.§1"), listener.events);
    }

    @Test
    public void emptyInventoryFailsTheQueryAndThePurchaseFetch() {
        manager.initialize(activity, listener);
        manager.query(Collections.singletonList("gems"));
        // The product is not cached and the fetch finds nothing, so NO_INVENTORY is reported again
        // and no purchase screen starts.
        manager.purchase("gems");

        assertEquals(Arrays.asList(INITIALIZED, NO_INVENTORY, NO_INVENTORY), listener.events);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void initFailure60050StartsSignIn60054IsReportedOthersEndSilently() {
        // 60050 comes with a sign-in intent, which the manager starts with request code 2001 and
        // reports no event for.
        store.failEnvReady(60050);
        manager.initialize(activity, listener);
        assertEquals(2001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The same client is changed in place, so this initialize sees 60054; of the three
        // failures, only this one is reported.
        store.failEnvReady(60054);
        manager.initialize(activity, listener);
        store.failEnvReady(-1);
        manager.initialize(activity, listener);

        // Compared whole, so the trailing space after the last sentence must match too.
        assertEquals(Collections.singletonList("initialize:0§60054§BillingClient initialize failed: The current country/region does not support HUAWEI IAP. "), listener.events);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
