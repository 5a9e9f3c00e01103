/*
 * Stores each system message's read flag in a local table through GHBaseDb, with the message id as
 * its named column. Saving and updating both pass the id as a string, once to match rows and once
 * as that column's value.
 */
package com.gh.platform.db;

import android.content.Context;

import com.gh.platform.dto.GHSystemMessageRecord;
import com.gh.sdk.db.GHBaseDb;

import java.util.List;

/**
 * Whether each system message has been read.
 */
public class GHSystemMessageRecordDb {
    private static final String MESSAGE_ID = "gh_message_id";
    private final GHBaseDb<GHSystemMessageRecord> db;

    public GHSystemMessageRecordDb(Context context, boolean flag) {
        db = new GHBaseDb<>(context, flag, "system_message_record.db", "gh_system_message", GHSystemMessageRecord.class, MESSAGE_ID);
    }

    public void save(GHSystemMessageRecord record) {
        String id = String.valueOf(record.getId());
        // Deleting first keeps one row per message id, so saving the same id twice leaves only the
        // newer record.
        db.delete(MESSAGE_ID + "=?", id);
        db.insert(record, id);
    }

    public void update(int id, int isRead) {
        GHSystemMessageRecord record = new GHSystemMessageRecord();
        record.setId(id);
        record.setIsRead(isRead);
        // The record is built fresh here, so only id and isRead are written, whatever else a
        // stored record held.
        db.update(record, MESSAGE_ID + "=?", new String[]{String.valueOf(id)}, String.valueOf(id));
    }

    public List<GHSystemMessageRecord> query() {
        return db.query(null);
    }

    /**
     * 0 for a message that is not stored.
     */
    public int isRead(int id) {
        GHSystemMessageRecord record = db.queryFirst(MESSAGE_ID + "=?", String.valueOf(id));
        return record == null ? 0 : record.getIsRead();
    }
}
