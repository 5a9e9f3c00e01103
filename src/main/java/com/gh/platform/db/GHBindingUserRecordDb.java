/*
 * Wraps a GHBaseDb table whose rows are keyed by user id and binding type. save deletes any row
 * with the same pair before inserting, so saving a record twice keeps one row. query and delete
 * work on all of a user's rows.
 */
package com.gh.platform.db;

import android.content.Context;

import com.gh.platform.dto.GHBindingUserRecord;
import com.gh.sdk.db.GHBaseDb;

import java.util.List;

/**
 * Accounts bound to each user, one per user and binding type.
 */
public class GHBindingUserRecordDb {
    private static final String USER_ID = "gh_user_id";
    private static final String BINDING_TYPE = "gh_binding_type";
    private final GHBaseDb<GHBindingUserRecord> db;

    public GHBindingUserRecordDb(Context context, boolean flag) {
        db = new GHBaseDb<>(context, flag, "binding_user_record.db", "gh_binding_user_record",
                GHBindingUserRecord.class, USER_ID, BINDING_TYPE);
    }

    public void save(List<GHBindingUserRecord> records) {
        for (GHBindingUserRecord record : records) {
            // The type is matched as text, so the same String.valueOf form is used for both the
            // delete and the insert.
            String type = String.valueOf(record.getBindingType());
            db.delete(USER_ID + "=? and " + BINDING_TYPE + "=?", record.getUserId(), type);
            db.insert(record, record.getUserId(), type);
        }
    }

    /**
     * Null when the user has no bound account.
     */
    public List<GHBindingUserRecord> query(String userId) {
        List<GHBindingUserRecord> records = db.query(USER_ID + "=?", userId);
        // Callers must check for null rather than for an empty list.
        return records.isEmpty() ? null : records;
    }

    public int delete(String userId) {
        return db.delete(USER_ID + "=?", userId);
    }
}
