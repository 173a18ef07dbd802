/*
 * Adapts a mutable list of posts into draggable, selectable showroom tiles for a RecyclerView. In
 * this base class both modes are off, so a subclass overrides isEditMode to allow a long-press
 * drag and isSelectionMode to allow click toggling. A click flips the post's own local_selected
 * flag, redraws that tile and tells the selection listener. Moves reorder the backing list and
 * redraw the range that was touched. Add and remove calls notify the RecyclerView and, in edit
 * mode, unfreeze its layout. The list given to the constructor is the one mutated, so any caller
 * holding it sees every reorder, append and removal.
 */
package com.talrato.placey.ui.profile.showroom.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.ui.profile.showroom.edit.ShowroomPostsBasePage;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.talrato.placey.widget.AppRecyclerView.AppRecyclerAdapter;
import com.google.common.collect.Lists;

import java.util.List;

public class ShowroomPostsBaseAdapter extends AppRecyclerAdapter<ShowroomPostsBaseAdapter.ShowroomPostViewHolder> {
  /**
   * The empty starter list is always replaced by the constructor's list.
   */
  private List<Post> posts = Lists.newArrayList();
  private ShowroomPostsBasePage page;
  private RecyclerView recyclerView;

  public static interface OnSelectionChangedListener {
    public void onSelectionChanged();
  }

  private OnSelectionChangedListener selectionListener;

  public ShowroomPostsBaseAdapter(ShowroomPostsBasePage page, RecyclerView recyclerView, List<Post> posts) {
    super(recyclerView);
    this.page = page;
    this.recyclerView = recyclerView;
    this.posts = posts;
  }

  protected boolean isSelectionMode() {
    return false;
  }

  protected boolean isEditMode() {
    return false;
  }

  /**
   * Returns true in both branches, so a long press is always consumed even when no drag starts.
   */
  private boolean onItemLongClick(ShowroomPostViewHolder vh, View v) {
    if (!isEditMode()) return true;

    vh.startDrag();
    return true;
  }

  /**
   * The selection flag is stored on the Post itself rather than on the holder, so it survives
   * scrolling and rebinding.
   */
  private void onItemClick(Post post, ShowroomPostViewHolder vh, View v) {
    if (!isSelectionMode()) return;

    post.local_selected = !post.local_selected;
    vh.refreshViews();
    if (selectionListener != null) {
      selectionListener.onSelectionChanged();
    }
  }

  /**
   * Notifies before removing because indexOf needs the post still in the list to report its old
   * position.
   */
  private void removePost(Post post) {
    notifyItemRemoved(posts.indexOf(post));
    posts.remove(post);
  }

  @Override
  public int findPositionById(long itemId) {
    for (int i = 0; i < posts.size(); ++i) {
      if (itemId == posts.get(i).local_id) return i;
    }
    return 0;
  }

  @Override
  public boolean onItemMove(int oldPosition, int newPosition) {
    Post post = posts.get(oldPosition);
    posts.remove(post);
    posts.add(newPosition, post);

    if (oldPosition > newPosition) {
      notifyItemRangeChanged(newPosition, oldPosition - newPosition + 1);
    } else if (oldPosition < newPosition) {
      notifyItemRangeChanged(oldPosition, newPosition - oldPosition + 1);
    } else {
      notifyItemChanged(oldPosition);
    }
    return true;
  }

  @Override
  public void onItemMoveFinished() {
    if (selectionListener != null) {
      selectionListener.onSelectionChanged();
    }
  }

  @Override
  public void onSelectionModeChanged() {
    super.onSelectionModeChanged();

    if (selectionListener != null) {
      selectionListener.onSelectionChanged();
    }
  }

  /**
   * Example: with 10 posts and 3 appended, the insertion starts at 10 with a count of 3.
   */
  public void addPosts(List<Post> appendPosts) {
    int startIndex = posts.size();
    int endIndex = startIndex + appendPosts.size();

    posts.addAll(appendPosts);
    notifyItemRangeInserted(startIndex, endIndex - startIndex);
    if (selectionListener != null) {
      selectionListener.onSelectionChanged();
    }

    // Unfreeze the list so it lays out the new items
    if (isEditMode()) {
      recyclerView.setLayoutFrozen(false);
      recyclerView.requestLayout();
    }
  }

