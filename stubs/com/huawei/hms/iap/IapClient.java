// Stand-in for HMS Core's IAP client (com.huawei.hms.iap.IapClient), which is not served here. Its store
// sells consumables (price type 0) only and holds only what a test gives it through addProduct and
// addOwnedPurchase (owned purchases are unsigned: their signature is ""); failEnvReady makes isEnvReady
// fail with a status code (60050, not signed in, comes with a sign-in screen to start). The purchase
// screen never pays: its result parses to 60051 (already owned, with the owned purchase) when the user
// owns the product, else to 60000 (cancelled).
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class IapClient {
    private static final int FAILED = -1;
    private static final int CANCELLED = 60000;
    private static final int NOT_SIGNED_IN = 60050;
    private static final int PRODUCT_OWNED = 60051;
    private final List<ProductInfo> products = new ArrayList<>();
    private final List<String> ownedPurchases = new ArrayList<>();
    private int envStatusCode;
    private String screenProductId;

    IapClient() {
    }

    public void addProduct(String productId, long microsPrice, String currency) {
        products.add(new ProductInfo(productId, microsPrice, currency));
    }

    public void addOwnedPurchase(String productId, String orderId, String purchaseToken, int purchaseState) throws JSONException {
        ownedPurchases.add(new JSONObject().put("productId", productId).put("orderId", orderId)
                .put("purchaseToken", purchaseToken).put("purchaseState", purchaseState).toString());
    }

    public void failEnvReady(int statusCode) {
        envStatusCode = statusCode;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        if (envStatusCode == 0) return Task.forResult(new IsEnvReadyResult());
        Intent signIn = envStatusCode == NOT_SIGNED_IN ? new Intent("com.huawei.hms.account.SIGN_IN") : null;
        return fail(envStatusCode, "The IAP environment is not ready.", signIn);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq request) {
        return Task.forResult(new ProductInfoResult(findProducts(request.getPriceType(), request.getProductIds())));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request) {
        if (findProducts(request.getPriceType(), Collections.singletonList(request.getProductId())).isEmpty()) {
            return fail(FAILED, "Unknown product: " + request.getProductId(), null);
        }

        screenProductId = request.getProductId();
        Intent screen = new Intent("com.huawei.hms.iap.PURCHASE").putExtra("productId", screenProductId);
        return Task.forResult(new PurchaseIntentResult(new Status(0, "", screen)));
    }

    /**
     * The data intent is ignored here, unlike HMS, which reads the purchase result from that
     * intent; this stub answers from the product of the screen it last created.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        String owned = findOwned(screenProductId, null);
        screenProductId = null;
        if (owned != null) {
            info.setReturnCode(PRODUCT_OWNED);
            info.setErrMsg("The product is already owned.");
            info.setInAppPurchaseData(owned);
            info.setInAppDataSignature("");
        } else {
            info.setReturnCode(CANCELLED);
            info.setErrMsg("The purchase was cancelled: this store takes no payment.");
        }
        return info;
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request) {
        List<String> data = request.getPriceType() == 0 ? new ArrayList<>(ownedPurchases) : new ArrayList<String>();
        return Task.forResult(new OwnedPurchasesResult(data, Collections.nCopies(data.size(), "")));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq request) {
        String owned = findOwned(null, request.getPurchaseToken());
        if (owned == null) return fail(FAILED, "No owned purchase has this token.", null);
        ownedPurchases.remove(owned);
        return Task.forResult(new ConsumeOwnedPurchaseResult(owned));
    }

    private List<ProductInfo> findProducts(int priceType, List<String> productIds) {
        List<ProductInfo> found = new ArrayList<>();
        for (ProductInfo product : products) {
            if (priceType == 0 && productIds.contains(product.getProductId())) found.add(product);
        }
        return found;
    }

    /** The owned purchase (in the purchased state 0) of the product, or with the token, if any. */
    private String findOwned(String productId, String purchaseToken) {
        for (String json : ownedPurchases) {
            try {
                InAppPurchaseData data = new InAppPurchaseData(json);
                boolean match = productId != null ? productId.equals(data.getProductId()) : Objects.equals(purchaseToken, data.getPurchaseToken());
                if (data.getPurchaseState() == 0 && match) {
                    return json;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static <T> Task<T> fail(int statusCode, String message, Intent resolution) {
        return Task.forException(new IapApiException(new Status(statusCode, message, resolution)));
    }
}
