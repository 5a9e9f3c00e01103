package com.gh.platform.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GHIOUtil {
    /**
     * The whole file as text, or null when it can't be read.
     */
    public static String readCrashLog(Context context, File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GHLog.log("readCrashLog:" + e);
            return null;
        }
    }
}
