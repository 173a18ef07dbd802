/*
 * Lists the locations a user follows, either unfiltered or filtered by a search query, through the
 * pager held on this page. fetchPage chooses the request by whether query is empty. Each response
 * handler formats distances from the current location into the adapter, adds a header placeholder
 * before the first page, and appends rows on the main thread; when nothing has ever been loaded it
 * shows the empty state instead. Row taps go to LocationActionListener. A local broadcast
 * receiver, registered in onAttach and removed in onDetach, keeps rows in step with claim and
 * follow events.
 */
package com.talrato.placey.ui.profile.following;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.util.GeoUtils;
import com.talrato.placey.ui.search.SearchMultipleMapPage;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.AppRecyclerView.ItemViewHolder;
import com.talrato.placey.widget.AppRecyclerView.ObjectListAdapter;
import com.talrato.placey.widget.styled.FollowButton;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.ProfileApi;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FollowingLocationsPage extends FollowingListFragment<GeoInfo, Integer> {
  static class LocationViewHolder extends ItemViewHolder {
    @BindView(R.id.textview_address)
    TextView address;

    @BindView(R.id.textview_distance)
    TextView distance;

    @BindView(R.id.image_view_follow)
    FollowButton followButton;

    @BindView(R.id.icon)
    ImageView icon;

    @BindView(R.id.text_location_name)
    TextView name;

    public LocationViewHolder(View view) {
      super(view);
    }
  }

  /**
   * Renders two view types: a show-on-map row for items with an empty place id, and a location
   * card for every other item.
   */
  public static class LocationAdapter extends ObjectListAdapter<GeoInfo, ItemViewHolder> {
    public static interface ActionListener {
      void onShowOnMap(GeoInfo geoInfo);

      void onCollect(GeoInfo geoInfo);
    }

    private ActionListener listener;

    /**
     * Makes the analytics event fire once per adapter, on its first bind, not once per row.
     */
    private boolean pageViewLogged = false;

    /**
     * Formatted distance keyed by place id. The page's response handlers fill it before appending
     * rows, and it is read at bind time; a row with no entry gets null text.
     */
    public final Map<String, String> distances = Maps.newHashMap();

    public LocationAdapter(Fragment fragment, List<GeoInfo> list) {
      super(fragment, list);
    }

    private void onCardClick(View view, int position) {
      GeoInfo geoInfo = getItem(position);
      // A place that has a post opens the post viewer through onCollect; any other place opens the
      // map directly.
      if (geoInfo.hasPost()) {
        this.listener.onCollect(geoInfo);
      } else {
        this.listener.onShowOnMap(geoInfo);
      }
    }

    /**
     * Ignores the tapped position and hands off to the page, which picks the first listed location
     * with a valid position.
     */
    private void onMapButtonClick(View view, int position) {
      ((FollowingLocationsPage) this.getFragment()).showOnMap();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
      LocationViewHolder locationViewHolder;
      GeoInfo geoInfo = getItem(position);
      // Padding is set on every bind because a recycled view may have been bound at another
      // position. Only the first row gets the 8 dp top gap, and every row gets 16 dp on both
      // sides.
      if (position == 0) {
        View view = itemViewHolder.itemView;
        int sidePadding = DisplayUtils.dpToPx(16.0f);
        int topPadding = DisplayUtils.dpToPx(8.0f);
        view.setPadding(sidePadding, topPadding, DisplayUtils.dpToPx(16.0f), 0);
      } else {
        itemViewHolder.itemView.setPadding(DisplayUtils.dpToPx(16.0f), 0, DisplayUtils.dpToPx(16.0f), 0);
      }
      // The header row is a plain ItemViewHolder and receives only the padding.
      if (itemViewHolder instanceof LocationViewHolder) {
        locationViewHolder = (LocationViewHolder) itemViewHolder;
        locationViewHolder.name.setText(geoInfo.place.name);
        locationViewHolder.address.setText(geoInfo.place.address);
        locationViewHolder.distance.setText(this.distances.get(geoInfo.place.id));
        locationViewHolder.followButton.init(((LayerFragment) getFragment()), false);
        locationViewHolder.followButton.setData(null, null, geoInfo);
        // Hide the follow button for locations claimed by the current user.
        if (!geoInfo.isClaimed() || !TextUtils.equals(geoInfo.biz.id, UserConfig.getUser().id)) {
          locationViewHolder.followButton.setVisibility(View.VISIBLE);
        } else {
          locationViewHolder.followButton.setVisibility(View.GONE);
        }
      }
      if (!this.pageViewLogged) {
        this.pageViewLogged = true;
        Analytics.logEvent("Following_location_list");
      }
    }

    // Items without a place id are the "show on map" header row.
    @Override
    public int getItemViewType(int position) {
      return !TextUtils.isEmpty(getItem(position).place.id) ? 1 : 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // Type 0 inflates the show-on-map row, whose click goes to onMapButtonClick; every other
      // type inflates a location card, whose click goes to onCardClick.
      if (viewType == 0) {
        ItemViewHolder itemViewHolder = new ItemViewHolder(this.inflateView(viewGroup, R.layout.location_show_on_map_view));
        itemViewHolder.setOnItemClickListener((view, position) -> onMapButtonClick(view, position));
        return itemViewHolder;
      }
      LocationViewHolder locationViewHolder = new LocationViewHolder(this.inflateView(viewGroup, R.layout.profile_location_view));
      locationViewHolder.setOnItemClickListener((view, position) -> onCardClick(view, position));
      return locationViewHolder;
    }

    public void setListener(ActionListener actionListener) {
      this.listener = actionListener;
    }
  }

  /**
   * Used by both the unfiltered list and the search. search replaces it, and fetchPage passes this
   * field rather than its own pagination argument.
   */
  private Pagination<Integer> pager;
  /**
   * Empty means the unfiltered following list is requested.
   */
  private String query = "";
  /**
   * Position of the first item given a distance. It is set once and is not reset by search.
   */
  private LatLng firstItemPosition;

  // Keeps list items in sync with claim and follow changes made elsewhere.
  private final BroadcastReceiver geoInfoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      int i = 0;
      // On a claim, the page is marked so that onDetach re-sends the event. The current user is
      // then recorded as owner, and the first row with a matching id is removed.
      if (action.equals("ev.GeoinfoClaimed")) {
        FollowingLocationsPage.this.pendingClaimBroadcast = true;
        String geoInfoId = intent.getStringExtra("data");
        LocationAdapter locationAdapter = (LocationAdapter) FollowingLocationsPage.this.listView.getAdapter();
        int count = locationAdapter.getItemCount();
        while (i < count) {
          GeoInfo geoInfo = locationAdapter.getItem(i);
          if (geoInfo.getId().equals(geoInfoId)) {
            geoInfo.biz = UserConfig.getUser();
            locationAdapter.removeItemAndNotify(geoInfo);
            return;
          }
          i++;
        }
      } else if (action.equals("ev.GeoinfoCollected")) {
        String placeId = intent.getStringExtra("data");
        // The result extra holds the new follow state, and the follower count moves one step in
        // that direction: 12 becomes 13 on a follow and 11 on an unfollow. Only that row is
        // redrawn.
        boolean following = intent.getBooleanExtra("result", false);
        LocationAdapter locationAdapter = (LocationAdapter) FollowingLocationsPage.this.listView.getAdapter();
        int count = locationAdapter.getItemCount();
        while (i < count) {
          GeoInfo geoInfo = locationAdapter.getItem(i);
          if (geoInfo.place.id.equals(placeId)) {
            geoInfo.relation.isFollowing = following;
            geoInfo.count.followerCount = geoInfo.count.followerCount + (following ? 1 : -1);
            locationAdapter.notifyItemChanged(i);
            return;
          }
          i++;
        }
      }
    }
  };

  /**
   * Set when a claim event arrives. onDetach unregisters the receiver before re-sending, so this
   * page does not receive its own broadcast; the re-sent intent carries no data extra.
   */
  private boolean pendingClaimBroadcast = false;

  /**
   * Handles the response the same way as the unfiltered load in fetchPage, but sends a search
   * request by query. The user argument is used only for the empty-state wording.
   */
  protected void loadLocationsByQuery(User user, Pagination<Integer> pagination) {
    ProfileApi.searchFollowingLocations(this.query, pagination).then(new ApiCallback<List<GeoInfo>>() {
      private void computeDistance(LatLng latLng, LocationAdapter locationAdapter, GeoInfo geoInfo) {
        LatLng position = geoInfo.getPosition();
        if (FollowingLocationsPage.this.firstItemPosition == null) {
          FollowingLocationsPage.this.firstItemPosition = position;
        }
        // The distance is cast to int before formatting, so any fractional part is dropped.
        locationAdapter.distances.put(geoInfo.place.id, TextDecorator.formatDistance((int) GeoUtils.distanceBetween(latLng, position)));
      }

      private void showEmptyMessage(User user) {
        FollowingLocationsPage.this.swipeRefreshLayout.setLoading(false);
        // The message differs for the signed-in user and for someone else, whose uid is placed
        // into the text.
        String string = UserUtils.isSelf(user) ? FollowingLocationsPage.this.getString(R.string.self_not_follow_locations) : FollowingLocationsPage.this.getString(R.string.someone_not_follow_locations, user.uid);
        if (!updateEmptyVisibility(true)) {
          FollowingLocationsPage.this.showEmptyState(R.drawable.ic_pic_no_location_following_pic, R.string.follow_locations, string);
        }
      }

      private void showList(LocationAdapter locationAdapter, List list) {
        FollowingLocationsPage.this.swipeRefreshLayout.setLoading(false);
        locationAdapter.appendItems(list);
      }

      @Override
      public void onCompleted(List<GeoInfo> list) {
        LocationAdapter locationAdapter = (LocationAdapter) FollowingLocationsPage.this.listView.getAdapter();
        boolean isItemListEmpty = locationAdapter.isItemListEmpty();
        // The empty state appears only when both this response and the current rows are empty. An
        // empty later page goes on with nothing to add, so the list stays as it is.
        if (list.isEmpty() && isItemListEmpty) {
          FollowingLocationsPage.this.runOnMainThread(() -> showEmptyMessage(user));
          return;
        }
        updateEmptyVisibility(false);
        // Read once per response, so every row in the batch is measured from the same point.
        LatLng currentLatLng = LocationService.getService(FollowingLocationsPage.this.getContext()).getCurrentLatLng();
        Stream.of(list).forEach(p -> computeDistance(currentLatLng, locationAdapter, p));
        if (isItemListEmpty) {
          // Placeholder for the "show on map" header row.
          list.add(0, new GeoInfo());
        }
        // The distances map is filled before this hand-off, so binds on the main thread find the
        // entries.
        FollowingLocationsPage.this.runOnMainThread(() -> showList(locationAdapter, list));
      }
    });
  }

  /**
   * Collects up to 15 locations with a valid position. Only the first of these is passed on: the
   * map page looks up the places that share its name. Nothing opens when no location has a valid
   * position.
   */
  public void showOnMap() {
    ArrayList arrayList = new ArrayList();
    for (GeoInfo geoInfo : ((LocationAdapter) this.listView.getAdapter()).getItems()) {
      // Once 15 are collected, later items are skipped, so the first 15 valid positions in list
      // order are kept.
      if (arrayList.size() < 15 && geoInfo.hasValidPosition()) {
          arrayList.add(geoInfo);
      }
    }
    Logger.debug("[showOnMap] items.size -> " + arrayList.size());
    if (arrayList.size() > 0) {
      GeoInfo focused = (GeoInfo) arrayList.get(0);
      // The parent fragment hosts the map page, so this page must sit inside a LayerFragment or
      // the cast fails.
      SearchMultipleMapPage.Companion.start((LayerFragment) getParentFragment(), focused, focused.getPosition(), 14.5f);
    }
  }

  /**
   * Clears the rows and replaces the pager before loading. The immediately flag has the same
   * meaning as in loadItems.
   */
  public void search(String query, boolean immediately) {
    ((LocationAdapter) this.listView.getAdapter()).clearItems();
    // A fresh pager restarts paging for the new query. The null passed to loadItems does not
    // matter, because fetchPage reads this field.
    this.pager = createPager();
    this.query = query;
    loadItems(this.user, null, immediately);
  }

  @Override
  public void onFragmentCreated(View view, Bundle bundle) {
    super.onFragmentCreated(view, bundle);
  }

  @Override
  public ObjectListAdapter<GeoInfo, ?> createAdapter() {
    LocationAdapter locationAdapter = new LocationAdapter(this, Lists.newArrayList());
    // The listener keeps this page to reach its context and parent fragment.
    locationAdapter.setListener(new LocationActionListener(this));
    return locationAdapter;
  }

  @Override
  public Pagination<Integer> createPager() {
    return Pagination.create(30, "offset");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Listens for claim and follow events for as long as the fragment is attached.
    LocalBroadcast.register(getContext(), this.geoInfoReceiver, "ev.GeoinfoClaimed", "ev.GeoinfoCollected");
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Created here so fetchPage has a pager before the first load.
    this.pager = createPager();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    LocalBroadcast.unregister(getContext(), this.geoInfoReceiver);
    if (this.pendingClaimBroadcast) {
      LocalBroadcast.send(getContext(), new Intent("ev.GeoinfoClaimed"));
    }
  }

  @Override
  protected void fetchPage(User user, Pagination<Integer> pagination) {
    // Both lists use the shared pager. A search replaces it with a fresh pager before loading.
    if (this.query.isEmpty()) {
      // Reads this.user and this.pager; the user argument still decides the empty-state wording in
      // the handler below.
      ProfileApi.getFollowingLocations(this.user.id, this.pager).then(new ApiCallback<List<GeoInfo>>() {

        private void computeDistance(LatLng latLng, LocationAdapter locationAdapter, GeoInfo geoInfo) {
          LatLng position = geoInfo.getPosition();
          if (FollowingLocationsPage.this.firstItemPosition == null) {
            FollowingLocationsPage.this.firstItemPosition = position;
          }
          locationAdapter.distances.put(geoInfo.place.id, TextDecorator.formatDistance((int) GeoUtils.distanceBetween(latLng, position)));
        }

        private void showEmptyMessage(User user) {
          FollowingLocationsPage.this.swipeRefreshLayout.setLoading(false);
          // Unlike the search handler, this one builds the message text only when the empty view
          // has to be created.
          if (!updateEmptyVisibility(true)) {
            String string = UserUtils.isSelf(user) ? FollowingLocationsPage.this.getString(R.string.self_not_follow_locations) : FollowingLocationsPage.this.getString(R.string.someone_not_follow_locations, user.uid);
            FollowingLocationsPage.this.showEmptyState(R.drawable.ic_pic_no_location_following_pic, R.string.follow_locations, string);
          }
        }

        private void showList(LocationAdapter locationAdapter, List list) {
          FollowingLocationsPage.this.swipeRefreshLayout.setLoading(false);
          locationAdapter.appendItems(list);
        }

        @Override
        public void onCompleted(List<GeoInfo> list) {
          LocationAdapter locationAdapter = (LocationAdapter) FollowingLocationsPage.this.listView.getAdapter();
          boolean isItemListEmpty = locationAdapter.isItemListEmpty();
          if (list.isEmpty() && isItemListEmpty) {
            FollowingLocationsPage.this.runOnMainThread(() -> showEmptyMessage(user));
            return;
          }
          updateEmptyVisibility(false);
          LatLng currentLatLng = LocationService.getService(FollowingLocationsPage.this.getContext()).getCurrentLatLng();
          Stream.of(list).forEach(p -> computeDistance(currentLatLng, locationAdapter, p));
          if (isItemListEmpty) {
            // Placeholder for the "show on map" header row.
            list.add(0, new GeoInfo());
          }
          FollowingLocationsPage.this.runOnMainThread(() -> showList(locationAdapter, list));
        }
      });
    } else {
      // A non-empty query routes to the search request, which uses the same pager.
      loadLocationsByQuery(user, this.pager);
    }
  }

  @Override
  public int getLayoutResId() {
    return R.layout.profile_following_list_page;
  }
}
