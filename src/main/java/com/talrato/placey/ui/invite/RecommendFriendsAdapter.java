/*
 * Expandable list adapter whose groups are header strings and whose children are RecommendUser
 * rows. A child whose user id is empty gets a plain row whose action button hands the user to the
 * listener. Any other child gets a follow row with a profile link, the follow state and a grid of
 * up to columnCount post thumbnails, served by the nested RecommendPostsAdapter. The three click
 * listeners are shared by all rows and read the RecommendUser from the clicked view's tag, which
 * each bind sets. The column count comes from the constructor and from setColumnCount, which
 * rebinds every row.
 */
package com.talrato.placey.ui.invite;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.RecommendUser;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.post.widget.PostThumbnailView;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.AppGridLayoutManager;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.UserIconView;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class RecommendFriendsAdapter extends AppRecyclerView.ExpandableAdapter<String, RecommendUser,
        RecommendFriendsAdapter.HeaderViewHolder, RecommendFriendsAdapter.ViewHolder> {

    private static final String TAG = RecommendFriendsAdapter.class.getSimpleName();

    /**
     * Read at click time, so a listener set after rows are bound still gets events; while it is
     * null, invite and post clicks do nothing.
     */
    private OnRecommendActionListener listener;
    /**
     * Posts per row and grid span for follow rows; FollowViewHolder uses it for its first layout
     * manager, and each bind resets the span.
     */
    private int columnCount;

    /**
     * One listener per action is shared by all rows, so per-row data must travel in view tags.
     */
    private final View.OnClickListener profileClickListener = this::openProfile;
    private final View.OnClickListener followClickListener = this::onFollowClicked;
    private final View.OnClickListener inviteClickListener = this::onInviteClicked;

    public interface OnRecommendActionListener {
        void onUserSelected(RecommendUser recommendUser);
        void onPostSelected(Post post);
    }

    static class HeaderViewHolder extends AppRecyclerView.ChildViewHolder {
        @BindView(R.id.find_friends_header_textview_name) TextView text;

        HeaderViewHolder(AppRecyclerView.ExpandableAdapter adapter, View view) {
            super(adapter, view);
        }
    }

    /**
     * Base row for a user without an id: uid, official badge, post list and requested label are
     * hidden, and the action button shows the invite drawable.
     */
    static class ViewHolder extends AppRecyclerView.ChildViewHolder {
        @BindView(R.id.user_action_view) View userActionView;
        @BindView(R.id.listview) RecyclerView listView;
        @BindView(R.id.user_icon_view) UserIconView userIcon;
        @BindView(R.id.textview_name) TextView name;
        @BindView(R.id.textview_uid) TextView uid;
        @BindView(R.id.image_official) AppImageView imageOfficial;
        @BindView(R.id.button_action) ImageButton action;
        @BindView(R.id.textview_requested) TextView requested;

        ViewHolder(RecommendFriendsAdapter adapter, View view) {
            super(adapter, view);
            imageOfficial.setVisibility(View.GONE);
            uid.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            requested.setVisibility(View.GONE);
            action.setImageResource(R.drawable.invite_contact_friend_ms);
            action.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for a user with an id: it shows the uid, switches the action button to the follow
     * selector and gives the post list a grid sized by the adapter's column count at creation
     * time.
     */
    static class FollowViewHolder extends RecommendFriendsAdapter.ViewHolder {
        FollowViewHolder(RecommendFriendsAdapter adapter, View view) {
            super(adapter, view);

            uid.setVisibility(View.VISIBLE);
            action.setImageResource(R.drawable.selector_btn_follow);

            listView.setLayoutManager(new AppGridLayoutManager(adapter.getContext(), adapter.columnCount));
            listView.setNestedScrollingEnabled(false);
            listView.setAdapter(new RecommendFriendsAdapter.RecommendPostsAdapter(adapter, Lists.newArrayList()));
        }

        /**
         * A pending request shows the requested label in place of the action button; otherwise the
         * button is shown and its selected state follows isFollowing().
         */
        void bindFollowState(User user) {
            if (user.isFollowRequested()) {
                requested.setVisibility(View.VISIBLE);
                action.setVisibility(View.GONE);
            } else {
                requested.setVisibility(View.GONE);
                action.setVisibility(View.VISIBLE);
                action.setSelected(user.isFollowing());
            }
        }
    }

    /**
     * Grid of one user's post thumbnails; a post with an empty id is a placeholder and gets the
     * no_post_view layout as view type 1.
     */
    static class RecommendPostsAdapter extends AppRecyclerView.ObjectListAdapter<Post, AppRecyclerView.ItemViewHolder> {

        class PostViewHolder extends AppRecyclerView.ItemViewHolder {
            PostThumbnailView thumbnail;

            PostViewHolder(View view) {
                super(view);
                thumbnail = (PostThumbnailView) view;
            }
        }

        RecommendFriendsAdapter adapter;
        private final AppRecyclerView.OnItemClickListener itemClickListener = this::onItemClick;

        RecommendPostsAdapter(RecommendFriendsAdapter adapter, List<Post> items) {
            super(adapter.getFragment(), items);
            this.adapter = adapter;
        }

        /**
         * Passes the tapped post to the outer adapter's listener, if one is set.
         */
        private void onItemClick(View view, int pos) {
            if (null != adapter.listener)
                adapter.listener.onPostSelected(getItem(pos));
        }

        @Override
        public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
            // Placeholder holders are plain ItemViewHolders and are not bound, so they get no
            // click listener or grid padding.
            if (holder instanceof PostViewHolder) {
                PostViewHolder postHolder = (PostViewHolder) holder;
                postHolder.thumbnail.setPost(getItem(position));
                postHolder.setOnItemClickListener(itemClickListener);
                AppRecyclerView.GridSpacingItemDecoration.applyGridPadding(postHolder.itemView, DisplayUtils.dpToPx(1.f), adapter.columnCount, position, false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return TextUtils.isEmpty(getItem(position).id) ? 1 : 0;
        }

        @Override
        public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.no_post_view));
            } else {
                // Real posts get a PostThumbnailView made in code, which PostViewHolder uses
                // directly as its thumbnail.
                return new PostViewHolder(new PostThumbnailView(getContext()));
            }
        }
    }

    public RecommendFriendsAdapter(Fragment fragment, List<String> groups, List<List<RecommendUser>> children, int columnCount) {
        super(fragment, groups, children);
        this.columnCount = columnCount;
    }

    private void openProfile(View view) {
        // The tag must hold a RecommendUser and the fragment must be a LayerFragment, or the casts
        // throw ClassCastException.
        ProfilePageNew.openUser((LayerFragment) getFragment(), ((RecommendUser) view.getTag()).getUser());
    }

    private void onFollowClicked(View view) {
        // checkLoginTermsOk gets a callback that repeats this click through performClick; when it
        // returns false the follow is skipped and only a log line is written.
        if (UserUtils.checkLoginTermsOk(getContext(), (LayerFragment) getFragment(), () -> view.performClick())) {
            RecommendUser user = (RecommendUser) view.getTag();
            // The user captured at click time is handed on to onFollowResult together with the
            // outcome.
            UserUtils.followUserFromFragment((LayerFragment) getFragment(), user.getUser(), (ok) -> onFollowResult(user, ok));
        } else {
            Logger.log(TAG, "checkLoginTerms false");
        }
    }

    private void onInviteClicked(View view) {
        if (null != listener)
            listener.onUserSelected((RecommendUser) view.getTag());
    }

    /**
     * The user's row is bound again on any result, success or failure, so it shows the follow
     * state the user now has.
     */
    private void onFollowResult(RecommendUser user, Boolean result) {
        // result is not read: removeChild takes out the same RecommendUser object that the clicked
        // view's tag held, whatever the outcome.
        removeChild(user);
    }

    @Override
    public HeaderViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        return new HeaderViewHolder(this, inflateView(parent, R.layout.find_friends_listview_header));
    }

    @Override
    public void bindGroupViewHolder(HeaderViewHolder holder, int groupPosition) {
        String group = getGroup(groupPosition);
        holder.text.setText(group);
        // An empty group title hides the header text, but the header row itself stays in the list.
        holder.text.setVisibility(TextUtils.isEmpty(group) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // Users with an empty id become view type 1 (plain invite rows); all others become type 0
        // (follow rows).
        return TextUtils.isEmpty(getChild(groupPosition, childPosition).getUser().id) ? 1 : 0;
    }

    @Override
    public ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        if (viewType == 1) {
            holder = new ViewHolder(this, inflateView(parent, R.layout.recommend_user));
            // Invite rows wire only the action button; follow rows also make the requested label
            // clickable, so tapping it runs the same follow flow.
            holder.action.setOnClickListener(inviteClickListener);
        } else {
            holder = new FollowViewHolder(this, inflateView(parent, R.layout.recommend_user));
            holder.action.setOnClickListener(followClickListener);
            holder.requested.setOnClickListener(followClickListener);
        }
        return holder;
    }

    @Override
    public void bindChildViewHolder(ViewHolder holder, int groupPosition, int childPosition) {
        RecommendUser recommendUser = getChild(groupPosition, childPosition);
        // Tags are set on every bind because holders are recycled and the shared listeners read
        // the user from them.
        holder.action.setTag(recommendUser);
        holder.requested.setTag(recommendUser);
        holder.name.setText(recommendUser.getUser().name);
        if (holder instanceof FollowViewHolder) {
            holder.userActionView.setTag(recommendUser);
            holder.userActionView.setOnClickListener(profileClickListener);
            holder.userIcon.setUser(recommendUser.getUser());
            holder.uid.setText(recommendUser.getUser().uid);
            ((FollowViewHolder) holder).bindFollowState(recommendUser.getUser());

            holder.imageOfficial.setVisibility(recommendUser.getUser().isShowBizIcon() ? View.VISIBLE : View.GONE);

            List<Post> posts = recommendUser.getPosts();
            // Users without posts show a single placeholder cell
            final int nPost = posts.isEmpty() ? 1 : columnCount;
            // The subList is copied into a new list, so the inner adapter does not hold a view
            // onto the user's own post list.
            List<Post> dummys = posts.isEmpty() ? Collections.singletonList(new Post()) : Lists.newArrayList(posts.subList(0, Math.min(posts.size(), nPost)));
            holder.listView.swapAdapter(new RecommendPostsAdapter(this, dummys), false);
            // The span is reset on each bind because columnCount may have changed through
            // setColumnCount after this holder built its grid.
            GridLayoutManager grid = (GridLayoutManager) holder.listView.getLayoutManager();
            grid.setSpanCount(nPost);
            holder.listView.setVisibility(View.VISIBLE);
        } else {
            // Invite rows show the fixed no-photo image in place of a user icon.
            holder.userIcon.setImageResource(R.drawable.pic_no_photo);
        }
    }

    public void setListener(OnRecommendActionListener listener) {
        this.listener = listener;
    }

    void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        // notifyDataSetChanged rebinds every row, and each bind applies the new span count.
        notifyDataSetChanged();
    }
}
