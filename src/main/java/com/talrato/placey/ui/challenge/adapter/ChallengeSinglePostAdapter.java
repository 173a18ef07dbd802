/*
 * Shows a challenge as a list with a header row of points and description, one row per post, and a
 * footer row. The list always keeps a null at position 0 for the header and a null at the end for
 * the footer. The real posts sit between those two slots. setItems keeps that shape by adding the
 * header slot, dropping the old footer, appending posts, and adding a new footer. Post rows show a
 * thumbnail and a place name. They start a muted, looping video unless the Wi-Fi-only autoplay
 * setting blocks it.
 */
package com.talrato.placey.ui.challenge.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.Challenge;
import com.talrato.placey.model.feed.Feed;
import com.talrato.placey.model.post.DisplayResources;
import com.talrato.placey.service.video.VideoDownloader;
import com.talrato.placey.ui.challenge.listener.ChallengeClickListener;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ChallengeSinglePostAdapter extends AppRecyclerView.ObjectListAdapter<Feed, AppRecyclerView.ItemViewHolder> {

    /**
     * Read by HeaderViewHolder.bind for the points and description shown in the header.
     */
    private Challenge challenge;
    /**
     * Stays null until setClickListener is called. Post clicks are ignored while it is null.
     */
    private ChallengeClickListener clickListener;

    public ChallengeSinglePostAdapter(LayerFragment fragment, List<Feed> posts, Challenge challenge) {
        super(fragment, posts);

        this.challenge = challenge;
    }

    // 0: header, 1: post, 2: footer
    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so a single-item list yields only a header. Example with 5
        // items: position 0 gives 0, position 4 gives 2, and positions 1–3 give 1.
        return position == 0 ? 0 : position == getItemCount() - 1 ? 2 : 1;
    }

    /**
     * The appended null is the last item, so getItemViewType gives it the footer type.
     */
    public void appendPlaceholder() {
        appendItem(null);
        notifyDataSetChanged();
    }

    public void prependHeaderPlaceholder() {
        // Inserts only when the list is empty or slot 0 is not already null. Repeated calls
        // therefore never stack two header slots.
        if (getItemCount() == 0 || getItem(0) != null) {
            insertItem(0, null);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a new list with every null left out, so the header and footer slots are excluded.
     */
    public List<Feed> getPosts() {
        List<Feed> posts = Lists.newArrayList();
        for (Feed feed : getItems()) {
            if (feed != null) {
                posts.add(feed);
            }
        }
        return posts;
    }

    public void removePlaceholders() {
        List<Integer> list = Lists.newArrayList();
        // Starts at 1 so the header slot at 0 survives. Every other null, including the footer, is
        // collected.
        for (int i = 1; i < getItemCount(); i++) {
            if (getItem(i) == null) {
                list.add(i);
            }
        }

        // Removes in descending order so earlier indices stay valid. For nulls at 3 and 7,
        // removing 7 first leaves 3 in place. Removing 3 first would shift 7 to 6.
        Iterator<Integer> iterator = Lists.reverse(list).iterator();
        while (iterator.hasNext()) {
            int index = iterator.next();
            removeItemAt(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Posts already in the list are kept, and the new items are added after them. Example: [null,
     * A, null] plus {B} becomes [null, A, B, null].
     */
    public void setItems(Collection<? extends Feed> items) {
        prependHeaderPlaceholder();
        removePlaceholders();
        appendItems(items);
        appendPlaceholder();
    }

    @Override
    public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup group, int type) {
        if (type == 0) {
            return new HeaderViewHolder(inflateView(group, R.layout.challenge_header_view));
        } else if (type == 2) {
            return new FooterViewHolder(inflateView(group, R.layout.challenge_footer_view));
        } else {
            // Each post row's base layout is given a fixed height of 328 dp.
            AppRecyclerView.ItemViewHolder holder = new ChallengePostViewHolder(inflateView(group, R.layout.challenge_post_play_item));
            ((ChallengePostViewHolder) holder).baseLayout.setHeightInDp(((ChallengePostViewHolder) holder).baseLayout, 328.0F);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind();
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).bind();
        } else if (holder instanceof ChallengePostViewHolder) {
            ChallengePostViewHolder h = (ChallengePostViewHolder) holder;
            Feed post = getItem(position);
            // A null in a post slot is a placeholder, so its content is hidden (GONE) rather
            // than bound.
            if (post == null) {
                h.contentView.setVisibility(View.GONE);
            } else {
                h.contentView.setVisibility(View.VISIBLE);
                h.thumbnail.setVisibility(View.VISIBLE);
                // The thumbnail is shown first. bindVideo hides it only once playback actually
                // starts.
                FeedUtils.loadThumbnail(getContext(), new DisplayResources(), post.getId(), h.thumbnail);
                h.poiNameText.setText(post.getGeo().place.name);
                h.officialIcon.setVisibility(post.isOfficial() ? View.VISIBLE : View.GONE);
                // The lambda captures this bind's post. clickListener is checked when the click
                // happens, not when the row is bound.
                h.baseLayout.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onFeedClick(post);
                    }

                });
                setHolderItem(h, post);
                // Plays unless the Wi-Fi-only setting is on and Wi-Fi is not connected. In that
                // case the video view is reset instead of being given a source.
                if (!UserPrefs.getInstance(getContext()).isWifiOnlyAutoPlay() || NetworkUtils.isWifiConnected(getContext())) {
                    bindVideo(h, post.getId());
                } else {
                    h.videoView.reset();
                }
            }
        }

    }

    /**
     * Starts a muted, looping preview for the post. The thumbnail is made INVISIBLE once
     * playback begins.
     */
    private void bindVideo(ChallengePostViewHolder holder, String id) {
        holder.videoView.setListener(new ScaleTypeVideoView.PlaybackListener() {
            @Override
            public void onPlaybackStart() {
                // onPlaybackStop does nothing, so the thumbnail stays invisible after playback
                // stops.
                holder.thumbnail.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPlaybackStop() {
            }
        });
        holder.videoView.setClipToOutline(true);
        holder.videoView.setMute(true);
        // The video URL is derived from the post id through VideoDownloader.
        holder.videoView.setDataSource(VideoDownloader.Companion.getVideoUrl(getContext(), id));
        holder.videoView.setLooping(true);
        holder.videoView.play();
    }

    public int getFeedPosition(Feed feed) {
        // Adds 1 for the header slot at position 0. Example: the third post has index 2 and
        // adapter position 3. A feed that is not found gives -1 + 1 = 0.
        return getPosts().indexOf(feed) + 1;
    }

    public void setClickListener(ChallengeClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * An inner class, so bind reads the enclosing adapter's challenge.
     */
    class HeaderViewHolder extends AppRecyclerView.ItemViewHolder {
        @BindView(R.id.point_text)
        TextView pointText;
        @BindView(R.id.description_text)
        TextView descriptionText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        public void bind() {
            pointText.setText(String.valueOf(challenge.getPoints()));
            // The description is passed through TextDecorator.tagAllPlaceholders with <b> and
            // </b>, and the result is parsed as HTML before display.
            descriptionText.setText(Html.fromHtml(TextDecorator.tagAllPlaceholders(challenge.getDescription(), "<b>", "</b>")));
        }
    }

    class FooterViewHolder extends AppRecyclerView.ItemViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The footer shows only its inflated layout and has nothing to bind.
         */
        public void bind() {
        }
    }

    class ChallengePostViewHolder extends AppRecyclerView.ItemViewHolder {

        @BindView(R.id.content_view)
        View contentView;
        @BindView(R.id.base_layout)
        FreeLayout baseLayout;
        @BindView(R.id.post_video_view)
        ScaleTypeVideoView videoView;
        @BindView(R.id.post_image)
        ImageView thumbnail;
        @BindView(R.id.official_icon)
        ImageView officialIcon;
        @BindView(R.id.pin_icon)
        ImageView pinIcon;
        @BindView(R.id.poi_name_text)
        TextView poiNameText;

        public ChallengePostViewHolder(View itemView) {
            super(itemView);
        }
    }

}
