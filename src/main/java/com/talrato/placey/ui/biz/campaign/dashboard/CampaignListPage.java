/*
 * Shows a paged list of campaigns whose first row is a filter header, with a toolbar search and a
 * per-campaign context menu. The swipe container calls loadCampaigns as its load listener. That
 * method picks a list or a search request from the searching flag. campaignsCallback then appends
 * the results on the main thread and allows more loads while the shared Pagination reports more.
 * Changing the filter or the query resets that pagination, drops the campaign rows and shows
 * loading so the next load starts from the first page. Broadcasts for state changes and deletions
 * patch the matching row in place.
 */
package com.talrato.placey.ui.biz.campaign.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat;
import com.talrato.placey.ui.biz.helper.CampaignHelper;
import com.talrato.placey.ui.biz.view.CampaignDashboardFilter;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.CampaignApi;
import com.google.common.collect.Lists;

import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Campaign list and filter.
 */
public class CampaignListPage extends LayerFragment {
  private static final String TAG = CampaignListPage.class.getSimpleName();
  /**
   * Group id for this page's context menu items, so onContextItemSelected passes items from any
   * other group to the superclass.
   */
  public final int menuGroupId = hashCode();

  @BindView(R.id.swipe_container)
  AppSwipeRefreshLayout swipeContainer;
  @BindView(R.id.recyclerview)
  RecyclerView listView;
  private CampaignAdapter adapter;
  /**
   * searching is true from the search button click until the search is closed or backed out of.
   * searchResultsShown records that a search request was actually sent, so resetQuery rebuilds the
   * list only then.
   */
  private boolean searching, searchResultsShown;
  SearchView searchView;

  private CampaignDashboardFilter dashboardFilter;

  private Campaign selectedCampaign;
  private String filterValue = "", searchQuery = "";
  /**
   * Paging state shared by the list and search requests; reset whenever the filter or query
   * changes, and its hasMore decides whether further loads stay enabled.
   */
  private final Pagination<Integer> offsetState = Pagination.create(30, "offset");

  private final ApiCallback<List<Campaign>> campaignsCallback = new ApiCallback<List<Campaign>>() {
    @Override public void onCompleted(List<Campaign> list) {
      boolean noResults = true;
      // Checks whether any row already shown has a non-empty name; the filter and no-results
      // placeholders only get an id in this class, so noResults stays true when no real campaign
      // is listed yet.
      for (int index = adapter.getItemCount(), i = 0; i < index; i++)
        if (!TextUtils.isEmpty(adapter.getItem(i).name)) {
          noResults = false;
          break;
        }

      final boolean showNoResults = noResults;
      runOnMainThread(() -> {
        swipeContainer.setLoading(false);
        // An empty page adds the no-results row only when no campaign is shown yet. For example,
        // an empty first page after applySearch cleared the adapter shows it, while an empty later
        // page adds nothing.
        if (!list.isEmpty()) {
          adapter.appendItems(list);
        } else if (showNoResults) {
          adapter.appendItem(CampaignAdapter.noResultsItem);
        }
        swipeContainer.setLoadEnabled(offsetState.hasMore());
      });
    }
  };

