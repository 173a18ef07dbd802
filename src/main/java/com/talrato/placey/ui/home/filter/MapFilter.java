/*
 * A header for a map page that shows either an action bar with search and message icons or, when a
 * known category key is set, a SubFilter for that category. Its layout is inflated in
 * onFinishInflate, which onAttachedToWindow also calls, so an instance built in code gets its
 * content on first attach. The SubFilter is created on that first attach as well, so setFilter
 * must be called after it. Chip selections and dismissals from the SubFilter reach the
 * FilterChangeListener, and search and message taps go to their own listeners.
 */
package com.talrato.placey.ui.home.filter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.ui.home.HomeMapPage;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.google.common.collect.Lists;
import com.hbb20.R;

import java.util.List;

public class MapFilter extends FrameLayout {
    private static final String logTag = MapFilter.class.getSimpleName();

    private LayerFragment fragment;
    private String filterKey;

    /**
     * When true, taps on the action bar are ignored.
     */
    private boolean nearByEnabled = false;

    @BindView(R.id.action_bar)
    HapticActionBar actionBar;

    public SubFilter subFilter;
    private ImageView searchIcon;
    private ImageView messageIcon;
    private ImageView messageDot;
    private FreeLayout searchLayout;
    public FreeLayout messageLayout;

    private FilterChangeListener filterListener;
    private SearchClickListener searchListener;
    private MessageClickListener messageListener;

    public MapFilter(Context context) {
        super(context);
    }

    /**
     * Reports the current filterKey together with the selected option tags. Without a listener,
     * nothing is sent.
     */
    private void notifyFilterChanged(List<String> items) {
        if (filterListener != null) {
            filterListener.onFilterChanged(filterKey, items);
        }
    }

    /**
     * Runs when the SubFilter is dismissed. The casts require fragment to hold a HomeMapPage. The
     * listener receives an empty key and an empty list, but filterKey itself keeps its old value.
     */
    private void dismissFilter() {
        Logger.debug(logTag, "MapFilter dismiss");
        ((HomeMapPage) fragment).resetExploreFilter();
        ((HomeMapPage) fragment).showMyLocationButton(true);
        actionBar.setVisibility(VISIBLE);
        subFilter.setVisibility(GONE);

        if (filterListener != null) {
            filterListener.onFilterChanged("", Lists.newArrayList());
        }
    }

    private void onActionBarClick(View view) {
        if (nearByEnabled) {
            return;
        }

        ((HomeMapPage) fragment).showExploreView();
    }

    private void onSearchIconClick(View view) {
        if (searchListener != null) {
            searchListener.onSearchClicked();
        }
    }

    private void onMessageIconClick(View view) {
        if (messageListener != null) {
            messageListener.onMessageClicked();
        }
    }

    public int getActionBarHeight() {
        // For example, at a density where 10 dp is 30 px, a 200 px tall view reports 170.
        return getHeight() - DisplayUtils.dpToPx(10);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // onFinishInflate inflates the layout only while actionBar is unset, so calling it again
        // here after an XML inflation does nothing more.
        onFinishInflate();

        setBackgroundColor(0xffffffff);

        setClipToPadding(false);

        // The SubFilter is built only on the first attach. Later attaches reuse it along with its
        // callbacks.
        if (subFilter == null) {
            subFilter = new SubFilter(getContext());
            subFilter.setOnItemSelectedCallback(f -> notifyFilterChanged(f));
            subFilter.setDismissCallback(() -> dismissFilter());
            subFilter.setVisibility(GONE);
            addView(subFilter);
        }
        // The sub-filter's visibility follows the action bar again on each attach.
        subFilter.setVisibility(actionBar.getVisibility() == GONE ? VISIBLE : GONE);

        // The title, the hidden button 0 and the click listener are applied again on every attach.
        actionBar.setTitle(com.talrato.placey.R.string.map_explore_nearby);
        actionBar.setButtonVisible(0, false);

        actionBar.setOnClickListener(v -> onActionBarClick(v));

        // The layout of the attach before is taken off the bar, so each attach shows one.
        if (searchLayout != null) actionBar.removeView(searchLayout);
        searchLayout = new FreeLayout(getContext());
        searchLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchLayout.setId(ViewCompat.generateViewId());
        actionBar.addView(searchLayout);

        // A 48 dp touch box with 12 dp padding on each side leaves a 24 dp area for the icon
        // image.
        int iconSize = DisplayUtils.dpToPx(48);
        int padding = DisplayUtils.dpToPx(12);
        DisplayUtils.dpToPx(20);
        DisplayUtils.dpToPx(0.5f);

        searchIcon = new ImageView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        searchIcon.setLayoutParams(lp);
        searchIcon.setPadding(padding, padding, padding, padding);
        searchIcon.setImageResource(com.talrato.placey.R.drawable.ic_search_s);
        searchLayout.addView(searchIcon);

        searchIcon.setOnClickListener((v) -> {
            onSearchIconClick(v);
        });

        messageLayout = new FreeLayout(getContext());
        // The message layout aligns to the parent end like the search icon and is offset from it
        // by an end margin of 56.
        searchLayout.addFreeViewWithRules(messageLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL});
        messageLayout.setMargin(messageLayout, 0, 0, 56, 0);

