// Stand-in for the TikTok Business SDK's item of a contents event (the SDK is not served).
package com.tiktok.appevents.contents;

public class TTContentParams {
    private final String contentId;
    private final float price;
    private final int quantity;

    private TTContentParams(String contentId, float price, int quantity) {
        this.contentId = contentId;
        this.price = price;
        this.quantity = quantity;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "{content_id=" + contentId + ", price=" + price + ", quantity=" + quantity + "}";
    }

    public static class Builder {
        private String contentId;
        private float price;
        private int quantity;

        public Builder setContentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public TTContentParams build() {
            return new TTContentParams(contentId, price, quantity);
        }
    }
}
