package com.gh.platform.test;

import com.gh.platform.view.GHBaseActivity;

/**
 * Shows the SDK's loading screen.
 */
public class GhTestLoadingActivity extends GHBaseActivity {
}