  private final BroadcastReceiver campaignEventReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "ev.CampaignStateChanged": {
          final String id = intent.getStringExtra("data");
          // Finds the first row with the broadcast campaign id from the "data" extra and redraws
          // just that row. A missing "status" extra stores 0, which updateStatus shows as
          // scheduled.
          for (int index = adapter.getItemCount(), i = 0; i < index; i++) {
            final Campaign item = adapter.getItem(i);
            if (item.id.equals(id)) {
              item.status = intent.getIntExtra("status", 0);
              adapter.notifyItemChanged(i);
              break;
            }
          }
          break;
        }
        case "ev.CampaignDeleted": {
          final String id = intent.getStringExtra("data");
          // Removes only the first row whose id matches the deleted campaign's id.
          for (int index = adapter.getItemCount(), i = 0; i < index; i++) {
            if ((adapter.getItem(i)).id.equals(id)) {
              adapter.removeItemAt(i);
              break;
            }
          }
          break;
        }
      }
    }
  };

  /**
   * While searching, back collapses the search view and restores the filtered list instead of
   * leaving the page.
   */
  @Override public boolean onBackPressed() {
    if (searching) {
      searchView.onActionViewCollapsed();
      resetQuery();
      return true;
    }
    return super.onBackPressed();
  }

  @Override public void onFragmentVisible() {
    super.onFragmentVisible();
    showLoading();
    setHasOptionsMenu(true);
  }

  /**
   * In list mode it requests by the current filterValue. In search mode it sends a request only
   * when the query is non-empty, and it marks searchResultsShown so that resetQuery knows the list
   * was replaced.
   */
  void loadCampaigns() {
    if (!searching) {
      Logger.log(TAG, "query[list]: " + filterValue);
      CampaignApi.list(filterValue, offsetState).then(campaignsCallback);
    } else if (!TextUtils.isEmpty(searchQuery)) {
      Logger.log(TAG, "query[search]: " + searchQuery);
      searchResultsShown = true;
      CampaignApi.search(searchQuery, offsetState).then(campaignsCallback);
    }
  }

  void showLoading() {
    swipeContainer.setLoading(true);
  }

  /**
   * The adapter is rebuilt only if search results were fetched. It then goes back to just the
   * filter header with fresh paging, and loading restarts with the unchanged filterValue.
   */
  void resetQuery() {
    Logger.log(TAG, "resetQuery");
    searchQuery = "";
    searching = false;
    if (searchResultsShown) {
      searchResultsShown = false;
      adapter.clearItems();
      adapter.appendItem(CampaignAdapter.filterItem);
      offsetState.reset();
      swipeContainer.reset();
      swipeContainer.setLoadEnabled(true);
      showLoading();
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    if (menuGroupId != item.getGroupId()) return super.onContextItemSelected(item);

    // Item ids match those added in onCreateContextMenu: 0 edit, 1 duplicate, 2 pause, 3 resume, 4
    // delete. Each action works on selectedCampaign, which onCampaignMenu stores before opening
    // the menu.
    switch (item.getItemId()) {
      case 0: {
        CampaignHelper.editCampaign(this, selectedCampaign);
      }
      return true;
      case 1: {
        CampaignHelper.duplicate(this, selectedCampaign);
      }
      return true;
      case 2:
      case 3: {
        // Ids 2 and 3 share one toggle. After it completes, the row is redrawn at the campaign's
        // index looked up at that moment on the main thread.
        CampaignHelper.toggleState(this, selectedCampaign, () -> runOnMainThread(() -> adapter.notifyItemChanged(adapter.indexOfItem(selectedCampaign))));
      }
      return true;
      case 4: {
        CampaignHelper.delete(this, selectedCampaign, () -> runOnMainThread(() -> adapter.removeItem(selectedCampaign)));
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  static class FilterViewHolder extends AppRecyclerView.ItemViewHolder {
    @BindView(R.id.name) TextView name;

    public FilterViewHolder(View view) {
      super(view);
    }

    /**
     * filterIndex must be a valid index into the campaign_dashboard_types array; it comes from
     * adapter.selectedFilter.
     */
    public void bindType(Resources resources, int filterIndex) {
      String[] list = resources.getStringArray(R.array.campaign_dashboard_types);
      name.setText(list[filterIndex]);
    }
  }

  static class DashboardViewHolder extends AppRecyclerView.ItemViewHolder {
    @BindView(R.id.textview_name) TextView name;
    @BindView(R.id.textview_type) TextView type;
    @BindView(R.id.imageview_option) ImageView option;
    @BindView(R.id.textview_status) TextView status;
    @BindView(R.id.textview_schedule) TextView schedule;
    @BindView(R.id.textview_cost) AutofitTextView cost;
    @BindView(R.id.textview_cost_type) TextView costType;
    @BindView(R.id.textview_spend) TextView spend;

    public DashboardViewHolder(View view) {
      super(view);
      // Uses cost right after super, so the views must already be bound when the base constructor
      // returns.
      cost.setSizeToFit(true);
    }
  }

  public static class CampaignAdapter extends AppRecyclerView.ObjectListAdapter<Campaign, AppRecyclerView.ItemViewHolder> {
    /**
     * Shared placeholder rows, recognised with equals in getItemViewType: the filter header kept
     * at position 0 and the no-results row added by campaignsCallback.
     */
    public static final Campaign filterItem = new Campaign(), noResultsItem = new Campaign();

    static {
      filterItem.id = "filter";
      noResultsItem.id = "no_results";
    }

    private CampaignActionListener listener;

    /**
     * One index used both for the label array in bindType and for the filter values array in the
     * selection listener, so the two arrays must line up; 0 until a filter is picked.
     */
    int selectedFilter = 0;

    /**
     * The option icon's tag holds the row's campaign, set in onBindViewHolder, so one shared
     * listener serves every row.
     */
    private final View.OnClickListener optionClickListener = view -> listener.onCampaignMenu(view, (Campaign) view.getTag());

    private final AppRecyclerView.OnItemClickListener itemClickListener = (view, position) -> listener.onShowCampaignDetails(getItem(position));

    public CampaignAdapter(Fragment fragment, List<Campaign> dataSet) {
      super(fragment, dataSet);
    }

    /**
     * Type 1 is the filter header, 2 the no-results row and 0 a campaign; onCreateViewHolder
     * builds a campaign row for any type other than 1 and 2.
     */
    @Override public int getItemViewType(int position) {
      Campaign item = getItem(position);
      if (filterItem.equals(item)) return 1;
      else if (noResultsItem.equals(item)) return 2;
      return 0;
    }

    @Override public void onBindViewHolder(AppRecyclerView.ItemViewHolder baseHolder, int position) {
      if (baseHolder instanceof DashboardViewHolder) {
        Campaign item = getItem(position);
        DashboardViewHolder holder = (DashboardViewHolder) baseHolder;
        holder.option.setTag(item);
        holder.option.setOnClickListener(optionClickListener);
        holder.name.setText(item.name);
        holder.type.setText(R.string.visit_campaign);

        // Shows the start date, a dash, then the end date on a second line.
        holder.schedule.setText(String.format(
            "%s -\n%s",
            CampaignDateTimeFormat.formatDate(item.schedule.startDate),
            CampaignDateTimeFormat.formatDate(item.schedule.endDate)));

        // The cost view shows the average spend and the spend view the total, both formatted in
        // the budget's currency.
        holder.cost.setText(CurrencyFormatter.format(item.budget.currency, item.spend.average));
        holder.costType.setText(R.string.cpv);
        holder.spend.setText(CurrencyFormatter.format(item.budget.currency, item.spend.total));

        updateStatus(holder.status, item.status);

      } else if (baseHolder instanceof FilterViewHolder) {
        FilterViewHolder holder = (FilterViewHolder) baseHolder;
        holder.bindType(getResources(), selectedFilter);
      }
    }

    @Override public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      switch (viewType) {
        case 1: {
          AppRecyclerView.ItemViewHolder holder =
              new FilterViewHolder(inflateView(parent, R.layout.campaign_dashboard_filter_collapse));
          holder.setOnItemClickListener((view, pos) -> listener.onShowFilter(view));
          return holder;
        }
        case 2: {
          return new NoResultViewHolder(inflateView(parent, R.layout.search_no_result));
        }
        default: {
          AppRecyclerView.ItemViewHolder holder =
              new DashboardViewHolder(inflateView(parent, R.layout.campaign_dashboard_view));
          holder.setOnItemClickListener(itemClickListener);
          return holder;
        }
      }
    }

    // status: 0 scheduled, 1 active, 3 completed, anything else paused
    private void updateStatus(TextView textView, int status) {
      int color;
      switch (status) {
        case 1: {
          textView.setText(R.string.campaign_dashboard_filter_active);
          color = Color.parseColor("#FF9831");
          break;
        }
        case 0: {
          textView.setText(R.string.campaign_dashboard_filter_scheduled);
          color = Color.parseColor("#18D3CE");
          break;
        }
        case 3: {
          textView.setText(R.string.campaign_dashboard_filter_completed);
          color = ContextCompat.getColor(getContext(), R.color.text_a40);
          break;
        }
        default: {
          textView.setText(R.string.campaign_dashboard_filter_paused);
          color = ContextCompat.getColor(getContext(), R.color.text_a40);
          break;
        }
      }
      // Compound drawables get the same color as the text through SRC_IN, so the status icon
      // matches the label; null slots are skipped.
      textView.setTextColor(color);

      Drawable[] drawables = textView.getCompoundDrawablesRelative();
      for (Drawable drawable : drawables) {
        if (drawable != null) {
          drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
      }
    }

    public void setListener(CampaignActionListener listener) {
      this.listener = listener;
    }
  }

  static class NoResultViewHolder extends AppRecyclerView.ItemViewHolder {
    /**
     * The inflated root is cast to TextView, so the search_no_result layout's root must be one.
     */
    public NoResultViewHolder(View view) {
      super(view);
      ((TextView) view).setText(R.string.no_results);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The adapter starts with only the filter header. onFilterChanged and the filter selection
    // listener rely on it staying at position 0.
    adapter = new CampaignAdapter(this, Lists.newArrayList(CampaignAdapter.filterItem));
    adapter.setListener(new CampaignActionListener() {
      @Override public void onShowFilter(View view) {
        // A new overlay is built on every header tap and removes itself from its parent when an
        // item is chosen or when it is tapped.
        dashboardFilter = new CampaignDashboardFilter(getContext());
        dashboardFilter.setSelected(adapter.selectedFilter);
        dashboardFilter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dashboardFilter.setOnItemSelectListener((dlg, index) -> {
          ViewGroup parent = (ViewGroup) dlg.getParent();
          if (parent != null) parent.removeView(dlg);
          // A negative index means the overlay closed without a choice, so the filter is left
          // unchanged.
          if (index < 0) return;
          // The header holder at position 0 is rebound directly with the new label, and the
          // matching value from campaign_dashboard_filter_values triggers the reload.
          adapter.selectedFilter = index;
          ((FilterViewHolder) listView.findViewHolderForAdapterPosition(0)).bindType(getResources(), index);
          String[] values = getResources().getStringArray(R.array.campaign_dashboard_filter_values);
          onFilterChanged(values[index]);
        });
        // The top padding is the header row's top minus 16dp. For example, a header at 200px on a
        // density-3 screen (16dp = 48px) gives 152px.
        dashboardFilter.setPadding(0, view.getTop() - DisplayUtils.dpToPx(16.0F), 0, 0);

        dashboardFilter.setOnClickListener(v -> {
          ViewGroup parent = (ViewGroup) v.getParent();
          if (parent != null) parent.removeView(v);
        });

        getRootView().addView(dashboardFilter);
      }

      @Override public void onCampaignMenu(View view, Campaign campaign) {
        // The campaign is stored before the menu opens, so onCreateContextMenu and
        // onContextItemSelected act on it.
        CampaignHelper.checkAndRun(CampaignListPage.this, () -> {
          selectedCampaign = campaign;
          openContextMenu2(view);
        });
      }

      @Override public void onShowCampaignDetails(Campaign campaign) {
        Logger.log(TAG, "onShowCampaignDetails: " + campaign);
        CampaignDetailNavigator.open(CampaignListPage.this, campaign, 0);
      }
    });
  }

  @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    // The view is the row's option icon, whose tag onBindViewHolder set to the campaign.
    Campaign campaign = (Campaign) view.getTag();
    // completed campaigns can only be duplicated
    if (3 == campaign.status) {
      menu.add(menuGroupId, 1, 0, R.string.duplicate);
      return;
    }

    menu.add(menuGroupId, 0, 0, R.string.edit);
    menu.add(menuGroupId, 1, 0, R.string.duplicate);

    // Status 0 adds delete (id 4), 2 adds resume (id 3), and any other non-completed status adds
    // pause (id 2). For example, an active campaign (1) shows edit, duplicate and pause.
    switch (campaign.status) {
      case 0: {
        menu.add(menuGroupId, 4, 0, R.string.delete);
        break;
      }
      case 2: {
        menu.add(menuGroupId, 3, 0, R.string.resume);
        break;
      }
      default: {
        menu.add(menuGroupId, 2, 0, R.string.pause);
      }
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The search item uses this page's hashCode as its group, the same value as menuGroupId, and
    // is always shown in the toolbar.
    MenuItem item = menu.add(hashCode(), 0, 0, R.string.search)
        .setIcon(R.drawable.search_icon_navi)
        .setActionView(new SearchView(getContext()));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    searchView = (SearchView) item.getActionView();
    searchView.setIconified(true);
    searchView.setIconifiedByDefault(true);
    searchView.setQueryHint(getString(R.string.search));

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      // Clears every row, including the filter header, while results are shown; resetQuery puts
      // the header back.
      void applySearch(String query) {
        searchQuery = query;
        offsetState.reset();
        adapter.clearItems();
        swipeContainer.setLoadEnabled(true);
        showLoading();
      }

      @Override public boolean onQueryTextSubmit(String query) {
        applySearch(query);
        return true;
      }

      @Override public boolean onQueryTextChange(String query) {
        // Typing searches live once the text has at least 2 characters. Shorter text, including an
        // emptied field, keeps the current results and returns false.
        if (query.length() >= 2) {
          applySearch(query);
          return true;
        }
        return false;
      }
    });

    searchView.setOnSearchClickListener(v -> searching = true);
    // Returning false lets the SearchView carry out its own close after the list is reset.
    searchView.setOnCloseListener(() -> {
      resetQuery();
      return false;
    });

    // Restyles the SearchView: the magnifier icon is removed, the query plate background is
    // cleared, and the close and search button images are replaced.
    final View magView = searchView.findViewById(R.id.search_mag_icon);
    ViewGroup parent = (ViewGroup) magView.getParent();
    if (parent != null) parent.removeView(magView);
    searchView.findViewById(R.id.search_plate).setBackgroundColor(0);
    ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.cancel_button);
    ((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.search_icon_navi);
  }

  /**
   * Keeps the header at position 0 and removes every campaign row after it. Then paging and the
   * swipe container are reset so the next load fetches the first page for the new value.
   */
  void onFilterChanged(String value) {
    Logger.log(TAG, "onFilterChanged: " + value);
    filterValue = value;
    // restart pagination
    adapter.removeRange(1, adapter.getItemCount());
    offsetState.reset();
    swipeContainer.reset();
    swipeContainer.setLoadEnabled(true);
    showLoading();
  }

  @Override public void onFragmentCreated(View view, Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);

    listView.setLayoutManager(new LinearLayoutManager(getContext()));
    listView.setItemAnimator(new DefaultItemAnimator());
    listView.addItemDecoration(new AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(16.0F)));
    listView.setAdapter(adapter);

    // Disabled here; rows are requested through the load listener set next.
    swipeContainer.setEnabled(false);
    swipeContainer.setOnLoadListener(this::loadCampaigns);

    // Subscribes campaignEventReceiver to the two campaign events it handles.
    registerReceiver(campaignEventReceiver, true, "ev.CampaignStateChanged", "ev.CampaignDeleted");
  }

  @Override public void onDestroyFragment(View view) {
    super.onDestroyFragment(view);
    // Clearing the load listener stops loadCampaigns from being called after the fragment's view
    // is destroyed.
    swipeContainer.setOnLoadListener(null);
  }

  @Override public void onInvalidateToolbar(AppToolbar ab) {
    super.onInvalidateToolbar(ab);

    ab.setTitle(R.string.campaign_dashboard);
  }

  @Override public int getLayoutResId() {
    return R.layout.campaign_list_page;
  }

  /**
   * Row callbacks from the adapter to the page: a filter header tap, a campaign option icon tap
   * and a campaign row tap.
   */
  interface CampaignActionListener {
    void onShowFilter(View view);

    void onCampaignMenu(View v, Campaign campaign);

    void onShowCampaignDetails(Campaign campaign);
  }
}
