/*
 * Recycler view holders that each lay three tiles into the bound container, in one of several
 * arrangements of small and double-size tiles, and then bind three data items to them. The
 * constructor runs buildItems, whose createItem calls add tiles to the container in order.
 * bindItems later reads the tiles back by child index 0 to 2, so creation order decides which data
 * item each tile shows. Holders with a large playable tile record it as focusedItem, and the pause
 * and play methods act only on that tile; it also pauses itself when it is detached from the
 * window.
 */
package com.talrato.placey.ui.home.explore.vh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.ui.home.explore.ExploreData;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppRecyclerView;

public abstract class DiscoverViewHolder extends AppRecyclerView.ItemViewHolder {
    /**
     * Three tiles plus two 1.5 dp gaps fill the screen width. For example, on a 1080 px screen
     * where the two gaps come to 9 px, each tile is (1080 - 9) / 3 = 357 px wide and 1.37 * 357 ≈
     * 489 px tall.
     */
    public static final float tileWidth = (DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(3)) / 3;
    public static final float tileHeight = 1.37f * tileWidth;
    /**
     * A wide tile spans two small tiles plus the gap between them, so its edges line up with the
     * small tiles beside it. Likewise, its height equals two stacked tiles plus the 1.5 dp top
     * margin of the lower one.
     */
    public static final float wideTileWidth = tileWidth * 2 + DisplayUtils.dpToPx(1.5f);
    public static final float wideTileHeight = tileHeight * 2 + DisplayUtils.dpToPx(1.5f);

    /**
     * createItem adds every tile to this layout and reads its context, so the field must already
     * be bound when the constructor calls buildItems.
     */
    @BindView(R.id.rl_content)
    public RelativeLayout container;

    /**
     * Only LeadSelectHolder and TrailingSelectHolder set this, to their large tile. In the other
     * holders it stays null, so isItemChecked is false and applyFocusedPosition and
     * releaseFocusedItem do nothing.
     */
    public DiscoverViewItem focusedItem = null;
    /**
     * These three fields record the tiles in creation order, and they are set by the select
     * holders and NearbyGridHolder. In a select holder, focusedItem is also one of them: leadItem
     * in LeadSelectHolder and tailItem in TrailingSelectHolder.
     */
    public DiscoverViewItem leadItem = null;
    public DiscoverViewItem midItem = null;
    public DiscoverViewItem tailItem = null;
    /**
     * Only the three-argument constructor sets this. It is read when the large tile detaches and
     * is passed to pauseVideo as the video position.
     */
    public int position = 0;
    private final View.OnClickListener clickListener;

    public DiscoverViewHolder(View itemView, View.OnClickListener clickListener) {
        super(itemView);

        this.clickListener = clickListener;

        // buildItems runs inside this constructor, before any field initializer a subclass
        // declares has run. Subclass state that buildItems uses must therefore not depend on such
        // initializers.
        buildItems(container);
    }

    public abstract void buildItems(ViewGroup container);

    /**
     * Creates one tile with the shared click listener and the given pixel size, and appends it to
     * the container. The order of calls fixes each tile's child index.
     */
    DiscoverViewItem createItem(float width, float height, Boolean largeThumbnail) {
        DiscoverViewItem item = new DiscoverViewItem(container.getContext(), largeThumbnail);
        // A fresh view id lets later tiles refer to this one in their END_OF and BELOW layout
        // rules.
        item.setId(ViewCompat.generateViewId());
        item.setOnClickListener(clickListener);
        item.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
        container.addView(item);

        return item;
    }

    public boolean isItemChecked() {
        // True only when a large focused tile exists and is currently playing.
        return focusedItem != null && focusedItem.isLarge() && focusedItem.isPlaying();
    }

    public void bindData(ExploreData data, int position, int videoPosition) {
        // Uses the row position as the id and passes no fragment.
        bindItems(data, position, null, videoPosition);
    }

