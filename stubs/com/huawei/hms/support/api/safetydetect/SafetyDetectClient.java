// Stand-in for HMS Core's SafetyDetect client (com.huawei.hms.support.api.safetydetect.SafetyDetectClient),
// which is not served here. sysIntegrity answers with an unsigned JWS (header.payload. with an empty
// signature) computed from the request: the algorithm in the header; the nonce (Base64), the app id
// and the package name in the payload, with basicIntegrity false, since this stand-in checks no device.
// A request without app id or nonce fails with an ApiException (INVALID_REQUEST).
package com.huawei.hms.support.api.safetydetect;

import android.content.Context;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SafetyDetectClient {
    private static final int JWS_BASE64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private final Context context;

    SafetyDetectClient(Context context) {
        this.context = context;
    }

    /**
     * Huawei's service returns a JWS signed by its own servers that reports the device's real
     * integrity, while this stub builds the answer on the device, so its signature part is always
     * empty.
     */
    public Task<SysIntegrityResp> sysIntegrity(SysIntegrityRequest request) {
        if (request.getAppId() == null || request.getNonce() == null) {
            Status status = new Status(SafetyDetectStatusCodes.INVALID_REQUEST, "The app id and the nonce are required.", null);
            return Task.forException(new ApiException(status));
        }

        try {
            JSONObject header = new JSONObject().put("alg", request.getAlg());
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(request.getNonce(), Base64.NO_WRAP))
                    .put("appId", request.getAppId())
                    .put("apkPackageName", context.getPackageName())
                    .put("basicIntegrity", false);
            return Task.forResult(new SysIntegrityResp(encode(header) + "." + encode(payload) + "."));
        } catch (JSONException e) {
            return Task.forException(e);
        }
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), JWS_BASE64);
    }
}
