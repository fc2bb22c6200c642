/*
 * Called once per HMS task, with either its result or its exception.
 */
package com.obsalia.library.purchase.huawei;

/**
 * Receives the outcome of one HMS IAP call made through HuaweiPurchaseHelper.
 */
public interface IapApiCallback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}
