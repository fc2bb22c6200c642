package com.obsalia.library.purchase;

import com.android.billingclient.api.ProductDetails;
import com.obsalia.library.util.Result;

import java.util.List;

public class QueryResult extends Result {
    private List<ProductDetails> productDetailsList;

    public QueryResult(boolean success, int responseCode, String message) {
        super(success, responseCode, message);
    }

    public QueryResult(List<ProductDetails> productDetailsList) {
        this(true, 0, "Products fetched successfully.");

        this.productDetailsList = productDetailsList;
    }

    @Override
    public String toString() {
        // Failures use the base Result format. Success is 1 followed by §id§price§currency for
        // each product.
        if (!success) {
            return super.toString();
        }

        StringBuilder data = new StringBuilder(100);

        data.append("1");
        for (ProductDetails sku : productDetailsList) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = sku.getOneTimePurchaseOfferDetails();
            // Products without one-time offer details are left out of the string entirely.
            if (offerDetails == null) {
                continue;
            }

            data.append("§");
            data.append(sku.getProductId());
            data.append("§");
            // Micros to units, for example 1990000 micros gives 1.99.
            data.append((float)offerDetails.getPriceAmountMicros() / 1000000);
            data.append("§");
            data.append(offerDetails.getPriceCurrencyCode());
        }

        return data.toString();
    }

}
