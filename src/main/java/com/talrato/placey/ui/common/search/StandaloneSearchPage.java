/*
 * Runs a full-screen search from the toolbar SearchView and shows the results in a list, while
 * subclasses supply the adapter, the request for a pager and the empty-state text. Typing two or
 * more characters, or submitting, goes through startSearch and runQuery, which reset the pager,
 * empty the list and raise a generation counter; emptying the box goes through clearSearch. Pages
 * come back through fetchResults, the swipe container's load callback, which drops any reply whose
 * generation no longer matches before handing it to queryCallback. So replies to an older query
 * never reach the list. lastQuery, pager, adapter and queryGeneration are shared by all of these
 * paths.
 */
package com.talrato.placey.ui.common.search;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class StandaloneSearchPage<ItemType, PageType> extends LayerFragment {
  private static final String TAG = StandaloneSearchPage.class.getSimpleName();
  /**
   * Read in onFragmentCreated: when load is enabled and this list is empty, the container starts
   * in the loading state.
   */
  protected final List<ItemType> items = Lists.newArrayList();

  /**
   * The last text handed to startSearch, emptied by clearSearch; it lets typing skip repeat
   * searches and lets a rebuilt menu put the old text back.
   */
  protected String lastQuery;
  protected Pagination<PageType> pager;
  protected AppRecyclerView.ObjectListAdapter<ItemType, ?> adapter;
  protected boolean loadEnabled;
  /**
   * Raised whenever results are thrown away; fetchResults captures it per request. E.g. a request
   * sent at 3, then the user types again (4), so that reply is ignored.
   */
  private int queryGeneration;

  @BindView(R.id.swipe_container) protected AppSwipeRefreshLayout mSwipeContainer;
  @BindView(R.id.list_view) protected RecyclerView mListView;
  @BindView(R.id.textview_no_results) TextView mNoResultsTextView;

  @Override
  public void onFragmentCreated(View view, Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);

    mListView.setLayoutManager(new AppLinearLayoutManager(getActivity()));
    mListView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    mListView.setAdapter(adapter);
    // The container's load callback fetches the next page; pull-to-refresh itself is switched off
    // on the next line.
    mSwipeContainer.setOnLoadListener(this::fetchResults);
    mSwipeContainer.setEnabled(false);
    mSwipeContainer.setLoadEnabled(loadEnabled);

    mNoResultsTextView.setText(getNoResultsText());
    // An empty list starts with the spinner showing, but only when loading is enabled.
    if (loadEnabled) mSwipeContainer.setLoading(items.isEmpty());
  }

  /**
   * Page size 30 unless overridden; built once in onCreate and reset by runQuery for every search.
   */
  public Pagination<PageType> createPager() {
    return Pagination.create(30);
  }

  public abstract AppRecyclerView.ObjectListAdapter<ItemType, ?> createAdapter();
  /**
   * May return null, in which case fetchResults sends nothing.
   */
  public abstract ApiCallback<List<ItemType>> createQuery(Pagination<PageType> pager);

  /**
   * Bumping the generation makes any reply still in flight be ignored, so the emptied list is not
   * refilled by it.
   */
  public void clearSearch() {
    Logger.info(TAG, "finishSearch");
    lastQuery = "";
    queryGeneration++;
    adapter.clearItems();
    mNoResultsTextView.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Pager and adapter must exist before the view is built, because onFragmentCreated attaches
    // this adapter.
    pager = createPager();
    adapter = createAdapter();
    // Load-more starts off; runQuery turns it on at the container for the first search.
    setLoadEnabled(false);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Drops items added earlier so the menu holds only the search item.
    menu.clear();

    inflater.inflate(R.menu.search, menu);
    MenuItem searchItem = menu.findItem(R.id.menu_search);

    final SearchView searchView = (SearchView) searchItem.getActionView();
    // Opens the field right away even though it collapses to an icon by default.
    searchView.setIconified(false);
    searchView.setIconifiedByDefault(true);
    // Returning false from the collapse callback keeps the field from collapsing, while expanding
    // is allowed.
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      public boolean onMenuItemActionCollapse(MenuItem item) { return false; }
      public boolean onMenuItemActionExpand(MenuItem item) { return true; }
    });

    searchView.setLayoutParams(new androidx.appcompat.app.ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    searchView.onActionViewExpanded();
    setupSearchView(searchView);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Detaches the load callback so the container stops calling back into this page.
    mSwipeContainer.setOnLoadListener(null);
  }

  public void showNoResults() {
    Logger.info(TAG, "onHandleNoResults");
    mNoResultsTextView.setVisibility(View.VISIBLE);
  }

  public void styleSearchText(EditText editText) {
    editText.setTextColor(Color.BLACK);
    editText.setHintTextColor(getColor2(R.color.text_a40));
  }

  public void setupSearchView(final SearchView searchView) {
    searchView.setQueryHint(getString(R.string.search));
    // Lets the field fill the whole toolbar width.
    searchView.setMaxWidth(Integer.MAX_VALUE);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      public boolean onQueryTextChange(String newText) {
        Logger.debug(TAG, "onQueryTextChange [" + newText + "]");
        // One character does nothing. With two or more, a search runs only if the text differs
        // from lastQuery. E.g. typing "ca" searches and "cat" searches again. Deleting back to
        // "ca" also searches, since lastQuery is then "cat".
        if (newText.length() == 0) {
          clearSearch();
          return true;
        } else if (newText.length() >= 2 && !TextUtils.equals(newText, lastQuery)) {
          startSearch(newText);
          return true;
        }
        // False leaves the change to the SearchView's default handling.
        return false;
      }
      public boolean onQueryTextSubmit(String query) {
        Logger.debug(TAG, "onQueryTextSubmit [" + query + "]");
        searchView.clearFocus();
        DisplayUtils.hideKeyboard(searchView);
        // Every submit searches, so text already searched while typing can be searched again.
        // An empty submit reaches clearSearch through startSearch.
        startSearch(query);
        return true;
      }
    });

    searchView.onActionViewExpanded();
    // Makes the plate behind the query text transparent.
    searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

    EditText editText = searchView.findViewById(R.id.search_src_text);
    // Focuses the box and opens the keyboard so the user can type at once.
    editText.requestFocus();
    DisplayUtils.showKeyboard(editText);
    styleSearchText(editText);

    ImageView cancel = searchView.findViewById(R.id.search_close_btn);
    cancel.setImageResource(R.drawable.cancel_button);

    // restore previous query
    String text = editText.getText().toString();
    Logger.debug(TAG, "onInvalidateSearchView { text [" + text + "], last_text [" + lastQuery + "]");
    // When the menu is rebuilt, an empty box with a remembered query gets that text back;
    // restoring it does not start a new search, since it equals lastQuery.
    if (text.length() == 0) {
      // With nothing remembered, the list is cleared.
      if (TextUtils.isEmpty(lastQuery)) clearSearch();
      else editText.setText(lastQuery);
    } else if (text.length() >= 2 && !TextUtils.equals(lastQuery, text)) {
      // Text already in the box with two or more characters that differs from lastQuery is
      // searched.
      startSearch(text);
    }
  }

  public void setLoadEnabled(boolean enabled) {
    // Only stores the flag, and onFragmentCreated is the only place that passes it to the
    // container, so it must be set before the view is created to have an effect.
    loadEnabled = enabled;
  }

  public abstract String getNoResultsText();

  public void startSearch(String query) {
    Logger.debug(TAG, "startSearch:" + query + ".. " + NetworkUtils.isConnected(getContext()));
    // Compared before lastQuery is overwritten. lastQuery is recorded even when offline or empty,
    // so later typing of the same text is skipped, though a submit still searches.
    boolean newQuery = !TextUtils.equals(lastQuery, query);
    lastQuery = query;
    if (!NetworkUtils.isConnected(getContext())) {
      // Offline: only a toast, and the current results stay.
      ToastUtils.show(getContext(), R.string.no_available_network);
    } else if (TextUtils.isEmpty(query)) {
      clearSearch();
    } else {
      // fromUser is true here, and this is runQuery's only caller, so every search resets the
      // pager and list, even a repeated submit of the same text.
      runQuery(query, newQuery, true);
    }
  }

  @Override
  public int getLayoutResId() {
    return R.layout.standalone_search_page;
  }

  private void fetchResults() {
    // Builds the request for the current pager state; a null callback means nothing is sent and
    // the loading state is left unchanged.
    final ApiCallback<List<ItemType>> callback = createQuery(pager);
    if (callback != null) {
      // The generation when the request leaves, compared on the main thread when its reply
      // arrives.
      final int generation = queryGeneration;
      callback.then(new ApiCallback<List<ItemType>>() {
        @Override public void onCompleted(final List<ItemType> items) {
          runOnMainThread(() -> {
            if (generation != queryGeneration) return;
            // Exceptions while showing results are logged instead of escaping the posted task.
            try {
              queryCallback.onCompleted(items);
            } catch (Exception e) {
              Logger.error(e);
            }
          });
        }
        @Override public void onError(ResponseException e) {
          runOnMainThread(() -> {
            // Errors from an older query are dropped just like its results.
            if (generation == queryGeneration) queryCallback.onError(e);
          });
        }
      });
    }
  }

  private void runQuery(String query, boolean newQuery, boolean fromUser) {
    Logger.info(TAG, "query [" + query + "] newQuery: " + newQuery + ", fromUser:" + fromUser);

    // a new query
    if (newQuery || fromUser) {
      // The generation bump comes with the reset so replies to the old query are ignored once the
      // list is emptied.
      pager.reset();
      queryGeneration++;
      adapter.clearItems();
      mNoResultsTextView.setVisibility(View.GONE);
    }

    // Re-enables load-more and shows the spinner; queryCallback turns the spinner off when a page
    // or error arrives.
    mSwipeContainer.setLoadEnabled(true);
    mSwipeContainer.setLoading(true);
  }

  /**
   * Gets only replies that passed the generation check in fetchResults. Both the result and the
   * error paths stop the spinner and show the no-results text if the list is still empty.
   */
  private final ApiCallback<List<ItemType>> queryCallback = new ApiCallback<List<ItemType>>() {
    @Override public void onCompleted(final List<ItemType> items) {
      Logger.debug(TAG, "onQueryDataHandler: " + items.size());
      runOnMainThread(() -> showResults(items));
    }
    @Override public void onError(ResponseException e) {
      // Errors are logged and the loading indicator is stopped.
      Logger.error(e);
      runOnMainThread(() -> {
        mSwipeContainer.setLoading(false);
        if (adapter.isItemListEmpty()) {
          showNoResults();
        }
      });
    }

    private void showResults(List items) {
      // Load-more stays on only while the pager reports more pages.
      mSwipeContainer.setLoadEnabled(pager.hasMore());
      mSwipeContainer.setLoading(false);
      // Appends rather than replaces, so pages pile up until runQuery or clearSearch empties the
      // list.
      adapter.appendItems(items);

      if (adapter.isItemListEmpty()) {
        showNoResults();
      }
    }
  };
}
