// Stand-in for the TikTok Business SDK's standard event names (the SDK is not served).
package com.tiktok.appevents.base;

public enum EventName { ACHIEVE_LEVEL, CHECKOUT, PURCHASE }
