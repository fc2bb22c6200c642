/*
 * Looks up the app's most recent process exit in the system's exit history and returns either its
 * reason code (as a string) or its timestamp. Each method runs its own query, so two calls can see
 * different records. Both return -1 (as "-1" or -1L) in three cases: below Android 11 (R), when
 * the history is empty, or when any exception is thrown.
 */
package com.obsalia.library.metric;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class MetricManager {
    public static String getLastExitReason(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        String ret = "-1";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<ApplicationExitInfo> historicalProcessExitReasons =
                        am.getHistoricalProcessExitReasons(null, 0, 0);
                if (historicalProcessExitReasons.size() > 0) {
                    // The reason is one of the ApplicationExitInfo REASON_* ints, turned into its
                    // decimal text.
                    ret = Integer.toString(historicalProcessExitReasons.get(0).getReason());
                }
            }
        } catch (Exception ignored) {
        }

        return ret;
    }

    public static long getLastExitTime(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        long ret = -1;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<ApplicationExitInfo> historicalProcessExitReasons =
                        am.getHistoricalProcessExitReasons(null, 0, 0);
                if (historicalProcessExitReasons.size() > 0) {
                    ret = historicalProcessExitReasons.get(0).getTimestamp();
                }
            }
        } catch (Exception ignored) {
        }

        return ret;
    }
}
