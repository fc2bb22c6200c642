/*
 * Checks what HuaweiHmsNotificationService.getToken hands to the bridge's onHmsPushTokenReceived.
 * When the manifest meta-data holds the app id, it passes the HCM push token for that id. When the
 * entry is removed, it passes an error string through the same callback.
 */
package com.obsalia.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.huawei.hms.aaid.HmsInstanceId;
import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.NativeLibraryBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HuaweiHmsNotificationServiceTest {
    private final DreamUnityPlayerActivity activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();

    /** Runs getToken and waits for what its thread hands the bridge. */
    private String receivedToken() throws InterruptedException {
        // The token is stored before the latch is counted down, so the read after await sees it,
        // and await fails the test if nothing arrives within ten seconds.
        final String[] token = new String[1];
        final CountDownLatch received = new CountDownLatch(1);
        HuaweiHmsNotificationService.getToken(activity, new NativeLibraryBridge() {
            @Override public void onGoogleOneTapComplete(String result) { }
            @Override public void onGoogleOneTapFailed(String error) { }
            @Override public void onHmsPushTokenReceived(String value) {
                token[0] = value;
                received.countDown();
            }
        });
        assertTrue(received.await(10, TimeUnit.SECONDS));
        return token[0];
    }

    @Test
    public void handsTheBridgeTheHcmTokenForTheManifestAppId() throws Exception {
        // The expected token is fetched directly with the prefixed app id and the HCM scope, so
        // the service must request that same pair.
        assertEquals(HmsInstanceId.getInstance(activity).getToken("appid=100000001", "HCM"), receivedToken());
    }

    @Test
    public void handsTheBridgeTheErrorMessageWhenTheAppIdIsMissing() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.huawei.hms.client.appid");
        // The error arrives as its code and message joined by ": ".
        assertEquals("-1: The app id is missing.", receivedToken());
    }
}
