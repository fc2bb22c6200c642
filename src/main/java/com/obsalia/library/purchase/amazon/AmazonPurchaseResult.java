/*
 * Carries the outcome of one Amazon purchase attempt and serializes it to a §-separated string. A
 * failure holds a code, message and SKU; a success wraps the store's Purchase.
 */
package com.obsalia.library.purchase.amazon;

import com.amazon.device.iap.billingclient.api.Purchase;
import com.obsalia.library.purchase.PurchaseResult;

public class AmazonPurchaseResult extends PurchaseResult
{
    private Purchase purchase;
    private String sku;
    private boolean retry;

    public AmazonPurchaseResult(boolean argSuccess, int argCode, String argMessage, String argSku, boolean argRetry)
    {
        super(argSuccess, argCode, argMessage, argSku, argRetry);

        sku = argSku;
        retry = argRetry;
    }

    public AmazonPurchaseResult(Purchase argPurchase, boolean argRetry)
    {
        // The SKU is taken from the first entry of the purchase's SKU list.
        super(true, 0, "Product purchased successfully.", argPurchase.getSkus().get(0), argRetry);

        sku = argPurchase.getSkus().get(0);
        purchase = argPurchase;
        retry = argRetry;
    }

    @Override
    public String getPurchaseToken()
    {
        // Failure results hold no Purchase, so they return a null token.
        if (purchase != null)
            return purchase.getPurchaseToken();

        return null;
    }

    @Override
    public String toString()
    {
        // A failure gives success, sku, code, message and retry, for example 0§a§7§msg§0. A
        // success gives 1, sku, token, original JSON, retry and the token again, for example
        // 1§a§T§{...}§1§T.
        StringBuilder sb = new StringBuilder(100);
        sb.append(success ? "1" : "0");
        sb.append("§").append(sku);
        if (!success)
        {
            sb.append("§").append(code);
            sb.append("§").append(message);
            sb.append("§").append(retry ? "1" : "0");
        }
        else
        {
            sb.append("§").append(getPurchaseToken());
            sb.append("§").append(purchase.getOriginalJson());
            sb.append("§").append(retry ? "1" : "0");
            sb.append("§").append(purchase.getPurchaseToken());
        }

        return sb.toString();
    }
}
