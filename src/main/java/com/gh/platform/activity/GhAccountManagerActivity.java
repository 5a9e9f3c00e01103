/*
 * When init runs, it shows the signed-in user, the site code and the server, all read from stored
 * app info. The switch button opens the login screen and closes this one, so backing out of login
 * does not return here.
 */
package com.gh.platform.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gh.platform.app.GHAppInfo;
import com.gh.platform.view.GHBaseActivity;
import com.gh.sdk.dto.GHInfoUser;

/**
 * Member center: the signed-in account, and switching to another one.
 */
public class GhAccountManagerActivity extends GHBaseActivity {
    private TextView gh_account_info;
    private Button gh_switch_account;

    @Override
    public void init() {
        GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(this);
        if (userInfo == null) {
            gh_account_info.setText("Not signed in");
        } else {
            gh_account_info.setText("User " + userInfo.getUserid() + " (" + GHAppInfo.getInstance().getSitecode(userInfo)
                    + ")\nServer " + GHAppInfo.getInstance().getServer(this));
        }
    }

    @Override
    public void bindListener() {
        setOnClick(gh_switch_account);
    }

    /**
     * Only the switch button is bound, so every click here means switching account.
     */
    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, GhLoginActivity.class));
        finish();
    }
}
