/*
 * Shows a horizontal list of the place's recent visitors, at most ten. Each row shows the
 * headshot, uid, follower count with post date, and color icon, all taken from the story's last
 * post. bind builds a new row adapter for each place. Tapping a row opens a post viewer over the
 * last posts of every listed story, starting at the tapped one.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostCubePresenters;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.TimeFormatter;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.color.BizColorIcon;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RecentVisitsViewHolder extends HorizontalListViewViewHolder {
  public RecentVisitsViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view) {
    super(adapter, parent, view);
    title.setText(R.string.recent_visits);
  }

  @Override
  public void bind(GeoinfoAdapter adapter, int pos, GeoInfo geoInfo) {
    super.bind(adapter, pos, geoInfo);
    // top 10
    List<UserStory> results = Stream.of(geoInfo.more.recentVisits).limit(10).collect(java.util.stream.Collectors.toList());
    // Only the first ten visits in list order are kept: 25 visits give 10 rows, 3 give 3, and none
    // gives an empty list. A new adapter replaces the previous one on every bind, with false
    // passed as swapAdapter's second argument.
    listView.swapAdapter(new RecentVisitAdapter(getFragment(), results, geoInfo), false);
  }

  /**
   * Row holder whose four views are filled in by its binding class; it adds no behavior of its
   * own.
   */
  public static class ItemViewHolder extends AppRecyclerView.ItemViewHolder {
    @BindView(R.id.biz_color_icon) BizColorIcon bizColorIcon;
    @BindView(R.id.imageview_icon) ImageView icon;
    @BindView(R.id.textview_uid) TextView uid;
    @BindView(R.id.textview_stats) TextView stats;

    public ItemViewHolder(View view) {
      super(view);
    }
  }

  private static class RecentVisitAdapter extends AppRecyclerView.ObjectListAdapter<UserStory, ItemViewHolder> {
    private GeoInfo geoInfo;

    public RecentVisitAdapter(LayerFragment fragment, List<UserStory> results, GeoInfo geoInfo) {
      super(fragment, results);
      this.geoInfo = geoInfo;
    }

    /**
     * One listener is shared by every row. It maps all items, not only the tapped one, to their
     * last posts so the viewer can page through them. It opens at the tapped item's post and adds
     * the view source to the presenter's arguments before showing it. getFragment is cast to
     * LayerFragment here.
     */
    private final AppRecyclerView.OnItemClickListener clickListener = (view, position) -> {
      Analytics.track("Geoinfo_RecentVideo");
      List<Post> packages = Stream.of(getItems()).map(story -> story.getLastPost()).collect(java.util.stream.Collectors.toList());
      PostCubePresenter presenter = PostCubePresenters.openWithPostList((LayerFragment) getFragment(), packages, getItem(position).getLastPost(), "Geoinfo_RecentVideo");
      presenter.getArguments().putString("view_source", "geoinfo_recent_visit");
      FeedUtils.openPresenter((LayerFragment) getFragment(), presenter, null, null, null, null);
    };

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Rows are inflated from the recent-visit layout and get the shared listener once, at
      // creation, not on each bind.
      ItemViewHolder holder = new ItemViewHolder(inflateView(parent, R.layout.geoinfo_recent_visit_view));
      holder.setOnItemClickListener(clickListener);
      return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
      // All row content comes from the story's last post and that post's owner.
      Post feed = getItem(position).getLastPost();
      UserUtils.loadHeadshot(getContext(), feed.owner, holder.icon);
      holder.uid.setText(feed.owner.uid);

      String createdAt = TimeFormatter.formatDate(feed.createdAt);
      int followers = feed.owner.stats.followers;
      // The follower count appears only when it is positive. The text is then the compact number,
      // the followers label, three spaces and the date, and only the number is drawn black and
      // bold. A count of zero or less leaves just the date.
      if (followers > 0) {
        String count = TextDecorator.formatCompactNumber(followers);
        CharSequence decorated = TextDecorator.applySpans(String.format("%s %s   %s", count, getString(R.string.followers), createdAt),
          () -> Arrays.<Object>asList(new ForegroundColorSpan(Color.BLACK), new StyleSpan(Typeface.BOLD)), Collections.singletonList(count));
        holder.stats.setText(decorated);
      } else {
        holder.stats.setText(createdAt);
      }

      // bind biz-color-icon
      holder.bizColorIcon.setUser(feed.owner, true);
    }
  }
}
