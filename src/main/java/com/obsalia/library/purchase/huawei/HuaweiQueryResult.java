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
        // each product, the price in units (1990000 micros give 1.99).
        if (!success) {
            return super.toString();
        }

        StringBuilder data = new StringBuilder(100);
        data.append("1");
        for (ProductInfo productInfo : productInfoList) {
            data.append("§").append(productInfo.getProductId());
            data.append("§").append((float) productInfo.getMicrosPrice() / 1000000);
            data.append("§").append(productInfo.getCurrency());
        }

        return data.toString();
    }
}
