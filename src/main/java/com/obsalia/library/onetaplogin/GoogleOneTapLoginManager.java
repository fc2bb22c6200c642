/*
 * Runs Google sign-in and reports the outcome to a NativeLibraryBridge kept in static fields.
 * loginSignUpStyle stores the bridge, creates a one-tap client and a GoogleApiClient that requests
 * an ID token, then launches the sign-in intent. The activity result must then be passed to
 * handleLoginResult (one-tap credential) or handleLoginResultSignup (GoogleSignInResult). All
 * state is static, so only one login is tracked at a time and the latest bridge receives every
 * callback. logout clears the stored identity.
 */
package com.obsalia.library.onetaplogin;

import android.app.Activity;
import android.content.Intent;

import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.NativeLibraryBridge;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.safedk.android.utils.Logger;

public class GoogleOneTapLoginManager {
    private static SignInClient oneTapClient;
    private static NativeLibraryBridge Bridge;
    private static GoogleApiClient googleApiClient;
    public static String username;
    public static String password;
    /**
     * Only handleLoginResult sets this to true; handleLoginResultSignup leaves it unchanged, and
     * logout sets it to false.
     */
    public static boolean loggedIn;
    public static String idToken;

    public static void startActivityForResultSafe(Activity activity, Intent intent, int requestCode)
    {
        // The marker string is logged before the null check, so it is written even when nothing is
        // launched.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent returns quietly, and the bridge gets no success or failure callback.
        if (intent == null)
            return;

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Requires loginSignUpStyle to have set oneTapClient and Bridge beforehand. Only ApiException
     * is caught. On success the bridge gets "id§token" as one string, so the receiver must split on
     * '§'.
     */
    public static void handleLoginResult(Intent intent){
        try {
            SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(intent);
            // Get the ID token from the response
            idToken = credential.getGoogleIdToken();
            username = credential.getId();
            if (idToken !=  null) {
                Bridge.onGoogleOneTapComplete(username + "§" + idToken);
                loggedIn = true;
            } else {
                Bridge.onGoogleOneTapFailed("Token is null");
            }
        } catch (ApiException e) {
            Bridge.onGoogleOneTapFailed(e.getMessage());
        }
    }

    public static void handleLoginResultSignup(Intent data) {
        // Uses the Bridge stored by loginSignUpStyle, so that call must have happened first in
        // this process.
        GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (signInResult.isSuccess()) {
            GoogleSignInAccount acct = signInResult.getSignInAccount();
            idToken = acct.getIdToken();
            // The account id becomes the username. It is joined with the token as "id§token", the
            // same shape handleLoginResult sends.
            username = acct.getId();
            if (idToken !=  null) {
                Bridge.onGoogleOneTapComplete(username + "§" + idToken);
            } else {
                Bridge.onGoogleOneTapFailed("Token or signed account is null");
            }
        } else {
            Bridge.onGoogleOneTapFailed("Result is fail");
        }
    }

    /**
     * requestIdToken needs the web client id for an ID token to be issued. The result returns to
     * the activity with request code GOOGLE_SIGN_IN_REQUEST.
     */
    public static void loginSignUpStyle(DreamUnityPlayerActivity activity, NativeLibraryBridge bridge, String webClientId)
    {
        Bridge = bridge;
        // The one-tap client is stored here only for handleLoginResult to read; the sign-in UI
        // itself is launched through the GoogleApiClient below.
        oneTapClient = Identity.getSignInClient(activity);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestIdToken(webClientId)
                .build();
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResultSafe(activity, signInIntent, DreamUnityPlayerActivity.GOOGLE_SIGN_IN_REQUEST);
    }
    public static void logout(DreamUnityPlayerActivity activity) {
        // Creating a new client here lets logout work even if no login ran. signOut is not
        // awaited, so the fields are cleared straight away.
        oneTapClient = Identity.getSignInClient(activity);
        oneTapClient.signOut();
        loggedIn = false;
        password = null;
        username = null;
        idToken = null;
    }
}
