/*
 * Builds and fills one row of a discover grid made of three DiscoverViewItem tiles. Each subclass
 * places its tiles inside the bound container through createItem, which adds them in call order,
 * so child index 0, 1 and 2 are the first, second and third tiles created. The constructor runs
 * layoutItems once, and every later bind call only refills those same three children with the
 * row's first, second and third entries. Every layout adds up to 361dp across, for example 239.5 +
 * 1.5 + 120 in the wide-first shape.
 */
package com.talrato.placey.ui.home.discover.vh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.ui.home.explore.ExploreData;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppRecyclerView;

public abstract class DiscoverViewHolder extends AppRecyclerView.ItemViewHolder {
    @BindView(R.id.rl_content)
    public RelativeLayout container;

    /**
     * Shared by all tiles of the row; it is assigned before layoutItems runs so that createItem
     * can attach it to each tile.
     */
    private final View.OnClickListener clickListener;

    public DiscoverViewHolder(View parent, View.OnClickListener listener) {
        super(parent);
        this.clickListener = listener;
        // Runs inside the base constructor, so an override executes before any subclass
        // constructor body and may use only the container and createItem. The container must
        // already be set when super(parent) returns, because createItem reads its context.
        layoutItems(container);
    }

    /**
     * position becomes each tile's index and the loop counter its subIndex. Children 0 to 2 are
     * cast, so the container must hold at least three children and the first three must be
     * DiscoverViewItem instances.
     */
    public void bind(ExploreData row, int position) {
        for (int i = 0; i < 3; i++) {
            DiscoverViewItem child = (DiscoverViewItem) container.getChildAt(i);
            if (i == 0)
                child.setData(row, row.getFirst(), position, i);
            else if (i == 1)
                child.setData(row, row.getSecond(), position, i);
            else child.setData(row, row.getThird(), position, i);
        }
    }

    /**
     * Returns null for an index outside the container's children, as ViewGroup.getChildAt does.
     */
    public View getChildView(int childIndex) {
        return container.getChildAt(childIndex);
    }