    public void bindItems(ExploreData data, int id, LayerFragment viewholder, int videoPosition) {
        // Assumes the container's first three children are tiles, which every buildItems here
        // creates. Child i receives the first, second or third data item, so in
        // TrailingSelectHolder the third item lands in the wide, large tile.
        for (int i = 0; i < 3; i++) {
            DiscoverViewItem item = (DiscoverViewItem) container.getChildAt(i);
            if (i == 0) {
                item.setData(data, data.getFirstItem(), id, i, videoPosition, viewholder);
            } else if (i == 1) {
                item.setData(data, data.getSecondItem(), id, i, videoPosition, viewholder);
            } else {
                item.setData(data, data.getThirdItem(), id, i, videoPosition, viewholder);
            }
        }
    }

    public void applyFocusedPosition(int videoPosition) {
        if (focusedItem == null || !focusedItem.isLarge()) {
            return;
        }

        // Pauses the large tile's video, passing videoPosition through. When there is no large
        // focused tile, nothing happens.
        focusedItem.pauseVideo(videoPosition);
    }

    public void releaseFocusedItem() {
        if (focusedItem == null || !focusedItem.isLarge()) {
            return;
        }

        // Resumes playback on the large focused tile only.
        focusedItem.playVideo();
    }

    public DiscoverViewHolder(View itemView, View.OnClickListener clickListener, int position) {
        super(itemView);
        this.clickListener = clickListener;
        this.position = position;

        buildItems(container);
    }

    /**
     * Three equal tiles in one row. Each one is placed END_OF the previous tile with a 1.5 dp
     * start gap and shows a gray placeholder. No focused tile is set.
     */
    public static class RowHolder extends DiscoverViewHolder {

        public RowHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }

