/*
 * Static entry points that forward game analytics to the TikTok Business SDK: initialize builds an
 * SDK config from the current Unity activity's application context, identify attaches a user id,
 * and the track methods send level, checkout and purchase events. Checkout and purchase share
 * buildContentsEvent to describe a single product. Every public method catches any Throwable and
 * logs it under TAG, so SDK failures never reach the caller; only initialize reports the outcome,
 * returning false on failure or when no activity is current.
 */
package com.obsalia.library.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTCheckoutEvent;
import com.tiktok.appevents.contents.TTContentParams;
import com.tiktok.appevents.contents.TTContentsEvent;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;
import com.unity3d.player.UnityPlayer;

public class TikTokEventsBridge {
    private final static String ContentType = "product";
    private final static String LevelProperty = "level_number";
    private final static String TAG = "TikTokEventsBridge";

    /**
     * Fills the given builder for one item: value becomes both the event total and the item price
     * (cast to float), with quantity 1, so 4.99 is sent as total 4.99 and price 4.99f. A currency
     * string that is not an exact constant name in TTContentsEventConstants.Currency (or is null)
     * makes valueOf throw, and the raw string is then sent as a "currency" property instead.
     */
    private static TTBaseEvent buildContentsEvent(TTContentsEvent.Builder b, String currency, double value, String productId) {
        b.setValue(value);
        b.setContentId(productId);
        b.setContentType(ContentType);

        TTContentParams contentParam = TTContentParams.newBuilder()
                .setContentId(productId)
                .setPrice((float) value)
                .setQuantity(1)
                .build();

        b.setContents(contentParam);
        try {
            b.setCurrency(TTContentsEventConstants.Currency.valueOf(currency));
        } catch (Throwable e) {
            // Unknown currency codes are passed on as a plain property
            b.addProperty("currency", currency);
        }

        return b.build();
    }

    public static void identify(String userId) {
        try {
            TikTokBusinessSdk.identify(userId, null, null, null);
        } catch (Throwable e) {
            Log.e(TAG, "identify failed", e);
        }
    }

    public static boolean initialize(
            String appId,
            String tiktokAppId,
            String appSecret,
            boolean debugBuild) {
        try {
            Context ctx = UnityPlayer.currentActivity;
            if (ctx == null)
            {
                Log.e(TAG, "initialize skipped, no current activity");
                return false;
            }
            // The config is given the application context rather than the activity instance
            // itself.
            ctx = ctx.getApplicationContext();

            // disableAutoIapTrack turns off the SDK's own in-app purchase tracking, leaving
            // purchases to trackPurchase.
            TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(ctx, appSecret)
                    .setAppId(appId)
                    .setTTAppId(tiktokAppId)
                    .disableAutoIapTrack();

            // Debug builds add SDK debug mode and DEBUG logging; other builds keep the SDK
            // defaults.
            if (debugBuild) {
                ttConfig = ttConfig.openDebugMode().setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG);
            }

            TikTokBusinessSdk.initializeSdk(ttConfig);

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "initialize failed", e);
            return false;
        }
    }

    public static void trackAchieveLevel(int levelNumber) {
        try {
            // Level completion goes out as a plain base event, with the number under the
            // level_number property.
            TikTokBusinessSdk.trackTTEvent(TTBaseEvent.newBuilder(EventName.ACHIEVE_LEVEL.toString())
                    .addProperty(LevelProperty, levelNumber)
                    .build());
        } catch (Throwable e) {
            Log.e(TAG, "trackAchieveLevel failed", e);
        }
    }

    public static void trackCheckout(String currency, double value, String productId) {
        try {
            TikTokBusinessSdk.trackTTEvent(
                    buildContentsEvent(TTCheckoutEvent.newBuilder(), currency, value, productId));

        } catch (Throwable e) {
            Log.e(TAG, "trackCheckout failed", e);
        }
    }

    public static void trackPurchase(String currency, double value, String productId) {
        try {
            TikTokBusinessSdk.trackTTEvent(
                    buildContentsEvent(TTPurchaseEvent.newBuilder(), currency, value, productId));

        } catch (Throwable e) {
            Log.e(TAG, "trackPurchase failed", e);
        }
    }
}
