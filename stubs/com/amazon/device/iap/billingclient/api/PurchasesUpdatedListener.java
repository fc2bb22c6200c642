// Stand-in for the Amazon Appstore billing-compatibility API (com.amazon.device.iap.billingclient.api),
// which is not served here: receives the outcome of each launched billing flow.
package com.amazon.device.iap.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
