/*
 * Drives TestActivity and the screens it starts under Robolectric, doing the host's part by hand.
 * Robolectric only records started intents, so opens reads the next one, checks its target class
 * and builds that screen itself; press and text find views by resource name through id. app, id,
 * waitFor, signIn and served come from SdkTestBase, and every test but the refusal one grants
 * storage before TestActivity is built.
 */
package com.gh.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.gh.SdkTestBase;
import com.gh.platform.activity.GhAccountManagerActivity;
import com.gh.platform.activity.GhLoginActivity;
import com.gh.platform.activity.GhOrderDetailActivity;
import com.gh.platform.activity.GhProtocolActivity;
import com.gh.platform.activity.GoogleRefundActivity;
import com.gh.platform.activity.SubscriptionActivity;
import com.gh.platform.app.GHAppInfo;
import com.gh.sdk.GHLib;
import com.gh.sdk.sp.GHDebugSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class TestScreenTest extends SdkTestBase {
    /**
     * The permission TestActivity requests at start, as the refusal test asserts.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Granting before setup lets TestActivity go on to set up the SDK instead of asking for
     * storage.
     */
    private TestActivity startGranted() {
        shadowOf(app).grantPermissions(STORAGE);
        return Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    private void press(Activity screen, String button) {
        screen.findViewById(id(button)).performClick();
    }

    /**
     * The screen that the press starts, built as the host would.
     */
    private <T extends Activity> T opens(Activity screen, String button, Class<T> type) {
        press(screen, button);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // A press that starts nothing leaves getNextStartedActivity null, and this line then
        // throws NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String text(Activity screen, String view) {
        return ((TextView) screen.findViewById(id(view))).getText().toString();
    }

    @Test
    public void startAsksForStorageAndARefusalClosesIt() {
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // 303 is the request code the answer carries; a refusal finishes TestActivity and leaves
        // SDK debug mode off.
        screen.onRequestPermissionsResult(303, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertFalse(new GHDebugSharedPreferences(app).isSDKDebug());
    }

    @Test
    public void startWithStorageSetsUpTheSdkInTheStoredLanguage() {
        // The language is stored before the screen starts, and the started screen's first locale
        // follows it.
        GHLib.getInstance().getConfigSP(app).setLanguage("zh_TW");
        TestActivity screen = startGranted();
        assertEquals("zh_TW", screen.getResources().getConfiguration().getLocales().get(0).toString());
        assertTrue(new GHDebugSharedPreferences(app).isSDKDebug());
        assertEquals("samplegame", GHLib.getInstance().getResInfo(app).getGameCode());
        assertEquals(app.getPackageName(), GHLib.getInstance().getResInfo(app).getPluginPackageName());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loginMemberCenterAndCheckPurchase() {
        TestActivity screen = startGranted();
        GhLoginActivity login = opens(screen, "gh_login", GhLoginActivity.class);
        press(login, "gh_login_btn");
        // With both fields empty the press only shows this toast.
        assertEquals("Enter the account and the password.", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(id("gh_account"))).setText("tester");
        ((EditText) login.findViewById(id("gh_password"))).setText("123456");
        press(login, "gh_login_btn");
        // The screen finishes once the login answer arrives; after that the role of user 10001 and
        // the Facebook flag are stored.
        waitFor(login::isFinishing);
        assertEquals("測試支付api", GHLib.getInstance().getRoleInfo(app, "10001").getRoleName());
        assertEquals(1, GHLib.getInstance().getConfigSP(app).getIsShowFb());

        GhAccountManagerActivity account = opens(screen, "gh_member_center", GhAccountManagerActivity.class);
        assertTrue(text(account, "gh_account_info"), text(account, "gh_account_info").startsWith("User 10001 (gh)"));
        opens(account, "gh_switch_account", GhLoginActivity.class);
        // Both switching account and checking a purchase lead to the login screen.
        opens(screen, "gh_check_purchase", GhLoginActivity.class);
    }

    @Test
    public void serverListCheckServerAndCustomerService() {
        TestActivity screen = startGranted();
        press(screen, "gh_service");
        press(screen, "gh_check_server");
        press(screen, "gh_cs");
        // getNextStartedActivity returns null only when none of the three presses before sign-in
        // started a screen.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // Starts login from code and signs in as tester, so the presses below run for a signed-in
        // user.
        GHSDKTest.getInstance().gamedreamerLogin(screen, screen);
        signIn("tester", null);
        press(screen, "gh_service");
        // ProgressDialog is an AlertDialog, so the wait passes over the progress dialog until
        // another AlertDialog, the server list, is the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog servers = ShadowAlertDialog.getLatestAlertDialog();
        // Items read as name(code); choosing item 1 stores S2 as the current server.
        assertEquals("Server 2(S2)", shadowOf(servers).getItems()[1].toString());
        shadowOf(servers).clickOnItem(1);
        assertEquals("S2", GHAppInfo.getInstance().getServer(app).getServercode());

        press(screen, "gh_check_server");
        // Waits until the server has logged exactly one check for S2 that answered 1000.
        waitFor(() -> served("/server/check servercode=S2 -> 1000") == 1);
        press(screen, "gh_cs");
        Intent cs = shadowOf(screen).getNextStartedActivity();
        // Customer service opens a VIEW intent whose URL query carries the user id and the chosen
        // server code.
        assertEquals(Intent.ACTION_VIEW, cs.getAction());
        assertEquals("10001", cs.getData().getQueryParameter("userid"));
        assertEquals("S2", cs.getData().getQueryParameter("servercode"));
    }

    @Test
    public void facebookButtons() throws Exception {
        // Facebook friends and app requests are set up before TestActivity starts.
        FacebookStandIn.addInvitableFriend("f1", "Amy");
        FacebookStandIn.addAppRequest("f2", "Bob");
        TestActivity screen = startGranted();
        press(screen, "gh_fb_share");
        // Share success shows only in the log, so the test waits for that line.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("-----onFacebookShareSuccess-----")));
        TestFbActivity friends = opens(screen, "gh_fb_get_invitable_fri", TestFbActivity.class);
        waitFor(() -> text(friends, "gh_friend_list").equals("Invitable friends: 1\nAmy (f1)"));
        press(screen, "gh_fb_invite_friends");
        waitFor(() -> "發送邀請成功".equals(ShadowToast.getTextOfLatestToast()));
        press(screen, "gh_fb_get_apprequests");
        // The toast names the signed-in Facebook user and the ids that sent app requests, here f2.
        waitFor(() -> ("fbid=" + FacebookStandIn.USER_ID + ":[f2]").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void screensToastAndPayButtons() {
        // Signed in before start, as tester with role R1.
        signIn("tester", "R1");
        TestActivity screen = startGranted();
        assertTrue(text(opens(screen, "gh_privacy_policy", GhProtocolActivity.class), "gh_protocol_text").startsWith("Privacy policy"));
        opens(screen, "gh_loading", GhTestLoadingActivity.class);
        GhOrderDetailActivity orders = opens(screen, "gh_order_detail", GhOrderDetailActivity.class);
        waitFor(() -> text(orders, "gh_order_list").startsWith("Orders: "));
        opens(screen, "gh_refund", GoogleRefundActivity.class);
        SubscriptionActivity single = opens(screen, "gh_single_pay", SubscriptionActivity.class);
        // The single pay screen receives its order as a HashMap under PROXY_INTENT_DATA, with item
        // subs04.
        assertEquals("subs04", ((HashMap<?, ?>) single.getIntent().getSerializableExtra("PROXY_INTENT_DATA")).get("proItemid"));
        press(screen, "gh_textview");
        assertEquals("你好啊", ShadowToast.getTextOfLatestToast());
        press(screen, "gh_pay");
        waitFor(() -> "false onPayResult 708".equals(ShadowToast.getTextOfLatestToast()));
    }
}
