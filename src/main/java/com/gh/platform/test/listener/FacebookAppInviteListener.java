/*
 * Gets 200, 400 or 500 with a message from gamedreamerFBAppInvite.
 */
package com.gh.platform.test.listener;

public interface FacebookAppInviteListener {
    void onResult(int responseCode, String message);
}
