/*
 * Lets purchase tests assert on the exact order and text of listener callbacks, each added the
 * moment it arrives; isDev answers true for every call.
 */
package com.obsalia.library.purchase;

import com.obsalia.library.util.Result;

import java.util.ArrayList;
import java.util.List;

/** Plays Unity's listener in the purchase tests: keeps each callback as "name:result". */
public class RecordingPurchaseListener implements PurchaseManagerListener {
    /**
     * Public and mutable, so tests can clear it between steps.
     */
    public final List<String> events = new ArrayList<>();

    @Override public boolean isDev() { return true; }
    @Override public void onConsumeComplete(Result result) { events.add("consume:" + result); }
    @Override public void onInitialize(Result result) { events.add("initialize:" + result); }
    @Override public void onPurchase(PurchaseResult purchaseResult) { events.add("purchase:" + purchaseResult); }
    @Override public void onQuery(QueryResult queryResult) { events.add("query:" + queryResult); }
    @Override public void onRetryComplete(Result result) { events.add("retry:" + result); }
    @Override public void onStorefrontCountry(StorefrontResult storefrontResult) { events.add("storefront:" + storefrontResult); }
}
