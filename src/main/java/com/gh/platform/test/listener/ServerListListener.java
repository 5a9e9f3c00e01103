/*
 * Gets the server picked from gamedreamerServer's list, after it has been saved.
 */
package com.gh.platform.test.listener;

import com.gh.sdk.dto.Server;

public interface ServerListListener {
    void onServerList(Server respresult);
}
