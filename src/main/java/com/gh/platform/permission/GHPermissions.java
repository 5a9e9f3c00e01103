/*
 * Asks for runtime permissions and reports one state per request code. The callback is kept in a
 * static map until the activity passes the result to handlerPermissionResult, which removes the
 * callback and calls it.
 */
package com.gh.platform.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class GHPermissions {
    /**
     * Keyed by request code, so a second request with the same code before the first result
     * arrives replaces the first callback.
     */
    private static final Map<Integer, GHPermissionCallback> callbacks = new HashMap<>();

    /**
     * Answers state 0 at once when everything is granted, else asks the user.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, GHPermissionCallback callback) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                callbacks.put(requestCode, callback);
                // The whole array is asked for, not only the permissions found missing.
                activity.requestPermissions(permissions, requestCode);
                return;
            }
        }
        // An empty array also ends here, and no callback is stored.
        callback.onPermissionCallback(requestCode, 0);
    }

    /**
     * State 0 when every permission was granted, -1 otherwise.
     */
    public static void handlerPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry makes each callback run at most once; request codes not stored here
        // are ignored.
        GHPermissionCallback callback = callbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as denied.
        int state = grantResults.length == 0 ? -1 : 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                state = -1;
            }
        }
        callback.onPermissionCallback(requestCode, state);
    }
}
