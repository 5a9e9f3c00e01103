/*
 * Receives the server that gamedreamerCheckServer confirmed and saved; it is not called on
 * failure.
 */
package com.gh.platform.test.listener;

import com.gh.sdk.dto.Server;

public interface CheckServerListener {
    void onCheckServer(Server respresult);
}
