/*
 * Tests GHApp's start-up calls against the game server. init uploads stored crash logs, actionLog
 * sends a launch event, and logoutSdk followed by exitSDK clears the sign-in state and finishes an
 * open protocol screen.
 */
package com.gh.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.facebook.AccessToken;
import com.gh.SdkTestBase;
import com.gh.platform.activity.GhProtocolActivity;
import com.gh.platform.app.GHApp;
import com.gh.platform.app.GHAppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class AppStartTest extends SdkTestBase {
    @Test
    public void initUploadsStoredCrashLogs() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "SampleStudio/" + app.getPackageName() + "/ghcrash");
        dir.mkdirs();
        Files.write(new File(dir, "a.log").toPath(), "crash one".getBytes());
        // The empty log is there so the expected body proves that empty files are skipped: logs
        // holds only "crash one", and the server answered 1000.
        Files.write(new File(dir, "empty.log").toPath(), new byte[0]);
        GHApp.init(app);
        waitFor(() -> served("/log/crash", "logs=[\"crash one\"] -> 1000") == 1);
    }

    @Test
    public void actionLogSendsLaunchEvent() {
        GHApp.actionLog(app);
        waitFor(() -> served("/log/event", "event=launch") == 1);
    }

    @Test
    public void logoutAndExitSdk() {
        GHApp.init(app);
        GHApp.logoutSdk(app);
        assertNull(AccessToken.getCurrentAccessToken());
        // The default is true, so this passes only if logout actually stored false.
        assertFalse(app.getSharedPreferences("gh_config", 0).getBoolean("gh_login_free", true));
        GhProtocolActivity screen = Robolectric.buildActivity(GhProtocolActivity.class).setup().get();
        // The protocol screen was opened first so that exitSDK has an open screen whose closing
        // can be checked.
        GHAppInfo.getInstance().exitSDK(app);
        assertTrue(screen.isFinishing());
    }
}
