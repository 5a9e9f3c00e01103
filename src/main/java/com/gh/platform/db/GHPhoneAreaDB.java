/*
 * Keeps phone area code entries in one GHBaseDb table, written only as a whole list and read back
 * the same way with no filter.
 */
package com.gh.platform.db;

import android.content.Context;

import com.gh.platform.dto.GHPhoneAreaCodeInfo;
import com.gh.sdk.db.GHBaseDb;

import java.util.List;

/**
 * The phone area codes last received; each save replaces them.
 */
public class GHPhoneAreaDB {
    private final GHBaseDb<GHPhoneAreaCodeInfo> db;

    public GHPhoneAreaDB(Context context, boolean flag) {
        db = new GHBaseDb<>(context, flag, "phone_area.db", "gh_phone_area", GHPhoneAreaCodeInfo.class);
    }

    public void save(List<GHPhoneAreaCodeInfo> list) {
        // Runs before the inserts so that entries dropped from the new list do not linger; saving
        // an empty list clears them all.
        db.delete(null);
        for (GHPhoneAreaCodeInfo info : list) {
            db.insert(info);
        }
    }

    public List<GHPhoneAreaCodeInfo> query() {
        return db.query(null);
    }
}
