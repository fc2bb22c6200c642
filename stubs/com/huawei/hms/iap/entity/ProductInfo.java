// Stand-in for HMS Core's com.huawei.hms.iap.entity.ProductInfo, which is not served here: a product's
// id and its price in micros of its currency.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, long microsPrice, String currency) {
        this.productId = productId;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
