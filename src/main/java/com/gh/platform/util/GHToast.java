package com.gh.platform.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the string resource of that name when one exists, else the text itself.
 */
public class GHToast {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, getText(context, text), Toast.LENGTH_LONG).show();
    }

    public static void showFastToast(Context context, String text) {
        Toast.makeText(context, getText(context, text), Toast.LENGTH_SHORT).show();
    }

    public static String getText(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
