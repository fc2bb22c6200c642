/*
 * Single callback for an ownership check, carrying a success flag and the Play Billing purchase
 * found.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.Purchase;

/**
 * Answer of an ownership check: the owned purchase, or null when none is owned.
 */
public interface OnPurchaseResultListener {
    void onComplete(boolean success, Purchase purchase);
}
