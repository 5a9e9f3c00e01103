/*
 * A game server's code and display name; GHUserServer and Server extend it.
 */
package com.gh.sdk.dto;

public class GHServerInfo {
    /**
     * The code PriceInternationalizationHelper sends when it asks for items.
     */
    private String servercode;
    private String servername;

    public String getServercode() {
        return servercode;
    }

    public void setServercode(String servercode) {
        this.servercode = servercode;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    /**
     * Name followed by the code in parentheses, e.g. "Asia(s1)"; a null field prints "null".
     */
    @Override
    public String toString() {
        return servername + "(" + servercode + ")";
    }
}
