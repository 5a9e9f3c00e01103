/*
 * Builds a non-cancellable confirmation dialog whose style, layout, views and message text are all
 * looked up by name in the plugin package's resources. The constructor fills the message from a
 * template, replacing {role} with the current user's role name and id and {pkg} with the given
 * package name. The OK button closes the dialog and then notifies the listener set through
 * setOnGetRewardListener, which is read at click time and so may be set any time before the click.
 */
package com.gh.platform.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gh.platform.util.GHLog;
import com.gh.sdk.GHLib;
import com.gh.sdk.dto.GHRoleIdInfo;

public class RewardDialog {
    private Dialog dialog;
    private Context context;
    private String pkgName;
    private TextView gh_xtips_msg;
    private Button gh_xtips_cancel;
    private Button gh_xtips_ok;
    private String pluginPackageName;

    private GetRewardListener getRewardListener;

    public RewardDialog(Context context, String pkgName) {
        this.context = context;
        this.pkgName = pkgName;

        // Applied before any resource below is read.
        GHLib.getInstance().setLanguage(context, context.getResources());
        pluginPackageName = GHLib.getInstance().getResInfo(context).getPluginPackageName();

        dialog = new Dialog(context,
                context.getResources().getIdentifier("gh_tips_style", "style", pluginPackageName));
        dialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor a touch outside closes it; only the two buttons do.
        dialog.setCancelable(false);

        GHLog.log("pluginPackageName:" + pluginPackageName);
        GHLog.log("reward_dialog:" + context.getResources().getIdentifier("reward_dialog", "layout",
                pluginPackageName));

        dialog.setContentView(context.getResources().getIdentifier("reward_dialog", "layout",
                pluginPackageName));

        gh_xtips_msg = dialog.findViewById(getId("gh_xtips_msg"));
        gh_xtips_cancel = dialog.findViewById(getId("gh_xtips_cancel"));
        gh_xtips_ok = dialog.findViewById(getId("gh_xtips_ok"));

        int id = context.getResources().getIdentifier("gh_res_content", "string",
                pluginPackageName);
        String msg = context.getResources().getString(id);
        GHRoleIdInfo roleIdInfo = GHLib.getInstance()
                .getRoleInfo(context, GHLib.getInstance().getUserInfo(context).getUserid());
        // Example: role name Hero with id 42 turns {role} into Hero(42). Every occurrence of each
        // placeholder is replaced.
        msg = msg.replace("{role}", roleIdInfo.getRoleName() + "(" + roleIdInfo.getRoleId() + ")")
                .replace("{pkg}", pkgName);

        gh_xtips_msg.setText(msg);

        gh_xtips_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        gh_xtips_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs; with no listener set, the click only
                // closes it.
                dialog.cancel();
                if (getRewardListener != null) {
                    getRewardListener.onGetReward();
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Returns this so the call can be chained with show().
     */
    public RewardDialog setOnGetRewardListener(GetRewardListener getRewardListener) {
        this.getRewardListener = getRewardListener;
        return this;
    }

    /**
     * Resolves a view id by name in the plugin package; getIdentifier returns 0 when no such name
     * exists.
     */
    private int getId(String name) {
        return context.getResources().getIdentifier(name, "id", pluginPackageName);
    }

    public interface GetRewardListener {
        void onGetReward();
    }
}
