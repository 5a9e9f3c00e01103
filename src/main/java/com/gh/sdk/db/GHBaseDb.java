package com.gh.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.gh.platform.util.AES;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of records kept as encoded JSON beside the key columns they are found by. Like
 * SubscriptionDb, every call opens and closes the helper, and values go in as ? parameters.
 */
public class GHBaseDb<T> {
    private static final String DATA = "gh_data";
    protected final Context context;
    private final GHSQLiteHelper helper;
    private final String table;
    private final Class<T> type;
    private final String[] keys;

    public GHBaseDb(Context context, boolean flag, String dbName, String table, Class<T> type, String... keys) {
        this.context = context;
        this.table = table;
        this.type = type;
        this.keys = keys;
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (" + GHSQLiteHelper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        for (String key : keys) {
            sql.append(key).append(" varchar, ");
        }
        sql.append(DATA).append(" varchar);");
        helper = new GHSQLiteHelper(context, 1, dbName, table, sql.toString(), flag);
    }

    /**
     * keyValues are given in the order of the key columns.
     */
    public void insert(T record, String... keyValues) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert(table, null, values(record, keyValues));
        helper.close();
    }

    public int update(T record, String where, String[] whereArgs, String... keyValues) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.update(table, values(record, keyValues), where, whereArgs);
        helper.close();
        return rows;
    }

    /**
     * A null where removes every row. Returns the number of rows removed.
     */
    public int delete(String where, String... whereArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.delete(table, where, whereArgs);
        helper.close();
        return rows;
    }

    /**
     * Oldest first; an empty list when nothing matches. A null where reads every row.
     */
    public List<T> query(String where, String... whereArgs) {
        List<T> records = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query(table, new String[]{DATA}, where, whereArgs, null, null, GHSQLiteHelper.ID);
        try {
            while (c.moveToNext()) {
                records.add(JSON.parseObject(AES.decode(c.getString(0)), type));
            }
        } finally {
            c.close();
            helper.close();
        }
        return records;
    }

    public T queryFirst(String where, String... whereArgs) {
        List<T> records = query(where, whereArgs);
        return records.isEmpty() ? null : records.get(0);
    }

    private ContentValues values(T record, String[] keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keys.length; i++) {
            values.put(keys[i], keyValues[i]);
        }
        values.put(DATA, AES.encode(JSON.toJSONString(record)));
        return values;
    }
}
