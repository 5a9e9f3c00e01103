/*
 * Tests GHAppInfo's stores for users, bindings, user records, servers, system messages, phone
 * areas, question types, roles and plugin parameters. Most tests save a value, delete one SQLite
 * file with deleteDatabase, then read it back. That makes the value come from the other store, and
 * one test also checks it was written back. Site codes are derived from login types and need no
 * store.
 */
package com.gh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gh.SdkTestBase;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.db.GHBindingUserRecordDb;
import com.gh.platform.dto.GHBindingUserRecord;
import com.gh.platform.dto.GHPhoneAreaCodeInfo;
import com.gh.platform.dto.GHSystemMessageRecord;
import com.gh.platform.dto.GHUserRecordInfo;
import com.gh.platform.util.GHConfig;
import com.gh.platform.util.MD5;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.GHUserServer;
import com.gh.sdk.util.GHLibConfig;
import com.gh.sdk.util.GHPluginParams;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Writes reach both stores; a read from an emptied first store is refilled from the second.
 */
public class StoresTest extends SdkTestBase {
    private final GHAppInfo info = GHAppInfo.getInstance();

    /**
     * Only the id and login type are set, since getSitecode depends on the login type alone.
     */
    private GHInfoUser user(String id, int loginType) {
        GHInfoUser user = new GHInfoUser();
        user.setUserid(id);
        user.setLoginType(loginType);
        return user;
    }

    @Test
    public void userInfoSaveGetUpdateAndSiteCode() {
        // Nothing is stored when a test starts, so the read is null.
        assertNull(info.getUserInfo(app));
        info.saveUserInfo(app, user("u1", 1));
        // Login type 1 gives site code fb.
        assertEquals("fb", info.getSitecode(info.getUserInfo(app)));
        // The one-argument form only changes the stored user's id, here from u1 to u2.
        info.updateUserInfo(app, "u2");
        assertEquals("u2", info.getUserInfo(app).getUserid());
        // The id passed does not match the stored one, so nothing is replaced.
        info.updateUserInfo(app, "someone else", user("u3", 8));
        assertEquals("u2", info.getUserInfo(app).getUserid());
        // The matching id u2 replaces the user with u3, and login type 8 gives gp.
        info.updateUserInfo(app, "u2", user("u3", 8));
        assertEquals("gp", info.getSitecode(info.getUserInfo(app)));
        // getSitecode works on any user passed in, stored or not. Login type 3 gives
        // GH_VALUE_GAMEDREAMER.
        assertEquals(GHConfig.GH_VALUE_GAMEDREAMER, info.getSitecode(user("u4", 3)));
    }

    @Test
    public void bindingAccountsSaveTrialPictureRefillAndClear() {
        GHBindingUserRecord trial = new GHBindingUserRecord();
        trial.setUserId("b1");
        trial.setBindingType(3);
        trial.setBindingInfo("trial:pw");
        GHBindingUserRecord facebook = new GHBindingUserRecord();
        facebook.setUserId("b1");
        facebook.setBindingType(1);
        // The binding type 3 record gets a picture named trial_ plus MD5.getMD5 of its binding
        // info, under the game file path for this package.
        info.saveUserBindingAccount(app, 2, Arrays.asList(trial, facebook));
        assertTrue(new File(GHLibConfig.GAME_FILE_PATH + app.getPackageName(), "trial_" + MD5.getMD5("trial:pw") + ".png").exists());

        // With the database gone, the read returns both records from the other store. The direct
        // Db query then shows they were written back.
        app.deleteDatabase("binding_user_record.db");
        assertEquals(2, info.getUserBindingAccount(app, "b1").size());
        assertEquals(2, new GHBindingUserRecordDb(app, false).query("b1").size());
        // Once cleared, the read returns null rather than an empty list.
        info.clearUserBindingAccountByUserId(app, "b1");
        assertNull(info.getUserBindingAccount(app, "b1"));
    }

