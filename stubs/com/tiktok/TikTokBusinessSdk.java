// Stand-in for the TikTok Business SDK (an ad and analytics service, not served): it keeps and logs
// the configuration, the identified user and the events that it is given, and sends nothing.
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TikTokBusinessSdk {
    private static final String TAG = "TikTokBusinessSdk";
    private static final List<TTBaseEvent> trackedEvents = new ArrayList<>();
    private static TTConfig config;
    private static String userId;

    public enum LogLevel { NONE, INFO, WARN, DEBUG }

    public static class TTConfig {
        private final Context context;
        private final String appSecret;
        private String appId;
        private String ttAppId;
        private boolean autoIapTrack = true;
        private boolean debugMode;
        private LogLevel logLevel = LogLevel.NONE;

        public TTConfig(Context context, String appSecret) {
            this.context = context;
            this.appSecret = appSecret;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig disableAutoIapTrack() {
            autoIapTrack = false;
            return this;
        }

        public TTConfig openDebugMode() {
            debugMode = true;
            return this;
        }

        public TTConfig setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        @Override
        public String toString() {
            return "TTConfig{appId=" + appId + ", ttAppId=" + ttAppId + ", secretSet=" + (appSecret != null)
                    + ", autoIapTrack=" + autoIapTrack + ", debugMode=" + debugMode + ", logLevel=" + logLevel
                    + ", package=" + context.getPackageName() + "}";
        }
    }

    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
        Log.i(TAG, "initializeSdk " + ttConfig);
    }

    /**
     * The real SDK also records the user name, phone number and email it is given, while this stub
     * keeps only externalId and drops the rest.
     */
    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        userId = externalId;
        Log.i(TAG, "identify " + externalId);
    }

    /**
     * The real SDK queues the event and sends it to TikTok, while this stub only appends it to
     * trackedEvents and logs it.
     */
    public static void trackTTEvent(TTBaseEvent event) {
        trackedEvents.add(event);
        Log.i(TAG, "trackTTEvent " + event);
    }

    public static TTConfig getConfig() {
        return config;
    }

    public static String getUserId() {
        return userId;
    }

    public static List<TTBaseEvent> getTrackedEvents() {
        return Collections.unmodifiableList(trackedEvents);
    }
}