        @Override
        public void buildItems(ViewGroup container) {
            DiscoverViewItem removeItem = createItem(tileWidth, tileHeight, false);
            removeItem.imageView.setImageResource(R.drawable.rect_gray_bg);


            DiscoverViewItem removeItem1 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) removeItem1.getLayoutParams()).addRule(RelativeLayout.END_OF, removeItem.getId());
            ((RelativeLayout.LayoutParams) removeItem1.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            removeItem1.imageView.setImageResource(R.drawable.rect_gray_bg);

            DiscoverViewItem removeItem2 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) removeItem2.getLayoutParams()).addRule(RelativeLayout.END_OF, removeItem1.getId());
            ((RelativeLayout.LayoutParams) removeItem2.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            removeItem2.imageView.setImageResource(R.drawable.rect_gray_bg);
        }
    }

    /**
     * One wide tile on the left, with two small tiles stacked on its right. The wide tile is not a
     * large thumbnail and nothing becomes focused, so playback calls do nothing.
     */
    public static class WideLeadHolder extends DiscoverViewHolder {

        public WideLeadHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }

        @Override
        public void buildItems(ViewGroup container) {
            DiscoverViewItem removeItem = createItem(wideTileWidth, wideTileHeight, false);
            removeItem.imageView.setImageResource(R.drawable.rect_gray_bg);

            DiscoverViewItem removeItem1 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) removeItem1.getLayoutParams()).addRule(RelativeLayout.END_OF, removeItem.getId());
            ((RelativeLayout.LayoutParams) removeItem1.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            removeItem1.imageView.setImageResource(R.drawable.rect_gray_bg);

            // The lower small tile sits beside the wide tile and below the upper one. Its 1.5 dp
            // top margin is the gap that wideTileHeight already counts.
            DiscoverViewItem removeItem2 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) removeItem2.getLayoutParams()).addRule(RelativeLayout.END_OF, removeItem.getId());
            ((RelativeLayout.LayoutParams) removeItem2.getLayoutParams()).addRule(RelativeLayout.BELOW, removeItem1.getId());
            ((RelativeLayout.LayoutParams) removeItem2.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(1.5f), 0, 0);
            ((RelativeLayout.LayoutParams) removeItem2.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            removeItem2.imageView.setImageResource(R.drawable.rect_gray_bg);
        }
    }

    /**
     * The same shape as WideLeadHolder, but the wide tile is a large thumbnail. It becomes
     * focusedItem, so it can be played, paused and reported by isItemChecked.
     */
    public static class LeadSelectHolder extends DiscoverViewHolder {

        public LeadSelectHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }

        public LeadSelectHolder(View itemView, View.OnClickListener clickListener, int position) {
            super(itemView, clickListener, position);
        }

        @Override
        public void buildItems(ViewGroup container) {
            DiscoverViewItem selectItem = createItem(wideTileWidth, wideTileHeight, true);

            DiscoverViewItem selectItem1 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) selectItem1.getLayoutParams()).addRule(RelativeLayout.END_OF, selectItem.getId());
            ((RelativeLayout.LayoutParams) selectItem1.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));

            DiscoverViewItem selectItem2 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) selectItem2.getLayoutParams()).addRule(RelativeLayout.END_OF, selectItem.getId());
            ((RelativeLayout.LayoutParams) selectItem2.getLayoutParams()).addRule(RelativeLayout.BELOW, selectItem1.getId());
            ((RelativeLayout.LayoutParams) selectItem2.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(1.5f), 0, 0);
            ((RelativeLayout.LayoutParams) selectItem2.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));

            focusedItem = selectItem;
            leadItem = selectItem;
            midItem = selectItem1;
            tailItem = selectItem2;

            // When the large tile leaves the window, for example when it is scrolled off or
            // recycled, its video is paused.
            selectItem.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Here position is the holder's field, read when the detach happens, not when
                    // the listener was built.
                    applyFocusedPosition(position);
                }
            });
        }
    }

    /**
     * The mirror image of LeadSelectHolder: two small tiles are stacked on the left, and the wide
     * large tile on the right is focused. Because it is created last, it shows the third data
     * item.
     */
    public static class TrailingSelectHolder extends DiscoverViewHolder {

        public TrailingSelectHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }

        public TrailingSelectHolder(View itemView, View.OnClickListener clickListener, int position) {
            super(itemView, clickListener, position);
        }

        @Override
        public void buildItems(ViewGroup container) {

            // The top-left tile needs no rules; the second is placed BELOW it with a 1.5 dp top
            // gap.
            DiscoverViewItem selectItem = createItem(tileWidth, tileHeight, false);
            DiscoverViewItem selectItem1 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) selectItem1.getLayoutParams()).addRule(RelativeLayout.BELOW, selectItem.getId());
            ((RelativeLayout.LayoutParams) selectItem1.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(1.5f), 0, 0);

            DiscoverViewItem selectItem2 = createItem(wideTileWidth, wideTileHeight, true);
            ((RelativeLayout.LayoutParams) selectItem2.getLayoutParams()).addRule(RelativeLayout.END_OF, selectItem.getId());
            ((RelativeLayout.LayoutParams) selectItem2.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));

            this.focusedItem = selectItem2;
            leadItem = selectItem;
            midItem = selectItem1;
            tailItem = selectItem2;

            selectItem2.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    applyFocusedPosition(position);
                }
            });
        }
    }

    /**
     * Three equal tiles in one row, like RowHolder but without placeholder images. Each bind also
     * records a screen view.
     */
    public static class NearbyGridHolder extends DiscoverViewHolder {

        public NearbyGridHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }

        @Override
        public void bindData(ExploreData data, int position, int videoPosition) {
            super.bindData(data, position, videoPosition);
            // This runs on every bind, not once per holder.
            Analytics.trackScreen("Nearby_Grid");
        }

        @Override
        public void buildItems(ViewGroup container) {
            DiscoverViewItem item1 = createItem(tileWidth, tileHeight, false);
            DiscoverViewItem item2 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) item2.getLayoutParams()).addRule(RelativeLayout.END_OF, item1.getId());
            ((RelativeLayout.LayoutParams) item2.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));
            DiscoverViewItem item3 = createItem(tileWidth, tileHeight, false);
            ((RelativeLayout.LayoutParams) item3.getLayoutParams()).addRule(RelativeLayout.END_OF, item2.getId());
            ((RelativeLayout.LayoutParams) item3.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(1.5f));

            this.leadItem = item1;
            this.midItem = item2;
            this.tailItem = item3;
        }
    }
}
