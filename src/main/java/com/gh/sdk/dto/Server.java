package com.gh.sdk.dto;

/**
 * A server as the game receives it from login and the server list.
 */
public class Server extends GHServerInfo {
}
