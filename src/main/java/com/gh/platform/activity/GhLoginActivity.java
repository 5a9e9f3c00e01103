/*
 * A click checks both fields and posts them with the game code, platform and machine ID through
 * action. On success GHAction copies the reply's values into the GHData map. From those values
 * this screen builds a stored user, a config flag and a stored server, then passes them to the
 * login listener before closing.
 */
package com.gh.platform.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gh.core.GHData;
import com.gh.core.GHPostBean;
import com.gh.ghinfo.GHInfo;
import com.gh.platform.action.GHAction;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.test.GHSDKTest;
import com.gh.platform.test.listener.LoginListener;
import com.gh.platform.view.GHBaseActivity;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHInfoUser;
import com.gh.sdk.dto.GHUserServer;
import com.gh.sdk.dto.Server;
import com.gh.sdk.dto.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with account and password on the login server, saves the user and the user's server,
 * tells the login listener and closes.
 */
public class GhLoginActivity extends GHBaseActivity {
    public static final int ACTION_LOGIN = 801;
    private EditText gh_account, gh_password;
    private Button gh_login_btn;
    private GHAction action;

    @Override
    public void bindListener() {
        setOnClick(gh_login_btn);
    }

    @Override
    public void onClick(View v) {
        // The account is trimmed, but the password is sent exactly as typed, so spaces in it
        // count.
        String account = gh_account.getText().toString().trim();
        String password = gh_password.getText().toString();
        if (account.isEmpty() || password.isEmpty()) {
            showToast("gh_login_empty");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("account", account);
        body.put("password", password);
        body.put("gamecode", GHAppInfo.getInstance().getGameCode(this));
        body.put("platform", GHAppInfo.getInstance().getPlatform(this));
        body.put("machineid", GHInfo.getInstance().getMachineID(this));
        // Keeps the bean's defaults: a loading dialog, tips on an error code or on no reply, and a
        // retry offer.
        action.jsonRequest(new GHPostBean("https://login.gameportal.example/login", ACTION_LOGIN, body));
    }

    @Override
    public void requestSuccess(GHData data) {
        Map<String, Object> reply = data.getData();
        GHInfoUser userInfo = new GHInfoUser();
        // The casts rest on the reply's JSON types. Ids and names must be strings, and loginType
        // and isShowFb must be whole numbers, which org.json gives as Integer; a missing key
        // yields null.
        userInfo.setUserid((String) reply.get("userid"));
        userInfo.setSessionid((String) reply.get("sessionid"));
        userInfo.setToken((String) reply.get("token"));
        userInfo.setLoginType((Integer) reply.get("loginType"));
        GHAppInfo.getInstance().saveUserInfo(this, userInfo);
        GHLib.getInstance().getConfigSP(this).setIsShowFb((Integer) reply.get("isShowFb"));

        // Built from the same reply and tied to the user id just saved.
        GHUserServer userServer = new GHUserServer();
        userServer.setUserId(userInfo.getUserid());
        userServer.setServercode((String) reply.get("servercode"));
        userServer.setServername((String) reply.get("servername"));
        GHAppInfo.getInstance().saveUserServer(this, userServer);

        // Without a listener the callback is skipped, but the user and server are already saved
        // and the screen still closes.
        LoginListener listener = GHSDKTest.getInstance().getGHLoginListener();
        if (listener != null) {
            User user = new User();
            user.setUserId(userInfo.getUserid());
            Server server = new Server();
            server.setServercode(userServer.getServercode());
            server.setServername(userServer.getServername());
            listener.onLogin(user, server);
        }
        finish();
    }
}
