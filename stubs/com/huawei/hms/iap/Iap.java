// Stand-in for HMS Core's IAP entry point (com.huawei.hms.iap.Iap), which is not served here: one
// client for each activity, so that a test can give that client's store products and owned purchases
// before the code under test gets it.
package com.huawei.hms.iap;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public class Iap {
    private static final Map<Activity, IapClient> clients = new WeakHashMap<>();

    public static synchronized IapClient getIapClient(Activity activity) {
        IapClient client = clients.get(activity);
        if (client == null) {
            client = new IapClient();
            clients.put(activity, client);
        }
        return client;
    }
}
