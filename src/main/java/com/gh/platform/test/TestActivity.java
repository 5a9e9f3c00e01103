/*
 * Runs a manual test screen for the SDK. Each button click in onClick either starts one SDK flow
 * (login, server list and check, customer service, pay, subscription, Facebook share, invite and
 * app requests) or opens another activity. onCreate applies the stored language before the base
 * class's onCreate runs. init asks for storage permission and then calls initBase to set up debug
 * mode, resource info and the ad helper. onLogin stores the user and server that the server,
 * server-check and customer-service clicks read later, so those flows need a completed login
 * first.
 */
package com.gh.platform.test;

import android.content.Intent;
import android.content.res.Resources;
import android.icu.util.TimeZone;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.gh.core.GHData;
import com.gh.ghinfo.GHInfo;
import com.gh.platform.activity.GhAccountManagerActivity;
import com.gh.platform.activity.GhLoginActivity;
import com.gh.platform.activity.GhOrderDetailActivity;
import com.gh.platform.activity.GhProtocolActivity;
import com.gh.platform.activity.GoogleRefundActivity;
import com.gh.platform.activity.SubscriptionActivity;
import com.gh.platform.app.GHApp;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.permission.GHPermissionCallback;
import com.gh.platform.permission.GHPermissions;
import com.gh.platform.plugin.GHPluginActivityHelper;
import com.gh.platform.test.listener.CheckServerListener;
import com.gh.platform.test.listener.FacebookAppInviteListener;
import com.gh.platform.test.listener.FacebookGetAppRequestsFromBeanListener;
import com.gh.platform.test.listener.FacebookShareListener;
import com.gh.platform.test.listener.LoginListener;
import com.gh.platform.test.listener.PayListener;
import com.gh.platform.test.listener.ServerListListener;
import com.gh.platform.util.GHCurrencyUtils;
import com.gh.platform.util.GHLog;
import com.gh.platform.util.GHToast;
import com.gh.platform.util.GHUtil;
import com.gh.platform.util.PriceInternationalizationHelper;
import com.gh.platform.view.GHBaseActivity;
import com.gh.sdk.GHLib;
import com.gh.sdk.ad.GHAD;
import com.gh.sdk.dto.GHFBFriend;
import com.gh.sdk.dto.GHRoleIdInfo;
import com.gh.sdk.dto.Server;
import com.gh.sdk.dto.User;
import com.gh.sdk.invite.FaceBookGetAppRequestsResult;
import com.gh.sdk.invite.FacebookAppInviteContent;
import com.gh.sdk.share.ShareFacebookContent;
import com.gh.sdk.sp.GHDebugSharedPreferences;
import com.gh.sdk.util.dto.GHResInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own LoginListener and FacebookShareListener, so SDK calls that receive this instance
 * report back to onLogin and onFacebookShare.
 */
public class TestActivity extends GHBaseActivity implements LoginListener, FacebookShareListener {

    /**
     * Created in initBase, which runs only after the permission callback in init succeeds, so it
     * stays null until then.
     */
    private GHAD mGHAD = null;

    /**
     * onClick tells these buttons apart by reference, and bindListener registers each of them. A
     * new button needs both a setOnClick entry and an onClick branch.
     */
    private Button gh_login, gh_member_center, gh_privacy_policy, gh_service, gh_loading, gh_order_detail, gh_check_server,
            gh_fb_share, gh_cs, gh_fb_get_invitable_fri, gh_fb_invite_friends
            , gh_check_purchase, gh_fb_get_apprequests, gh_textview, gh_single_pay, gh_refund;

    private Button gh_pay;

    // 登录后会返回
    private User loginUser;
    /**
     * Set by onLogin and then replaced by the server-list and server-check callbacks. The
     * server-check and customer-service clicks read its server code.
     */
    private Server loginServer;
    private List<GHFBFriend> mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the locale is already on the Resources when the base
        // class's onCreate runs.
        setLanguage(getResources());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void requestSuccess(GHData data) {
        GHLog.log("xxxx");
    }

    @Override
    public void requestFail(GHData data) {
        GHLog.log("fail");
    }


    @Override
    public boolean isAddActivity() {
        return false;
    }

    @Override
    public void init() {
        // Request code 303 is matched in the callback. Only code 303 with state 0 goes on to
        // initBase; any other combination finishes the activity.
        GHPermissions.requestPermissions(getActivity(), 303, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new GHPermissionCallback() {
            @Override
            public void onPermissionCallback(int requestCode, int state) {
                if (requestCode == 303 && state == 0) {
                    initBase();
                } else {
                    getActivity().finish();
                }
            }
        });
    }
    public void initBase() {
        // Switches on the SDK debug flag in local preferences, and writes it only when it is not
        // already set.
        GHDebugSharedPreferences localSP = new GHDebugSharedPreferences(getActivity());
        if (!localSP.isSDKDebug()) {
            localSP.setSDKDebug(true);
        }
        // android.icu.util.TimeZone exists only from API 24 (N), which is why this log is behind a
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GHLog.log("TimeZone:" + TimeZone.getDefault().getDisplayName(false, 0));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GHLog.log("getCurrencySymbol:" + GHCurrencyUtils.getCurrencySymbol("BHD"));
        }

