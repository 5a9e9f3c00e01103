/*
 * Asks the Graph API for the signed-in user's invitable friends when the screen initializes, and
 * writes the answer into the gh_friend_list text view. The answer is a count line followed by one
 * line per friend, or the raw reply when it holds no data array.
 */
package com.gh.platform.test;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.gh.platform.view.GHBaseActivity;
import com.gh.sdk.dto.GHFBFriend;

import org.json.JSONArray;

import java.util.List;

/**
 * Lists the Facebook friends who can be invited to the game.
 */
public class TestFbActivity extends GHBaseActivity {
    private TextView gh_friend_list;

    @Override
    public void init() {
        GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/invitable_friends", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONArray data = response.getJSONObject().optJSONArray("data");
                // Without a data array, the raw reply is shown as it came.
                if (data == null) {
                    gh_friend_list.setText(response.getJSONObject().toString());
                    return;
                }
                List<GHFBFriend> friends = JSON.parseArray(data.toString(), GHFBFriend.class);
                // Two friends give three lines: the count line, then one line per friend in the
                // form name (id).
                StringBuilder sb = new StringBuilder("Invitable friends: " + friends.size());
                for (GHFBFriend friend : friends) {
                    sb.append('\n').append(friend.getName()).append(" (").append(friend.getId()).append(')');
                }
                gh_friend_list.setText(sb);
            }
        }).executeAsync();
    }
}
