// Stand-in for the TikTok Business SDK's contents event (the SDK is not served): its builder keeps
// value, content, currency and the items as properties.
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Arrays;
import java.util.Map;

public class TTContentsEvent extends TTBaseEvent {
    protected TTContentsEvent(String eventName, Map<String, Object> properties) {
        super(eventName, properties);
    }

    public static class Builder extends TTBaseEvent.Builder {
        protected Builder(String eventName) {
            super(eventName);
        }

        public Builder setValue(double value) {
            properties.put("value", value);
            return this;
        }

        public Builder setContentId(String contentId) {
            properties.put("content_id", contentId);
            return this;
        }

        public Builder setContentType(String contentType) {
            properties.put("content_type", contentType);
            return this;
        }

        public Builder setContents(TTContentParams... contents) {
            properties.put("contents", Arrays.asList(contents));
            return this;
        }

        public Builder setCurrency(TTContentsEventConstants.Currency currency) {
            properties.put("currency", currency);
            return this;
        }

        @Override
        public TTContentsEvent build() {
            return new TTContentsEvent(eventName, properties);
        }
    }
}
