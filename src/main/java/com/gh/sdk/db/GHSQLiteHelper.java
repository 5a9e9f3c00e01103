package com.gh.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gh.sdk.util.GHLibConfig;

import java.io.File;

/**
 * Opens one table's database. With flag false it is the app's own database; with flag true it is
 * the copy under GHLibConfig.GAME_FILE_PATH on external storage, which outlives a reinstall.
 */
public class GHSQLiteHelper extends SQLiteOpenHelper {
    public static final String ID = "_id";
    private final String table;
    private final String createSql;

    public GHSQLiteHelper(Context context, int version, String dbName, String table, String createSql, boolean flag) {
        super(context, flag ? externalPath(dbName) : dbName, null, version);
        this.table = table;
        this.createSql = createSql;
    }

    private static String externalPath(String dbName) {
        new File(GHLibConfig.GAME_FILE_PATH).mkdirs();
        return GHLibConfig.GAME_FILE_PATH + dbName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }
}
