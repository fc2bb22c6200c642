/*
 * Carries the outcome of a product query and flattens it into a §-separated string of id, price
 * and currency for each product.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.SkuDetails;
import com.obsalia.library.util.Result;

import java.util.List;

public class QueryResult extends Result {
    private List<SkuDetails> productDetailsList;

    public QueryResult(boolean success, int responseCode, String message) {
        super(success, responseCode, message);
    }

    public QueryResult(List<SkuDetails> productDetailsList) {
        this(true, 0, "Products fetched successfully.");

        this.productDetailsList = productDetailsList;
    }

    /**
     * Failures use Result's own string; success is 1 followed by each product in turn, so an empty
     * list yields just 1.
     */
    @Override
    public String toString() {
        if (!success) {
            return super.toString();
        }

        StringBuilder data = new StringBuilder(100);

        data.append("1");
        for (SkuDetails sku : productDetailsList) {
            appendProduct(data, sku.getSku(), sku.getPriceAmountMicros(), sku.getPriceCurrencyCode());
        }

        return data.toString();
    }

    /** Appends one product as §id§price§currency; the price is in units. */
    protected static void appendProduct(StringBuilder data, String id, long priceMicros, String currency) {
        data.append("§");
        data.append(id);
        data.append("§");
        // The cast comes before the division so fractions survive: 990000 micros gives 0.99, where
        // integer division would give 0.
        data.append((float)priceMicros / 1000000);
        data.append("§");
        data.append(currency);
    }

}
