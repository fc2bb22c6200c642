/*
 * Declares the store-neutral purchase operations; initialize hands over the activity and the
 * listener that later receives each operation's result.
 */
package com.obsalia.library.purchase;

import android.app.Activity;

import java.util.List;

public interface IPurchaseManager {
    boolean consume(String purchaseToken);

    void consumeAsync(String purchaseToken);

    void getStorefrontCountry();

    void initialize(Activity activity, PurchaseManagerListener purchaseListener);

    void purchase(String productId);

    void query(List<String> productIds);

    int retryAll();

    void retryAllAsync();
}
