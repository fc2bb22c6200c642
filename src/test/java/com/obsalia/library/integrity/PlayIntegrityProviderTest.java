/*
 * Checks PlayIntegrityProvider's answer for each nonce by parsing the result's toString as JSON
 * with success, nonce, attestation and error. Invalid nonces are answered before requestToken
 * returns. Valid ones go to the Play library and are answered on the main looper, so those tests
 * idle it before reading results. One test swaps the provider's integrityManager for a mock to get
 * a token back.
 */
package com.obsalia.library.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityProviderTest {
    /**
     * Collects results in arrival order; each test reads or drains it.
     */
    private final List<JSONObject> results = new ArrayList<>();

    private void request(String nonce) {
        new PlayIntegrityProvider(RuntimeEnvironment.getApplication(), false)
                .requestToken(nonce, result -> results.add(toJson(result)));
    }

    private static JSONObject toJson(DeviceIntegrityResult result) {
        try {
            // A result whose toString is not valid JSON fails the test instead of being skipped.
            return new JSONObject(result.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String nonceOfBytes(int count) {
        // Base64 writes 4 chars per 3 bytes with padding, so n bytes give 4 × ceil(n/3) chars: 9 →
        // 12, 10 → 16, 375 → 500, 376 → 504.
        return Base64.encodeToString(new byte[count], Base64.NO_WRAP);
    }

    @Test
    public void validNonceGetsThePlayLibrarysFailureWithoutPlayStore() throws Exception {
        // 16 chars that hold + and /, so the URL-safe form differs from what the caller sent.
        String nonce = "ab+/cd+/ef+/gh+/";
        request(nonce);
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        JSONObject result = results.get(0);
        assertEquals(false, result.getBoolean("success"));
        // The result echoes the nonce as the caller sent it, not its URL-safe form.
        assertEquals(nonce, result.getString("nonce"));
        assertEquals("", result.getString("attestation"));
        assertTrue(result.getString("error"), result.getString("error").startsWith("REQUEST_FAILED:IntegrityServiceException:-2: "));
    }

    @Test
    public void validNonceGetsTheTokenThatPlayAnswers() throws Exception {
        // Plays the Play Store inside this test only: it answers the URL-safe nonce with a token.
        IntegrityManager store = mock(IntegrityManager.class);
        IntegrityTokenResponse response = mock(IntegrityTokenResponse.class);
        when(response.token()).thenReturn("test-integrity-token");
        // The mock answers only a request equal to this one, with + and / turned into - and _. Any
        // other request gets Mockito's default null, so a success here also shows that the
        // provider built exactly this request.
        when(store.requestIntegrityToken(IntegrityTokenRequest.builder()
                .setNonce("ab-_cd-_ef-_gh-_").setCloudProjectNumber(683237631686L).build()))
                .thenReturn(Tasks.forResult(response));
        PlayIntegrityProvider provider = new PlayIntegrityProvider(RuntimeEnvironment.getApplication(), false);
        // The integrityManager field is replaced after construction, so the mock gets the call
        // instead of the Play library.
        Field field = PlayIntegrityProvider.class.getDeclaredField("integrityManager");
        field.setAccessible(true);
        field.set(provider, store);

        String nonce = "ab+/cd+/ef+/gh+/";
        provider.requestToken(nonce, result -> results.add(toJson(result)));
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        JSONObject result = results.get(0);
        assertEquals(true, result.getBoolean("success"));
        assertEquals(nonce, result.getString("nonce"));
        assertEquals("test-integrity-token", result.getString("attestation"));
    }

    @Test
    public void nonceMustEncodeTo16To500Chars() throws Exception {
        // null, empty, non-Base64, 12 chars and 504 chars all fall outside the 16 to 500 char
        // range.
        String[] invalid = {null, "", "not base64!", nonceOfBytes(9), nonceOfBytes(376)};
        for (String nonce : invalid) {
            request(nonce);
            // remove(0) right after request needs the answer to have arrived without idling the
            // looper; a null nonce comes back as an empty string.
            JSONObject result = results.remove(0);
            assertEquals("INVALID_NONCE", result.getString("error"));
            assertEquals(nonce == null ? "" : nonce, result.getString("nonce"));
        }

        // 16 and 500 chars, the two ends of the range, pass the check and reach the Play library,
        // which fails without a Play Store.
        request(nonceOfBytes(10));
        request(nonceOfBytes(375));
        ShadowLooper.idleMainLooper();
        assertEquals(2, results.size());
        for (JSONObject result : results) assertTrue(result.getString("error").startsWith("REQUEST_FAILED:"));
    }
}
