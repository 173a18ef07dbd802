/*
 * Feeds a RecyclerView with a list of showroom entries and turns taps, long presses and drags on
 * each row into calls on a Listener. The adapter keeps the list it was given, the user and the
 * ShowroomPage. Each row's bind picks one of three layouts from the entry's local_type, and the
 * page's current mode decides what a click does and which hints appear. onItemMove reorders the
 * shared list in place, and onDetach forwards a reset call to the listener.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.content.Context;
import android.content.DialogInterface;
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

import com.talrato.placey.R;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.profile.showroom.ShowroomPage;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.color.ColorRoundedCornerView;
import com.talrato.placey.widget.dialog.ListDialog;
import com.talrato.placey.widget.AppRecyclerView.AppRecyclerAdapter;
import com.talrato.placey.widget.rounded.RoundedImageView;
import com.google.common.collect.Lists;

import java.util.List;

public class ShowroomInfoAdapter extends AppRecyclerAdapter<ShowroomInfoAdapter.ShowroomInfoViewHolder> {

    /**
     * Backing list held by reference, not copied: clearItems and onItemMove change it in place, so
     * the caller's list sees the same contents and order.
     */
    private List<ShowroomInfo> infos;
    private Context context;
    /**
     * Profile owner; isMe gates both the drag handle and the long-press menu.
     */
    private User user;
    /**
     * May be null, in which case row clicks and menu picks do nothing.
     */
    private Listener listener;
    /**
     * Source of the current mode, read on every bind and click, so a mode change shows on a row's
     * hints only after that row is bound again.
     */
    private ShowroomPage page;

    /**
     * Callbacks get the adapter position captured when the row was last bound.
     */
    public interface Listener {
        void onAddClick(int position);

        void onPickClick(int position);

        void onDeleteClick(int position);

        void onRenameClick(int position);

        void onSelectClick(int position);

        void onPoiClick(int position);

        void onToggleVisibility(int position);

        void onPostClick(int position);

        void onReset();
    }

    class ShowroomInfoViewHolder extends BaseViewHolder {

        @BindView(R.id.showroominfo_base_layout) RelativeLayout showroominfoBaseLayout;
        @BindView(R.id.add_showroominfo_layout) RelativeLayout addShowroominfoLayout;
        @BindView(R.id.add_text) TextView addText;
        @BindView(R.id.empty_layout) RelativeLayout emptyLayout;
        @BindView(R.id.showroominfo_layout) RelativeLayout showroominfoLayout;
        @BindView(R.id.post_bg_image) ColorRoundedCornerView postBgImage;
        @BindView(R.id.post_image) RoundedImageView postImage;
        @BindView(R.id.poi_image) CircleImageView poiImage;
        @BindView(R.id.poi_icon) ImageView poiIcon;
        @BindView(R.id.name_text) TextView nameText;
        @BindView(R.id.no_collection_content_text) TextView noCollectionContentText;
        @BindView(R.id.collection_owner_text) TextView collectionOwnerText;
        @BindView(R.id.count_text) TextView countText;
        @BindView(R.id.save_count_text) TextView saveCountText;
        @BindView(R.id.hint_text) TextView hintText;
        @BindView(R.id.drag_image) ImageView dragImage;
        @BindView(R.id.select_image) ImageView selectImage;
        @BindView(R.id.private_icon) ImageView privateIcon;

        /**
         * Entry last bound; toggleSelect flips its local_selected flag, so the selection lives on
         * the entry rather than on this recycled holder.
         */
        private ShowroomInfo info;

        public ShowroomInfoViewHolder(AppRecyclerAdapter adapter, View itemView) {
            super(adapter, itemView);
            ButterKnife.bind(this, itemView);
            // Caps the name width at half the screen width, e.g. 540 px on a 1080 px wide screen.
            nameText.setMaxWidth(DisplayUtils.getScreenWidth() / 2);
        }

        /**
         * Each listed case sets the visibility of all three alternative layouts, because a
         * recycled holder may still show another type's layout. A local_type outside these cases
         * leaves the views as the previous bind left them.
         */
        public void bind(final ShowroomInfo info) {
            this.info = info;
            switch (info.local_type) {
            case 4097: // "add new showroom" entry
                addShowroominfoLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                showroominfoLayout.setVisibility(View.GONE);

                addText.setText(R.string.publish_new_showroom);
                break;
            case 4249: // empty placeholder entry
                addShowroominfoLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                showroominfoLayout.setVisibility(View.GONE);
                break;
            case 4098: // regular showroom
                addShowroominfoLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                showroominfoLayout.setVisibility(View.VISIBLE);
                postBgImage.setVisibility(View.INVISIBLE);
                postImage.setVisibility(View.INVISIBLE);
                poiImage.setVisibility(View.INVISIBLE);
                poiIcon.setVisibility(View.INVISIBLE);
                // Views are reset before the branch so a recycled row does not keep the previous
                // entry's images or colors while the new thumbnail loads.
                postBgImage.setColor(0xFFDBDBDB);
                poiImage.setBackgroundResource(R.drawable.circle_gray);
                // Type "1" shows the round image with its icon; any other type shows the rounded
                // post image over the colored background.
                if (TextUtils.equals("1", info.type)) {
                    poiImage.setVisibility(View.VISIBLE);
                    poiIcon.setVisibility(View.VISIBLE);
                    postImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The thumbnail loads only when the featured post has an id; otherwise the
                    // gray background set above stays.
                    if(!TextUtils.isEmpty(info.fPst.id)) {
                        FeedUtils.loadThumbnail(poiImage.getContext(), info.fPst.displayResources, info.fPst.id, poiImage, null);
                    }
                } else {
                    postBgImage.setVisibility(View.VISIBLE);
                    postImage.setVisibility(View.VISIBLE);
                    postImage.setImageDrawable(null);
                    postImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if(!TextUtils.isEmpty(info.fPst.id)) {
                        FeedUtils.loadThumbnail(postImage.getContext(), info.fPst.displayResources, info.fPst.id, postImage, null);
                    }
                }

                nameText.setText(info.getSrmN());
                noCollectionContentText.setVisibility(View.GONE);
                collectionOwnerText.setVisibility(View.GONE);
                // Counts of zero or below are hidden; others are shown in compact form.
                countText.setVisibility(0 < info.count ? View.VISIBLE : View.GONE);
                countText.setText(TextDecorator.formatCompactNumber(info.count));
                saveCountText.setVisibility(0 < info.saveCnt ? View.VISIBLE : View.GONE);
                saveCountText.setText(TextDecorator.formatCompactNumber(info.saveCnt));
                // The private icon appears exactly when isShow returns false.
                privateIcon.setVisibility(info.isShow() ? View.GONE : View.VISIBLE);
                // The hint shows only in page mode 4100 for entries whose isOurFramys is true; the
                // drag handle shows only on the user's own profile in mode 4097.
                hintText.setVisibility((info.isOurFramys() && 4100 == page.getMode()) ? View.VISIBLE : View.GONE);
                dragImage.setVisibility((user.isMe() && 4097 == page.getMode()) ? View.VISIBLE : View.GONE);
                break;
            case 4099: // "no collection" entry
                addShowroominfoLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                showroominfoLayout.setVisibility(View.VISIBLE);
                postBgImage.setVisibility(View.INVISIBLE);
                postImage.setVisibility(View.INVISIBLE);
                poiImage.setVisibility(View.INVISIBLE);
                poiIcon.setVisibility(View.INVISIBLE);
                postBgImage.setColor(0xFFD8D8D8);
                postBgImage.setVisibility(View.VISIBLE);
                postImage.setVisibility(View.VISIBLE);
                postImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                postImage.setImageResource(R.drawable.no_collection_icon);
                nameText.setText(R.string.no_collection);
                noCollectionContentText.setVisibility(View.VISIBLE);
                collectionOwnerText.setVisibility(View.GONE);
                countText.setVisibility(View.GONE);
                saveCountText.setVisibility(View.GONE);
                privateIcon.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);
                dragImage.setVisibility(View.GONE);
                break;
            }
            // The selection mark follows the item's own flag, so a rebound row keeps its mark.
            selectImage.setVisibility(info.local_selected ? View.VISIBLE : View.GONE);
        }

        /**
         * Updates the mark right away instead of waiting for a rebind; in any mode other than 4099
         * both the flag and the mark stay unchanged.
         */
        public void toggleSelect() {
            // selection is only available in mode 4099
            if (4099 != page.getMode()) return;
            info.local_selected = !info.local_selected;
            selectImage.setVisibility(info.local_selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The context is taken from the page here, so the page must already return one when the
     * adapter is built.
     */
    public ShowroomInfoAdapter(ShowroomPage page, RecyclerView view, List<ShowroomInfo> infos, User user) {
        super(view);
        this.page = page;
        context = page.getContext();
        this.infos = infos;
        this.user = user;
    }

    /**
     * Empties the shared list object itself, so the caller's list is emptied too.
     */
    public void clearItems() {
        infos.clear();
        notifyDataSetChanged();
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null only for an empty list; a position out of range on a non-empty list throws from
     * List.get.
     */
    public ShowroomInfo getItem(int position) {
        if (0 == getItemCount()) {
            return null;
        }
        return infos.get(position);
    }

    public List<ShowroomInfo> getItems() {
        return infos;
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    /**
     * local_id serves as the row id and is also compared with getDraggingItemId when a row is
     * bound.
     */
    @Override
    public long getItemId(int position) {
        return infos.get(position).local_id;
    }

    /**
     * Linear scan by local_id that returns the first matching position.
     */
    @Override
    public int findPositionById(long id) {
        for (int i=0; i < infos.size(); ++i) {
            if (id == (infos.get(i).local_id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Locates the entry through equals and redraws its row.
     */
    public void refreshItem(ShowroomInfo info) {
        notifyItemChanged(infos.indexOf(info));
    }

    /**
     * Listeners are replaced on every bind, each capturing this position and entry.
     */
    @Override
    public void onBindViewHolder(ShowroomInfoViewHolder holder, final int position) {
        final ShowroomInfo info = getItem(position);
        holder.bind(info);
        // the item currently being dragged is hidden in place
        holder.showroominfoBaseLayout.setVisibility(getDraggingItemId() == getItemId(position) ? View.INVISIBLE : View.VISIBLE);
        holder.showroominfoBaseLayout.postInvalidate();
        holder.showroominfoBaseLayout.setOnClickListener(view -> onItemClick(position, holder, view));
        holder.showroominfoBaseLayout.setOnLongClickListener(view -> onItemLongClick(info, position, view));
        holder.dragImage.setOnLongClickListener(view -> onDragLongClick(position, holder, view));
    }

    /**
     * Entry type is checked before mode: the add entry calls onAddClick and the empty entry does
     * nothing; otherwise mode 4097 picks, 4098 opens the POI, 4099 selects and 4100 opens the
     * post, and any other mode does nothing.
     */
    private void onItemClick(int position, ShowroomInfoViewHolder holder, View view) {
        if (listener == null) return;
        if (getItem(position) == null) return;

        if (4097 == getItem(position).local_type) {
            listener.onAddClick(position);
        } else if (4249 == getItem(position).local_type) {
            return;
        } else if (4097 == page.getMode()) {
            listener.onPickClick(position);
        } else if (4098 == page.getMode()) {
            listener.onPoiClick(position);
        } else if (4099 == page.getMode()) {
            // Toggling first means the listener already sees the updated local_selected flag.
            holder.toggleSelect();
            listener.onSelectClick(position);
        } else if (4100 == page.getMode()) {
            listener.onPostClick(position);
        }
    }

    /**
     * Always returns true, so the long press is consumed even when no menu opens. The menu opens
     * only on the user's own profile in mode 4097, for entries other than the add entry and those
     * where isOurFramys is false; it lists rename and delete as the entry allows, e.g. only delete
     * when isRenameable is false.
     */
    private boolean onItemLongClick(ShowroomInfo info, int position, View view) {
        if (!user.isMe()) return true;
        if (4097 != page.getMode()) return true;
        if (4097 == info.local_type) return true;
        if (info.isOurFramys()) return true;

        List<String> list = Lists.newArrayList();
        if (info.isRenameable()) {
            list.add(getString(R.string.rename));
        }
        if (info.isDeletable()) {
            list.add(getString(R.string.delete));
        }

        ListDialog dialog = new ListDialog(context);
        dialog.setItems(list);
        // The built list is passed along so the picked index can be turned back into its label.
        dialog.setOnItemClickListener((dialog1, which) -> onDialogItemSelected(list, position, dialog1, which));
        dialog.show();
        return true;
    }

    /**
     * Starts a drag for any entry except the add entry, and consumes the event in both cases.
     */
    private boolean onDragLongClick(int position, ShowroomInfoViewHolder holder, View view) {
        if (4097 == getItem(position).local_type) return true;
        holder.startDrag();
        return true;
    }

    /**
     * Matches the picked label against string resources instead of using the index, because the
     * menu may hold only some of the actions.
     */
    private void onDialogItemSelected(List<String> list, int position, DialogInterface dialog, int which) {
        if (listener == null)return;

        if (TextUtils.equals(list.get(which), getString(R.string.rename))) {
            listener.onRenameClick(position);
        } else if (TextUtils.equals(list.get(which), getString(R.string.showroom_show)) || TextUtils.equals(list.get(which), getString(R.string.showroom_hide))) {
            listener.onToggleVisibility(position);
        } else if (TextUtils.equals(list.get(which), getString(R.string.delete))) {
            listener.onDeleteClick(position);
        }
    }

    private String getString(int id) {
        return getContext().getString(id);
    }

    @Override
    public ShowroomInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.showroom_info_item, parent, false);
        return new ShowroomInfoViewHolder(this, view);
    }

    /**
     * Returning false refuses the move. Example: moving from 4 to 1 removes the item, reinserts it
     * at 1, and refreshes positions 1 to 4, a range of 4 rows.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // the "add" entry cannot be moved and nothing may be moved in front of it
        if ((4097 == infos.get(fromPosition).local_type) || (0 == toPosition)) {
            return false;
        }
        ShowroomInfo item = infos.get(fromPosition);
        infos.remove(item);
        infos.add(toPosition, item);
        if (fromPosition > toPosition) {
            notifyItemRangeChanged(toPosition, fromPosition - toPosition + 1);
        } else if (fromPosition < toPosition) {
            notifyItemRangeChanged(fromPosition, toPosition - fromPosition + 1);
        } else {
            notifyItemChanged(fromPosition);
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Lets the listener undo any mode or selection state when a dragged row is let go.
        if (listener != null)listener.onReset();
    }
}
