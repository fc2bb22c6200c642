// Stand-in for HMS Core's com.huawei.hms.support.api.safetydetect.SafetyDetectStatusCodes, which is not
// served here: names the status codes that the SafetyDetect stand-in answers with.
package com.huawei.hms.support.api.safetydetect;

public class SafetyDetectStatusCodes {
    public static final int INVALID_REQUEST = -1;

    public static String getStatusCodeString(int statusCode) {
        return statusCode == INVALID_REQUEST ? "INVALID_REQUEST" : "UNKNOWN_STATUS_CODE_" + statusCode;
    }
}
