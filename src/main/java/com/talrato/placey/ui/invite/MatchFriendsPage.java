/*
 * Page that lists recommended users in a RecyclerView backed by a RecommendFriendsAdapter. The
 * adapter is created in onCreate with empty group and child lists and the column count for the
 * current layout, then attached to the list in onFragmentCreated. A broadcast receiver for
 * follow-status changes updates the matching RecommendUser in place and rebinds its row when that
 * row is on screen. A rotation pushes a new column count into the adapter.
 */
package com.talrato.placey.ui.invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.bitblast.ImageLoader;
import com.talrato.placey.R;
import com.talrato.placey.model.RecommendUser;
import com.talrato.placey.model.user.User;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.haptic.HapticFragment;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

public class MatchFriendsPage extends HapticFragment {

    @BindView(R.id.listview) RecyclerView listView;
    @BindView(R.id.button_action) Button actionButton;

    RecommendFriendsAdapter friendsAdapter;

    /**
     * Registered in onFragmentCreated for the "ev.FollowStatusChanged" action; the isAdded check
     * drops broadcasts that arrive while the fragment is detached.
     */
    private final BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;
            if ("ev.FollowStatusChanged".equals(intent.getAction())) {
                final User user = Parcels.unwrap(intent.getParcelableExtra("data"));
                final int nGroup = friendsAdapter.getGroupCount();
                // Walk the adapter positions to find the holder showing this user
                int pos = 0;
                for (int i = 0; i < nGroup; i++) {
                    final int nChild = friendsAdapter.getChildCount(i);
                    for (int j = 0; j < nChild; j++) {
                        pos++;
                        RecommendUser recUser = friendsAdapter.getChild(i, j);
                        if (!user.equals(recUser.getUser())) {
                            pos++;
                            continue;
                        }

                        // The model is updated even when the row is off screen, so a later bind
                        // shows the new state. findViewHolderForAdapterPosition returns null for
                        // rows that are not laid out, and then only the model changes.
                        recUser.getUser().followStatus = user.followStatus;
                        RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(pos);
                        if (holder instanceof RecommendFriendsAdapter.FollowViewHolder)
                            ((RecommendFriendsAdapter.FollowViewHolder) holder).bindFollowState(user);
                        // break leaves only the inner loop; the outer loop goes on through the
                        // remaining groups.
                        break;
                    }
                    pos++;
                }
            }
        }
    };

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);
        listView.setLayoutManager(new AppLinearLayoutManager(getActivity()));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setAdapter(friendsAdapter);

        registerAlwaysReceiver(followReceiver, "ev.FollowStatusChanged");
    }

    @Override
    public void onLayoutRotated(boolean isRotated) {
        super.onLayoutRotated(isRotated);
        // Skips the update while friendsAdapter has not been created yet.
        if (null != friendsAdapter)
            friendsAdapter.setColumnCount(getColumnCount());
    }

    int getColumnCount() {
        // Tablet layouts show 7 post thumbnails per row and others show 3; the value sets the grid
        // span in each follow row.
        return isTabletLayout() ? 7 : 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParentFragment() becomes the adapter's fragment, which the adapter casts to
        // LayerFragment for profile and follow actions, so the parent must be one.
        friendsAdapter = new RecommendFriendsAdapter(getParentFragment(), Lists.newArrayList(), Lists.newArrayList(), getColumnCount());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending view-bound image loads (the loader keeps no per-page tags).
        ImageLoader.cancel();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.match_friends_page;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }
}
