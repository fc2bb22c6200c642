// Stand-in for HMS Core's com.huawei.hms.iap.entity.PurchaseIntentResult, which is not served here: its
// status starts the purchase screen.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
