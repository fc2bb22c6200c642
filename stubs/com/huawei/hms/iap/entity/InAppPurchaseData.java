// Stand-in for HMS Core's com.huawei.hms.iap.entity.InAppPurchaseData, which is not served here: reads a
// purchase's JSON (productId, orderId, purchaseToken, purchaseState: 0 purchased, others not).
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        productId = data.optString("productId", null);
        orderId = data.optString("orderId", null);
        purchaseToken = data.optString("purchaseToken", null);
        purchaseState = data.optInt("purchaseState", -1);
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderID() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
