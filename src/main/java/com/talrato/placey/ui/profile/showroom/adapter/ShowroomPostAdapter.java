/*
 * Feeds a RecyclerView with showroom posts, where a null list entry becomes a header row showing a
 * post count and every other entry becomes a post tile. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it: the header from
 * countSupplier, tiles from each Post's campaign, upload and place fields. Clicks go through
 * dispatchItemClick to whatever listener is set when the click happens. updateUploadProgress
 * stores upload progress on a Post and notifies the list.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.ProgressWheel;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.google.common.base.Supplier;

import java.util.List;
import java.util.Locale;

public class ShowroomPostAdapter extends AppRecyclerView.ObjectListAdapter<Post, AppRecyclerView.ItemViewHolder> {

    /**
     * Read on every header bind, so the shown count follows the supplier without a list change;
     * when unset, the count is 0.
     */
    private Supplier<Integer> countSupplier;
    private AppRecyclerView.OnItemClickListener itemListener;

    public ShowroomPostAdapter(LayerFragment fragment, List<Post> postList) {
        super(fragment, postList);
    }

    public void setCountSupplier(Supplier<Integer> countSupplier) {
        this.countSupplier = countSupplier;
    }

    public void setItemListener(AppRecyclerView.OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Reads itemListener only when a click happens, so a listener set or replaced after binding
     * still receives it; with none set, the click is dropped.
     */
    private void dispatchItemClick(View view, int position) {
        if (itemListener != null)
            itemListener.onItemClick(view, position);
    }

    @Override
    public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from a null item, as decided in getItemViewType.
        if (viewType == 1)
            return new CountViewHolder(inflateView(parent, R.layout.all_framys_count_view));

        final ShowroomPostViewHolder viewHolder = new ShowroomPostViewHolder(inflateView(parent, R.layout.showroom_post_item));
        // The 160 dp thumbnail height is set once per created holder, not on each bind.
        viewHolder.baseLayout.setHeightInDp(viewHolder.thumbnail, 160.0F);
        return viewHolder;
    }

    // A null item marks the header row that shows the post count
    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final AppRecyclerView.ItemViewHolder holder, int position) {
        if (holder instanceof CountViewHolder) {
            // With no count supplier the header reads 0. A count of 0 or 1 takes the
            // R.string.talrato label, and 2 or more takes R.string.videos. Locale.ENGLISH keeps the
            // digits ASCII whatever the device locale.
            int count =  countSupplier != null ? countSupplier.get() : 0;
            ((CountViewHolder) holder).count.setText(String.format(Locale.ENGLISH, "%d %s", count, getString(count <= 1 ? R.string.talrato : R.string.videos)));
        } else if (holder instanceof ShowroomPostViewHolder) {
            final ShowroomPostViewHolder viewHolder = (ShowroomPostViewHolder) holder;
            final Post post = getItem(position);
            // Campaign badge styling applies only to the current user's own posts. Status 2 shows
            // the badge for a boosted insight post, with a red circle and a white icon tint; a
            // boosted post with any other status gets a white circle and the booster_off_color
            // tint.
            if (post.owner.isMe()) {
                viewHolder.campaignBaseView.setVisibility(post.isBooster && post.isInsight() && post.getCmpStatus() == 2 ? View.VISIBLE : View.GONE);
                if (post.isBooster) {
                    viewHolder.campaignView.setBackgroundResource(post.getCmpStatus() == 2 ? R.drawable.circle_red : R.drawable.circle_white);
                    viewHolder.campaignIcon.setImageResource(R.drawable.ic_post_booster_on_f);
                    viewHolder.campaignIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), post.getCmpStatus() == 2 ? R.color.white : R.color.booster_off_color)));
                }
            }
            // Both indicators are hidden first because holders are reused; then an uploading post
            // shows the wheel at its _uploadingProgress, a failed one shows the retry image, and
            // any other post shows neither.
            viewHolder.progressWheel.setVisibility(View.GONE);
            viewHolder.retryImage.setVisibility(View.GONE);
            if (post.isUploading()) {
                viewHolder.progressWheel.setVisibility(View.VISIBLE);
                viewHolder.progressWheel.setProgress(post._uploadingProgress);
            } else if (post.isUploadFailed())
                viewHolder.retryImage.setVisibility(View.VISIBLE);

            FeedUtils.loadVideoCover(getContext(), post.displayResources, post.id, viewHolder.thumbnail, null);
            viewHolder.collectIcon.setVisibility(View.GONE);
            // A post whose geo or geo.place is null throws a NullPointerException here.
            viewHolder.poiNameText.setText(post.geo.place.name);
            // Passes dispatchItemClick rather than itemListener itself, unlike UserPostAdapter,
            // which hands over the listener current at bind time.
            viewHolder.setOnItemClickListener(ShowroomPostAdapter.this::dispatchItemClick);

            setHolderItem(viewHolder, post);
        }
    }

    public void onShowroomInfoChanged(ShowroomInfo showroomInfo) {
        // Redraws all rows, so the header picks up a new count from countSupplier.
        notifyDataSetChanged();
    }

    public void updateUploadProgress(Post post, int progress) {
        boolean found = false;
        // Null entries are header rows and are skipped, which also keeps equals from being called
        // on null; a match uses Post.equals, not identity.
        for (Post p : getItems()) {
            if (p == null)
                continue;
            if (p.equals(post)) {
                found = true;
                break;
            }
        }
        // An unmatched post is appended to the backing list directly, with no notify call of its
        // own.
        if (!found)
            getItems().add(post);

        post._uploadingProgress = progress;
        notifyItemChanged(0);
        removeItemAndNotify(post);
    }

    class CountViewHolder extends AppRecyclerView.ItemViewHolder {

        @BindView(R.id.count)
        TextView count;

        public CountViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ShowroomPostViewHolder extends AppRecyclerView.ItemViewHolder {

        private View rootView;

        @BindView(R.id.base_layout)
        FreeLayout baseLayout;
        @BindView(R.id.post_image)
        ImageView thumbnail;
        @BindView(R.id.collect_icon)
        ImageView collectIcon;
        @BindView(R.id.pin_icon)
        ImageView pinIcon;
        @BindView(R.id.poi_name_text)
        TextView poiNameText;
        @BindView(R.id.imageview_retry)
        public ImageView retryImage;
        @BindView(R.id.progress_wheel)
        public ProgressWheel progressWheel;
        @BindView(R.id.campaign_view)
        RelativeLayout campaignView;
        @BindView(R.id.campaign_icon)
        ImageView campaignIcon;
        @BindView(R.id.campaign_base_view)
        RelativeLayout campaignBaseView;

        public ShowroomPostViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }
    }
}
