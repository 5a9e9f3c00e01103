/*
 * Carries the game code, platform and plugin version code as mutable strings that stay null until
 * set. StoresTest saves one through GHAppInfo.setPluginParams and reads its game code back with
 * getGameCode.
 */
package com.gh.sdk.util;

public class GHPluginParams {
    private String gameCode;
    private String platform;
    private String pluginVersionCode;

    public String getGameCode() {
        return gameCode;
    }

    public void setGameCode(String gameCode) {
        this.gameCode = gameCode;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPluginVersionCode() {
        return pluginVersionCode;
    }

    public void setPluginVersionCode(String pluginVersionCode) {
        this.pluginVersionCode = pluginVersionCode;
    }
}