    DiscoverViewItem createItem(float width, float height) {
        DiscoverViewItem ret = new DiscoverViewItem(container.getContext());
        // A unique id is required because RelativeLayout rules such as END_OF and BELOW find
        // siblings by id.
        ret.setId(ViewCompat.generateViewId());
        ret.setOnClickListener(clickListener);
        // Width and height are given in dp; these params replace the wrap-content ones the tile
        // sets in its own constructor.
        ret.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(width), DisplayUtils.dpToPx(height)));
        // The order of addView calls fixes the child index, which bind maps to the first, second
        // and third entries.
        container.addView(ret);
        return ret;
    }

    /**
     * Expected to create three tiles through createItem; the order of the calls decides which data
     * slot each tile shows.
     */
    public abstract void layoutItems(ViewGroup container);

    /**
     * Large placeholder item at the start, two small placeholder items stacked at its end.
     */
    public static class WideFirstHolder extends DiscoverViewHolder {
        public WideFirstHolder(View parent, View.OnClickListener listener) {
            super(parent, listener);
        }

        @Override
        public void layoutItems(ViewGroup container) {
            // The wide tile is 327.5dp high, which matches the right column of two 163dp tiles
            // with a 1.5dp gap: 163 + 1.5 + 163 = 327.5.
            DiscoverViewItem wide = createItem(239.5f, 327.5f);
            wide.image.setImageResource(R.drawable.rect_gray_bg);

            DiscoverViewItem first = createItem(120f, 163f);
            ((RelativeLayout.LayoutParams) first.getLayoutParams()).addRule(RelativeLayout.END_OF, wide.getId());
            ((RelativeLayout.LayoutParams) first.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            first.image.setImageResource(R.drawable.rect_gray_bg);

            // END_OF keeps this tile in the right column and BELOW puts it under the previous
            // small tile. setMargins gives the 1.5dp gap above it, and setMarginStart the gap from
            // the wide tile.
            DiscoverViewItem second = createItem(120f, 163f);
            ((RelativeLayout.LayoutParams) second.getLayoutParams()).addRule(RelativeLayout.END_OF, wide.getId());
            ((RelativeLayout.LayoutParams) second.getLayoutParams()).addRule(RelativeLayout.BELOW, first.getId());
            ((RelativeLayout.LayoutParams) second.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(1.5f), 0, 0);
            ((RelativeLayout.LayoutParams) second.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            second.image.setImageResource(R.drawable.rect_gray_bg);
        }
    }

    /**
     * Two small items stacked at the start, one large item at their end.
     */
    public static class TallLeftHolder extends DiscoverViewHolder {
        public TallLeftHolder(View parent, View.OnClickListener listener) {
            super(parent, listener);
        }

        @Override
        public void layoutItems(ViewGroup container) {
            // Tiles 0 and 1 form the left column (119dp wide, 163 + 1.5 + 163 = 327.5dp high).
            // Tile 2 is the 240.5 by 327.5dp tile, so bind gives the third entry to the large
            // tile.
            RelativeLayout left0 = createItem(119f, 163f);

            RelativeLayout left1 = createItem(119f, 163f);
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).addRule(RelativeLayout.BELOW, left0.getId());
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(1.5f), 0, 0);

            // Only END_OF is set, so this tile lines up with the top of left0.
            DiscoverViewItem right = createItem(240.5f, 327.5f);
            ((RelativeLayout.LayoutParams) right.getLayoutParams()).addRule(RelativeLayout.END_OF, left0.getId());
            ((RelativeLayout.LayoutParams) right.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            // The large tile gets a 20dp icon, 12dp insets and 20sp text in place of the 12dp icon
            // and 12sp text that each tile starts with.
            right.icon.getLayoutParams().width = DisplayUtils.dpToPx(20);
            right.icon.getLayoutParams().height = DisplayUtils.dpToPx(20);
            ((RelativeLayout.LayoutParams) right.icon.getLayoutParams()).bottomMargin = DisplayUtils.dpToPx(12);
            ((RelativeLayout.LayoutParams) right.icon.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(12));
            right.label.setTextSize(20);
            right.label.setPadding(DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(6), DisplayUtils.dpToPx(12));
        }
    }

    /**
     * One large item at the start, two small items stacked at its end.
     */
    public static class WideLeftHolder extends DiscoverViewHolder {
        public WideLeftHolder(View parent, View.OnClickListener listener) {
            super(parent, listener);
        }

        @Override
        public void layoutItems(ViewGroup container) {
            // Here the large tile is created first, so it is child 0 and shows the row's first
            // entry; its icon and label get the same enlarged sizes as in TallLeftHolder.
            DiscoverViewItem top = createItem(239.5f, 327.5f);
            top.icon.getLayoutParams().width = DisplayUtils.dpToPx(20);
            top.icon.getLayoutParams().height = DisplayUtils.dpToPx(20);
            ((RelativeLayout.LayoutParams) top.icon.getLayoutParams()).bottomMargin = DisplayUtils.dpToPx(12);
            ((RelativeLayout.LayoutParams) top.icon.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(12));
            top.label.setTextSize(20);
            top.label.setPadding(DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(6), DisplayUtils.dpToPx(12));

            // left0 and left1 both sit END_OF the large tile and together form the right column.
            RelativeLayout left0 = createItem(120f, 163f);
            ((RelativeLayout.LayoutParams) left0.getLayoutParams()).addRule(RelativeLayout.END_OF, top.getId());
            ((RelativeLayout.LayoutParams) left0.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));

            RelativeLayout left1 = createItem(120f, 163f);
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).addRule(RelativeLayout.END_OF, top.getId());
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).addRule(RelativeLayout.BELOW, left0.getId());
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(1.5f), 0, 0);
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
        }
    }

    /**
     * Three small placeholder items in a single row.
     */
    public static class ThreeRowHolder extends DiscoverViewHolder {
        public ThreeRowHolder(View parent, View.OnClickListener listener) {
            super(parent, listener);
        }

        @Override
        public void layoutItems(ViewGroup container) {
            // Tiles are created as left0, right, left1, so the tile named right is child 1 and
            // sits in the middle, with left1 at the far end: 119 + 1.5 + 119 + 1.5 + 120 = 361dp.
            DiscoverViewItem left0 = createItem(119f, 163f);
            left0.image.setImageResource(R.drawable.rect_gray_bg);

            DiscoverViewItem right = createItem(119f, 163f);
            ((RelativeLayout.LayoutParams) right.getLayoutParams()).addRule(RelativeLayout.END_OF, left0.getId());
            ((RelativeLayout.LayoutParams) right.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            right.image.setImageResource(R.drawable.rect_gray_bg);

            DiscoverViewItem left1 = createItem(120f, 163f);
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).addRule(RelativeLayout.END_OF, right.getId());
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            left1.image.setImageResource(R.drawable.rect_gray_bg);
        }
    }

    /**
     * Three small items in a single row; binding also logs the nearby grid event.
     */
    public static class NearbyRowHolder extends DiscoverViewHolder {

        public NearbyRowHolder(View parent, View.OnClickListener listener) {
            super(parent, listener);
        }

        @Override
        public void layoutItems(ViewGroup container) {
            // Uses the same widths as ThreeRowHolder, but without presetting the gray placeholder
            // image.
            RelativeLayout left0 = createItem(119f, 163f);

            RelativeLayout left1 = createItem(119f, 163f);
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).addRule(RelativeLayout.END_OF, left0.getId());
            ((RelativeLayout.LayoutParams) left1.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));

            RelativeLayout left2 = createItem(120f, 163f);
            ((RelativeLayout.LayoutParams) left2.getLayoutParams()).addRule(RelativeLayout.END_OF, left1.getId());
            ((RelativeLayout.LayoutParams) left2.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
        }

        @Override
        public void bind(ExploreData row, int position) {
            // Logs once per bind call, after all three tiles are filled, so each time a recycled
            // holder is bound again the event is logged again.
            super.bind(row, position);
            Analytics.logEvent("Nearby_Grid");
        }
    }

}
