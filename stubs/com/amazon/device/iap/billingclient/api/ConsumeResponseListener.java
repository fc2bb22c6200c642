// Stand-in for the Amazon Appstore billing-compatibility API (com.amazon.device.iap.billingclient.api),
// which is not served here: receives the outcome of a consume with its purchase token.
package com.amazon.device.iap.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
