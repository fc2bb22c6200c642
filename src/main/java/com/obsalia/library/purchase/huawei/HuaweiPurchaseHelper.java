/*
 * Wraps each HMS IAP request: it builds the request entity, starts it on the client and hands the
 * task's success or failure to an IapApiCallback through handOn. Every method returns at once, and
 * the answer arrives later through the callback. startResolutionForResult is the only one that
 * starts a screen, and that screen's result comes back through the activity's onActivityResult
 * instead of a callback.
 */
package com.obsalia.library.purchase.huawei;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

/**
 * Calls the HMS IAP client and hands each task's outcome to the callback. Owned purchases are those
 * of consumables (price type 0), the only type HuaweiPurchaseManager sells.
 */
public class HuaweiPurchaseHelper {
    public static void isEnvReady(IapClient client, IapApiCallback<IsEnvReadyResult> callback) {
        handOn(client.isEnvReady(), callback);
    }

    /**
     * type is the HMS price type, passed unchanged into the request, as in createPurchaseIntent.
     */
    public static void obtainProductInfo(IapClient client, List<String> productIds, int type, IapApiCallback<ProductInfoResult> callback) {
        ProductInfoReq request = new ProductInfoReq();
        request.setPriceType(type);
        request.setProductIds(productIds);
        handOn(client.obtainProductInfo(request), callback);
    }

    public static void createPurchaseIntent(IapClient client, String productId, int type, IapApiCallback<PurchaseIntentResult> callback) {
        PurchaseIntentReq request = new PurchaseIntentReq();
        request.setProductId(productId);
        request.setPriceType(type);
        handOn(client.createPurchaseIntent(request), callback);
    }

    /**
     * The price type is fixed at 0, so owned purchases of any other type are never asked for.
     */
    public static void obtainOwnedPurchases(IapClient client, IapApiCallback<OwnedPurchasesResult> callback) {
        OwnedPurchasesReq request = new OwnedPurchasesReq();
        request.setPriceType(0);
        handOn(client.obtainOwnedPurchases(request), callback);
    }

    /**
     * The purchase token selects which owned purchase the store consumes.
     */
    public static void consume(IapClient client, String purchaseToken, IapApiCallback<ConsumeOwnedPurchaseResult> callback) {
        ConsumeOwnedPurchaseReq request = new ConsumeOwnedPurchaseReq();
        request.setPurchaseToken(purchaseToken);
        handOn(client.consumeOwnedPurchase(request), callback);
    }

    /**
     * Starts the screen that the status carries (sign-in, purchase), whose result returns to the
     * activity's onActivityResult with requestCode. A status without one is only logged.
     */
    public static void startResolutionForResult(Activity activity, Status status, int requestCode) {
        try {
            // requestCode must be one the activity routes, such as
            // DreamUnityPlayerActivity.HUAWEI_PURCHASE_REQUEST, or the result reaches no manager.
            status.startResolutionForResult(activity, requestCode);
        } catch (IntentSender.SendIntentException e) {
            // A failed start is only logged, so no result then comes back through
            // onActivityResult.
            Log.d(HuaweiPurchaseHelper.class.getName(), "startResolutionForResult failed: " + e.getMessage());
        }
    }

    /**
     * Registers both listeners on the task, and whichever fires forwards its value unchanged;
     * since a task ends either way, the callback gets one of onSuccess or onFail.
     */
    private static <T> void handOn(Task<T> task, final IapApiCallback<T> callback) {
        task.addOnSuccessListener(new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.onFail(e);
            }
        });
    }
}
