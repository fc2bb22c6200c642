/*
 * Tests Google sign-in through GoogleOneTapLoginManager. loginSignUpStyle starts the sign-in
 * screen for a result, the activity's result is handed back, and the outcome reaches the
 * NativeLibraryBridge as a complete or failed callback. The manager keeps its login state and
 * one-tap client in static fields, so a test that depends on them sets them first. logout clears
 * those fields through work posted to the main looper.
 */
package com.obsalia.library.onetaplogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.NativeLibraryBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleOneTapLoginManagerTest {
    /**
     * Each bridge callback is recorded in arrival order with a prefix naming it, so one list can
     * check both successes and failures.
     */
    private final List<String> received = new ArrayList<>();
    private final NativeLibraryBridge bridge = new NativeLibraryBridge() {
        @Override public void onGoogleOneTapComplete(String result) { received.add("complete:" + result); }
        @Override public void onGoogleOneTapFailed(String error) { received.add("failed:" + error); }
        @Override public void onHmsPushTokenReceived(String token) { received.add("token:" + token); }
    };

    /** Starts the sign-in and plays the sign-in screen's part by returning its result. */
    private void signIn(String id, String idToken, int resultCode, boolean withResult) {
        DreamUnityPlayerActivity activity = Robolectric.setupActivity(DreamUnityPlayerActivity.class);
        GoogleOneTapLoginManager.loginSignUpStyle(activity, bridge, "web-client-id.apps.googleusercontent.com");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen must start with request code 1 and the GOOGLE_SIGN_IN action, and the
        // result below is delivered for that same intent.
        assertEquals(1, started.requestCode);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
        Intent data = null;
        // Without withResult the result has no data intent, as when the screen is dismissed.
        if (withResult) {
            data = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount",
                    GoogleSignInAccount.zaa(id, idToken, null, null, null, null, null, 0L, id, new HashSet<>()));
        }
        // Delivers the result to the activity for the intent that was started, and the bridge
        // calls asserted afterwards follow from it.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void signUpSendsIdAndTokenToUnity() {
        signIn("1234", "id-token", Activity.RESULT_OK, true);
        // A success joins the account id and the id token with "§".
        assertEquals("complete:1234§id-token", received.get(0));
    }

    @Test
    public void signUpFailuresReachTheBridge() {
        signIn("1234", null, Activity.RESULT_OK, true);
        // Each call builds a new activity but both share the bridge, so the two failures land in
        // one list, in order.
        signIn(null, null, Activity.RESULT_CANCELED, false);
        assertEquals("failed:Token or signed account is null", received.get(0));
        assertEquals("failed:Result is fail", received.get(1));
    }

    @Test
    public void oneTapResultBeforeAnyLogoutReachesTheBridge() {
        // A new process: no logout has made a sign-in client yet.
        ReflectionHelpers.setStaticField(GoogleOneTapLoginManager.class, "oneTapClient", null);
        GoogleOneTapLoginManager.loginSignUpStyle(Robolectric.setupActivity(DreamUnityPlayerActivity.class), bridge,
                "web-client-id.apps.googleusercontent.com");
        GoogleOneTapLoginManager.handleLoginResult(new Intent());
        // An empty intent yields exactly one failure callback.
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("failed:"));
    }

    @Test
    public void logoutClearsTheCachedLogin() {
        GoogleOneTapLoginManager.loggedIn = true;
        GoogleOneTapLoginManager.username = "1234";
        GoogleOneTapLoginManager.password = "secret";
        GoogleOneTapLoginManager.idToken = "id-token";
        GoogleOneTapLoginManager.logout(Robolectric.setupActivity(DreamUnityPlayerActivity.class));
        // Runs the work posted by logout before the fields are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(GoogleOneTapLoginManager.loggedIn);
        assertNull(GoogleOneTapLoginManager.username);
        assertNull(GoogleOneTapLoginManager.password);
        assertNull(GoogleOneTapLoginManager.idToken);
    }
}
