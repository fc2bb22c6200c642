/*
 * Chooses which payment UI activity to launch: it starts from the caller's preferred activity or
 * the trusted-web-activity default, asks BrowserUtils which activity type the device can support,
 * and maps that type back to a Payments.Activity. convActivityToActivityType supplies the
 * preferred type for that deduction.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.mobile.ConfigWithoutIntegration.Payments;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.BrowserUtils;

public final class ActivityUtils {
    /**
     * Nested holder so the default activity is built once, on first access, by JVM class
     * initialization.
     */
    private static final class DefaultActivityHolder {
        public static final Payments.Activity INSTANCE = Payments.Activity.forTrustedWebActivity();
    }

    /**
     * Default activity (i.e., when preferred is not set)
     *
     * @note Currently set as a trusted web activity (TWA)
     */
    @NonNull
    public static Payments.Activity getDefaultActivity() {
        return DefaultActivityHolder.INSTANCE;
    }

    @Nullable
    public static ActivityType convActivityToActivityType(@NonNull Payments.Activity activity) {
        // fold takes one function per activity kind; the first branch yields null, so callers must
        // accept a null type.
        return activity.fold(
                () -> null,
                () -> ActivityType.WEB_VIEW,
                () -> ActivityType.CUSTOM_TABS,
                __ -> ActivityType.TRUSTED_WEB_ACTIVITY
        );
    }

    /**
     * Adjust the preferred activity for the optimal best effort, depending on the device capabilities.
     */
    @NonNull
    public static Payments.Activity adjustForOptimalActivity(
            @NonNull Context ctx,
            @Nullable Payments.Activity preferredActivity
    ) {
        var res = preferredActivity != null ? preferredActivity : getDefaultActivity();
        // System activities skip device deduction and are returned as chosen.
        if (res.isSystem()) {
            return res;
        }

        var prefType = convActivityToActivityType(res);
        // Preset so WEB_VIEW is the fallback whenever deduction throws.
        var bestEffortType = ActivityType.WEB_VIEW;
        try {
            bestEffortType = BrowserUtils.deduceActivityType(ctx, prefType);
        } catch (Exception ex) {
            Logger.errorD(
                    "Failed to deduce an activity type on the preferred configuration, falling back to" +
                            " `%s` (type=%s activity=%s)", bestEffortType, prefType, res
            );
        }

        switch (bestEffortType) {
            case WEB_VIEW:
                return Payments.Activity.forWebView();
            case CUSTOM_TABS:
                return Payments.Activity.forCustomTabs();
            case TRUSTED_WEB_ACTIVITY:
                // When deduction lands on TWA but the preference was something else, the default
                // TWA is returned; a preferred TWA keeps its own configuration.
                if (!res.isTrustedWebActivity()) {
                    return getDefaultActivity();
                } else {
                    return res;
                }
            default:
                return res;
        }
    }
}
