/*
 * Routes results of screens started for a result to the manager that owns them: code 1 goes to
 * Google sign-in and code 4002 to the Huawei purchase manager. Any other code is seen only by
 * UnityPlayerActivity.
 */
package com.obsalia.library;

import android.content.Intent;

import com.obsalia.library.onetaplogin.GoogleOneTapLoginManager;
import com.obsalia.library.purchase.huawei.HuaweiPurchaseManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity activity. Screens that the plug-in starts for a result return here, and each
 * result is handed on to the manager that started that screen.
 */
public class DreamUnityPlayerActivity extends UnityPlayerActivity {
    /** Request code of Google's sign-in screen, started by GoogleOneTapLoginManager.loginSignUpStyle. */
    public static final int GOOGLE_SIGN_IN_REQUEST = 1;
    /** Request code of Huawei's purchase screen, started by HuaweiPurchaseManager.purchase. */
    static final int HUAWEI_PURCHASE_REQUEST = 4002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so UnityPlayerActivity sees every result, including the two routed
        // below.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            GoogleOneTapLoginManager.handleLoginResultSignup(data);
        }
        if (requestCode == HUAWEI_PURCHASE_REQUEST) {
            // The Huawei result goes to the static HuaweiPurchaseManager.initialized, which must
            // be set before this code arrives. Its billingClient parses the returned intent, and
            // onPurchasesUpdated takes the parsed info.
            HuaweiPurchaseManager manager = HuaweiPurchaseManager.initialized;
            manager.onPurchasesUpdated(manager.billingClient.parsePurchaseResultInfoFromIntent(data));
        }
    }
}
