/*
 * Shows a horizontal strip of story icons that starts with animated placeholders and keeps the
 * stories in step with app-wide local broadcasts. The layout, list and adapter are built in
 * onFinishInflate, and attaching then registers the broadcast receiver and queues the placeholder
 * load, so inflation has to come before attachment. Taps go through handleStoryClick, which
 * gathers the stories to open and passes them to the listener set with setOnStoryClickListener. A
 * refresh timestamp kept in UserPrefs decides when a reconnect triggers refreshStories, and it is
 * removed on detach so the next check finds a refresh due.
 */
package com.talrato.placey.ui.home.view;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import com.talrato.app.base.ClickLock;
import com.talrato.app.log.Logger;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.story.PlaceStory;
import com.talrato.placey.model.story.Story;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.file.FileDownloader;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.StoryIconView;
import com.talrato.sdk.api.EventApi2;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

import java.util.Iterator;
import java.util.List;

public class MapStoryPicker extends FrameLayout {
    private static final String LOG_TAG = MapStoryPicker.class.getSimpleName();
    @BindView(R.id.list)
    RecyclerView mListView;
    private StoryAdapter adapter;
    private StoryClickListener clickListener;

    public MapStoryPicker(Context context) {
        this(context, null, 0);
    }

    public MapStoryPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapStoryPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Capacity is how many 64dp items with 12dp gaps fit across the screen, and it is only logged:
     * if dpToPx gives 192 and 36 px on a 1080 px screen, 1080 / 228 rounds down to 4. The load is
     * posted so that it runs in a later main-thread message, after attachment has finished.
     */
    private void initialize() {
        int width = DisplayUtils.getScreenWidth();
        int itemWidth = DisplayUtils.dpToPx(64.0F);
        int itemSpacing = DisplayUtils.dpToPx(12.0F);
        int capacity = width / (itemWidth + itemSpacing);

        Logger.info(LOG_TAG, "initialize: " + capacity);
        post(this::loadStories);
    }

    /**
     * Placeholders are added only when the list is empty, so a second attach does not duplicate
     * them or replace real stories. One placeholder is made for each index from Stream.range(0L,
     * 6L), and the index itself is ignored.
     */
    private void loadStories() {
        if (adapter.getItemCount() == 0) {
            adapter.clearItems();
            adapter.appendItems(Stream.range(0L, 6L)
                    .map(this::createPlaceholder)
                    .collect(Collectors.toList()));
        }
    }

    private PlaceholderStory createPlaceholder(Long index) {
        return new PlaceholderStory();
    }

