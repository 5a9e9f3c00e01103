/*
 * Singleton that gathers app, user, server and plugin information for the SDK. Most records are
 * written to two stores of each db class, one built with false and one with true. Reads try the
 * false store first, fall back to the true store, and copy any result back into the false store.
 * User and role lookups go through GHLib for the current user. Plugin parameters are parsed from
 * the config JSON once and cached in memory until setPluginParams replaces them.
 */
package com.gh.platform.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.gh.core.GHApplication;
import com.gh.ghinfo.GHInfo;
import com.gh.platform.db.GHBindingUserRecordDb;
import com.gh.platform.db.GHCsQuestionTypeDb;
import com.gh.platform.db.GHPhoneAreaDB;
import com.gh.platform.db.GHSystemMessageRecordDb;
import com.gh.platform.db.GHUserRecordDb;
import com.gh.platform.dto.GHBindingUserRecord;
import com.gh.platform.dto.GHPhoneAreaCodeInfo;
import com.gh.platform.dto.GHQuestionType;
import com.gh.platform.dto.GHSystemMessageRecord;
import com.gh.platform.dto.GHUserRecordInfo;
import com.gh.platform.util.GHBitmap;
import com.gh.platform.util.GHConfig;
import com.gh.platform.util.GHUtil;
import com.gh.sdk.GHLib;
import com.gh.sdk.db.GHUserServerRecordDb;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHUserServer;
import com.gh.sdk.util.GHPluginParams;

import java.util.ArrayList;
import java.util.List;

public class GHAppInfo {

    private static GHAppInfo instance;

    private GHAppInfo() {

    }

    /**
     * Created on the first call and reused after that.
     */
    public static GHAppInfo getInstance() {
        if (instance == null)
            instance = new GHAppInfo();
        return instance;
    }

    private String defaultMsg = "unknow";

    public String getMachineID(Context context) {
        return GHInfo.getInstance().getMachineID(context);
    }

    public String getGameCode(Context context) {
        return getPluginParams(context).getGameCode();
    }

    public String getPlatform(Context context) {
        return getPluginParams(context).getPlatform();
    }

    public void exitSDK(Context context) {
        // Clears the login-free flag, logs out of Facebook when its SDK is initialized, then
        // closes the activities the application tracks.
        GHLib.getInstance().getConfigSP(context).setLoginFree(false);
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
        GHApplication.getInstance().finishActivitys();
    }

    public String getSitecode(GHInfoUser userInfo) {
        // Login type 1 maps to "fb", 8 to "gp", and any other type to the GH_VALUE_GAMEDREAMER
        // config value.
        switch (userInfo.getLoginType()) {
            case 1:
                return "fb";
            case 8:
                return "gp";
            default:
                return GHConfig.GH_VALUE_GAMEDREAMER;
        }
    }

    public void updateUserInfo(Context context, String userID) {
        GHLib.getInstance().updateUserInfo(context, userID);
    }

    public void saveUserInfo(Context context, GHInfoUser userInfo) {
        GHLib.getInstance().saveUserInfo(context, userInfo);
    }

    public GHInfoUser getUserInfo(Context context) {
        GHInfoUser userInfo = GHLib.getInstance().getUserInfo(context);
        if (userInfo == null) {
            // A missing user is reported as error 5001, but null is still returned, so callers
            // must check the result.
            GHAppError.getInstance().onNull(context, 5001);
        }
        return userInfo;
    }

    public void updateUserInfo(Context context, String oldUserID, GHInfoUser newInfo) {
        GHLib.getInstance().updateUserInfo(context, oldUserID, newInfo);
    }

    public void clearUserBindingAccountByUserId(Context context, String userID) {
        new GHBindingUserRecordDb(context, false).delete(userID);
        new GHBindingUserRecordDb(context, true).delete(userID);
    }

    public void saveUserBindingAccount(Context context, int type, List<GHBindingUserRecord> records) {
        // For type 2, records with binding type 3 or 4 also have their binding info saved as a
        // trial-account bitmap; records of every type are then saved to both stores.
        if (type == 2) {
            for (GHBindingUserRecord record :
                    records) {
                int bindingType = record.getBindingType();
                if (bindingType == 4) {
                    GHBitmap.newSaveTrialAccountBitmap(context, record.getBindingInfo());
                }
                if (bindingType == 3) {
                    GHBitmap.newSaveTrialAccountBitmap(context, record.getBindingInfo());
                }

            }
        }
        new GHBindingUserRecordDb(context, false).save(records);
        new GHBindingUserRecordDb(context, true).save(records);
    }

    public List<GHBindingUserRecord> getUserBindingAccount(Context context, String userID) {
        GHBindingUserRecordDb appDb = new GHBindingUserRecordDb(context, false);
        // Non-null records from the false store are returned at once; otherwise the true store is
        // queried, and a non-null result is copied back. A null from both stores is returned as
        // is.
        List<GHBindingUserRecord> records = appDb.query(userID);
        if (records != null) {
            return records;
        }
        records = new GHBindingUserRecordDb(context, true).query(userID);
        if (records != null) {
            appDb.save(records);
        }
        return records;
    }

    public void saveUserRecord(Context context, GHUserRecordInfo record) {
        new GHUserRecordDb(context, false).save(record);
        new GHUserRecordDb(context, true).save(record);
    }

    public List<GHUserRecordInfo> getUserRecord(Context context) {
        GHUserRecordDb appDb = new GHUserRecordDb(context, false);
        List<GHUserRecordInfo> list = appDb.query();
        // The fallback runs only when the false store is empty, and it copies the true store's
        // records back one by one.
        if (list.size() == 0) {
            list = new GHUserRecordDb(context, true).query();
            if (list.size() > 0) {
                for (GHUserRecordInfo record :
                        list) {
                    appDb.save(record);
                }
            }
        }
        return list;
    }

