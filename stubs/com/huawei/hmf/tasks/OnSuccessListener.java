// Stand-in for Huawei's hmf tasks (com.huawei.hmf.tasks.OnSuccessListener), which is not served here.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
