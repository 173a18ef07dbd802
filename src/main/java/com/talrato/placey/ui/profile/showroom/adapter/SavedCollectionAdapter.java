/*
 * Shows a list of showroom collections as cards in a RecyclerView and lets the user reorder them
 * by dragging. The adapter works directly on the list the caller passes in, which can also be read
 * back through getShowrooms. List order is display order, and each item's local_id is its stable
 * id. A long press on a card's handle starts a drag, onItemMove reorders the list one step at a
 * time, and onItemMoveFinished tells the optional OnDataChangedListener once the drag ends.
 * ShowroomInfoViewHolder maps one ShowroomInfo onto a card, choosing a circular place image or a
 * rounded post image by the item's type.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.color.ColorRoundedCornerView;
import com.talrato.placey.widget.AppRecyclerView.AppRecyclerAdapter;
import com.talrato.placey.widget.rounded.RoundedImageView;

import java.util.List;

public class SavedCollectionAdapter extends AppRecyclerAdapter<SavedCollectionAdapter.ShowroomInfoViewHolder> {
    public static final String TAG = SavedCollectionAdapter.class.getSimpleName();

    /**
     * Fired once per finished drag; inserts and removals through this adapter do not call it.
     */
    public interface OnDataChangedListener {
        void onDataChanged();
    }

    private List<ShowroomInfo> showrooms = com.google.common.collect.Lists.newArrayList();
    private Context context;
    private OnDataChangedListener listener;

    /**
     * Keeps the fragment's context for string lookups in holders and stores the given list itself,
     * so later changes by either side are seen by both.
     */
    public SavedCollectionAdapter(LayerFragment parent, RecyclerView recyclerView, List<ShowroomInfo> showrooms, User owner) {
        super(recyclerView);
        this.context = parent.getContext();

        this.showrooms = showrooms;
    }

    public void setListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return showrooms.size();
    }

    @Override
    public long getItemId(int position) {
        return showrooms.get(position).local_id;
    }

    /**
     * Linear scan by local_id; when no item matches it returns 0, the first position, not a
     * not-found marker.
     */
    @Override
    public int findPositionById(long id) {
        for (int i = 0; i < showrooms.size(); ++i) {
            if (id == showrooms.get(i).local_id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Called repeatedly as a dragged card passes others; each call moves one item and refreshes
     * every slot between its old and new position.
     */
    @Override
    public boolean onItemMove(int from, int to) {
        ShowroomInfo m = showrooms.get(from);
        showrooms.remove(m);
        showrooms.add(to, m);

        // For from=5, to=2 this refreshes positions 2 to 5 (start 2, count 4); for from=1, to=3 it
        // refreshes 1 to 3 (start 1, count 3).
        if (from > to) {
            notifyItemRangeChanged(to, from - to + 1);
        } else if (from < to) {
            notifyItemRangeChanged(from, to - from + 1);
        } else {
            notifyItemChanged(from);
        }
        return true;
    }

    @Override
    public void onItemMoveFinished() {
        // The base class finishes its drag-end step first, then the listener, if set, sees the
        // final order.
        super.onItemMoveFinished();
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * Index may range from 0 to getItemCount(); notifyDataSetChanged rebinds every card rather
     * than animating a single insert.
     */
    public void insertItem(final int index, final ShowroomInfo m) {
        showrooms.add(index, m);
        notifyDataSetChanged();
    }

    /**
     * Returns null only for an empty list; otherwise index must be in range or List.get throws.
     */
    public ShowroomInfo getShowroom(int index) {
        if (getItemCount() == 0) return null;
        return showrooms.get(index);
    }

    public List<ShowroomInfo> getShowrooms() {
        return showrooms;
    }

    public void notifyShowroomRemoved(ShowroomInfo m) {
        notifyItemChanged(showrooms.indexOf(m));
    }

    /**
     * The index is taken before removal, since afterward the item no longer has a position in the
     * list.
     */
    public void removeShowroom(ShowroomInfo m) {
        notifyItemRemoved(showrooms.indexOf(m));
        showrooms.remove(m);
    }

    @Override
    public void onBindViewHolder(ShowroomInfoViewHolder holder, int position) {
        Logger.log(TAG, "onBindViewHolder: " + position);
        holder.bind(getShowroom(position));
        // the item currently being dragged is kept invisible in its slot
        holder.showroominfoBaseLayout.setVisibility(getDraggingItemId() == getItemId(position) ? View.INVISIBLE : View.VISIBLE);
        holder.showroominfoBaseLayout.postInvalidate();

        // Listeners are reset on each bind because holders are reused across positions; returning
        // true from the long click consumes the press, so no click follows the drag start.
        holder.showroominfoBaseLayout.setOnClickListener(this::onItemClick);
        holder.dragImage.setOnLongClickListener(v -> {
            holder.startDrag();
            return true;
        });
    }

    @Override
    public ShowroomInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.showroom_info_item, parent, false);
        return new ShowroomInfoViewHolder(context, this, view);
    }

    private void onItemClick(View view) {
    }

    /**
     * One card's views, bound once in the constructor and reused as RecyclerView recycles the
     * holder for other items.
     */
    public static class ShowroomInfoViewHolder extends AppRecyclerAdapter.BaseViewHolder {
        @BindView(R.id.showroominfo_base_layout)
        RelativeLayout showroominfoBaseLayout;
        @BindView(R.id.add_showroominfo_layout)
        RelativeLayout addShowroominfoLayout;
        @BindView(R.id.add_text)
        TextView addText;
        @BindView(R.id.empty_layout)
        RelativeLayout emptyLayout;
        @BindView(R.id.showroominfo_layout)
        RelativeLayout showroominfoLayout;
        @BindView(R.id.post_bg_image)
        ColorRoundedCornerView postBgImage;
        @BindView(R.id.post_image)
        RoundedImageView postImage;
        @BindView(R.id.poi_image)
        CircleImageView poiImage;
        @BindView(R.id.poi_icon)
        ImageView poiIcon;
        @BindView(R.id.name_text)
        TextView nameText;
        @BindView(R.id.collection_owner_text)
        TextView collectionOwnerText;
        @BindView(R.id.no_collection_content_text)
        TextView noCollectionContentText;
        @BindView(R.id.count_text)
        TextView countText;
        @BindView(R.id.save_count_text)
        TextView saveCountText;
        @BindView(R.id.hint_text)
        TextView hintText;
        @BindView(R.id.drag_image)
        ImageView dragImage;
        @BindView(R.id.select_image)
        ImageView selectImage;
        @BindView(R.id.private_icon)
        ImageView privateIcon;
        private Context context;

        public ShowroomInfoViewHolder(Context context, AppRecyclerAdapter adapter, View itemView) {
            super(adapter, itemView);
            // Must run before the lines below, which read the bound fields.
            ButterKnife.bind(this, itemView);

            this.context = context;
            noCollectionContentText.setVisibility(View.GONE);
            // Caps the name at half the screen width, for example 540 px on a 1080 px wide screen.
            nameText.setMaxWidth(DisplayUtils.getScreenWidth() / 2);
        }

        public void bind(ShowroomInfo s) {
            // A card has posts only if it is shown and its count is positive; isShow() true with
            // count 0 gives a card with no thumbnail, owner line or counts.
            boolean hasPosts = s.isShow() && s.count > 0;
            // Every visibility is set on each bind because a recycled holder still carries the
            // previous item's state.
            addShowroominfoLayout.setVisibility(View.GONE);

            emptyLayout.setVisibility(View.GONE);

            showroominfoLayout.setVisibility(View.VISIBLE);
            postBgImage.setVisibility(View.INVISIBLE);
            postImage.setVisibility(View.INVISIBLE);
            poiImage.setVisibility(View.INVISIBLE);
            poiIcon.setVisibility(View.INVISIBLE);
            postBgImage.setColor(0xFFDBDBDB);
            poiImage.setBackgroundResource(R.drawable.circle_gray);
            // Type "1", compared as a string, uses the circular place image; any other type,
            // including null, uses the rounded post image on a gray background.
            if (TextUtils.equals("1", s.type)) {
                poiImage.setVisibility(View.VISIBLE);
                poiIcon.setVisibility(hasPosts ? View.VISIBLE : View.INVISIBLE);
                // Clearing first stops a recycled card from showing the last item's thumbnail
                // while a new one loads or when none is requested.
                poiImage.setImageDrawable(null);
                // A thumbnail is requested only when there are posts and the first post has a
                // non-empty id.
                if (hasPosts && s.fPst != null && !TextUtils.isEmpty(s.fPst.id)) {
                    FeedUtils.loadThumbnail(poiImage.getContext(), s.fPst.displayResources, s.fPst.id, poiImage, null);
                }
            } else {
                postBgImage.setVisibility(View.VISIBLE);
                postImage.setVisibility(hasPosts ? View.VISIBLE : View.INVISIBLE);
                postImage.setImageDrawable(null);
                if (hasPosts && s.fPst != null && !TextUtils.isEmpty(s.fPst.id)) {
                    FeedUtils.loadThumbnail(postImage.getContext(), s.fPst.displayResources, s.fPst.id, postImage, null);
                }
            }
            nameText.setText(s.getSrmN());
            collectionOwnerText.setVisibility(hasPosts ? View.VISIBLE : View.GONE);
            // The owner text is filled even when hidden, so s.owner must be non-null for every
            // item.
            collectionOwnerText.setText(context.getString(R.string.by_whom, s.owner.uid));
            // countText shows only when hasPosts holds; saveCountText also needs saveCnt above
            // zero, and both use the compact number format.
            countText.setVisibility(!hasPosts || s.count <= 0 ? View.GONE : View.VISIBLE);
            countText.setText(TextDecorator.formatCompactNumber(s.count));
            saveCountText.setVisibility(!hasPosts || s.saveCnt <= 0 ? View.GONE : View.VISIBLE);
            saveCountText.setText(TextDecorator.formatCompactNumber(s.saveCnt));
            hintText.setVisibility(View.GONE);
            dragImage.setVisibility(View.VISIBLE);
            privateIcon.setVisibility(View.GONE);
            selectImage.setVisibility(View.GONE);
        }
    }
}
