/*
 * Gets gamedreamerFacebookShare's status code: 200, 400 or 500.
 */
package com.gh.platform.test.listener;

public interface FacebookShareListener {
    void onFacebookShare(int response);
}
