/*
 * Huawei product query answer. The list constructor marks success and keeps the store's product
 * infos, and toString turns them into the string the listener receives.
 */
package com.obsalia.library.purchase.huawei;

import com.huawei.hms.iap.entity.ProductInfo;
import com.obsalia.library.purchase.QueryResult;

import java.util.List;

public class HuaweiQueryResult extends QueryResult {
    private List<ProductInfo> productInfoList;

    public HuaweiQueryResult(boolean success, int code, String message) {
        super(success, code, message);
    }

    public HuaweiQueryResult(List<ProductInfo> productInfoList) {
        this(true, 0, "Products fetched successfully.");

        this.productInfoList = productInfoList;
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
        // Each product adds its id, micros price and currency through QueryResult.appendProduct;
        // an empty list gives just 1.
        for (ProductInfo productInfo : productInfoList) {
            appendProduct(data, productInfo.getProductId(), productInfo.getMicrosPrice(), productInfo.getCurrency());
        }

        return data.toString();
    }
}
