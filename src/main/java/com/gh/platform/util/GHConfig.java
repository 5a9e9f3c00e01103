package com.gh.platform.util;

public class GHConfig {
    /**
     * Site code of an account that is neither a Facebook nor a Google Play login.
     */
    public static final String GH_VALUE_GAMEDREAMER = "gh";
    /**
     * Shared secret appended to every signed request.
     */
    public static final String LOGIN_KEY = "gh_sdk_login_key";
}
