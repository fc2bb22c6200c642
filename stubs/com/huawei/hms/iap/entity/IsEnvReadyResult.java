// Stand-in for HMS Core's com.huawei.hms.iap.entity.IsEnvReadyResult, which is not served here: the
// answer that the IAP environment is ready (the code reads nothing from it).
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
