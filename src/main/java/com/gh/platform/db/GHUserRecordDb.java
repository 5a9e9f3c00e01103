/*
 * Keeps one row per account through GHBaseDb, with user id and user name as its named columns. On
 * insert and update, their values follow the record in that same order.
 */
package com.gh.platform.db;

import android.content.Context;

import com.gh.platform.dto.GHUserRecordInfo;
import com.gh.sdk.db.GHBaseDb;

import java.util.List;

/**
 * Accounts that signed in on this device, one per user id.
 */
public class GHUserRecordDb {
    private static final String USER_ID = "gh_user_id";
    private static final String USER_NAME = "gh_user_name";
    private final GHBaseDb<GHUserRecordInfo> db;

    public GHUserRecordDb(Context context, boolean flag) {
        db = new GHBaseDb<>(context, flag, "user_record.db", "gh_user_record", GHUserRecordInfo.class, USER_ID, USER_NAME);
    }

    public void save(GHUserRecordInfo record) {
        // Any row with this user id is removed first, so a changed user name replaces the old row
        // instead of adding a second.
        db.delete(USER_ID + "=?", record.getUserId());
        db.insert(record, record.getUserId(), record.getUserName());
    }

    public List<GHUserRecordInfo> query() {
        return db.query(null);
    }

    public int update(GHUserRecordInfo record) {
        return db.update(record, USER_ID + "=?", new String[]{record.getUserId()}, record.getUserId(), record.getUserName());
    }

    /**
     * Returns the number of rows removed.
     */
    public int delete(String userId, String userName) {
        // Both id and name must match, so a row whose name has changed since it was saved is left
        // in place.
        return db.delete(USER_ID + "=? and " + USER_NAME + "=?", userId, userName);
    }
}
