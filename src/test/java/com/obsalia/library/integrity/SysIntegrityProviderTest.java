/*
 * Tests how a base64 nonce becomes a one-shot JSON result. The app id is read from the application
 * meta-data bundle, and it goes with the decoded nonce into a PS256 sys-integrity request. The
 * answer comes back either as success, nonce and attestation fields or as an error code. Every
 * test reads the result as soon as requestToken returns, so the callback must already have fired.
 * Edits to the meta-data bundle apply to the next request.
 */
package com.obsalia.library.integrity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.safetydetect.SafetyDetect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SysIntegrityProviderTest {
    private static final String APP_ID_KEY = "com.huawei.hms.client.appid";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The result is held in a one-element array, and its toString is parsed as JSON; if the
     * callback ran later, result[0] would still be null and toString would throw.
     */
    private JSONObject request(String nonce) throws Exception {
        final DeviceIntegrityResult[] result = new DeviceIntegrityResult[1];
        new SysIntegrityProvider(app).requestToken(nonce, r -> result[0] = r);
        return new JSONObject(result[0].toString());
    }

    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /**
     * Encodes count zero bytes without line breaks, and only the decoded length matters, so 16
     * gives a 24-character nonce.
     */
    private static String nonceOfBytes(int count) {
        return Base64.encodeToString(new byte[count], Base64.NO_WRAP);
    }

    @Test
    public void requestsAPs256ResultForTheManifestAppIdWithoutItsPrefix() throws Exception {
        // Builds the expected request directly against the Safety Detect client, so the two
        // attestations can be compared as exact strings.
        SysIntegrityRequest expected = new SysIntegrityRequest();
        expected.setAppId("100000001");
        expected.setNonce(new byte[16]);
        expected.setAlg("PS256");
        final String[] expectedResult = new String[1];
        SafetyDetect.getClient(app).sysIntegrity(expected).addOnSuccessListener(r -> expectedResult[0] = r.getResult());

        JSONObject result = request(nonceOfBytes(16));
        assertEquals(true, result.getBoolean("success"));
        assertEquals(nonceOfBytes(16), result.getString("nonce"));
        assertEquals(expectedResult[0], result.getString("attestation"));

        // An app id stored without the prefix, as a number, makes the same request.
        metaData().putInt(APP_ID_KEY, 100000001);
        assertEquals(expectedResult[0], request(nonceOfBytes(16)).getString("attestation"));
    }

    @Test
    public void missingAppIdIsReportedBeforeTheNonceIsChecked() throws Exception {
        // "appid=" with nothing after it counts as missing, and that error wins over a nonce that
        // is not base64.
        metaData().putString(APP_ID_KEY, "appid=");
        assertEquals("APP_ID_MISSING", request("not base64!").getString("error"));
        metaData().remove(APP_ID_KEY);
        assertEquals("APP_ID_MISSING", request(nonceOfBytes(16)).getString("error"));
    }

    @Test
    public void nonceMustDecodeTo16To66Bytes() throws Exception {
        // Null, empty, undecodable, 15-byte and 67-byte nonces all fail, and a null nonce is
        // echoed back as an empty string.
        for (String nonce : new String[] {null, "", "not base64!", nonceOfBytes(15), nonceOfBytes(67)}) {
            JSONObject result = request(nonce);
            assertEquals("INVALID_NONCE", result.getString("error"));
            assertEquals(nonce == null ? "" : nonce, result.getString("nonce"));
        }
        // Together with the 16-byte success above, this shows both length bounds are inclusive.
        assertEquals(true, request(nonceOfBytes(66)).getBoolean("success"));
    }
}
