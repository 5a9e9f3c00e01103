/*
 * Holds shared static settings: a folder name, an external-storage directory path built from it,
 * and the file names of four databases.
 */
package com.gh.sdk.util;

import android.os.Environment;

import java.io.File;

public class GHLibConfig {
    public static String GAME_NAME_PATH = "SampleStudio";
    /**
     * Built once when the class initializes, so assigning GAME_NAME_PATH later leaves this path
     * unchanged; it ends with a separator so a file name can be appended directly.
     */
    public static String GAME_FILE_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + File.separator
            + GAME_NAME_PATH
            + File.separator;
    public static final String DB_USER_NAME = "login_info.db";
    public static final String DB_ROLE_NAME = "role_info.db";
    public static final String DB_RES_NAME = "res_info.db";
    public static final String GH_DB_USER_SERVER_RECORD = "user_server_record.db";
}
