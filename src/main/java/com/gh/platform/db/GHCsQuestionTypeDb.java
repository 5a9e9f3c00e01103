/*
 * Stores a list in a GHBaseDb table and reads it back whole. Rows have no key, so save clears the
 * table first.
 */
package com.gh.platform.db;

import android.content.Context;

import com.gh.platform.dto.GHQuestionType;
import com.gh.sdk.db.GHBaseDb;

import java.util.List;

/**
 * The customer-service question types last received; each save replaces them.
 */
public class GHCsQuestionTypeDb {
    private final GHBaseDb<GHQuestionType> db;

    public GHCsQuestionTypeDb(Context context, boolean flag) {
        db = new GHBaseDb<>(context, flag, "cs_question_type.db", "gh_cs_question_type", GHQuestionType.class);
    }

    public void save(List<GHQuestionType> list) {
        // Clearing before inserting is what makes a save replace the old list; saving an empty
        // list leaves no rows.
        db.delete(null);
        for (GHQuestionType type : list) {
            db.insert(type);
        }
    }

    public List<GHQuestionType> query() {
        return db.query(null);
    }
}
