/*
 * Checks how MetricManager reads the last process exit from the exit records held by the
 * ActivityManager shadow. The reason comes back as its decimal string and the time in
 * milliseconds, and when no record exists the results are "-1" and -1.
 */
package com.obsalia.library.metric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.obsalia.library.DreamUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MetricManagerTest {
    private final Activity activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();

    /**
     * Adds one exit record to the activity's ActivityManager shadow.
     */
    private void recordExit(int reason, long timestamp) {
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp).build());
    }

    @Test
    public void reportsTheNewestRecordedExit() {
        recordExit(ApplicationExitInfo.REASON_CRASH, 1_700_000_000_000L);
        // The low-memory exit is both added last and given the later timestamp, so this test
        // cannot tell newest-by-order from newest-by-time.
        recordExit(ApplicationExitInfo.REASON_LOW_MEMORY, 1_700_000_500_000L);
        assertEquals(Integer.toString(ApplicationExitInfo.REASON_LOW_MEMORY), MetricManager.getLastExitReason(activity));
        assertEquals(1_700_000_500_000L, MetricManager.getLastExitTime(activity));
    }

    @Test
    public void noRecordedExitGivesMinusOne() {
        assertEquals("-1", MetricManager.getLastExitReason(activity));
        assertEquals(-1L, MetricManager.getLastExitTime(activity));
    }
}
