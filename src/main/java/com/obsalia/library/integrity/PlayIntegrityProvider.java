/*
 * Requests a Play Integrity token for a caller-supplied nonce and reports the outcome through a
 * DeviceIntegrityListener. The nonce arrives as standard Base64 and is re-encoded to the URL-safe
 * form the request takes, with a length check. Invalid input fails at once with INVALID_NONCE;
 * otherwise the asynchronous task's success or failure listener delivers the token or a
 * REQUEST_FAILED description. The cloud project number is fixed at construction by the isDev flag.
 */
package com.obsalia.library.integrity;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

public class PlayIntegrityProvider {
    private static final int MIN_NONCE_LENGTH = 16;
    private static final int MAX_NONCE_LENGTH = 500;
    private static final long PROD_CLOUD_PROJECT_NUMBER = 683237631686L;
    private static final long DEV_CLOUD_PROJECT_NUMBER = 316750529358L;
    private final IntegrityManager integrityManager;
    private final long cloudProjectNumber;

    public PlayIntegrityProvider(Context context, boolean isDev) {
        integrityManager = IntegrityManagerFactory.create(context.getApplicationContext());
        cloudProjectNumber = isDev ? DEV_CLOUD_PROJECT_NUMBER : PROD_CLOUD_PROJECT_NUMBER;
    }

    /**
     * Decodes standard Base64, re-encodes it URL-safe without line breaks, and requires the
     * encoded length to fall within 16..500 characters. Example: 12 bytes encode to 16 characters
     * and pass, while 9 bytes encode to 12 and are rejected. Null, empty or undecodable input
     * returns null.
     */
    private static String createUrlSafeNonce(String nonce) {
        if (nonce == null || nonce.isEmpty()) return null;
        try {
            byte[] nonceBytes = Base64.decode(nonce, Base64.DEFAULT);
            String safeNonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP);
            return safeNonce.length() < MIN_NONCE_LENGTH || safeNonce.length() > MAX_NONCE_LENGTH ? null : safeNonce;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Returns the simple class name plus the message, e.g. "TimeoutException:msg", or just the
     * class name when the message is null; SysIntegrityProvider reuses it.
     */
    public static String describe(Throwable error) {
        String message = error.getMessage();
        String type = error.getClass().getSimpleName();
        return message != null ? type + ":" + message : type;
    }

    public void requestToken(final String nonce, final DeviceIntegrityListener listener) {
        String safeNonce = createUrlSafeNonce(nonce);
        if (safeNonce == null) {
            // Results carry the caller's original nonce, not the URL-safe copy sent to the
            // service.
            listener.onResult(DeviceIntegrityResult.failure(nonce, "INVALID_NONCE"));
            return;
        }

        IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                .setNonce(safeNonce)
                .setCloudProjectNumber(cloudProjectNumber)
                .build();

        integrityManager.requestIntegrityToken(request)
                .addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                    @Override
                    public void onSuccess(IntegrityTokenResponse response) {
                        listener.onResult(DeviceIntegrityResult.success(nonce, response.token()));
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
