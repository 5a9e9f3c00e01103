package com.gh.platform.permission;

public interface GHPermissionCallback {
    /**
     * state 0: every permission is granted.
     */
    void onPermissionCallback(int requestCode, int state);
}
