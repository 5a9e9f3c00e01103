package com.gh.platform.activity;

import android.view.View;

import com.gh.core.GHData;
import com.gh.platform.view.GHBaseActivity;

/**
 * The privacy policy; its text is in the layout.
 */
public class GhProtocolActivity extends GHBaseActivity {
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
