/*
 * Carries one purchase outcome for the listener and flattens it into a §-separated string, with a
 * different field layout for success and for failure.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.Purchase;
import com.obsalia.library.util.Result;

public class PurchaseResult extends Result {
    private Purchase purchase;

    private String sku;
    private boolean retry;

    public PurchaseResult(boolean success, int responseCode, String message, String productId, boolean retry) {
        super(success, responseCode, message);

        sku = productId;
        this.retry = retry;
    }

    /**
     * Takes the first product of the purchase as the sku, so the purchase must list at least one
     * product.
     */
    public PurchaseResult(Purchase purchase, boolean retry) {
        super(true, 0, "Product purchased successfully.");

        sku = purchase.getProducts().get(0);
        this.purchase = purchase;
        this.retry = retry;
    }

    public String getPurchaseToken() {
        return (purchase != null) ? purchase.getPurchaseToken() : null;
    }

    /**
     * Success gives 1§sku§orderId§json§retry§token and failure gives 0§sku§code§message§retry; for
     * sku gem, code 7, message x and no retry, the failure string is 0§gem§7§x§0.
     */
    @Override
    public String toString() {
        StringBuilder data = new StringBuilder(100);

        data.append(success ? "1" : "0");
        data.append("§");
        data.append(sku);

        if (!success) {
            data.append("§");
            data.append(code);
            data.append("§");
            data.append(message);
            data.append("§");
            data.append(retry ? "1" : "0");
        } else {
            data.append("§");
            data.append(purchase.getOrderId());
            data.append("§");
            data.append(purchase.getOriginalJson());
            data.append("§");
            data.append(retry ? "1" : "0");
            data.append("§");
            data.append(purchase.getPurchaseToken());
        }

        return data.toString();
    }
}
