/*
 * Declares callbacks for initialization, SKU query and purchase results, plus an isDev check.
 */
package com.obsalia.library.purchase.amazon;

import com.obsalia.library.util.Result;

public interface AmazonPurchaseManagerListener
{
    boolean isDev();
    void onInitialize(Result result);
    void onQuery(AmazonQueryResult queryResult);
    void onPurchase(AmazonPurchaseResult purchaseResult);
}
