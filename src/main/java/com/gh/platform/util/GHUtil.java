/*
 * Two helpers: turning any object into a JSON string with fastjson, and switching a Resources
 * object's locale in place.
 */
package com.gh.platform.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.alibaba.fastjson.JSON;

import java.util.Locale;

public class GHUtil {
    public static String toExtraJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static void setLanguage(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // The locale was only set on the configuration object; this call applies it to the
        // resources.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
