package com.obsalia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void handsOffToUnityActivityOnTimeoutWithActionDataAndExtras() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/42")).putExtra("payload", "p1");
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = controller.get();
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DreamUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("game://open/42", next.getDataString());
        assertEquals("p1", next.getStringExtra("payload"));
        assertTrue(splash.isFinishing());
    }
}
