/*
 * Feeds a RecyclerView with User entries in which three sentinel ids stand for rows that are not
 * users: "-1" is a filtered-content notice, "-2" a liked-by heading, "-3" a views-and-likes
 * summary, and any other id is a user row. getItemViewType maps those ids to types 1, 2, 3 and 0,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder repeats the id check to
 * cast and fill it, so these three methods must stay in step. Tapping a user row opens its
 * profile. Tapping the action or requested view runs a follow flow that updates the row at once
 * and again when the result arrives.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.placey.ui.profile.followers.ProfileFollowersPage;
import com.talrato.placey.ui.profile.following.FollowingListFragment;
import com.talrato.placey.ui.profile.privacy.BlockListPage;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.UserIconView;

import java.util.List;

public class UserAdapter extends AppRecyclerView.ObjectListAdapter<User, AppRecyclerView.ItemViewHolder> {

  private static final String TAG = "UserAdapter";

  /**
   * Receives the User of the tapped user row; the constructor installs one that opens the profile,
   * and setClickListener replaces it.
   */
  public interface UserClickListener {
    void onUserClick(User user);
  }

  private UserClickListener clickListener;
  /**
   * When false, user rows hide both follow views. The value is handed to each UserViewHolder at
   * creation, and only the three-argument constructor sets it.
   */
  private Boolean actionsEnabled = true;
  /**
   * Shown compact-formatted by the "-3" summary row. The setters only store the value, so the row
   * shows a new count the next time it is bound.
   */
  private int viewsCount = 0;
  private int likesCount = 0;
  /**
   * Host fragment: it is checked by type to choose analytics event names and is passed to the
   * login-terms check.
   */
  private LayerFragment fragment = null;
  /**
   * One shared listener on every row's action and requested views; the clicked view's tag carries
   * that row's User.
   */
  private final View.OnClickListener actionClickListener = view -> onActionClick(view);
 /**
  * Stable ids rely on getItemId, which hashes each user id; the default click listener opens the
  * tapped user's profile.
  */
 public UserAdapter(LayerFragment fragment, List<User> list) {
    super(fragment, list);
   this.fragment = fragment;
   setHasStableIds(true);
   setClickListener(user -> {
    // 進到PP頁面
    openProfile(user);
  });
  }
 /**
  * Delegates to the two-argument constructor first, so the profile-opening listener and stable ids
  * are still set up.
  */
 public UserAdapter(LayerFragment fragment, List<User> list, Boolean actionsEnabled) {
       this(fragment, list);
       this.fragment = fragment;
       this.actionsEnabled = actionsEnabled;
 }
 
  private void onActionClick(View view){
    handleActionClick(view);
  }

  /**
   * Attached only to type-0 holders in onCreateViewHolder, so position always points at a user
   * row. clickListener is read at tap time, so a later setClickListener also applies to existing
   * rows.
   */
  protected final AppRecyclerView.OnItemClickListener itemClickListener = (view, position) -> {
    this.clickListener.onUserClick(getItem(position));
  };

  /**
   * Inside BlockListPage the profile opens through the long openUser with blank and false
   * arguments. Every other host uses the plain openUser.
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
   * Runs the follow flow for the User stored in the clicked view's tag. If the login and terms
   * check fails, the method returns, passing a callback that calls it again through
   * onRequestClick. With no network it shows a dialog and stops. Otherwise the row changes before
   * the request goes out: a private, unfollowed user shows "requested" in place of the button,
   * while a public one gets the button selected. onFollowResult later redraws the row from the
   * user's state.
   */
  public void handleActionClick(View view) {
    if (!UserUtils.checkLoginTermsOk(getContext(), fragment, () -> onRequestClick(view))) {
      Logger.debug(TAG, "checkLoginTerms false");
      return;
    }
    if (!NetworkUtils.isConnected(getContext())) {
      DialogBuilder.create(getContext()).setMessage(R.string.no_available_network).addOkButton().show();
      return;
    }
    User user = (User) view.getTag();
    // find view by user
    UserViewHolder holder = (UserViewHolder) this.findHolderByItem(user);
    if (holder != null) {
      // change ui
      if (!user.isFollowing()) {
        if (user.isPrivate()) {
          holder.requested.setVisibility(View.VISIBLE);
          holder.action.setVisibility(View.GONE);
        } else {
          holder.action.setSelected(true);
        }
      }
    }
    //send request
    UserUtils.followUserFromFragment(((LayerFragment)getFragment()), user, result -> onFollowResult(user, result));
  }
  private void onRequestClick(View view) {
    handleActionClick(view);
  }
  /**
   * Acts only when followed is true. If the user is now followed and the host is a following or
   * followers list, it logs one of four events, chosen by whether the list owner is a business
   * account and whether the owner is the current user. For example, a business owner on their own
   * list logs BP_FollowList_Follow. The row, if it is found, is then redrawn by bindFollowState.
   */
  private void onFollowResult(User user, Boolean followed) {
    if (followed) {
      if (user.isFollowing()) {
        User currentFollowingListPageUser = null;
        if (fragment instanceof FollowingListFragment) {
          currentFollowingListPageUser = ((FollowingListFragment) fragment).user;
        } else if (fragment instanceof ProfileFollowersPage){
          currentFollowingListPageUser = ((ProfileFollowersPage) fragment).getMUser();
        }
        if (currentFollowingListPageUser != null) {
          if (currentFollowingListPageUser.isBiz()) {
            Analytics.logEvent(currentFollowingListPageUser.isMe() ? "BP_FollowList_Follow" : "OBP_FollowList_Follow");
          } else {
            Analytics.logEvent(currentFollowingListPageUser.isMe() ? "Profile_FollowList_Follow" : "OthersProfile_FollowList_Follow");
          }
        }
      }

      // find holder by user
      UserViewHolder holder = (UserViewHolder) this.findHolderByItem(user);
      if (holder != null) {
        // change ui
        holder.bindFollowState(user);
      }
    }
  }
  /**
   * The stable id is the hashCode of the user id string, so sentinel rows such as "-2" get ids in
   * the same way.
   */
  @Override
  public long getItemId(int position) {
    return getItem(position).id.hashCode();
  }
  /**
   * Type 0 gets a user row wired to the item click listener. Types 1 and 2 share TextViewHolder
   * over different layouts. Any other type, 3 in practice, gets the summary holder.
   */
  @Override
  public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == 0) {
        AppRecyclerView.ItemViewHolder rv = new UserViewHolder(inflateView(parent, R.layout.user_action_view), actionsEnabled);
        rv.setOnItemClickListener(itemClickListener);
        return rv;
      }
      if(viewType == 1){
        return new TextViewHolder(inflateView(parent, R.layout.item_comment_text));
      }
      if(viewType == 2){
        return new TextViewHolder(inflateView(parent, R.layout.item_category_text));
      }
      return new ViewsAndLikesViewHolder(inflateView(parent, R.layout.item_views_and_likes));
    }
    public void setClickListener(UserClickListener clickListener) {
    this.clickListener = clickListener;
  }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    /**
     * The id checks must run in the same order as in getItemViewType, so that each cast matches
     * the holder created for that position's type.
     */
    @Override
    public void onBindViewHolder(AppRecyclerView.ItemViewHolder viewHolder, int position) {
        User item = getItem(position);
        if(item.id.equals("-1")){ // 內容已被過濾的提示文字
            ((TextViewHolder) viewHolder).textView.setText(this.getString(R.string.reply_content_filtered_info));
        }
        else if(item.id.equals("-2")){ // 按過like的users的標題
            ((TextViewHolder) viewHolder).textView.setText(this.getString(R.string.liked_by));
        }
        else if(item.id.equals("-3")){
            ViewsAndLikesViewHolder viewsAndLikesViewHolder = (ViewsAndLikesViewHolder) viewHolder;
            viewsAndLikesViewHolder.viewsCountTextView.setText(TextDecorator.formatCompactNumber(this.viewsCount));
            viewsAndLikesViewHolder.likesCountTextView.setText(TextDecorator.formatCompactNumber(this.likesCount));
        }
        else{
            UserViewHolder holder = (UserViewHolder) viewHolder;
            // 設user icon
            holder.userIcon.setUser(item);
            // 設使用者名字
            holder.name.setText(item.name);
            // 用uid欄位顯示uid
            holder.uid.setText(item.uid);
            // 設follow狀態
            holder.bindFollowState(item);
            // The business badge is shown only when isShowBizIcon is true.
            holder.imageOfficial.setVisibility(item.isShowBizIcon() ? View.VISIBLE : View.GONE);
            // With actions on, both follow views carry this row's User as their tag, which
            // handleActionClick reads back. With actions off, both are hidden.
            if (actionsEnabled) {
                // 設使用者
                holder.action.setTag(item);
                // 設OnClickListener，點按鈕要追蹤使用者
                holder.action.setOnClickListener(actionClickListener);
                holder.requested.setTag(item);
                holder.requested.setOnClickListener(actionClickListener);
            } else {
                holder.action.setVisibility(View.GONE);
                holder.requested.setVisibility(View.GONE);
            }
            // 把使用者塞到holder裡
            this.setHolderItem(holder, item);
        }
        // Both screen events are logged on every bind of any row type.
        Analytics.logScreen("Following_framyer_list");
        Analytics.logScreen("Follower_list");
    }
    @Override
    public int getItemCount() {
      return super.getItemCount();
    }
  /**
   * Example: an item with id "-3" yields type 3, so onCreateViewHolder inflates
   * item_views_and_likes for it; any id other than the three sentinels yields 0.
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
   * User row holder whose fields are filled by the generated binding. Its own actionsEnabled copy
   * lets bindFollowState hide the follow views without asking the adapter.
   */
  static public class UserViewHolder extends AppRecyclerView.ItemViewHolder {

    @BindView(R.id.button_action)
    public AppImageButton action;

    @BindView(R.id.icon)
    UserIconView userIcon;

    @BindView(R.id.name)
 protected TextView name;

    @BindView(R.id.uid_layout)
    protected ConstraintLayout uidLayout;

    @BindView(R.id.uid)
    TextView uid;

    @BindView(R.id.textview_requested)
    TextView requested;

    @BindView(R.id.img_official)
    AppImageView imageOfficial;

    private Boolean actionsEnabled = true;


    public UserViewHolder(View view) {
      super(view);
    }
    /**
     * The one-argument constructor leaves actionsEnabled true.
     */
    public UserViewHolder(View view, Boolean actionsEnabled) {
      this(view);
      this.actionsEnabled = actionsEnabled;
    }

    /**
     * Shows at most one of the two follow views. It shows neither for the current user or when
     * actions are off, "requested" while a follow request is pending, and otherwise the button,
     * whose selected state means the user is being followed.
     */
    public void bindFollowState(User user) {
      if (user.isMe() || !actionsEnabled) {
        requested.setVisibility(View.GONE);
        action.setVisibility(View.GONE);
      } else {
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
  }

  /**
   * Used for both the "-1" notice and the "-2" heading rows; only the inflated layout differs.
   */
  static public class TextViewHolder extends AppRecyclerView.ItemViewHolder {

    @BindView(R.id.textview)
    TextView textView;


    public TextViewHolder(View view) {
      super(view);
    }

  }
    /**
     * Holder for the "-3" row; the adapter fills its labels with compact-formatted counts.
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
