// Stand-in for HMS Core's SafetyDetect entry point (com.huawei.hms.support.api.safetydetect.SafetyDetect),
// which is not served here.
package com.huawei.hms.support.api.safetydetect;

import android.content.Context;

public class SafetyDetect {
    public static SafetyDetectClient getClient(Context context) {
        return new SafetyDetectClient(context);
    }
}
