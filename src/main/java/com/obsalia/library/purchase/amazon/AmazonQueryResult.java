/*
 * Carries the outcome of an SKU details query and serializes a success as 1 followed by SKU, price
 * and currency triples separated by §.
 */
package com.obsalia.library.purchase.amazon;

import com.amazon.device.iap.billingclient.api.SkuDetails;
import com.obsalia.library.purchase.QueryResult;

import java.util.List;

public class AmazonQueryResult extends QueryResult
{
    private List<SkuDetails> skuDetailsList;

    public AmazonQueryResult(boolean success, int code, String message)
    {
        super(success, code, message);
    }

    public AmazonQueryResult(List<SkuDetails> skuDetailsList)
    {
        this(true, 0, "Products fetched successfully.");

        // Keeps the list reference it is given; the manager passes its shared cache.
        this.skuDetailsList = skuDetailsList;
    }

    @Override
    public String toString()
    {
        // Failures use the base class format.
        if (!success)
            return super.toString();

        StringBuilder sb = new StringBuilder(100);
        sb.append("1");
        for (SkuDetails skuDetails : skuDetailsList)
        {
            sb.append("§").append(skuDetails.getSku());
            // Price micros are divided by one million as a float, so 1990000 micros prints as
            // 1.99.
            sb.append("§").append((float)skuDetails.getPriceAmountMicros() / 1000000.0f);
            sb.append("§").append(skuDetails.getPriceCurrencyCode());
        }

        return sb.toString();
    }
}
