/*
 * Callbacks through which a purchase manager reports each operation's outcome as a Result or
 * subclass; isDev alone returns a value instead.
 */
package com.obsalia.library.purchase;

import com.obsalia.library.util.Result;

public interface PurchaseManagerListener {
    boolean isDev();

    void onConsumeComplete(Result result);

    void onInitialize(Result result);

    void onPurchase(PurchaseResult purchaseResult);

    void onQuery(QueryResult queryResult);

    void onRetryComplete(Result result);

    void onStorefrontCountry(StorefrontResult storefrontResult);
}
