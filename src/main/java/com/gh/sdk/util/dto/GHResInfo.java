/*
 * Groups a game code, platform and plugin package name as mutable strings, each null until set.
 * The class only holds these values and does no lookup of its own, so whoever reads the fields
 * must handle null.
 */
package com.gh.sdk.util.dto;

/**
 * Where the SDK's resources are looked up by name.
 */
public class GHResInfo {
    private String gameCode;
    private String platform;
    private String pluginPackageName;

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

    public String getPluginPackageName() {
        return pluginPackageName;
    }

    public void setPluginPackageName(String pluginPackageName) {
        this.pluginPackageName = pluginPackageName;
    }
}
