/*
 * Keeps the SDK's settings in the private "gh_config" preferences file: a login-free flag, a
 * Facebook display flag, the plugin parameters and a language. Each setter writes with apply(), so
 * the getters of this object see the new value at once while the disk write finishes in the
 * background. getPluginParams prefers a stored string and reads the raw resource gh_plugin_params
 * only when nothing has been stored. The resource's text is returned as is and is not written back
 * to preferences.
 */
package com.gh.sdk.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The SDK's settings. The plugin params are first read from res/raw/gh_plugin_params.json.
 */
public class GHConfigSharedPreferences {
    private static final String LOGIN_FREE = "gh_login_free";
    private static final String IS_SHOW_FB = "gh_is_show_fb";
    private static final String PLUGIN_PARAMS = "gh_plugin_params";
    private static final String LANGUAGE = "gh_language";
    private final Context context;
    private final SharedPreferences sp;

    public GHConfigSharedPreferences(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("gh_config", Context.MODE_PRIVATE);
    }

    public void setLoginFree(boolean loginFree) {
        sp.edit().putBoolean(LOGIN_FREE, loginFree).apply();
    }

    public int getIsShowFb() {
        return sp.getInt(IS_SHOW_FB, 0);
    }

    public void setIsShowFb(int isShowFb) {
        sp.edit().putInt(IS_SHOW_FB, isShowFb).apply();
    }

    public String getPluginParams() {
        // A stored value wins even over a changed raw resource, so later resource edits are hidden
        // until the key is overwritten.
        String params = sp.getString(PLUGIN_PARAMS, null);
        if (params != null) {
            return params;
        }
        // getIdentifier gives 0 when the resource is absent, and openRawResource(0) then throws
        // Resources.NotFoundException, which the catch below does not handle.
        int id = context.getResources().getIdentifier(PLUGIN_PARAMS, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            // The "\A" delimiter makes the whole stream one token. An empty file makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException("res/raw/gh_plugin_params.json can't be read", e);
        }
    }

    public void setPluginParams(String params) {
        sp.edit().putString(PLUGIN_PARAMS, params).apply();
    }

    /**
     * Null until a language is chosen, e.g. "zh_TW" or "en".
     */
    public String getLanguage() {
        return sp.getString(LANGUAGE, null);
    }

    public void setLanguage(String language) {
        sp.edit().putString(LANGUAGE, language).apply();
    }
}
