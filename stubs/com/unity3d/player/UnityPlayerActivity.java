// Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt here): an
// activity that makes itself Unity's current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's, this starts no player or engine.
        UnityPlayer.currentActivity = this;
    }
}