    @Test
    public void userRecordsRefillUpdateDelete() {
        GHUserRecordInfo record = new GHUserRecordInfo();
        record.setUserId("r1");
        record.setUserName("amy");
        info.saveUserRecord(app, record);
        // After the database is dropped, amy still comes back from the other store.
        app.deleteDatabase("user_record.db");
        assertTrue(info.getUserRecord(app).stream().anyMatch(r -> "amy".equals(r.getUserName())));
        record.setUserName("ann");
        // The update keeps user id r1 and changes the name to ann.
        info.updateUserRecord(app, record);
        // Delete needs both the user id and the name to match: the old name amy deletes 0 rows and
        // ann deletes 1.
        assertEquals(0, info.deleteUserRecord(app, "r1", "amy"));
        assertEquals(1, info.deleteUserRecord(app, "r1", "ann"));
    }

    @Test
    public void serverOfStoredUserIsRefilled() {
        // getServer looks up the stored user's server, and no user is stored yet.
        assertNull(info.getServer(app));
        // The server below belongs to user s1, so s1 is stored first.
        info.saveUserInfo(app, user("s1", 0));
        GHUserServer server = new GHUserServer();
        server.setUserId("s1");
        server.setServercode("S2");
        info.saveUserServer(app, server);
        app.deleteDatabase(GHLibConfig.GH_DB_USER_SERVER_RECORD);
        assertEquals("S2", info.getServer(app).getServercode());
        // GHLib.getServer returns the same refilled server.
        assertEquals("S2", GHLib.getInstance().getServer(app).getServercode());
    }

    @Test
    public void systemMessageReadStateIsRefilled() {
        GHSystemMessageRecord message = new GHSystemMessageRecord();
        message.setId(7);
        info.saveSystemMessage(app, message);
        // Message 7 is marked with read state 1.
        info.updateSystemMessage(app, 7, 1);
        app.deleteDatabase("system_message_record.db");
        // The read state of 7 survives the deleted database. The unknown id 99 gives 0.
        assertEquals(1, info.isSystemMessageRead(app, 7));
        assertEquals(0, info.isSystemMessageRead(app, 99));
    }

    @Test
    public void phoneAreasAndQuestionTypesAreRefilled() {
        GHPhoneAreaCodeInfo area = new GHPhoneAreaCodeInfo();
        area.setCode("+886");
        info.savePhoneAreaCode(app, Collections.singletonList(area));
        // Names and values pair by index, so Login goes with 2.
        info.saveQuestionType(app, new String[]{"Pay", "Login"}, new String[]{"1", "2"});
        app.deleteDatabase("phone_area.db");
        app.deleteDatabase("cs_question_type.db");
        assertEquals("+886", info.getPhoneAreaCode(app).get(0).getCode());
        assertEquals("Login", info.getQuestionType(app).get(1).getName());
        assertEquals("2", info.getQuestionType(app).get(1).getValue());
    }

    @Test
    public void roleGameInfoAndPluginParams() {
        info.saveUserInfo(app, user("p1", 0));
        GHRoleIdInfo role = new GHRoleIdInfo();
        role.setUserId("p1");
        role.setRoleName("Hero");
        // A role saved through GHLib for the stored user p1 can be read through GHAppInfo.
        GHLib.getInstance().saveRoleInfo(app, role);
        assertEquals("Hero", info.getRoleInfo(app).getRoleName());
        // Asking for another user's role gives null.
        assertNull(info.getRoleInfo(app, "p2"));
        // The shipped params are kept so that finally can put them back whatever the assertions
        // do.
        GHPluginParams shipped = info.getPluginParams(app);
        GHPluginParams params = new GHPluginParams();
        params.setGameCode("g2");
        try {
            info.setPluginParams(app, params);
            assertEquals("g2", info.getGameCode(app));
            // Setting params also writes them as text into the config preferences, where the
            // quoted game code appears.
            assertTrue(GHLib.getInstance().getConfigSP(app).getPluginParams().contains("\"g2\""));
        } finally {
            info.setPluginParams(app, shipped);
        }
    }
}