  public void clearPosts() {
    // Re-setting this adapter after the wipe makes the RecyclerView throw away its current item
    // views and start fresh.
    posts.clear();
    notifyDataSetChanged();
    recyclerView.setAdapter(this);
  }

  public Context getPageContext() {
    return page.getContext();
  }

  public Post getPost(int index) {
    return posts.get(index);
  }

  public List<Post> getPosts() {
    return posts;
  }

  public View inflateView(Context context, ViewGroup parent, int layoutId) {
    return LayoutInflater.from(context).inflate(layoutId, parent, false);
  }

  public View inflateItem(ViewGroup parent, int layoutId) {
    return inflateView(parent.getContext(), parent, layoutId);
  }

  @Override
  public int getItemCount() {
    return posts.size();
  }

  @Override
  public long getItemId(int position) {
    Logger.debug("[getItemId] ItemId -> " + (posts.get(position).local_id));
    return posts.get(position).local_id;
  }

  @Override
  public void onBindViewHolder(ShowroomPostViewHolder holder, int position) {
    final Post post = getPost(position);
    holder.bindPost(post);
    // Only the tile whose id equals the dragging id is made invisible; every other tile is forced
    // visible, which resets recycled views.
    holder.baseLayout.setVisibility(getDraggingItemId() == getItemId(position) ? View.INVISIBLE : View.VISIBLE);
    holder.baseLayout.postInvalidate();
    holder.selectIcon.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
    // Both listeners are replaced on every bind, so the click lambda always captures the post
    // bound at this position.
    holder.baseLayout.setOnLongClickListener(v -> onItemLongClick(holder, v));
    holder.baseLayout.setOnClickListener(v -> onItemClick(post, holder, v));
  }

  @Override
  public ShowroomPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ShowroomPostViewHolder viewHolder = new ShowroomPostViewHolder(this, inflateItem(parent, R.layout.showroom_post_edit_item));
    return viewHolder;
  }

  /**
   * Each post gets its own removal notice computed against the list as it stands after the earlier
   * removals.
   */
  public void removePosts(List<Post> removePosts) {
    Stream.of(removePosts).forEach(post -> removePost(post));

    // Unfreeze the list so it lays out the changed items again
    if (isEditMode()) {
      recyclerView.setLayoutFrozen(false);
      recyclerView.requestLayout();
    }
  }

  public void setSelectionListener(OnSelectionChangedListener listener) {
    this.selectionListener = listener;
  }

  /**
   * Redraws every item from the current list.
   */
  public void refresh(ShowroomInfo showroomInfo) {
    notifyDataSetChanged();
  }

  class ShowroomPostViewHolder extends BaseViewHolder {
    @BindView(R.id.base_layout) FreeLayout baseLayout;
    @BindView(R.id.post_image) ImageView thumbnail;
    @BindView(R.id.pin_icon) ImageView pinIcon;
    @BindView(R.id.poi_name_text) TextView poiNameText;
    @BindView(R.id.select_icon) ImageView selectIcon;

    private View itemView;

    public ShowroomPostViewHolder(AppRecyclerAdapter adapter, View itemView) {
      super(adapter, itemView);
      this.itemView = itemView;
      ButterKnife.bind(this, itemView);
    }

    private Post post;

    /**
     * Reads the bound post, so it is only valid after bindPost has run.
     */
    @Override
    public long getStableId() {
      return post.local_id;
    }

    public void refreshViews() {
      // The thumbnail is given a fixed height of 160 dp each time, and the name comes from the
      // post's place.
      baseLayout.setHeightInDp(thumbnail, 160);

      poiNameText.setText(post.geo.place.name);

      selectIcon.setImageResource(post.local_selected ? R.drawable.select_chat_room_list : R.drawable.unselect_chat_room_list);
    }

    /**
     * The post must be stored first, because refreshViews and the stable id both read this.post.
     */
    public void bindPost(Post post) {
      this.post = post;
      FeedUtils.loadThumbnail(getPageContext(), this.post.displayResources, thumbnail);
      refreshViews();
    }
  }
}
