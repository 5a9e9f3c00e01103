package com.gh.sdk.db;

import android.content.Context;

import com.gh.sdk.dto.GHUserServer;
import com.gh.sdk.util.GHLibConfig;

/**
 * The server each user last entered, one per user.
 */
public class GHUserServerRecordDb {
    private static final String USER_ID = "gh_user_id";
    private final GHBaseDb<GHUserServer> db;

    public GHUserServerRecordDb(Context context, boolean flag) {
        db = new GHBaseDb<>(context, flag, GHLibConfig.GH_DB_USER_SERVER_RECORD, "gh_user_server", GHUserServer.class, USER_ID);
    }

    public void save(GHUserServer server) {
        db.delete(USER_ID + "=?", server.getUserId());
        db.insert(server, server.getUserId());
    }

    /**
     * Null when no server is saved for that user.
     */
    public GHUserServer queryByUid(String userId) {
        return db.queryFirst(USER_ID + "=?", userId);
    }
}
