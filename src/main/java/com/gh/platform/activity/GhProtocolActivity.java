package com.gh.platform.activity;

import com.gh.platform.view.GHBaseActivity;

/**
 * The privacy policy; its text is in the layout.
 */
public class GhProtocolActivity extends GHBaseActivity {
}
