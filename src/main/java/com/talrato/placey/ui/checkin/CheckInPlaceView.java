/*
 * Drives a bottom panel listing places for a check-in. The panel sits at two-thirds of the page's
 * content height or shrinks to 144dp, and a tap on the header or on an overlay toggles between the
 * two through an animated height change. setCheckInPlaces builds the adapter rows and selects the
 * first place. updateCheckInButton turns the distance to the selected place into the button's
 * enabled state, progress and text, and a 15-second handler loop repeats that while places are
 * shown and the view is resumed. User actions go to an ActionDelegate, and every call site checks
 * it for null first.
 */
package com.talrato.placey.ui.checkin;

import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.ViewFragment;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.util.KeyboardUtil;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.DistanceProgressBar;
import com.talrato.placey.widget.SearchEditText;
import com.talrato.placey.util.GeoUtils;
import com.talrato.app.function.Callback;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class CheckInPlaceView extends ViewFragment {

  private static final String TAG = CheckInPlaceView.class.getSimpleName();

  @BindView(R.id.header_view) View headerView;
  @BindView(R.id.iv_qa_icon)  View qaIcon;
  @BindView(R.id.tv_record) DistanceProgressBar checkInButton;
  @BindView(R.id.list_view) RecyclerView listView;
  /**
   * Place the check-in button measures against and passes to onCheckIn; it is null until
   * setCheckInPlaces or a row click sets it, and updateCheckInButton does nothing while it is
   * null.
   */
  GeoInfo selectedGeo;

  public interface ActionDelegate {
    void onExpanded();
    void onPlaceSelected(GeoInfo place);
    void onCollapsed();
    void onCheckIn(GeoInfo place);
    void onHelpClicked();
    void onSearchFocused();
    void onSearchQueryChanged(String query);
  }
  private ActionDelegate actionDelegate;
  
  private CheckInPlaceAdapter adapter;
  private View overlayView;
  /**
   * True while the panel is at full height; expand() clears it and collapse() sets it, and each
   * returns at once if the flag already has the value it would set.
   */
  boolean expanded = true;

  /**
   * Places left after filtering; whether it is empty decides whether the refresh loop runs and
   * whether the button appears.
   */
  private final List<GeoInfo> checkInPlaces = Lists.newArrayList();
  /**
   * Carries only the refresh loop's callbacks, so clearing all of its messages stops the loop.
   */
  private final Handler handler = new Handler();

  /**
   * Last submitted search text, reapplied to the adapter each time the rows are rebuilt.
   */
  String searchQuery;

  @SuppressLint("ClickableViewAccessibility")
  private final View.OnTouchListener touchListener = (v, e) -> {
    // Only the finger lift acts, and returning true consumes every event so nothing beneath gets
    // it; at full size expand() shrinks the panel, otherwise collapse() grows it back.
    if (MotionEvent.ACTION_UP == e.getAction()) {
      if (expanded) expand();
      else collapse();
    }
    return true;
  };

  public CheckInPlaceView(LayerFragment fragment) {
    super(fragment.getContext());
    setParentFragment(fragment);
    // A generated id lets attachTo anchor the shadow view to this view with ALIGN_TOP.
    setId(ViewCompat.generateViewId());
  }

  private int getCollapsedHeight() {
    return DisplayUtils.dpToPx(144.0F);
  }
  
  private int getExpandedHeight() {
    // Two-thirds of the page content height in integer pixels, e.g. 900 * 2 / 3 = 600, read at
    // call time.
    return ((CheckInRecordPage) getParentFragment()).getContentView().getHeight() * 2/3;
  }

  // Touch-catching overlay below the header while the panel is shrunk
  private void addOverlay() {
    // The overlay is built once and reused; its 48dp top margin leaves the top strip uncovered,
    // where the header has its own touch listener.
    if (null == overlayView) {
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      lp.topMargin= DisplayUtils.dpToPx(48.0F);
      overlayView = new View(getContext());
      overlayView.setLayoutParams(lp);
      overlayView.setOnTouchListener(touchListener);
    }
    addView(overlayView);
  }

  private void refreshVisibleRows() {
    LinearLayoutManager lm = (LinearLayoutManager) listView.getLayoutManager();
    // Rebinds only the rows on screen; off-screen rows are bound normally when they scroll in.
    for (int i = lm.findFirstVisibleItemPosition(), last = lm.findLastVisibleItemPosition(); i <= last; i++) {
      AppRecyclerView.ItemViewHolder vh = (AppRecyclerView.ItemViewHolder) listView.findViewHolderForAdapterPosition(i);
      Pair<Integer, GeoInfo> d = adapter.getItem(i);
      // Only 4098 rows held by a CheckInPlaceHolder are rebound, using the same adapter and item.
      if (vh instanceof CheckInPlaceAdapter.CheckInPlaceHolder && 4098 == d.first) {
        ((CheckInPlaceAdapter.CheckInPlaceHolder) vh).bind(adapter, d);
      }
    }
  }

  private void removeOverlay() {
    DisplayUtils.removeFromParent(overlayView);
  }

  // Re-evaluates rows and the check-in button every 15 seconds while places are shown
  private void startRefreshLoop() {
    // Clearing first keeps a single pending tick, so repeated calls from resume, focus loss and
    // new places do not stack loops.
    stopRefreshLoop();
    // No tick is scheduled when there are no places or the view is off-window, which ends the loop
    // on its own.
    if (checkInPlaces.isEmpty() || !isAttachedToWindow()) return;
    handler.postDelayed(() -> {
      refreshVisibleRows();
      updateCheckInButton();
      // Each tick schedules the next, so the loop runs until stopRefreshLoop is called or a check
      // above fails.
      startRefreshLoop();
    }, 15000);
  }

  private void stopRefreshLoop() {
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void dispatchResume() {
    super.dispatchResume();
    startRefreshLoop();
  }

  public void expand() {
    if (!expanded || !isEnabled()) return;
    expanded = false;
    requestFocus();
    DisplayUtils.hideKeyboard(this);
    checkInButton.setVisibility(View.GONE);
    // Shrinks from two-thirds of the content height to 144dp over 200ms; the overlay is added only
    // once the animation ends.
    animateHeight(getExpandedHeight(), getCollapsedHeight(), () -> addOverlay());
    // The delegate hears onCollapsed as the animation starts, not when it ends.
    if (null != actionDelegate) actionDelegate.onCollapsed();
  }

  public void collapse() {
    Logger.debug(TAG, "expand > " + expanded);
    if (expanded || !isEnabled()) return;
    expanded = true;
    // Grows back to full height; after the animation ends the overlay is removed, the button is
    // shown only when places exist, and onExpanded is sent.
    animateHeight(getCollapsedHeight(), getExpandedHeight(), () -> {
      removeOverlay();
      checkInButton.setVisibility(checkInPlaces.isEmpty() ? View.GONE : View.VISIBLE);
      if (null != actionDelegate) actionDelegate.onExpanded();
      });
  }

  public void updateCheckInButton() {
    if (null == selectedGeo) return;

    double dist = GeoUtils.distanceBetween(LocationService.getService(getContext()).getCurrentLatLng(), selectedGeo.getPosition());
    // A distance of 100 or less counts as close enough, in whatever unit GeoUtils.distanceBetween
    // returns; a place with popIn data must also have that distance inside its area.
    boolean canCheckIn = dist <= 100;
    if (selectedGeo.hasPopIn() && canCheckIn) {
      canCheckIn = selectedGeo.popIn.area.contains(dist);
    }

    // The selected state mirrors canCheckIn, and the click listener checks it before calling
    // onCheckIn.
    checkInButton.setSelected(canCheckIn);
    if (canCheckIn) {
      checkInButton.setProgress(100);
      checkInButton.setText(R.string.record_and_earn);
    } else {
      // progress rises linearly from 0 at distance 500 to 100 at distance 100
      int progress = dist >= 500 ? 0 : (int)((500 - dist) * 100 / 400);
      // For example, dist 300 gives (500 - 300) * 100 / 400 = 50, and dist 150 gives 87.5,
      // truncated to 87.
      checkInButton.setProgress(progress);
      checkInButton.setText(getContext().getString(R.string.walk_closer, TextDecorator.formatDistance(dist)));
    }
  }

  public void setActionDelegate(ActionDelegate actionDelegate) {
    this.actionDelegate = actionDelegate;
  }

  /**
   * Needs onViewReady to have run, since it creates the adapter. It removes from the caller's
   * list every place matching a publisher task's geo. Rows are: 4097 first, then 4100 alone when
   * nothing is left or one 4098 per place, then 4099 last.
   */
  public void setCheckInPlaces(List<GeoInfo> places) {
    List<GeoInfo> published = Lists.newArrayList();
    // A place counts as published when it equals the geo of any publisher task; the scan costs
    // tasks times places, and a place matched by several tasks is added more than once, which
    // removeAll tolerates.
    Stream.of(Publisher.getInstance(getContext()).listTasks()).forEach(t -> {
      for (int i = 0; i < places.size(); i++) {
        if (places.get(i).equals(t.post.geo)) {
          published.add(places.get(i));
        }
      }
    });

    // This mutates the caller's list, so the caller sees the published places removed.
    places.removeAll(published);
    checkInPlaces.clear();
    checkInPlaces.addAll(places);
    List<Pair<Integer, GeoInfo>> list = Lists.newArrayList();
    // Example: two remaining places give rows 4097, 4098, 4098, 4099; none left gives 4097, 4100,
    // 4099.
    list.add(0, new Pair<>(4097, null));
    if (places.isEmpty()) {
      list.add(new Pair<>(4100, null));
      stopRefreshLoop();
    } else {
      list.addAll(Stream.of(places).map(p -> new Pair<>(4098, p)).collect(Collectors.toList()));
      // The selection always resets to the first place, replacing any earlier row click.
      selectedGeo = places.get(0);
      startRefreshLoop();
    }

    list.add(new Pair<>(4099, null));

    // Needs the adapter created in onViewReady; called earlier, this throws a
    // NullPointerException.
    adapter.clearItems();
    adapter.appendItems((Collection) list);
    adapter.setQuery(searchQuery);

    // The button shows only at full height with places; while the panel is shrunk, collapse() sets
    // it when the panel grows.
    checkInButton.setVisibility(!expanded || places.isEmpty() ? View.GONE : View.VISIBLE);
    updateCheckInButton();
  }

  public void setLoading() {
    checkInButton.setVisibility(View.GONE);
    adapter.clearItems();
    // A lone 4096 row stands in for the list until setCheckInPlaces runs again, and the refresh
    // loop pauses meanwhile.
    adapter.appendItem(new Pair<>(4096, null));
    stopRefreshLoop();
  }

  @Override
  public void dispatchPause() {
    super.dispatchPause();
    // Paired with dispatchResume, so no tick runs while paused.
    stopRefreshLoop();
  }

  @Override
  public int getLayoutResource() {
    return R.layout.checkin_place_view;
  }

  @Override
  public void onViewReady(View v) {
    super.onViewReady(v);
    
    qaIcon.setOnClickListener(button -> { if(null != actionDelegate) actionDelegate.onHelpClicked(); });
    checkInButton.setOnClickListener(button -> {
      // The selected state set by updateCheckInButton gates the check-in, so taps while too far
      // away do nothing.
      if (button.isSelected() && null != actionDelegate) actionDelegate.onCheckIn(selectedGeo);
    });

    adapter = new CheckInPlaceAdapter(getParentFragment(), this, Lists.newArrayList());
    adapter.setPlaceClickListener(p -> {
      // Position 0 holds the 4097 row, so the range redrawn below starts at 1 and covers one row
      // per place.
      selectedGeo = p.second;
      updateCheckInButton();
      // Redraws the place rows so the selection change shows.
      adapter.notifyItemRangeChanged(1, checkInPlaces.size());
      if (null != actionDelegate) actionDelegate.onPlaceSelected(p.second);
    });
    adapter.setSearchListener(new SearchEditText.SearchListener() {
      @Override
      public void onFocusChanged(boolean focused) {
        if (focused) {
          if (null != actionDelegate) actionDelegate.onSearchFocused();
          com.talrato.placey.util.Analytics.trackEvent("Studio", "SearchLocation");
          // The loop pauses while the search field has focus and restarts on focus loss, subject
          // to its own checks.
          stopRefreshLoop();
        } else startRefreshLoop();
      }

      @Override
      public void onQuerySubmit(String s) {
        // Stored so setCheckInPlaces can reapply it to rebuilt rows.
        CheckInPlaceView.this.searchQuery = s;
        if (null != actionDelegate) actionDelegate.onSearchQueryChanged(s);
      }

      @Override
      public void onClear() {
        searchQuery = "";
        // Clearing the search shows the button whatever the panel state or place count.
        checkInButton.setVisibility(View.VISIBLE);
        if (null != actionDelegate) actionDelegate.onSearchQueryChanged("");
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });

    listView.setLayoutManager(new LinearLayoutManager(getContext()));
    listView.setItemAnimator(new DefaultItemAnimator());
    AppRecyclerView.ExcludeTypeItemDecoration decoration = new AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(20.0F));
    // Rows of the excluded view types 4096, 4099 and 4100 get no 20dp spacing.
    decoration.excludeViewType(4096);
    decoration.excludeViewType(4099);
    decoration.excludeViewType(4100);
    listView.addItemDecoration(decoration);
    listView.setAdapter(adapter);
    listView.setOnFlingListener(new RecyclerView.OnFlingListener() {
      @Override
      public boolean onFling(int velocityX, int velocityY) {
        if (velocityY > 0) {
          KeyboardUtil.hide(getActivity());
        }
        // Returning false leaves the normal fling to RecyclerView; a positive vertical velocity
        // also hides the keyboard first.
        return false;
      }
    });

    // The header shares the overlay's listener, so taps on either toggle the panel.
    headerView.setOnTouchListener(touchListener);
  }

  private void animateHeight(int from, int end, Callback callback) {
    ValueAnimator animator = ValueAnimator.ofInt(from, end).setDuration(200);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.addUpdateListener(value -> {
      // The cast holds for the RelativeLayout params set in attachTo; each frame writes the height
      // and reapplies the params to trigger a new layout.
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
      lp.height = (int)value.getAnimatedValue();
      setLayoutParams(lp);
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        if (null != callback) callback.call();
      }
    });
    animator.start();
  }
  
  public void attachTo(CheckInRecordPage parent) {
    // Starts at full height, matching expanded = true, and is pinned to the parent's bottom.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getContentView().getHeight() * 2/3);
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    setLayoutParams(lp);

    Drawable dw = getResources().getDrawable(R.drawable.publish_page_sha);
    dw.setTint(0xff000000);
    View shadow = new View(parent.getContext());
    shadow.setBackground(dw);
    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(32.0F));
    // A negative 14dp margin with ALIGN_TOP on this view's id lifts the 32dp shadow, so 14dp of it
    // shows above the panel's top edge.
    lp.topMargin = -DisplayUtils.dpToPx(14.0F);
    lp.addRule(RelativeLayout.ALIGN_TOP, getId());
    shadow.setLayoutParams(lp);

    // The shadow is added first so the panel draws over its lower part.
    parent.getContentView().addView(shadow);
    parent.getContentView().addView(this);
  }
}
