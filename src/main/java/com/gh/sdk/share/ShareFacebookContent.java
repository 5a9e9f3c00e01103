/*
 * Holds one link URL in a mutable field that stays null until set.
 */
package com.gh.sdk.share;

public class ShareFacebookContent {
    private String linkUrl;

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