    private boolean isStoryUnread(Story story) {
        return story.hasUnread(getContext());
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    /**
     * Clicks made while ClickLock reports this view locked are dropped. Stories with an empty id,
     * such as placeholders, are never collected. If the clicked story has unread posts, the icon
     * shows loading and only unread stories are passed on; otherwise every real story is. The
     * listener is called only when the list is non-empty and a listener is set. The lock is
     * applied in both cases and released with a delay of 600.
     */
    public void handleStoryClick(Story story, StoryIconView view) {
        if (!ClickLock.isLock(this)) {
            Logger.info(LOG_TAG, "onStoryClick> has_unread: " + story.hasUnread(getContext()) + ": " + story);

            List<Story> stories = Lists.newArrayList();
            if (story.hasUnread(getContext())) {
                view.showLoading();
                stories.addAll(Stream.of(adapter.getItems())
                        .filter(candidate -> !TextUtils.isEmpty(candidate.getId()))
                        .filter(this::isStoryUnread)
                        .collect(Collectors.toList()));
            } else
                stories.addAll(Stream.of(adapter.getItems())
                        .filter(candidate -> !TextUtils.isEmpty(candidate.getId()))
                        .collect(Collectors.toList()));

            // mark posts in the queue with entry 1
            for (Story s : stories) {
                // Posts with campaign status 2 also get placement "7", the same placement value
                // that onBindViewHolder sends for such posts.
                for (Post p : s.posts) {
                    p.entry = 1;
                    if (p.getCmpStatus() == 2)
                        p.placement = "7";
                }
            }

            Logger.info(LOG_TAG, "onStoryClick (collected): " + Stream.of(stories)
                    .map(candidate -> "\n" + candidate.getClass().getSimpleName() + ":" + candidate.getId()).collect(Collectors.toList()));
            if (!stories.isEmpty()) {
                if (clickListener != null)
                    clickListener.onStoryClicked(story, stories, view);
            }

            ClickLock.lock(this);
            ClickLock.unlock(this, 600L);
        }
    }

    /**
     * Does nothing while offline, so the timestamp moves forward only when a refresh actually
     * runs. Besides saving the current time, it clears the downloader's "video" queue.
     */
    public void refreshStories() {
        Logger.info(LOG_TAG, "refresh: " + UserPrefs.getInstance(getContext()).getLong("picker_refresh_timestamp", 0L));
        if (!NetworkUtils.isConnected(getContext())) return;

        // reset timer
        UserPrefs.getInstance(getContext()).edit().putLong("picker_refresh_timestamp", System.currentTimeMillis()).apply();
        FileDownloader.getOrCreate(getContext()).clearQueue("video");
    }

    /**
     * The timestamp is in milliseconds, so 900000 is 15 minutes. A missing key reads as 0, so the
     * first check after onDetachedFromWindow removes the key always returns true.
     */
    public boolean isRefreshDue() {
        long updateAt = UserPrefs.getInstance(getContext()).getLong("picker_refresh_timestamp", 0L);
        return System.currentTimeMillis() - updateAt > 900000L;
    }

    /**
     * Every case works on the adapter's current items, so each one assumes onFinishInflate has
     * already created the adapter.
     */
    private final BroadcastReceiver storyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Parcelable data;
            switch (action) {
                case "ev.InvalidateProfileHeadshot":
                    adapter.notifyDataSetChanged();
                    break;
                case "ev.FollowStatusChanged":
                    data = intent.getParcelableExtra("data");
                    User user = Parcels.unwrap(data);

                    // Only the first UserStory whose user equals the broadcast user is updated,
                    // and only its follow status is copied.
                    int n = adapter.getItemCount();
                    for (int i = 0; i < n; i++) {
                        Story story = adapter.getItem(i);
                        if (story instanceof UserStory) {
                            UserStory userStory = (UserStory) story;
                            if (user.equals(userStory.getUser())) {
                                userStory.getUser().followStatus = user.followStatus;
                                break;
                            }
                        }
                    }
                    break;
                case "ev.NetworkStateChanged":
                    boolean connected = intent.getBooleanExtra("connected", false);
                    if (connected && isRefreshDue())
                        refreshStories();
                    break;
                case "ev.StoryExpired":
                    data = intent.getParcelableExtra("data");
                    Story story = Parcels.unwrap(data);
                    adapter.removeItem(story);
                    break;
                case "ev.FeedUpdated":
                    // Posts are matched through List.indexOf, which relies on Post.equals. Each
                    // story is searched, so a post that appears in several stories is updated in
                    // each of them.
                    String what = intent.getStringExtra("action");
                    data = intent.getParcelableExtra("data");
                    Post post = Parcels.unwrap(data);
                    switch (what) {
                        case "like":
                        case "unlike":
                        case "add_reply":
                        case "remove_reply": {
                            int count = adapter.getItemCount();
                            for (int i = 0; i < count; i++) {
                                Story s = adapter.getItem(i);
                                int index = s.posts.indexOf(post);
                                if (index >= 0) {
                                    Post p = s.posts.get(index);
                                    p.isFavorite = post.isFavorite;
                                    p.count = post.count;
                                }
                            }
                            break;
                        }
                        case "modify": {
                            int count = adapter.getItemCount();
                            for (int i = 0; i < count; i++) {
                                Story s = adapter.getItem(i);
                                int index = s.posts.indexOf(post);
                                if (index >= 0) {
                                    Post p = s.posts.get(index);
                                    p.description = post.description;
                                    p.hashtags = post.hashtags;
                                    p.usertags = post.usertags;
                                    p.geo = post.geo;
                                }
                            }
                            break;
                        }
                        case "delete": {
                            // Only deleting the current user's own post triggers a refresh;
                            // deletions by other users change nothing here.
                            if (UserUtils.isCurrentUser(post.owner.id))
                                refreshStories();
                            break;
                        }
                    }
                    break;
                case "ev.PostNotFound": {
                    String pid = intent.getStringExtra("data");
                    // The items are copied into a new list so that removeItem can change the
                    // adapter while this loop is still walking the stories. After a match the
                    // break leaves only the post loop, so the remaining stories are still searched
                    // for the same id.
                    List<Story> stories = Lists.newArrayList(adapter.getItems());
                    for (Story s : stories) {
                        Iterator<Post> iterator = s.posts.iterator();
                        while (iterator.hasNext()) {
                            Post p = iterator.next();
                            if (p.id.equals(pid)) {
                                iterator.remove();
                                if (s.posts.isEmpty())
                                    adapter.removeItem(s);
                                refreshStories();
                                break;
                            }
                        }
                    }
                    break;
                }
                case "ev.PostVideoPlayed": {
                    Object pageItem = Parcels.unwrap(intent.getParcelableExtra("page_item"));
                    // Page items that are not stories end the handler at once.
                    if (!(pageItem instanceof Story)) return;

                    data = intent.getParcelableExtra("data");
                    Post playedPost = Parcels.unwrap(data);
                    Story item = (Story) pageItem;
                    for (Story s : adapter.getItems()) {
                        if (s.equals(item)) {
                            // The read time is set to the played post's creation time. Putting the
                            // same story back at its own index makes the adapter treat it as
                            // changed, so the unread highlight is recalculated.
                            s.setReadTime(context, playedPost.createdAt);
                            adapter.setItem(adapter.indexOfItem(s), s);
                            break;
                        }
                    }
                    break;
                }
                case "ev.My24hrAvatarUpdated":
                    adapter.notifyItemChanged(0);
                    break;
            }
        }
    };

    /**
     * Adapter over the picker's stories. Each tap is sent back to the owning picker through the
     * view's tag, which is why onBindViewHolder sets the tag to the bound story.
     */
    public static class StoryAdapter extends AppRecyclerView.ObjectListAdapter<Story, AppRecyclerView.ItemViewHolder> {

        private MapStoryPicker picker;
        private final View.OnClickListener clickListener = v -> onItemClick(v);

        public StoryAdapter(MapStoryPicker picker, List<Story> stories) {
            super(picker.getContext(), stories);
            this.picker = picker;
        }

        private void onItemClick(View v) {
            picker.handleStoryClick((Story) v.getTag(), (StoryIconView) v);
        }

        @Override
        public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
            if (holder instanceof StoryViewHolder) {
                StoryViewHolder storyVH = (StoryViewHolder) holder;

                // Holders are recycled, so the background and the left margin below are set on
                // every bind. With one item, position 0 takes priority and that item gets the
                // left-rounded background.
                if (position == 0) {
                    storyVH.storyIcon.setBackgroundResource(R.drawable.map_story_bg_left_radious);
                } else if (position == getItems().size() - 1) {
                    storyVH.storyIcon.setBackgroundResource(R.drawable.map_story_bg_right_radious);
                } else {
                    storyVH.storyIcon.setBackgroundResource(R.drawable.map_story_layout_bg);
                }

                Story story = getItem(position);
                storyVH.storyIcon.setStory(story, 1);
                storyVH.storyIcon.setOnClickListener(clickListener);
                storyVH.storyIcon.setTag(story);
                storyVH.storyIcon.setHighlightEnabled(story.hasUnread(getContext()));

                // This event is logged on every bind, including rebinds caused by scrolling or
                // notify calls.
                Analytics.logEvent("Launch_24hr");

                if (story instanceof PlaceStory) {
                    Post post = ((PlaceStory) story).getPost();
                    // Only posts with campaign status 2 and a non-empty campaign id send the
                    // event. The cast assumes geo.biz holds a User for such posts.
                    if (post.getCmpStatus() == 2 && !TextUtils.isEmpty(post.getCmpId())) {
                        GeoInfo geo = post.geo;
                        EventApi2.sendEvent(((User) geo.biz).id, "320", post.id, geo.place.id, post.getCmpId(), 0, post.getAdId(), "7", "");
                    }
                }

                if (position == 0) {
                    ((ViewGroup.MarginLayoutParams) storyVH.itemLayout.getLayoutParams()).leftMargin = DisplayUtils.dpToPx(8.0F);
                } else {
                    ((ViewGroup.MarginLayoutParams) storyVH.itemLayout.getLayoutParams()).leftMargin = DisplayUtils.dpToPx(0.0F);
                }
            }
        }

        // 0: user story, 1: place story, 2: loading placeholder (story without id)
        @Override
        public int getItemViewType(int position) {
            // Placeholders return a null id, so they always map to type 2.
            Story story = getItem(position);
            if (TextUtils.isEmpty(story.getId()))
                return 2;
            return story instanceof PlaceStory ? 1 : 0;
        }

        @Override
        public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 0 and 1 share the same StoryIconView holder; only type 2 gets the looping
            // animation view.
            if (2 == viewType) {
                return new LottieViewHolder(new LottieAnimationView(getContext()));
            } else {
                StoryIconView iconView = new StoryIconView(getContext());
                StoryViewHolder holder = new StoryViewHolder(iconView);
                holder.storyIcon.setBadge(R.drawable.location_icon_24h);
                return holder;
            }
        }

        /** Item for 'loading...' */
        static class LottieViewHolder extends AppRecyclerView.ItemViewHolder {
            /**
             * The animation is 64dp square, the same size as a story avatar, and loops without
             * end.
             */
            LottieViewHolder(LottieAnimationView lottieView) {
                super(lottieView);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(64.0F), DisplayUtils.dpToPx(64.0F));
                lp.setMargins(DisplayUtils.dpToPx(10.0F), DisplayUtils.dpToPx(8.0F), DisplayUtils.dpToPx(10.0F), DisplayUtils.dpToPx(25.0F));
                lottieView.setLayoutParams(lp);
                lottieView.setRepeatMode(ValueAnimator.RESTART);
                lottieView.setRepeatCount(ValueAnimator.INFINITE);
                lottieView.setImageAssetsFolder("images");
                lottieView.setAnimation("72h_pre_loading.json");
                lottieView.playAnimation();
            }
        }

        static class StoryViewHolder extends AppRecyclerView.ItemViewHolder {
            StoryIconView storyIcon;
            RelativeLayout itemLayout;
            View avatarView;
            View bubbleView;
            View nameView;

            /**
             * The view has to be a StoryIconView containing all four child ids, or the cast or the
             * layout-param calls fail. These sizes override the icon's own values for this strip:
             * a 104dp-tall row, a 64dp avatar and a 70dp bubble.
             */
            public StoryViewHolder(View view) {
                super(view);
                this.storyIcon = (StoryIconView) view;
                this.itemLayout = view.findViewById(R.id.item_layout);
                this.avatarView = view.findViewById(R.id.avatar_view);
                this.bubbleView = view.findViewById(R.id.bubble_story_view);
                this.nameView = view.findViewById(R.id.tv_name);

                itemLayout.getLayoutParams().height = DisplayUtils.dpToPx(104.0F);

                avatarView.getLayoutParams().width = DisplayUtils.dpToPx(64.0F);
                avatarView.getLayoutParams().height = DisplayUtils.dpToPx(64.0F);
                avatarView.setPadding(0, 0, 0, 0);
                ((MarginLayoutParams) avatarView.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(4.0F));
                ((MarginLayoutParams) avatarView.getLayoutParams()).setMarginEnd(DisplayUtils.dpToPx(4.0F));
                ((MarginLayoutParams) avatarView.getLayoutParams()).topMargin = DisplayUtils.dpToPx(4.0F);

                bubbleView.getLayoutParams().width = DisplayUtils.dpToPx(70.0F);
                bubbleView.getLayoutParams().height = DisplayUtils.dpToPx(70.0F);
                bubbleView.setPadding(DisplayUtils.dpToPx(4.0F), DisplayUtils.dpToPx(7.0F), DisplayUtils.dpToPx(4.0F), DisplayUtils.dpToPx(4.0F));
                ((MarginLayoutParams) bubbleView.getLayoutParams()).topMargin = DisplayUtils.dpToPx(9.0F);


                ((MarginLayoutParams) nameView.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(4.0F));
                ((MarginLayoutParams) nameView.getLayoutParams()).setMarginEnd(DisplayUtils.dpToPx(4.0F));
            }
        }
    }

    /** Animate item changes */
    private static class PickerItemAnimator extends DefaultItemAnimator {
        /**
         * Delegates unchanged to DefaultItemAnimator.
         */
        @Override public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder h) {
            return super.canReuseUpdatedViewHolder(h);
        }
    }

    /**
     * Its null id is what keeps placeholders out of click results and gives them the loading view
     * type.
     */
    private class PlaceholderStory extends Story {
        @Override public String getId() {
            return null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for every action handled in storyEventReceiver; onDetachedFromWindow
        // unregisters, so events reach the picker only while it is attached.
        LocalBroadcast.register(getContext(), storyEventReceiver,
                "ev.InvalidateProfileHeadshot",
                "ev.FollowStatusChanged",
                "ev.NetworkStateChanged",
                "ev.FeedUpdated",
                "ev.PostVideoPlayed",
                "ev.StoryExpired",
                "ev.PostNotFound",
                "ev.My24hrAvatarUpdated");
        if (!isInEditMode())
            initialize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcast.unregister(getContext(), storyEventReceiver);
        // Removing the key makes isRefreshDue return true the next time it is checked.
        UserPrefs.getInstance(getContext()).edit().remove("picker_refresh_timestamp").apply();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) return;
        // Inflates the layout into this view and binds mListView; in edit mode nothing is bound
        // and the adapter is never created.
        ButterKnife.bind(inflate(getContext(), R.layout.map_story_picker, this));

        mListView.setLayoutManager(new AppLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mListView.setItemAnimator(new PickerItemAnimator());
        // Sets an 8dp spacing decoration on the horizontal list.
        mListView.addItemDecoration(new AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(8.0F)));
        mListView.setAdapter(adapter = new StoryAdapter(this, Lists.newArrayList()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public interface StoryClickListener {
        /**
         * The second argument is the list built in handleStoryClick: unread stories only, or every
         * real story.
         */
        void onStoryClicked(Story story, List<Story> recipe, StoryIconView view);
    }

    public void setOnStoryClickListener(StoryClickListener listener) {
        this.clickListener = listener;
    }
}
