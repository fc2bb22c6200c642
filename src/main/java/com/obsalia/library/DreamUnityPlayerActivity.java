package com.obsalia.library;

import android.content.Intent;

import com.obsalia.library.onetaplogin.GoogleOneTapLoginManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity activity. Screens that the plug-in starts for a result return here, and each
 * result is handed on to the manager that started that screen.
 */
public class DreamUnityPlayerActivity extends UnityPlayerActivity {
    /** Request code of Google's sign-in screen, started by GoogleOneTapLoginManager.loginSignUpStyle. */
    static final int GOOGLE_SIGN_IN_REQUEST = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            GoogleOneTapLoginManager.handleLoginResultSignup(data);
        }
    }
}
