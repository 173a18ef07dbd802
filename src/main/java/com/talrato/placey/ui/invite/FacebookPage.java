/*
 * A tap on the action button asks the social network service's Facebook agent for the friends'
 * ids, and showFriends passes those ids to UserApi.matchContacts. Every matched User becomes a
 * RecommendUser row. The rows are built on the callback's thread and then placed in the adapter on
 * the main thread as one group titled with the facebook string, which replaces whatever groups
 * were there.
 */
package com.talrato.placey.ui.invite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talrato.placey.R;
import com.talrato.placey.model.RecommendUser;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.api.UserApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Facebook tab of FindNewFriendPage (a MatchFriendsPage): its button
 * signs in to Facebook and asks for the friends list; the friends who are users on the server are
 * offered to follow. Nothing is listed before Facebook answers.
 */
public class FacebookPage extends MatchFriendsPage {

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);
        actionButton.setText(R.string.facebook);
        actionButton.setOnClickListener(v -> ServiceRegistry.getInstance(getContext()).getSocialNetworkService()
                .getFacebookAgent(requireActivity()).queryFriends(this, this::showFriends));
    }

    private void showFriends(List<String> facebookIds) {
        UserApi.matchContacts(facebookIds).then(new ApiCallback<Map<String, User>>() {
            @Override public void onCompleted(Map<String, User> users) {
                // The fragment may have been detached while the match request ran, and then the
                // answer is dropped.
                if (!isAdded()) return;
                List<RecommendUser> follow = new ArrayList<>();
                for (User user : users.values()) {
                    RecommendUser row = new RecommendUser();
                    row.setUser(user);
                    follow.add(row);
                }
                // Adapter changes are posted to the main looper, and isAdded is checked again
                // there because the fragment can go away between the post and its run.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isAdded()) return;
                    // The old groups are cleared even when nothing matched, so an empty answer
                    // leaves an empty list rather than stale rows.
                    friendsAdapter.clearGroups();
                    if (!follow.isEmpty()) friendsAdapter.addGroup(getString(R.string.facebook), follow);
                });
            }
        });
    }
}
