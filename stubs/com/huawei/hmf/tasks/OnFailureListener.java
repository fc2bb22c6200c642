// Stand-in for Huawei's hmf tasks (com.huawei.hmf.tasks.OnFailureListener), which is not served here.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
