/*
 * Single callback for a purchases query, carrying a success flag, Play Billing's result and the
 * purchases it returned.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Answer of a purchases query: the store's result and its purchases, null when the query failed.
 */
public interface OnPurchasedProductListener {
    void onComplete(boolean success, BillingResult result, List<Purchase> purchases);
}
