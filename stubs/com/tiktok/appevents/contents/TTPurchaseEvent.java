// Stand-in for the TikTok Business SDK's purchase event (the SDK is not served).
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.EventName;

public class TTPurchaseEvent {
    public static TTContentsEvent.Builder newBuilder() {
        return new TTContentsEvent.Builder(EventName.PURCHASE.toString());
    }
}
