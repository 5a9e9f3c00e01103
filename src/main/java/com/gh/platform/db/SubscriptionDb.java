/*
 * Stores status records in a local SQLite table, one row per status id, with the data column run
 * through AES.encode on write and AES.decode on read. Each public method opens the database
 * through the helper, does its work and closes it again, so callers need no open or close calls of
 * their own. save chooses between update and insert by first looking the id up with queryInner,
 * which runs on the connection save has already opened.
 */
package com.gh.platform.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gh.platform.dto.GHCoinStatus;
import com.gh.platform.util.AES;
import com.gh.sdk.db.GHSQLiteHelper;
import com.gh.sdk.util.GHDebug;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionDb {
    public static final String TABLE_NAME = "gh_subscription";

    public static String STATUS_ID = "gh_status_id";
    public static String STATUS_DATA = "gh_data";
    /**
     * Schema: an auto-increment key named by GHSQLiteHelper.ID, plus the status id and the encoded
     * data, both stored as text. The status id has no unique constraint, so one row per id holds
     * only because save looks the id up before writing.
     */
    public static String sql = " CREATE TABLE " + TABLE_NAME + " ("
            + GHSQLiteHelper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + STATUS_ID + " varchar ,"
            + STATUS_DATA + " varchar );";
    /**
     * Passed to the helper as the schema version of subscription.db.
     */
    private static final int VERSION = 1;
    private SQLiteDatabase database;
    private GHSQLiteHelper dbHelper;

    private Context context;

    public SubscriptionDb(Context context) {
        this.context = context;
        dbHelper = new GHSQLiteHelper(context, VERSION, "subscription.db", TABLE_NAME, sql, false);
    }

    /**
     * Reassigns the shared database field, which every private helper below reads, so open must
     * run before them.
     */
    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Upsert by status id: if a row with that id exists, every row with it is rewritten; otherwise
     * one row is inserted. The insert log shows the new row id, or -1 if SQLite rejects the row.
     */
    public void save(GHCoinStatus status) {
        this.open();
        long result;
        ContentValues values;
        if (queryInner(status.getStatusId()) != null) {
            updateInner(status);
        } else {
            values = new ContentValues();
            values.put(STATUS_ID, status.getStatusId());
            values.put(STATUS_DATA, AES.encode(status.getStatusData()));

            result = database.insert(TABLE_NAME, null, values);
            GHDebug.debug(context, "insertStatus:" + result);
        }
        this.close();
    }

    /**
     * Uses the connection opened by the caller and leaves it open. With several matching rows the
     * last one read wins, and an exception yields null or the last row built before it.
     */
    private GHCoinStatus queryInner(String statusId) {
        GHCoinStatus info = null;
        Cursor c = null;
        try {
            c = database.rawQuery(
                    "select * from " + TABLE_NAME + " where " + STATUS_ID + "=?",
                    new String[]{statusId});
            while (c.moveToNext()) {
                info = new GHCoinStatus();
                info.setStatusId(c.getString(c.getColumnIndex(STATUS_ID)));
                String data = c.getString(c.getColumnIndex(STATUS_DATA));
                // A null column stays null rather than being passed to AES.decode.
                if (data != null) {
                    info.setStatusData(AES.decode(data));
                } else {
                    info.setStatusData(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }

    private void updateInner(GHCoinStatus status) {
        ContentValues values = new ContentValues();
        values.put(STATUS_ID, status.getStatusId());
        values.put(STATUS_DATA, AES.encode(status.getStatusData()));

        int result = database.update(TABLE_NAME, values, STATUS_ID + "=?", new String[]{status.getStatusId()});
        GHDebug.debug(context, "updateStatus:" + result);
    }

    /**
     * Returns every row, newest insert first because ids only grow. An empty table gives an empty
     * list, never null, and on an exception the list holds the rows read before it.
     */
    public List<GHCoinStatus> query() {
        this.open();
        GHCoinStatus info;
        List<GHCoinStatus> infos = new ArrayList<GHCoinStatus>();
        Cursor c = null;
        try {
            c = database.rawQuery(
                    "select * from " + TABLE_NAME + " ORDER BY " + GHSQLiteHelper.ID + " DESC", null);
            while (c.moveToNext()) {
                info = new GHCoinStatus();
                info.setStatusId(c.getString(c.getColumnIndex(STATUS_ID)));
                String data = c.getString(c.getColumnIndex(STATUS_DATA));
                if (data != null) {
                    info.setStatusData(AES.decode(data));
                } else {
                    info.setStatusData(data);
                }
                infos.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        this.close();
        return infos;
    }

    /**
     * Same lookup as queryInner, but it opens and closes its own connection; returns null when no
     * row matches.
     */
    public GHCoinStatus query(String statusId) {
        this.open();
        GHCoinStatus info = null;
        Cursor c = null;
        try {
            c = database.rawQuery(
                    "select * from " + TABLE_NAME + " where " + STATUS_ID + "=?",
                    new String[]{statusId});
            while (c.moveToNext()) {
                info = new GHCoinStatus();
                info.setStatusId(c.getString(c.getColumnIndex(STATUS_ID)));

                String data = c.getString(c.getColumnIndex(STATUS_DATA));
                if (data != null) {
                    info.setStatusData(AES.decode(data));
                } else {
                    info.setStatusData(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        this.close();
        return info;
    }

    /**
     * Returns the number of rows removed, 0 when the id is absent.
     */
    public int delete(String statusId) {
        this.open();
        int result = database.delete(TABLE_NAME, STATUS_ID + "=?", new String[]{statusId});
        this.close();
        return result;
    }
}