    public void saveUserServer(Context context, GHUserServer server) {
        new GHUserServerRecordDb(context, false).save(server);
        new GHUserServerRecordDb(context, true).save(server);
    }

    public GHUserServer getServer(Context context) {
        GHUserServerRecordDb appDb = new GHUserServerRecordDb(context, false);
        GHUserServer server = null;
        // With no current user the result stays null, and getUserInfo reports 5001; the user
        // lookup itself runs twice.
        if (getUserInfo(context) != null) {
            String userid = getUserInfo(context).getUserid();
            server = appDb.queryByUid(userid);
            if (server == null) {
                server = new GHUserServerRecordDb(context, true).queryByUid(userid);
                if (server != null) {
                    appDb.save(server);
                }
            }
        }
        return server;
    }

    public void updateUserRecord(Context context, GHUserRecordInfo record) {
        new GHUserRecordDb(context, false).update(record);
        new GHUserRecordDb(context, true).update(record);
    }

    public int deleteUserRecord(Context context, String user_id, String user_name) {
        // Deletes from both stores, but only the true store's delete count is returned.
        new GHUserRecordDb(context, false).delete(user_id, user_name);
        return new GHUserRecordDb(context, true).delete(user_id, user_name);
    }


    public String getVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns versionCode as text, so 42 becomes "42".
        return packageInfo.versionCode + "";
    }

    public String getPluginVersion(Context context) {
        return getPluginParams(context).getPluginVersionCode();
    }

    public void saveSystemMessage(Context context, GHSystemMessageRecord record) {
        new GHSystemMessageRecordDb(context, false).save(record);
        new GHSystemMessageRecordDb(context, true).save(record);
    }

    public void updateSystemMessage(Context context, int id, int isRead) {
        new GHSystemMessageRecordDb(context, false).update(id, isRead);
        new GHSystemMessageRecordDb(context, true).update(id, isRead);
    }

    public int isSystemMessageRead(Context context, int id) {
        GHSystemMessageRecordDb appDb = new GHSystemMessageRecordDb(context, false);
        GHSystemMessageRecordDb externalDb = new GHSystemMessageRecordDb(context, true);
        List<GHSystemMessageRecord> records = appDb.query();
        // Refills the false store from the true store when it is empty, then reads the flag from
        // the false store only.
        if (records.size() == 0) {
            records = externalDb.query();
            if (records.size() > 0) {
                for (GHSystemMessageRecord record :
                        records) {
                    appDb.save(record);
                }
            }
        }
        return appDb.isRead(id);
    }

    public void savePhoneAreaCode(Context context, List<GHPhoneAreaCodeInfo> phoneAreaList) {
        new GHPhoneAreaDB(context, false).save(phoneAreaList);
        new GHPhoneAreaDB(context, true).save(phoneAreaList);

    }

    public List<GHPhoneAreaCodeInfo> getPhoneAreaCode(Context context) {
        GHPhoneAreaDB appDb = new GHPhoneAreaDB(context, false);
        List<GHPhoneAreaCodeInfo> phoneAreaList = appDb.query();
        // A null or empty list from the false store triggers the fallback.
        if (phoneAreaList == null || phoneAreaList.size() == 0) {
            phoneAreaList = new GHPhoneAreaDB(context, true).query();
            if (phoneAreaList.size() > 0) {
                appDb.save(phoneAreaList);
            }
        }
        return phoneAreaList;
    }

    public List<GHQuestionType> getQuestionType(Context context) {
        GHCsQuestionTypeDb appDb = new GHCsQuestionTypeDb(context, false);
        List<GHQuestionType> questionTypes = appDb.query();
        if (questionTypes == null || questionTypes.size() == 0) {
            questionTypes = new GHCsQuestionTypeDb(context, true).query();
            if (questionTypes != null && questionTypes.size() > 0) {
                appDb.save(questionTypes);
            }

        }
        return questionTypes;
    }

    public void saveQuestionType(Context context, String[] value, String[] key) {
        int length = value.length;
        List<GHQuestionType> questionTypes = new ArrayList<>();
        // Pairs value[i] as the name with key[i] as the value, so key must be at least as long as
        // value; the list is then saved to both stores.
        for (int i = 0; i < length; i++) {
            GHQuestionType questionType = new GHQuestionType();
            questionType.setName(value[i]);
            questionType.setValue(key[i]);
            questionTypes.add(questionType);
        }
        GHCsQuestionTypeDb appDb = new GHCsQuestionTypeDb(context, false);
        GHCsQuestionTypeDb externalDb = new GHCsQuestionTypeDb(context, true);
        appDb.save(questionTypes);
        externalDb.save(questionTypes);
    }


    public GHRoleIdInfo getRoleInfo(Context context, String uid) {
        return GHLib.getInstance().getRoleInfo(context, uid);
    }

    public GHRoleIdInfo getRoleInfo(Context context) {
        // Needs a current user, since the user id is read straight from getUserInfo's result.
        return GHLib.getInstance().getRoleInfo(context, getUserInfo(context).getUserid());
    }

    private GHPluginParams pluginParams;

    public GHPluginParams getPluginParams(Context context) {
        // Once parsed, the cached params are returned without reading the config again.
        if (pluginParams != null) return pluginParams;
        pluginParams = JSON.parseObject(GHLib.getInstance().getConfigSP(context).getPluginParams(), GHPluginParams.class);
        return pluginParams;
    }

    public void setPluginParams(Context context, GHPluginParams params) {
        // Updates the cache and stores the params as extra JSON, so the cache and the config hold
        // the same params.
        pluginParams = params;
        GHLib.getInstance().getConfigSP(context).setPluginParams(GHUtil.toExtraJson(params));
    }


}