        GHLog.log("Locale.getDefault():" + Locale.getDefault().getCountry());

        // Starts the app with the application context before the GHAppInfo and GHLib calls below
        // use it.
        GHApp.init(getApplicationContext());

        // Copies the game code and platform from GHAppInfo into a GHResInfo and stores it through
        // GHLib.
        GHResInfo resInfo = new GHResInfo();
        resInfo.setGameCode(GHAppInfo.getInstance().getGameCode(getActivity()));
        resInfo.setPlatform(GHAppInfo.getInstance().getPlatform(getActivity()));
        GHLib.getInstance().saveResInfo(getActivity(), resInfo);

        mGHAD = new GHAD(getActivity());

        String machineID = GHInfo.getInstance().getMachineID(getActivity());
        System.out.println("getMachineID:" + machineID);


        // Only logs whether external storage is mounted; the result is not kept.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        System.out.println("sdCardExist:" + sdCardExist);
    }

    @Override
    public void bindListener() {
        setOnClick(gh_login, gh_member_center, gh_privacy_policy, gh_service, gh_loading, gh_order_detail, gh_check_server
                , gh_fb_share, gh_cs, gh_fb_get_invitable_fri, gh_fb_invite_friends
                , gh_check_purchase, gh_fb_get_apprequests, gh_textview, gh_pay, gh_single_pay, gh_refund);
    }

    @Override
    public void onClick(View v) {
        if (v == gh_login) {
            // Passes this activity as both the context and the LoginListener, so a successful
            // login arrives in onLogin.
            GHSDKTest.getInstance().gamedreamerLogin(this, this);
        } else if (v == gh_member_center) {
            // Registers this activity as the login listener before it opens the account manager,
            // so a login done there also reaches onLogin.
            GHSDKTest.getInstance().setGHLoginListener(this);

            Intent intent = new Intent(getActivity(), GhAccountManagerActivity.class);
            getActivity().startActivity(intent);
        } else if (v == gh_privacy_policy) {
            startActivity(new Intent(getActivity(), GhProtocolActivity.class));
        } else if (v == gh_loading) {
            startActivity(new Intent(getActivity(), GhTestLoadingActivity.class));
        } else if (v == gh_service) {
            // This needs a completed login. loginUser stays null until onLogin runs, and until then
            // the tap is ignored.
            if (loginUser == null) {
                return;
            }
            HashMap<String, String> maps = new HashMap<String, String>();
            maps.put("userId", loginUser.getUserId());
            // The callback replaces loginServer with the server it is given.
            GHSDKTest.getInstance().gamedreamerServer(this, maps, new ServerListListener() {
                @Override
                public void onServerList(Server respresult) {
                    loginServer = respresult;
                    GHLog.log("TestActivity#serverList:" + loginServer);
                }
            });
        } else if (v == gh_check_server) {
            if (loginUser == null) {
                return;
            }
            // Sends the user id together with the current server code; the callback then replaces
            // loginServer with the server it returns.
            HashMap<String, String> maps = new HashMap<String, String>();
            maps.put("userId", loginUser.getUserId());
            maps.put("serverCode", loginServer.getServercode());
            GHSDKTest.getInstance().gamedreamerCheckServer(getActivity(), maps, new CheckServerListener() {
                @Override
                public void onCheckServer(Server respresult) {
                    loginServer = respresult;
                    GHLog.log("TestActivity#checkServer:" + loginServer);
                }
            });
        } else if (v == gh_cs) {
            // Customer service needs only a server code, so this branch checks loginServer rather
            // than loginUser.
            if (loginServer == null) {
                return;
            }
            HashMap<String, String> maps = new HashMap<String, String>();
            maps.put("serverCode", loginServer.getServercode());
            GHSDKTest.getInstance().gamedreamerCs(getActivity(), maps);
        } else if (v == gh_order_detail) {
            startActivity(new Intent(getActivity(), GhOrderDetailActivity.class));
        } else if (v == gh_pay) {
            // Fixed test order with level 5 and product item D60; the toast shows the success flag
            // and the exception code.
            HashMap<String, String> orderInfo = new HashMap<String, String>();
            orderInfo.put("level", "5");
            orderInfo.put("proItemid", "D60");
            GHSDKTest.getInstance().gamedreamerPay(getActivity(), new PayListener() {

                @Override
                public void onPayResult(boolean success, int exception) {
                    GHLog.log("");
                    GHToast.showToast(getActivity(), success + " onPayResult " + exception);
                }
            }, orderInfo);

        } else if (v == gh_single_pay) {
            // The subscription screen receives the order map in the PROXY_INTENT_DATA extra.
            // HashMap is Serializable, which putSerializable requires.
            HashMap<String, String> orderInfo = new HashMap<String, String>();
            orderInfo.put("proItemid", "subs04");
            Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("PROXY_INTENT_DATA", orderInfo);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);

        } else if (v == gh_check_purchase) {
            // Opens the login activity through the plugin helper instead of calling startActivity
            // directly.
            GHPluginActivityHelper.startActivity(getActivity(), new Intent(getActivity(), GhLoginActivity.class));
        } else if (v == gh_fb_share) {
            ShareFacebookContent content = new ShareFacebookContent();
            content.setLinkUrl("https://developers.facebook.com");
            // Passes this activity as the share listener, so the result arrives in
            // onFacebookShare.
            GHSDKTest.getInstance().gamedreamerFacebookShare(getActivity(), content, this);
        } else if (v == gh_fb_get_invitable_fri) {
            startActivity(new Intent(getApplicationContext(), TestFbActivity.class));
        } else if (v == gh_fb_invite_friends) {

            FacebookAppInviteContent content = new FacebookAppInviteContent();
            content.setAppLinkUrl("https://fb.me/YOUR_APP_LINK_ID");
            content.setPreviewImageUrl("https://www.mydomain.com/my_invite_image.jpg");
            content.setPromotionDetailsMsg("this is Promotion Details Msg");
            content.setPromotionDetailsCode("123456");
            GHSDKTest.getInstance().gamedreamerFBAppInvite(getActivity(), content, new FacebookAppInviteListener() {
                @Override
                public void onResult(int responseCode, String message) {
                    // A response code of 200 shows a fixed success text; any other code shows the
                    // message returned with it.
                    if (responseCode == 200) {
                        showToastForStr("發送邀請成功");
                    } else {
                        showToastForStr(message);
                    }
                }
            });

        } else if (v == gh_fb_get_apprequests) {
            GHSDKTest.getInstance().gamedreamerFbGetAppRequests(this, new FacebookGetAppRequestsFromBeanListener() {

                @Override
                public void onResult(FaceBookGetAppRequestsResult respresult) {
                    // A code of 200 shows the Facebook user id and the set of senders; any other
                    // code shows the result's message.
                    if (respresult.getCode() == 200) {
                        String fbUserId = respresult.getFbUserId();
                        Set<?> fromBeanSet = respresult.getFromBeanSet();
                        showToastForStr("fbid=" + fbUserId + ":" + fromBeanSet.toString());
                    } else {
                        showToastForStr(respresult.getMessage());
                    }
                }
            });

        } else if (v == gh_textview) {
            GHToast.showToast(getActivity(), "你好啊");
        }else if(v == gh_refund){
            startActivity(new Intent(getApplicationContext(),GoogleRefundActivity.class));
        }
    }

    @Override
    public void onLogin(User user, Server server) {
        // Keeps the login result for the server, server-check and customer-service buttons.
        this.loginUser = user;
        this.loginServer = server;

        // Takes the user id from GHAppInfo, not from the user argument. It then saves a fixed test
        // role for that id and reads the role back to log it.
        String userId = GHAppInfo.getInstance().getUserInfo(this).getUserid();
        GHRoleIdInfo roleInfo = new GHRoleIdInfo();
        roleInfo.setUserId(userId);
        roleInfo.setRoleId("1000000081");
        roleInfo.setRoleName("測試支付api");
        roleInfo.setLevel("1");
        GHLib.getInstance().saveRoleInfo(this, roleInfo);

        GHRoleIdInfo roleFInfo = GHLib.getInstance().getRoleInfo(getActivity(), userId);
        System.out.println("getRoleInfo:" + roleFInfo);
        new PriceInternationalizationHelper(getActivity(), null);

    }

    @Override
    public void onFacebookShare(int response) {
        GHLog.log("-----onFacebookShareSuccess-----");
    }

    /**
     * Splits the stored language on "_" into a Locale. For example, "zh_TW" gives language zh with
     * country TW, and "en" gives language en alone. A null setting leaves the resources as they
     * are.
     */
    public void setLanguage(Resources resources) {
        String language  = GHLib.getInstance().getConfigSP(this).getLanguage();
        GHLog.log("language:" + language);
        if (language != null) {

            String[] strings = GHLib.getInstance().getConfigSP(this).getLanguage().split("_");
            Locale useLocale = null;
            if (strings.length > 1) {
                useLocale = new Locale(strings[0], strings[1]);
            } else {
                useLocale = new Locale(strings[0]);
            }

            GHUtil.setLanguage(resources, useLocale);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to GHPermissions, which issued the request in init.
        GHPermissions.handlerPermissionResult(getActivity(), requestCode, permissions, grantResults);
    }

}
