package com.gh.platform.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.gh.sdk.util.GHLibConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GHBitmap {
    /**
     * Draws the trial account's info into a picture kept on external storage, so that the player
     * can find the account again; returns that file, or null when it can't be written.
     */
    public static File newSaveTrialAccountBitmap(Context context, String info) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28);
        // The picture is as wide as the text, with a margin on each side.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(String.valueOf(info))) + 40, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(String.valueOf(info), 20, 90, paint);
        File file = new File(GHLibConfig.GAME_FILE_PATH + context.getPackageName(),
                "trial_" + MD5.getMD5(String.valueOf(info)) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            GHLog.log("newSaveTrialAccountBitmap:" + e);
            return null;
        }
    }
}
