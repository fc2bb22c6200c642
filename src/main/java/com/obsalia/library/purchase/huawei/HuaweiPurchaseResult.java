/*
 * Outcome of a Huawei purchase in the form the purchase listener receives. A failure keeps only
 * the base PurchaseResult fields. A success also keeps the raw purchase JSON and the order id and
 * token parsed from it, and toString joins them with §.
 */
package com.obsalia.library.purchase.huawei;

import android.util.Log;

import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.obsalia.library.purchase.PurchaseResult;

import org.json.JSONException;

public class HuaweiPurchaseResult extends PurchaseResult {
    /**
     * These five fields are set only by the success constructor; the failure constructor leaves
     * them at their defaults.
     */
    private String sku;
    private boolean retry;
    private String purchaseData;
    private String orderId;
    private String purchaseToken;

    /**
     * Failure result with no purchase data, so getPurchaseToken returns null for it.
     */
    public HuaweiPurchaseResult(boolean success, int code, String message, String productId, boolean retry) {
        super(success, code, message, productId, retry);
    }

    /**
     * Success result. Order id and token are read from the purchase JSON; if it cannot be parsed,
     * they stay null.
     */
    public HuaweiPurchaseResult(PurchaseResultInfo resultInfo, String productId, boolean retry) {
        super(true, 0, "Product purchased successfully.", productId, retry);

        sku = productId;
        this.retry = retry;
        purchaseData = resultInfo.getInAppPurchaseData();
        try {
            InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseData);
            orderId = inAppPurchaseData.getOrderID();
            purchaseToken = inAppPurchaseData.getPurchaseToken();
        } catch (JSONException e) {
            Log.d(getClass().getName(), "HuaweiPurchaseResult -> getInAppPurchaseData failed: " + e.getMessage());
        }
    }

    @Override
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        // Failures use the base PurchaseResult format. Success gives
        // 1§sku§orderId§purchaseJson§retry§token, retry written as 1 or 0.
        if (!success) {
            return super.toString();
        }

        // Example: sku gem_pack, order O1, JSON {…}, retry false and token T give
        // 1§gem_pack§O1§{…}§0§T; after a JSON parse failure, order and token print as null.
        return "1§" + sku + "§" + orderId + "§" + purchaseData + "§" + (retry ? "1" : "0") + "§" + purchaseToken;
    }
}
