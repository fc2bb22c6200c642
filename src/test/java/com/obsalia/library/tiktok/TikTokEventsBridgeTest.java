/*
 * Checks TikTokEventsBridge's static calls against the settings and events that TikTokBusinessSdk
 * records. One test initializes with an activity built first, then identifies a user and tracks a
 * level and a purchase, reading back the last tracked event each time. Another shows initialize
 * refusing when UnityPlayer.currentActivity is null, and the last shows how currency codes that
 * match no Currency constant are passed on.
 */
package com.obsalia.library.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obsalia.library.DreamUnityPlayerActivity;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TikTokEventsBridgeTest {
    /**
     * Reads the most recent event only: with none tracked, get(-1) throws, and a wrong name fails
     * before the properties are returned.
     */
    private static Map<String, Object> lastEvent(String expectedName) {
        List<TTBaseEvent> events = TikTokBusinessSdk.getTrackedEvents();
        TTBaseEvent event = events.get(events.size() - 1);
        assertEquals(expectedName, event.getEventName());
        return event.getProperties();
    }

    @Test
    public void initializesIdentifiesAndTracksEvents() {
        // Built first because initialize returns false without a Unity activity, as the second
        // test shows.
        Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup();
        assertTrue(TikTokEventsBridge.initialize("com.obsalia.game", "7000001", "secret", true));
        // The fourth argument true shows as debugMode=true with logLevel=DEBUG; the secret itself
        // is not printed, only secretSet=true, and automatic IAP tracking is off. The config text
        // is the failure message.
        assertTrue(TikTokBusinessSdk.getConfig().toString(), TikTokBusinessSdk.getConfig().toString().contains(
                "appId=com.obsalia.game, ttAppId=7000001, secretSet=true, autoIapTrack=false, debugMode=true, logLevel=DEBUG"));

        TikTokEventsBridge.identify("player-42");
        assertEquals("player-42", TikTokBusinessSdk.getUserId());

        // Stored as the Integer 7 under level_number.
        TikTokEventsBridge.trackAchieveLevel(7);
        assertEquals(7, lastEvent("ACHIEVE_LEVEL").get("level_number"));

        // A single item expands into value, content_id, content_type product and one contents
        // entry with quantity 1; comparing toString also fixes the key order.
        TikTokEventsBridge.trackPurchase("EUR", 4.99, "gems_100");
        assertEquals("{value=4.99, content_id=gems_100, content_type=product,"
                + " contents=[{content_id=gems_100, price=4.99, quantity=1}], currency=EUR}", lastEvent("PURCHASE").toString());
        // A recognised code becomes the Currency enum constant itself, not a string.
        assertSame(TTContentsEventConstants.Currency.EUR, lastEvent("PURCHASE").get("currency"));
    }

    @Test
    public void initializeFailsWithoutUnityActivity() {
        // With no activity, initialize must return false and leave the very same config object in
        // place.
        UnityPlayer.currentActivity = null;
        TikTokBusinessSdk.TTConfig before = TikTokBusinessSdk.getConfig();
        assertFalse(TikTokEventsBridge.initialize("com.obsalia.game", "7000001", "secret", false));
        assertSame(before, TikTokBusinessSdk.getConfig());
    }

    @Test
    public void unknownOrMissingCurrencyCodeBecomesPlainProperty() {
        // usd as written matches no Currency constant, so it is passed on unchanged as a string.
        TikTokEventsBridge.trackCheckout("usd", 1.5, "starter_pack");
        assertEquals("usd", lastEvent("CHECKOUT").get("currency"));

        // A null code still adds the currency key, with a null value.
        TikTokEventsBridge.trackCheckout(null, 1.5, "starter_pack");
        Map<String, Object> properties = lastEvent("CHECKOUT");
        assertTrue(properties.containsKey("currency"));
        assertEquals(null, properties.get("currency"));
    }
}
