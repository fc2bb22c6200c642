/*
 * Fetches the Huawei HMS push token and hands it to the bridge. The work runs on a new background
 * thread because getToken blocks. The app id comes from the manifest meta-data key
 * com.huawei.hms.client.appid. The bridge callback fires on that background thread, not the
 * caller's.
 */
package com.obsalia.library.notifications;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.obsalia.library.NativeLibraryBridge;
import com.huawei.hms.aaid.HmsInstanceId;

public class HuaweiHmsNotificationService {
    public static void getToken(final Activity activity, final NativeLibraryBridge bridge)
    {
        new Thread(new Runnable(){
            public void run() {
                try
                {
                    // If the meta-data bundle is absent, this throws, and the catch sends the
                    // exception message, which may be null, through the same callback as a token.
                    final String appId = activity.getPackageManager()
                            .getApplicationInfo(
                                    activity.getPackageName(),
                                    PackageManager.GET_META_DATA)
                            .metaData
                            .getString("com.huawei.hms.client.appid");

                    String token = HmsInstanceId.getInstance(activity).getToken(appId, "HCM");
                    bridge.onHmsPushTokenReceived(token);
                }
                catch (Exception e)
                {
                    // The error message is passed back in place of the token.
                    bridge.onHmsPushTokenReceived(e.getMessage());
                }
            }
        }).start();
    }
}
