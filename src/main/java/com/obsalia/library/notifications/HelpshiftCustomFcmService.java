/*
 * Receives Firebase Cloud Messaging pushes and routes them by the "origin" data field.
 * Helpshift-origin messages go to the Unity object HelpshiftProxy as an in-game notice when the
 * app is in the foreground, and to the Helpshift SDK otherwise. Other messages get Firebase's
 * default handling only in the background; in the foreground they are dropped.
 */
package com.obsalia.library.notifications;

import android.app.ActivityManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

public class HelpshiftCustomFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> pushData = remoteMessage.getData();
        String origin = pushData.get("origin");
        if (origin != null && origin.equals("helpshift")) {
            handleHelpshiftPush(pushData);
        } else if(!isForeground(this))
        {
            super.onMessageReceived(remoteMessage);
        }
    }

    private void handleHelpshiftPush(Map<String, String> pushData) {
        if (isForeground(this)) {
            // The Unity message carries an empty string; the push data is not forwarded in the
            // foreground case.
            UnityPlayer.UnitySendMessage("HelpshiftProxy", "didReceiveInGamePushNotification", "");
        } else {
            HelpshiftUnity.handlePush(this, pushData);
        }
    }

    private static boolean isForeground(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(1);
            // Foreground means the top task's top activity has a package name containing
            // "com.obsalia". An empty task list throws IndexOutOfBoundsException and counts as
            // background. Any other exception, such as a null topActivity, counts as foreground.
            return (taskList.get(0).topActivity.getPackageName().contains("com.obsalia"));
        } catch (IndexOutOfBoundsException e) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

}
