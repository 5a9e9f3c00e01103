/*
 * Set through GHSDKTest.setGHLoginListener and read back through getGHLoginListener.
 */
package com.gh.platform.test.listener;

import com.gh.sdk.dto.Server;
import com.gh.sdk.dto.User;

public interface LoginListener {
    void onLogin(User user, Server server);
}
