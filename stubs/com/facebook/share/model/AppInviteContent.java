// Stand-in for the Facebook SDK (a sign-in and social service).
package com.facebook.share.model;

public class AppInviteContent {
    private final String applinkUrl;

    private AppInviteContent(String applinkUrl) {
        this.applinkUrl = applinkUrl;
    }

    public String getApplinkUrl() {
        return applinkUrl;
    }

    public static class Builder {
        private String applinkUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        /**
         * Ignores its argument, whereas the SDK's builder keeps the preview image in the content.
         */
        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        /**
         * Ignores both arguments, whereas the SDK's builder keeps the promotion text and code in
         * the content.
         */
        public Builder setPromotionDetails(String promotionText, String promotionCode) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(applinkUrl);
        }
    }
}
