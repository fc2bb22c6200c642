/*
 * Obtains an HMS Safety Detect SysIntegrity result for a caller-supplied nonce and reports it
 * through a DeviceIntegrityListener. The app id is read once from manifest meta-data at
 * construction. requestToken then checks the app id, decodes the nonce and checks its length,
 * builds a PS256 request and hands the asynchronous response to the listener. The outcomes
 * reported are APP_ID_MISSING, INVALID_NONCE, EMPTY_RESULT, REQUEST_FAILED, or success with the
 * result string.
 */
package com.obsalia.library.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;
import com.huawei.hms.support.api.safetydetect.SafetyDetect;
import com.huawei.hms.support.api.safetydetect.SafetyDetectClient;
import com.huawei.hms.support.api.safetydetect.SafetyDetectStatusCodes;

public class SysIntegrityProvider {
    private static final String APP_ID_META_DATA_KEY = "com.huawei.hms.client.appid";
    private static final String APP_ID_PREFIX = "appid=";
    private static final String SIGNATURE_ALGORITHM = "PS256";
    private static final int MIN_NONCE_LENGTH = 16;
    private static final int MAX_NONCE_LENGTH = 66;
    private final SafetyDetectClient safetyDetectClient;
    private final String appId;

    public SysIntegrityProvider(Context context) {
        Context applicationContext = context.getApplicationContext();
        safetyDetectClient = SafetyDetect.getClient(applicationContext);
        appId = readAppId(applicationContext);
    }

    /**
     * Unlike the Play provider, this length limit applies to the decoded bytes, 16..66. Example: a
     * 24-character Base64 string decodes to 18 bytes and passes, while a 16-character one decodes
     * to 12 bytes and is rejected. Null, empty or malformed input yields null.
     */
    private static byte[] decodeNonce(String nonce) {
        if (nonce == null || nonce.isEmpty()) return null;
        try {
            byte[] nonceBytes = Base64.decode(nonce, Base64.DEFAULT);
            return nonceBytes.length < MIN_NONCE_LENGTH || nonceBytes.length > MAX_NONCE_LENGTH ? null : nonceBytes;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * ApiException failures are reported as statusCode:statusName:message so the SafetyDetect
     * status survives into the error text; other failures use the shared class-and-message format.
     */
    private static String describe(Exception error) {
        if (error instanceof ApiException) {
            int statusCode = ((ApiException) error).getStatusCode();
            return statusCode + ":" + SafetyDetectStatusCodes.getStatusCodeString(statusCode) + ":" + error.getMessage();
        }

        return PlayIntegrityProvider.describe(error);
    }

    /**
     * Reads the app id meta-data through String.valueOf because the value may be stored as a
     * non-string. An "appid=" prefix is stripped, and missing meta-data, an empty id or an unknown
     * package all give null.
     */
    private static String readAppId(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );

            Bundle metaData = applicationInfo.metaData;
            if (metaData == null) return null;

            Object value = metaData.get(APP_ID_META_DATA_KEY);
            if (value == null) return null;

            String appId = String.valueOf(value);
            if (appId.startsWith(APP_ID_PREFIX)) appId = appId.substring(APP_ID_PREFIX.length());
            return appId.isEmpty() ? null : appId;
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    public void requestToken(final String nonce, final DeviceIntegrityListener listener) {
        // A null app id from construction fails every request here, before any call is made.
        if (appId == null) {
            listener.onResult(DeviceIntegrityResult.failure(nonce, "APP_ID_MISSING"));
            return;
        }

        byte[] nonceBytes = decodeNonce(nonce);
        if (nonceBytes == null) {
            listener.onResult(DeviceIntegrityResult.failure(nonce, "INVALID_NONCE"));
            return;
        }

        SysIntegrityRequest request = new SysIntegrityRequest();
        request.setAppId(appId);
        request.setNonce(nonceBytes);
        request.setAlg(SIGNATURE_ALGORITHM);

        safetyDetectClient.sysIntegrity(request)
                .addOnSuccessListener(new OnSuccessListener<SysIntegrityResp>() {
                    @Override
                    public void onSuccess(SysIntegrityResp response) {
                        String result = response.getResult();
                        // A response without a result string counts as a failure, not as a success
                        // with an empty token.
                        if (result == null || result.isEmpty()) {
                            listener.onResult(DeviceIntegrityResult.failure(nonce, "EMPTY_RESULT"));
                            return;
                        }

                        listener.onResult(DeviceIntegrityResult.success(nonce, result));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception error) {
                        listener.onResult(DeviceIntegrityResult.failure(
                                nonce,
                                "REQUEST_FAILED:" + describe(error)
                        ));
                    }
                });
    }
}