        messageIcon = new ImageView(getContext());
        messageLayout.addFreeView(messageIcon, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageIcon.setImageResource(com.talrato.placey.R.drawable.ic_dm_for_o_s);
        messageLayout.setWidthInDp(messageIcon, 24);
        messageLayout.setHeightInDp(messageIcon, 24);

        messageDot = new ImageView(getContext());
        messageLayout.addFreeView(messageDot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageDot.setImageResource(com.talrato.placey.R.drawable.highlight_dot_message);
        // INVISIBLE rather than GONE keeps the dot's place in the layout while it is hidden.
        messageDot.setVisibility(View.INVISIBLE);
        messageLayout.setWidthInDp(messageDot, 8);
        messageLayout.setHeightInDp(messageDot, 8);
        // The 8 dp dot is offset 15 dp from the left and 1 dp from the top, so it ends at 23 dp,
        // inside the 24 dp icon's top-right area.
        messageLayout.setMarginInDp(messageDot, 15, 1, 0, 0);

        messageLayout.setOnClickListener(v -> {
            onMessageIconClick(v);
        });


        DisplayUtils.dpToPx(138);

        DisplayUtils.getScreenWidth();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // ButterKnife.bind fills actionBar, so a set field means the layout was already inflated.
        if (actionBar != null) {
            return;
        }

        View contentView = inflate(getContext(), com.talrato.placey.R.layout.map_filter, this);
        ButterKnife.bind(this, contentView);

        // Moves the action bar below the status bar.
        DisplayUtils.setMargins(actionBar, 0, DisplayUtils.getStatusBarHeight(), 0, 0);

        setElevation(DisplayUtils.dpToPx(10));
    }

    public void setOnFilterChangeListener(FilterChangeListener listener) {
        this.filterListener = listener;
    }

    public void setOnMessageClickListener(MessageClickListener listener) {
        this.messageListener = listener;
    }

    public void setOnSearchClickListener(SearchClickListener listener) {
        this.searchListener = listener;
    }

    /**
     * Needs actionBar and subFilter, which exist only after the first attach. A known non-empty
     * key swaps the bar for the SubFilter; an empty or unknown key shows the bar again. The
     * listener is not notified either way.
     */
    public void setFilter(String filter) {
        this.filterKey = filter;

        if (!TextUtils.isEmpty(filterKey) && FilterCategories.find(filter) != null) {
            actionBar.setVisibility(GONE);
            subFilter.setVisibility(VISIBLE);
            subFilter.setCategory(FilterCategories.find(filter));
        } else {
            actionBar.setVisibility(VISIBLE);
            subFilter.setVisibility(GONE);
        }
    }

    public void setNearByTitle(boolean nearBy, String dataType, String mainTitle) {
        this.nearByEnabled = nearBy;
    }

    public MapFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapFilter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * category is the filter key and sub holds the selected option tags; a dismissal sends an
     * empty key and an empty list.
     */
    public interface FilterChangeListener {
        void onFilterChanged(String category, List<String> sub);
    }

    public interface MessageClickListener {
        void onMessageClicked();
    }

    public interface SearchClickListener {
        void onSearchClicked();
    }
}
