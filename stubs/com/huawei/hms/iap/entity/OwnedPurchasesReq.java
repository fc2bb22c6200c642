// Stand-in for HMS Core's com.huawei.hms.iap.entity.OwnedPurchasesReq, which is not served here: the
// price type of an owned-purchases query.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
