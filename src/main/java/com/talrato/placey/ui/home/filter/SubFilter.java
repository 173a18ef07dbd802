/*
 * A bar that shows one category's title and a row of toggle chips, one per option key listed for
 * that category. Tapping a chip flips its selected state and passes the tags of all selected chips
 * to the selection callback. Button 0 of the action bar dismisses the bar: it hides itself, clears
 * the category and calls the dismiss callback. Like MapFilter, it inflates its layout lazily in
 * onFinishInflate, which it also runs on attach.
 */
package com.talrato.placey.ui.home.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.function.Callback;
import com.talrato.app.function.Consumer;
import com.talrato.app.stream.Stream;
import com.talrato.placey.ui.home.explore.ExploreView;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.google.common.collect.Lists;
import com.hbb20.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SubFilter extends ConstraintLayout implements View.OnClickListener {
    private FilterCategories.Category category;
    /**
     * Maps a category key to the option keys that become chips when that category is set.
     */
    private HashMap<String, List<String>> itemsByCategory = new HashMap<>();

    @BindView(R.id.action_bar)
    HapticActionBar actionBar;

    @BindView(com.talrato.placey.R.id.filter_items_layout)
    LinearLayout filterItemsLayout;

    private Callback dismissCallback;
    /**
     * Receives the selected chip tags after every chip tap.
     */
    private Consumer<List<String>> selectionCallback;

    public SubFilter(Context context) {
        super(context);
    }

    private FilterOption createOption(String opt) {
        // The tag keeps the raw option key, while the label is the display text built from it.
        return new FilterOption(opt, TextDecorator.getMapFilterString(getContext(), opt));
    }

    private TextView createItemView(FilterOption option) {
        // Inflating with a null parent leaves the chip without layout params until addView
        // supplies them.
        TextView itemView = (TextView) inflate(getContext(), com.talrato.placey.R.layout.map_filter_item, null);
        itemView.setTag(option.tag);
        itemView.setText(option.label);
        itemView.setSelected(false);
        itemView.setTypeface(Typeface.DEFAULT_BOLD);

        itemView.setOnClickListener(this);
        return itemView;
    }

    private void addItemView(TextView itemView) {
        filterItemsLayout.addView(itemView);
        // The margin is set after addView, once the chip holds layout params from the
        // LinearLayout, giving an 8 dp start gap before each chip.
        DisplayUtils.setMargins(itemView, DisplayUtils.dpToPx(8), 0, 0, 0);
    }

    private void onActionBarButtonClick(View view) {
        dismiss();
    }

    /**
     * Clearing category lets the same category be set again later, because setCategory skips a
     * category equal to the current one.
     */
    public void dismiss() {
        setVisibility(View.GONE);
        this.category = null;

        ExploreView.Companion.getInstance().setCategory("");

        if (dismissCallback != null) {
            dismissCallback.call();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        onFinishInflate();
    }

    @Override
    public void onClick(View view) {
        // Only these four category keys log an event, and the key match ignores case.
        if ("food".equalsIgnoreCase(category.key)) {
            Analytics.trackEvent("Discover_SubFilter_Food");
        } else if ("drinks".equalsIgnoreCase(category.key)) {
            Analytics.trackEvent("Discover_SubFilter_Drinks");
        } else if ("things_to_do".equalsIgnoreCase(category.key)) {
            Analytics.trackEvent("Discover_SubFilter_ThingstoDo");
        } else if ("shopping".equalsIgnoreCase(category.key)) {
            Analytics.trackEvent("Discover_SubFilter_Shopping");
        }

        view.setSelected(!view.isSelected());
        // Redraws the chip so that its new selected state shows.
        view.postInvalidate();

        List<String> items = Lists.newArrayList();
        // Collects the tags of every selected chip in layout order. For example, with chips A, B
        // and C where B is selected, tapping C sends [B, C]; tapping B afterwards sends [C].
        for (int i = 0, n = filterItemsLayout.getChildCount(); i < n; i++) {
            View child = filterItemsLayout.getChildAt(i);
            if (child.isSelected()) {
                items.add((String)child.getTag());
            }
        }

        if (selectionCallback != null) {
            selectionCallback.accept(items);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A set actionBar means the layout was already inflated and bound, so the work is done
        // only once.
        if (actionBar != null) {
            return;
        }

        View contentView = inflate(getContext(), com.talrato.placey.R.layout.map_sub_filter, this);
        ButterKnife.bind(this, contentView);

        DisplayUtils.setMargins(actionBar, 0, DisplayUtils.getStatusBarHeight(), 0, 0);
        // Button 0 on this bar closes the sub-filter.
        actionBar.setButtonClickListener(0, (view) -> onActionBarButtonClick(view));
    }

    public void setCategory(FilterCategories.Category category) {
        setCategory("", category);
    }

    public void setCategory(int title, FilterCategories.Category category) {
        // title is a string resource id.
        setCategory(getContext().getString(title), category);
    }

    public void setCategory(String title, FilterCategories.Category category) {
        // Setting the category that is already shown returns early and keeps the current chips and
        // their selections.
        if (category.equals(this.category)) {
            return;
        }

        this.category = category;

        setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(title)) {
            // With no title given, the category's own title resource is used.
            title = getContext().getString(category.titleRes);
        }
        actionBar.setTitle(title);

        // Rebuilding the chips clears every earlier selection.
        filterItemsLayout.removeAllViews();
        // A category with no options listed gets no chips.
        List<String> options = itemsByCategory.getOrDefault(category.key, Collections.emptyList());
        List<FilterOption> filterOptions = Lists.newArrayList();
        Stream.of(options).map(option -> createOption(option)).forEach(filterOptions::add);
        Stream.of(filterOptions).map(opt -> createItemView(opt)).forEach((itemView) -> addItemView(itemView));

        // The chip row is hidden when no chips were added.
        filterItemsLayout.setVisibility(filterItemsLayout.getChildCount() > 0 ? VISIBLE : GONE);
    }

    public void setDismissCallback(Callback callback) {
        this.dismissCallback = callback;
    }

    public void setOnItemSelectedCallback(Consumer<List<String>> callback) {
        this.selectionCallback = callback;
    }

    public SubFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubFilter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pairs the raw option key, which is reported on selection, with the text shown on the chip.
     */
    static class FilterOption {
        String tag;
        String label;

        FilterOption(String tag, String label) {
            this.tag = tag;
            this.label = label;
        }
    }
}
