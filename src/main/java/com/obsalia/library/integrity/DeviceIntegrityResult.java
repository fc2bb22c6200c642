/*
 * Immutable outcome of one integrity request, built through the success and failure factories. The
 * constructor turns null fields into empty strings, so toString always has values to write as
 * JSON: success, nonce, an always-empty keyId, the token under attestation, and error.
 */
package com.obsalia.library.integrity;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIntegrityResult {
    private final boolean success;
    private final String nonce;
    private final String token;
    private final String error;

    private DeviceIntegrityResult(boolean success, String nonce, String token, String error) {
        this.success = success;
        this.nonce = nonce == null ? "" : nonce;
        this.token = token == null ? "" : token;
        this.error = error == null ? "" : error;
    }

    public static DeviceIntegrityResult success(String nonce, String token) {
        return new DeviceIntegrityResult(true, nonce, token, "");
    }

    public static DeviceIntegrityResult failure(String nonce, String error) {
        return new DeviceIntegrityResult(false, nonce, "", error);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            json.put("nonce", nonce);
            json.put("keyId", "");
            json.put("attestation", token);
            json.put("error", error);
        } catch (JSONException e) {
            // If building the JSON throws, a fixed failure JSON is returned so callers still get
            // parseable text.
            return "{\"success\":false,\"error\":\"RESULT_SERIALIZATION_FAILED\"}";
        }

        return json.toString();
    }
}
