/*
 * init asks the pay server for the signed-in user's refund list and reports error 5001 when no
 * user is stored. requestSuccess rebuilds the list with one button per refund. A press hands that
 * refund to CheckPurchaseHelper with this screen as its listener. On a successful payment init
 * runs again, so the list is fetched afresh.
 */
package com.gh.platform.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gh.core.GHData;
import com.gh.core.GHPostBean;
import com.gh.platform.action.GHAction;
import com.gh.platform.app.GHAppInfo;
import com.gh.platform.dto.RefundDetailData;
import com.gh.platform.listener.RefundPayListener;
import com.gh.platform.util.CheckPurchaseHelper;
import com.gh.platform.view.GHBaseActivity;
import com.gh.sdk.dto.GHInfoUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The refunds that the pay server says the signed-in user owes; pressing one pays it through
 * Google Play.
 */
public class GoogleRefundActivity extends GHBaseActivity implements RefundPayListener {
    public static final int ACTION_REFUND_LIST = 805;
    private LinearLayout gh_refund_list;
    private GHAction action;

    @Override
    public void init() {
        GHInfoUser userInfo = GHAppInfo.getInstance().getUserInfo(this);
        if (userInfo == null) {
            showParamsError("user is null", 5001);
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("sessionid", userInfo.getSessionid());
        action.jsonRequest(new GHPostBean("https://pay.gameportal.example/google/refund/list", ACTION_REFUND_LIST, body));
    }

    @Override
    public void requestSuccess(GHData data) {
        List<RefundDetailData> refunds = JSON.parseArray(String.valueOf(data.getData().get("data")), RefundDetailData.class);
        // Old rows are removed first; init runs again after each paid refund, and without this the
        // new list would stack under the old one.
        gh_refund_list.removeAllViews();
        // An empty list gets a notice row instead of buttons, and the loop below then adds
        // nothing.
        if (refunds.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No refunds to pay");
            gh_refund_list.addView(none);
        }
        // refund is final so that each button's listener keeps its own refund.
        for (final RefundDetailData refund : refunds) {
            Button button = new Button(this);
            button.setText(refund.getItemTitle() + " " + refund.getAmount() + " " + refund.getCurrency());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the constructor is called, with this screen as both the context and the
                    // RefundPayListener.
                    new CheckPurchaseHelper(GoogleRefundActivity.this, refund, GoogleRefundActivity.this);
                }
            });
            gh_refund_list.addView(button);
        }
    }

    /**
     * The paid refund leaves the list.
     */
    @Override
    public void onRefundPaySuccess() {
        showToast("gh_refund_pay_success");
        init();
    }
}
