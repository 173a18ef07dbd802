/*
 * Shows User entries in a RecyclerView with a FollowButton on each user row, using the same
 * sentinel ids as UserAdapter: "-1" is a notice, "-2" a liked-by heading, "-3" a views-and-likes
 * summary, and anything else a user. getItemViewType turns those ids into types 1, 2, 3 and 0,
 * onCreateViewHolder inflates the holder for each type, and onBindViewHolder casts by the same
 * ids, so the three must agree. Tapping a user row opens the profile. Following is handled by the
 * button, which receives the host fragment and the row's User at bind time.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.placey.ui.profile.privacy.BlockListPage;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.UserIconView;
import com.talrato.placey.widget.styled.FollowButton;

import java.util.List;

public class UserFollowAdapter extends AppRecyclerView.ObjectListAdapter<User, AppRecyclerView.ItemViewHolder> {

  /**
   * Receives the tapped row's User; the constructor installs a listener that opens that user's
   * profile.
   */
  public interface FollowUserClickListener {
    void onUserClick(User user);
  }

  private UserFollowAdapter.FollowUserClickListener clickListener;
  /**
   * Decides whether user rows can show the follow button. Only the three-argument constructor sets
   * it, and onBindViewHolder reads it.
   */
  private Boolean followEnabled = true;
  /**
   * Counts shown compact-formatted by the "-3" summary row.
   */
  private int viewsCount = 0;
  private int likesCount = 0;
  /**
   * Stable ids come from getItemId, and the default listener opens the tapped user's profile.
   */
  public UserFollowAdapter(LayerFragment fragment, List<User> list) {
    super(fragment, list);
    setHasStableIds(true);
    setClickListener(user -> openProfile(user));
  }
  public UserFollowAdapter(LayerFragment fragment, List<User> list, Boolean followEnabled) {
    this(fragment, list);
    this.followEnabled = followEnabled;
  }

  /**
   * Set only on user-row holders, so position refers to a User. The listener is read at tap time.
   */
  protected final AppRecyclerView.OnItemClickListener itemClickListener = (view, position) -> {
    this.clickListener.onUserClick(getItem(position));
  };

  /**
   * Inside BlockListPage it calls the longer openUser overload with blank strings, null and false
   * flags; any other host uses the short overload.
   */
  private void openProfile(User user) {
    if (this.getFragment() instanceof BlockListPage){
      ProfilePageNew.openUser((LayerFragment) this.getFragment(), user, "", "", "", null, false, false);
    }
    else {
      ProfilePageNew.openUser((LayerFragment) this.getFragment(), user);
    }
  }
  /**
   * The stable id is the hashCode of the user id string, covering sentinel rows too.
   */
  @Override
  public long getItemId(int position) {
    return getItem(position).id.hashCode();
  }
    /**
     * Type 0 gets a follow-capable user row with the item click listener. Types 1 and 2 share
     * TextViewHolder over different layouts, and every other type gets the summary holder.
     */
    @Override
    public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == 0) {
        AppRecyclerView.ItemViewHolder rv = new UserViewHolder(inflateView(parent, R.layout.user_follow_view), followEnabled);
        rv.setOnItemClickListener(itemClickListener);
        return rv;
      }
      if(viewType == 1){
        return new UserFollowAdapter.TextViewHolder(inflateView(parent, R.layout.item_comment_text));
      }
      if(viewType == 2){
        return new UserFollowAdapter.TextViewHolder(inflateView(parent, R.layout.item_category_text));
      }
      return new UserFollowAdapter.ViewsAndLikesViewHolder(inflateView(parent, R.layout.item_views_and_likes));
    }
    public void setClickListener(FollowUserClickListener clickListener) {
    this.clickListener = clickListener;
  }

    /**
     * Padding is applied on every bind because holders are recycled across positions. For example,
     * a row bound at position 0 gets 16dp sides and an 8dp top, and if the same holder is reused
     * at position 5, its top is reset to 0.
     */
    @Override
    public void onBindViewHolder(AppRecyclerView.ItemViewHolder viewHolder, int position) {
        User item = getItem(position);
        if (position == 0) {
            viewHolder.itemView.setPadding(DisplayUtils.dpToPx(16.0F), DisplayUtils.dpToPx(8.0F), DisplayUtils.dpToPx(16.0F), 0);
        }
        else {
            viewHolder.itemView.setPadding(DisplayUtils.dpToPx(16.0F), 0, DisplayUtils.dpToPx(16.0F), 0);
        }

        // The id checks follow getItemViewType's order, so that each cast fits the holder created
        // for that type.
        if(item.id.equals("-1")){ // 內容已被過濾的提示文字
            ((UserFollowAdapter.TextViewHolder) viewHolder).textView.setText(this.getString(R.string.reply_content_filtered_info));
        }
        else if(item.id.equals("-2")){ // 按過like的users的標題
            ((UserFollowAdapter.TextViewHolder) viewHolder).textView.setText(this.getString(R.string.liked_by));
        }
        else if(item.id.equals("-3")){
            UserFollowAdapter.ViewsAndLikesViewHolder viewsAndLikesViewHolder = (ViewsAndLikesViewHolder) viewHolder;
            viewsAndLikesViewHolder.viewsCountTextView.setText(TextDecorator.formatCompactNumber(this.viewsCount));
            viewsAndLikesViewHolder.likesCountTextView.setText(TextDecorator.formatCompactNumber(this.likesCount));
        }
        else{
            UserFollowAdapter.UserViewHolder holder = (UserFollowAdapter.UserViewHolder) viewHolder;
            // 設user icon
            holder.userIcon.setUser(item);
            // 設使用者名字
            holder.name.setText(item.name);
            // 用uid欄位顯示uid
            holder.uid.setText(item.uid);
            holder.imageOfficial.setVisibility(item.isShowBizIcon() ? View.VISIBLE : View.GONE);
            // The button appears only when following is enabled and the row is not the current
            // user. On each such bind, it is initialised with the host fragment and given this
            // row's user.
            if (followEnabled && !item.isMe()) {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.init((LayerFragment) getFragment(), false);
                holder.followButton.setData(item, null, null);
            } else {
                holder.followButton.setVisibility(View.GONE);
            }
            // 把使用者塞到holder裡
            this.setHolderItem(holder, item);
        }
        // Both screen events are logged on each bind of any row.
        Analytics.logScreen("Following_framyer_list");
        Analytics.logScreen("Follower_list");
    }
    @Override
    public int getItemCount() {
      return super.getItemCount();
    }
  /**
   * Example: id "-1" yields 1 and is inflated with item_comment_text, while any non-sentinel id
   * yields 0.
   */
  @Override
  public int getItemViewType(int position) {
    User item = getItem(position);
    if(item.id.equals("-1")){ // 內容已被過濾的提示文字
      return 1;
    }
    else if(item.id.equals("-2")){ // 按過like的users的標題
      return 2;
    }
    else if(item.id.equals("-3")){ // 觀看數與like數
      return 3;
    }
    return 0; // 使用者
  }

  /**
   * User row holder whose fields are filled by the generated binding.
   */
  static public class UserViewHolder extends AppRecyclerView.ItemViewHolder {

    @BindView(R.id.icon)
    UserIconView userIcon;

    @BindView(R.id.name)
    protected TextView name;

    @BindView(R.id.uid_layout)
    protected ConstraintLayout uidLayout;

    @BindView(R.id.uid)
    TextView uid;

    @BindView(R.id.button_follow)
    FollowButton followButton;

    @BindView(R.id.img_official)
    AppImageView imageOfficial;


    public UserViewHolder(View view) {
      super(view);
    }
    public UserViewHolder(View view, Boolean followEnabled) {
      this(view);
    }

  }

  /**
   * Serves both the "-1" notice and the "-2" heading rows; only the inflated layout differs.
   */
  static public class TextViewHolder extends AppRecyclerView.ItemViewHolder {

    @BindView(R.id.textview)
    TextView textView;


    public TextViewHolder(View view) {
      super(view);
    }

  }
    /**
     * Holder for the "-3" row; the adapter writes compact-formatted counts into its two labels.
     */
    static public class ViewsAndLikesViewHolder extends AppRecyclerView.ItemViewHolder {
        @BindView(R.id.views_count)
        TextView viewsCountTextView;
        @BindView(R.id.likes_count)
        TextView likesCountTextView;

        public ViewsAndLikesViewHolder(View view) {
            super(view);
        }
    }
}
