package com.gh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.android.billingclient.api.BillingStandIn;
import com.facebook.FacebookStandIn;
import com.gh.platform.action.GHAction;
import com.gh.platform.activity.GhLoginActivity;
import com.gh.platform.test.GHSDKTest;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHRoleIdInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Starts the game server stand-in once and points the SDK's requests at it; resets the billing
 * and Facebook stand-ins before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static GameServer server;
    protected Application app;
    /**
     * The server's lines before this test began.
     */
    private static int mark;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = GameServer.start(0);
        }
        System.setProperty(GHAction.SERVER_PROPERTY, server.baseUrl());
    }

    @Before
    public void resetStandIns() {
        app = RuntimeEnvironment.getApplication();
        mark = server.requests().size();
        BillingStandIn.reset();
        GHSDKTest.getInstance().setGHLoginListener(null);
        FacebookStandIn.reset();
    }

    /**
     * Runs the main looper until the condition holds, while the requests' threads answer.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; server saw " + server.requests());
    }

    /**
     * How many of the server's lines since this test began hold every part.
     */
    protected static int served(String... parts) {
        int count = 0;
        for (String line : server.requests().subList(mark, server.requests().size())) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                count++;
            }
        }
        return count;
    }

    /**
     * Signs in on the login screen as a user would, then saves a role with that id (none when
     * null) for that user.
     */
    protected String signIn(String account, String roleId) {
        Activity login = Robolectric.buildActivity(GhLoginActivity.class).setup().get();
        ((EditText) login.findViewById(id("gh_account"))).setText(account);
        ((EditText) login.findViewById(id("gh_password"))).setText("123456");
        login.findViewById(id("gh_login_btn")).performClick();
        waitFor(login::isFinishing);
        String userId = GHLib.getInstance().getUserInfo(app).getUserid();
        if (roleId != null) {
            GHRoleIdInfo role = new GHRoleIdInfo();
            role.setUserId(userId);
            role.setRoleId(roleId);
            role.setRoleName("Hero");
            GHLib.getInstance().saveRoleInfo(app, role);
        }
        return userId;
    }

    /**
     * The message of the tip or dialog last shown, leaving out loading dialogs; null when none.
     */
    protected static String tip() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        assertTrue(name, id != 0);
        return id;
    }
}
