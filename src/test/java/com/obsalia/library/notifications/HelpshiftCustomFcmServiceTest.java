/*
 * Tests how the FCM service handles data pushes whose origin is "helpshift". When the game's
 * player activity is on top, it sends a Unity message, which shows up here as a log line under the
 * UnityPlayer tag. Otherwise it posts a notification built from the title and message fields. The
 * foreground check reads the top activity of the running tasks in the ActivityManager shadow, and
 * other origins produce neither a notification nor a Unity message.
 */
package com.obsalia.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftCustomFcmServiceTest {
    private final HelpshiftCustomFcmService service = Robolectric.setupService(HelpshiftCustomFcmService.class);
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Replaces the whole running-task list with one task, so each call alone decides what the next
     * push treats as foreground.
     */
    private void setTopActivity(ComponentName topActivity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = topActivity;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * Every push carries the same title and message, so only the origin and the task list change
     * between cases.
     */
    private void receive(String origin) {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("origin", origin).addData("title", "Support").addData("message", "An agent replied").build());
    }

    private int unityMessages() {
        return ShadowLog.getLogsForTag("UnityPlayer").size();
    }

    @Test
    public void helpshiftPushInForegroundTellsUnity() {
        // The top activity is DreamUnityPlayerActivity, which counts as foreground.
        setTopActivity(new ComponentName("com.obsalia.library", "com.obsalia.library.DreamUnityPlayerActivity"));
        receive("helpshift");
        assertEquals("UnitySendMessage HelpshiftProxy.didReceiveInGamePushNotification()",
                ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        // A top task without an activity makes the check throw, which counts as foreground.
        setTopActivity(null);
        receive("helpshift");
        assertEquals(2, unityMessages());
        // Neither foreground case posts a notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void helpshiftPushInBackgroundPostsNotificationAndOtherPushesAreLeftToFirebase() {
        setTopActivity(new ComponentName("com.example.other", "com.example.other.MainActivity"));
        receive("helpshift");
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Support", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("An agent replied", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // No running task at all counts as background too.
        manager.cancelAll();
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        receive("helpshift");
        assertEquals(1, notifications.size());

        manager.cancelAll();
        // The task list is still empty, which is a background case, yet a non-helpshift origin
        // posts nothing and sends nothing to Unity.
        receive("marketing");
        assertEquals(0, notifications.size());
        assertEquals(0, unityMessages());
    }
}
