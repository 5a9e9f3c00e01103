package com.gh.platform.test;

import android.view.View;

import com.gh.core.GHData;
import com.gh.platform.view.GHBaseActivity;

/**
 * Shows the SDK's loading screen.
 */
public class GhTestLoadingActivity extends GHBaseActivity {
    @Override
    public void requestSuccess(GHData data) {
    }

    @Override
    public void requestFail(GHData data) {
    }

    @Override
    public void init() {
    }

    @Override
    public void bindListener() {
    }

    @Override
    public void onClick(View v) {
    }
}
