/*
 * Shows posts as video-cover tiles with no header row, so every list item must be a non-null Post.
 * onCreateViewHolder inflates user_talrato_item for every row. onBindViewHolder sets the thumbnail
 * height, loads the cover for the post's id and hides the collect icon.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.easyview.FreeLayout;

import java.util.List;

public class UserPostAdapter extends AppRecyclerView.ObjectListAdapter<Post, UserPostAdapter.UserTalratoViewHolder> {

    private AppRecyclerView.OnItemClickListener itemListener;

    public UserPostAdapter(LayerFragment fragment, List<Post> initialItems) {
        super(fragment, initialItems);
    }

    public void setItemListener(AppRecyclerView.OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public UserTalratoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserTalratoViewHolder(inflateView(parent, R.layout.user_talrato_item));
    }

    @Override
    public void onBindViewHolder(UserTalratoViewHolder holder, int position) {
        Post post = getItem(position);
        // Unlike ShowroomPostAdapter, this adapter reapplies the 160 dp height on every bind.
        holder.baseLayout.setHeightInDp(holder.postImage, 160.0F);
        FeedUtils.loadVideoCover(getContext(), post.displayResources, post.id, holder.postImage, null);
        holder.collectIcon.setVisibility(View.GONE);
        // The listener held at this moment is handed to the holder, so a later setItemListener
        // call reaches only rows bound after it; a null listener is passed on as is.
        holder.setOnItemClickListener(itemListener);
    }

    class UserTalratoViewHolder extends AppRecyclerView.ItemViewHolder {

        @BindView(R.id.base_layout)
        FreeLayout baseLayout;
        @BindView(R.id.post_image)
        ImageView postImage;
        @BindView(R.id.collect_icon)
        ImageView collectIcon;

        UserTalratoViewHolder(View itemView) {
            super(itemView);
        }
    }
}
