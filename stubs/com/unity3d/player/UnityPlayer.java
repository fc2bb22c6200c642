// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it holds the
// current activity and logs the messages that the plug-in sends to Unity's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unity runs the named script method; this only logs.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
