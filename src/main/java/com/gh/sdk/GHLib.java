package com.gh.sdk;

import android.content.Context;
import android.content.res.Resources;

import com.gh.platform.util.GHUtil;
import com.gh.sdk.db.GHBaseDb;
import com.gh.sdk.db.GHUserServerRecordDb;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHServerInfo;
import com.gh.sdk.sp.GHConfigSharedPreferences;
import com.gh.sdk.util.GHLibConfig;
import com.gh.sdk.util.dto.GHResInfo;

import java.util.Locale;

/**
 * The SDK's own records: the signed-in user, each user's role, the resource info and the settings.
 */
public class GHLib {
    private static final String KEY = "gh_key";
    private static GHLib instance;

    private GHLib() {
    }

    public static GHLib getInstance() {
        if (instance == null)
            instance = new GHLib();
        return instance;
    }

    public GHConfigSharedPreferences getConfigSP(Context context) {
        return new GHConfigSharedPreferences(context);
    }

    private GHBaseDb<GHInfoUser> userDb(Context context) {
        return new GHBaseDb<>(context, false, GHLibConfig.DB_USER_NAME, "gh_user", GHInfoUser.class, KEY);
    }

    private GHBaseDb<GHRoleIdInfo> roleDb(Context context) {
        return new GHBaseDb<>(context, false, GHLibConfig.DB_ROLE_NAME, "gh_role", GHRoleIdInfo.class, KEY);
    }

    private GHBaseDb<GHResInfo> resDb(Context context) {
        return new GHBaseDb<>(context, false, GHLibConfig.DB_RES_NAME, "gh_res", GHResInfo.class, KEY);
    }

    /**
     * The saved user becomes the signed-in one.
     */
    public void saveUserInfo(Context context, GHInfoUser userInfo) {
        GHBaseDb<GHInfoUser> db = userDb(context);
        db.delete(null);
        db.insert(userInfo, userInfo.getUserid());
    }

    /**
     * Null when nobody is signed in.
     */
    public GHInfoUser getUserInfo(Context context) {
        return userDb(context).queryFirst(null);
    }

    /**
     * The signed-in user's id becomes userId.
     */
    public void updateUserInfo(Context context, String userId) {
        GHInfoUser userInfo = getUserInfo(context);
        if (userInfo != null) {
            userInfo.setUserid(userId);
            saveUserInfo(context, userInfo);
        }
    }

    /**
     * Replaces the signed-in user when it is oldUserId.
     */
    public void updateUserInfo(Context context, String oldUserId, GHInfoUser newInfo) {
        GHBaseDb<GHInfoUser> db = userDb(context);
        if (db.delete(KEY + "=?", oldUserId) > 0) {
            db.insert(newInfo, newInfo.getUserid());
        }
    }

    /**
     * One role per user.
     */
    public void saveRoleInfo(Context context, GHRoleIdInfo roleInfo) {
        GHBaseDb<GHRoleIdInfo> db = roleDb(context);
        db.delete(KEY + "=?", roleInfo.getUserId());
        db.insert(roleInfo, roleInfo.getUserId());
    }

    /**
     * Null when no role is saved for that user.
     */
    public GHRoleIdInfo getRoleInfo(Context context, String uid) {
        return roleDb(context).queryFirst(KEY + "=?", uid);
    }

    /**
     * The signed-in user's server, or null.
     */
    public GHServerInfo getServer(Context context) {
        GHInfoUser userInfo = getUserInfo(context);
        return userInfo == null ? null : new GHUserServerRecordDb(context, false).queryByUid(userInfo.getUserid());
    }

    /**
     * The chosen language, else the device's, e.g. "zh_TW".
     */
    public String getLanguage(Context context) {
        String language = getConfigSP(context).getLanguage();
        return language != null ? language : Locale.getDefault().toString();
    }

    /**
     * Applies the chosen language to the resources; without one they keep their locale.
     */
    public void setLanguage(Context context, Resources resources) {
        String language = getConfigSP(context).getLanguage();
        if (language != null) {
            String[] parts = language.split("_");
            GHUtil.setLanguage(resources, parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        }
    }

    public void saveResInfo(Context context, GHResInfo resInfo) {
        GHBaseDb<GHResInfo> db = resDb(context);
        db.delete(null);
        db.insert(resInfo, resInfo.getGameCode());
    }

    /**
     * The plugin package name defaults to the app's own package.
     */
    public GHResInfo getResInfo(Context context) {
        GHResInfo resInfo = resDb(context).queryFirst(null);
        if (resInfo == null) {
            resInfo = new GHResInfo();
        }
        if (resInfo.getPluginPackageName() == null) {
            resInfo.setPluginPackageName(context.getPackageName());
        }
        return resInfo;
    }
}
