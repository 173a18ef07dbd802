/*
 * Adapts a challenge's feeds into grid rows held in one list: a null header slot at position 0,
 * feed cells, null filler cells that complete the last row of three, and a null footer slot at the
 * end. setItems rebuilds that frame on every call. View type 0 is the header, 2 the footer and 1 a
 * post cell, and post cells whose item is null are hidden.
 */
package com.talrato.placey.ui.challenge.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.Challenge;
import com.talrato.placey.model.feed.Feed;
import com.talrato.placey.model.post.DisplayResources;
import com.talrato.placey.ui.challenge.listener.ChallengeClickListener;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class ChallengePostAdapter
    extends AppRecyclerView.ObjectListAdapter<Feed, AppRecyclerView.ItemViewHolder> {

  private ChallengeClickListener listener;
  private Challenge challenge;

  public ChallengePostAdapter(final LayerFragment context, final List<Feed> feeds, Challenge challenge) {
    super(context, feeds);
    this.challenge = challenge;
  }

  @Override
  public int getItemViewType(int position) {
    // Types depend on position alone, so the header and footer slots must stay null and sit first
    // and last.
    if (position == 0) return 0;
    if (position == getItemCount() - 1) return 2;
    return 1;
  }

  public void padWithPlaceholders() {
    // Counts feed slots after the header. For example, header plus 4 feeds is 5 items: (5 - 1) % 3
    // = 1, so 2 fillers are appended, making 7, and then the footer makes 8. This assumes a header
    // is present and no footer yet.
    int remainder = (getItemCount() - 1) % 3;
    if (remainder != 0) {
      for (int i = 0; i < 3 - remainder; i++) {
        appendItem(null);
        notifyDataSetChanged();
      }
    }
    // footer slot
    appendItem(null);
    notifyDataSetChanged();
  }

  public void addHeaderPlaceholder() {
    // Inserts the header only when the list is empty or position 0 holds a feed, so calling it
    // again does not stack headers.
    if (getItemCount() == 0 || getItem(0) != null) {
      insertItem(0, null);
      notifyDataSetChanged();
    }
  }

  public List<Feed> getFeeds() {
    List<Feed> feeds = Lists.newArrayList();
    for (Feed feed : getItems()) if (feed != null) feeds.add(feed);
    return feeds;
  }

  public void removeEmptySlots() {
    List<Integer> indices = Lists.newArrayList();
    // Starts at 1 to keep the header, removing every filler and the footer so that setItems can
    // append feeds and pad again.
    for (int i = 1; i < getItemCount(); i++) if (getItem(i) == null) indices.add(i);
    // remove from the end so the remaining indices stay valid
    for (int j = indices.size() - 1; j >= 0; j--) {
      int index = indices.get(j);
      removeItemAt(index);
      notifyDataSetChanged();
    }
  }

  public void setItems(final Collection<? extends Feed> items) {
    // The order matters: ensure the header, strip old fillers and the footer, add the feeds, then
    // pad and re-add the footer so that the first and last slots are null again.
    addHeaderPlaceholder();
    removeEmptySlots();
    appendItems(items);
    padWithPlaceholders();
  }

  @Override
  public AppRecyclerView.ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
    if (type == 0) return new HeaderViewHolder(inflateView(parent, R.layout.challenge_header_view));
    if (type == 2) return new FooterViewHolder(inflateView(parent, R.layout.challenge_footer_view));

    ChallengePostViewHolder viewHolder = new ChallengePostViewHolder(inflateView(parent, R.layout.challenge_post_item));
    // This 160dp height is the row height ChallengePostsPage uses when it scrolls by rows after
    // the viewer closes.
    viewHolder.baseLayout.setHeightInDp(viewHolder.thumbnail, 160);
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(final AppRecyclerView.ItemViewHolder holder, final int position) {
    if (holder instanceof HeaderViewHolder) ((HeaderViewHolder) holder).bind();
    else if (holder instanceof FooterViewHolder) ((FooterViewHolder) holder).bind();
    else if (holder instanceof ChallengePostViewHolder) {
      ChallengePostViewHolder viewHolder = (ChallengePostViewHolder) holder;
      Feed feed = getItem(position);

      // Filler slots bind as hidden cells.
      if (feed == null) holder.itemView.setVisibility(View.GONE);
      else {
        holder.itemView.setVisibility(View.VISIBLE);
        FeedUtils.loadThumbnail(getContext(), new DisplayResources(), feed.getId(), viewHolder.thumbnail);
        viewHolder.officialIcon.setVisibility(feed.isOfficial() ? View.VISIBLE : View.GONE);
        viewHolder.baseLayout.setOnClickListener(v -> { if (listener != null) listener.onFeedClick(feed); });
        viewHolder.poiNameText.setText(feed.getGeo().place.name);
        setHolderItem(viewHolder, feed);
      }
    }
  }

  public int getFeedPosition(final Feed item) {
    // Adds 1 for the header slot. A feed that is not found gives -1 + 1 = 0, the header position.
    return getFeeds().indexOf(item) + 1;
  }

  public void setListener(final ChallengeClickListener listener) { this.listener = listener; }

  class HeaderViewHolder extends AppRecyclerView.ItemViewHolder {
    @BindView(R.id.point_text) TextView pointText;
    @BindView(R.id.description_text) TextView descriptionText;

    public HeaderViewHolder(View view) {
      super(view);
    }

    public void bind() {
      // The description passes through TextDecorator.tagAllPlaceholders with bold tags and is
      // rendered by Html.fromHtml.
      pointText.setText(String.valueOf(challenge.getPoints()));
      descriptionText.setText(
              Html.fromHtml(TextDecorator.tagAllPlaceholders(challenge.getDescription(), "<b>", "</b>")));
    }
  }

  class FooterViewHolder extends AppRecyclerView.ItemViewHolder {
    public FooterViewHolder(View view) {
      super(view);
    }

    public void bind() {
    }
  }

  class ChallengePostViewHolder extends AppRecyclerView.ItemViewHolder {
    @BindView(R.id.base_layout) FreeLayout baseLayout;
    @BindView(R.id.post_image) ImageView thumbnail;
    @BindView(R.id.official_icon) ImageView officialIcon;
    @BindView(R.id.pin_icon) ImageView pinIcon;
    @BindView(R.id.poi_name_text) TextView poiNameText;

    public ChallengePostViewHolder(View view) {
      super(view);
    }
  }
}
