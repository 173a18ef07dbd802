/*
 * Drives a RecyclerView news feed whose rows are described by a list of ItemId values, while the
 * data for row i is read from feedInfos[i], so the two lists must line up by index.
 * getItemViewType turns each ItemId into its ordinal, and onCreateViewHolder turns that number
 * back into a holder kind and wires its click and pager callbacks. onBindViewHolder fills the
 * holder from its FollowingFeedInfo and records a key, a position and the bound info for it. Later
 * updates, such as updatePostAction, the suggestedUsers setter and dispatchPageChange, reach live
 * holders through those records instead of rebinding the list. Post rows show their first post,
 * and an inner recycler pages through the rest.
 */
package com.talrato.placey.ui.newsfeed.adapter

import android.content.res.ColorStateList
import android.content.res.Resources
import android.support.rastermill.FrameSequenceImageView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.FollowingFeedSuggestCard
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.newsfeed.NewNewsFeedPage
import com.talrato.placey.ui.newsfeed.vh.EmptyFeedViewHolder
import com.talrato.placey.ui.newsfeed.vh.FeedCommentViewHolder
import com.talrato.placey.ui.newsfeed.vh.FeedPlaceViewHolder
import com.talrato.placey.ui.newsfeed.vh.FeedTitleViewHolder
import com.talrato.placey.ui.newsfeed.vh.FeedUserViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewBaseViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewFeedAdsViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewFeedHashtagViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewFeedSuggestViewHolder
import com.talrato.placey.ui.newsfeed.vh.NewFeedSuggestedUsersViewHolder
import com.talrato.placey.util.AdsActionLauncher
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppRecyclerView.ItemViewHolder
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.AutoResizeEditText
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator
import com.talrato.placey.widget.styled.NewLikeButton
import com.talrato.placey.widget.styled.SuggestionBoardList
import java.util.WeakHashMap

/**
 * Adapter whose item list holds one ItemId per row. The row's content lives in feedInfos at the
 * same index, and the page is used both as the context passed to the base adapter and as the
 * target of comment, ad and feed-update calls.
 */
class NewNewsFeedAdapter(
    val page: NewNewsFeedPage,
    items: List<ItemId>
) : AppRecyclerView.ObjectListAdapter<NewNewsFeedAdapter.ItemId, AppRecyclerView.ItemViewHolder>(page, items) {

    /**
     * Row kinds. A kind's ordinal is its RecyclerView view type, so getItemViewType and
     * onCreateViewHolder agree only because both go through ordinal and fromOrdinal.
     */
    enum class ItemId {
        FEED_USER,
        FEED_REPOST,
        FEED_PLACE,
        FEED_SUGGEST,
        FEED_EMPTY,
        FEED_ADS,
        FEED_ADS_SUGGEST,
        FEED_TITLE,
        FEED_COMMENT,
        FEED_SUGGESTED_USERS,
        FEED_HASHTAG;

        companion object {
            /**
             * Maps a view type back to its kind. Any value outside 0 to 10 makes values() throw
             * ArrayIndexOutOfBoundsException, for example 11 with the eleven constants declared
             * here.
             */
            fun fromOrdinal(ordinal: Int): ItemId {
                return values()[ordinal]
            }
        }
    }

    companion object {
        /**
         * Log tag used when the suggested-users row is created.
         */
        private val TAG = NewNewsFeedAdapter::class.java.simpleName
    }

    private var listItems = items
    private var onMoreClickListener: OnMoreClickListener? = null
    /**
     * Feed data, read by index in onBindViewHolder, updatePageLayout and updatePostAction, so it
     * needs at least as many entries as there are rows. updatePostAction changes the posts inside
     * it in place before handing the same list back to the page.
     */
    var feedInfos: List<FollowingFeedInfo> = ArrayList()

    /**
     * Reverse index from a bound holder to the FollowingFeedInfo it last showed, filled at the end
     * of onBindViewHolder and searched by findHolderFor. WeakHashMap holds keys weakly, so holders
     * that are no longer referenced drop out without explicit removal.
     */
    private val holderInfoMap = WeakHashMap<ItemViewHolder, FollowingFeedInfo>()

    /**
     * Suggested user cards for the suggested-users row. Setting the list both stores it for later
     * binds and pushes it straight into the row that is already keyed "feedSuggestedUsers", so it
     * is shown without a rebind.
     */
    var suggestedUsers: List<FollowingFeedSuggestCard> = emptyList()
        set(value) {
            field = value
            findHolderByKey("feedSuggestedUsers")?.let {
                // The cast holds because onBindViewHolder gives the "feedSuggestedUsers" key only
                // to NewFeedSuggestedUsersViewHolder.
                updateSuggestedUsers(it as NewFeedSuggestedUsersViewHolder, value)
            }
        }

    private fun updateSuggestedUsers(holder: NewFeedSuggestedUsersViewHolder, suggestedUsers: List<FollowingFeedSuggestCard>) {
        // The holder's item view is the SuggestionBoardList built in the FEED_SUGGESTED_USERS
        // branch of onCreateViewHolder, which is why this cast works.
        val suggestedUserList = holder.itemView as SuggestionBoardList
        suggestedUserList.setSuggestedUsers(page, suggestedUsers)
    }

    /**
     * The listener is read at click time by bindMoreButton, so it can be set before or after
     * holders are created. While it is unset, the more button does nothing.
     */
    fun setOnMoreClickListener(onMoreClickListener: OnMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener
    }

    /**
     * Applies a post change made elsewhere to feedInfos[groupIndex].postList[childIndex].
     * groupIndex and childIndex must be in range, and post must be non-null for the like, reply
     * and collect actions because of the !! checks. Whatever the action, the updated list is
     * always handed to page.setFollowingFeeds at the end.
     */
    fun updatePostAction(action: String, post: Post?, childIndex: Int, groupIndex: Int) {
        when(action) {
            "unlike", "like" -> {
                // Only the favorite flag and favorite count are copied onto the stored post. The
                // stored object is kept, so the holder's bound info still matches it for
                // findHolderFor.
                feedInfos[groupIndex].postList[childIndex].isFavorite = post!!.isFavorite
                feedInfos[groupIndex].postList[childIndex].count.favorites = post.count.favorites
                (findHolderFor(feedInfos[groupIndex]) as? NewBaseViewHolder<FollowingFeedInfo>)?.let {
                    // The visible holder is refreshed from the incoming post rather than the
                    // stored one. If no holder is currently bound to this group, only the data
                    // changes.
                    bindLikeState(it, post)
                }
                page.setFollowingFeeds(feedInfos)
            }
            "remove_reply", "add_reply" -> {
                // Only the reply count is copied, and the holder bound to this group is looked up
                // the same way as for likes.
                feedInfos[groupIndex].postList[childIndex].count.replies = post!!.count.replies
                (findHolderFor(feedInfos[groupIndex]) as? NewBaseViewHolder<FollowingFeedInfo>)?.let {
                    updateReplyCount(it, post)
                }
                page.setFollowingFeeds(feedInfos)
            }
            "collect" -> {
                // Only the collect flag is stored. No holder lookup happens for this action.
                feedInfos[groupIndex].postList[childIndex].isCollect = post!!.isCollect
                page.setFollowingFeeds(feedInfos)
            }
            else -> {
                page.setFollowingFeeds(feedInfos)
            }
        }
    }

    override fun clearItems() {
        super.clearItems()
        // Also empties the holder-to-info index, so findHolderFor cannot return holders that
        // showed the discarded data.
        holderInfoMap.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): ItemViewHolder {
        // Wires the pager callback, the more button and the like and share proxies. Only the five
        // post-row kinds below call this: user, place, suggest or repost, ads and hashtag.
        fun bindHolderActions(holder: NewBaseViewHolder<FollowingFeedInfo>) {
            bindPageListener(holder)
            bindMoreButton(holder)
            bindLikeAndShareClicks(holder)
        }
        when (ItemId.fromOrdinal(itemViewType)) {
            ItemId.FEED_USER -> {
                // Every post-row kind inflates the same newsfeed_info layout. The kinds differ
                // only in which header views are switched on, and in the holder class that binds
                // them.
                val view = inflateView(parent, R.layout.newsfeed_info)
                val holder = FeedUserViewHolder(this, parent, view)
                holder.itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.GONE
                holder.itemView.findViewById<CircleImageView>(R.id.imageUser).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.imageLocation).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.textInfo).visibility = View.VISIBLE
                bindHolderActions(holder)
                return holder
            }
            ItemId.FEED_PLACE -> {
                val view = inflateView(parent, R.layout.newsfeed_info)
                val holder = FeedPlaceViewHolder(this, parent, view)
                holder.itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.GONE
                // INVISIBLE rather than GONE, so the avatar still takes up its space while the
                // location icon is shown instead.
                holder.itemView.findViewById<CircleImageView>(R.id.imageUser).visibility = View.INVISIBLE
                holder.itemView.findViewById<ImageView>(R.id.imageLocation).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.textInfo).visibility = View.GONE
                bindHolderActions(holder)
                return holder
            }
            ItemId.FEED_REPOST, ItemId.FEED_SUGGEST -> {
                val view = inflateView(parent, R.layout.newsfeed_info)
                val holder = NewFeedSuggestViewHolder(this, parent, view)
                // Only the follow button is changed here. The avatar, location icon and info text
                // keep their visibility from the inflated layout.
                holder.itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.VISIBLE

                bindHolderActions(holder)
                return holder
            }
            ItemId.FEED_ADS_SUGGEST, ItemId.FEED_ADS -> {
                val view = inflateView(parent, R.layout.newsfeed_info)
                // The last argument is true only for FEED_ADS_SUGGEST, so both ad kinds share one
                // holder class that knows which variant it shows.
                val holder = NewFeedAdsViewHolder(this, parent, view, ItemId.fromOrdinal(itemViewType) == ItemId.FEED_ADS_SUGGEST)
                holder.itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.VISIBLE
                holder.itemView.findViewById<CircleImageView>(R.id.imageUser).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.imageLocation).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.textInfo).visibility = View.VISIBLE
                // Ad rows also show the sponsor bar and its bottom border, which bindAdButton
                // later fills with the call-to-action text and click handler.
                holder.itemView.findViewById<LinearLayout>(R.id.sponsorLayout).visibility = View.VISIBLE
                holder.itemView.findViewById<View>(R.id.sponsorLayout_border_bottom).visibility = View.VISIBLE
                bindHolderActions(holder)
                return holder
            }
            ItemId.FEED_HASHTAG -> {
                val view = inflateView(parent, R.layout.newsfeed_info)
                val holder = NewFeedHashtagViewHolder(this, parent, view)
                holder.itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.VISIBLE
                holder.itemView.findViewById<CircleImageView>(R.id.imageUser).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.imageLocation).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.textInfo).visibility = View.VISIBLE
                bindHolderActions(holder)
                return holder
            }
            ItemId.FEED_COMMENT -> {
                // Comment rows get no holder actions. The comment bar's bottom padding is zeroed
                // while its other padding is kept.
                return FeedCommentViewHolder(this, parent,
                    inflateView(parent, R.layout.comment_bar).apply { setPadding(paddingLeft, paddingTop, paddingRight, 0) }
                )
            }
            ItemId.FEED_TITLE -> {
                return FeedTitleViewHolder(this, parent, inflateView(parent, R.layout.newsfeed_title))
            }
            ItemId.FEED_SUGGESTED_USERS -> {
                Logger.log(TAG, "onCreateViewHolder FEED_SUGGESTED_USERS")
                // Built in code rather than inflated. The inner list_background gets the first
                // background color and a top padding of spacing_2x, with its start, end and bottom
                // padding kept.
                val view = SuggestionBoardList(context).apply {
                    findViewById<LinearLayout>(R.id.list_background).setBackgroundResource(R.color.backgrounds_1st)
                    findViewById<LinearLayout>(R.id.list_background).setPaddingRelative(
                        findViewById<LinearLayout>(R.id.list_background).paddingStart,
                        this@NewNewsFeedAdapter.resources.getDimensionPixelOffset(R.dimen.spacing_2x),
                        findViewById<LinearLayout>(R.id.list_background).paddingEnd,
                        findViewById<LinearLayout>(R.id.list_background).paddingBottom)
                }
                val holder = NewFeedSuggestedUsersViewHolder(this, parent, view)
                // If an older holder is still registered under "feedSuggestedUsers", its key entry
                // is dropped. The key then resolves to no holder until this new one is bound, so
                // the suggestedUsers setter never updates the older view.
                holderKeys.takeIf { it.containsValue("feedSuggestedUsers") }?.let {
                    findHolderByKey("feedSuggestedUsers")?.let { oldHolder -> holderKeys.remove(oldHolder) }
                }
                return holder
            }
            else -> {
                // Only FEED_EMPTY reaches this branch, since every other kind is handled above.
                val view = inflateView(parent, R.layout.empty_follower_feed_info)
                return EmptyFeedViewHolder(this, parent, view)
            }
        }
    }

    private fun bindPageListener(holder: NewBaseViewHolder<FollowingFeedInfo>) {
        // Replaces the holder's callback. dispatchPageChange calls it whenever the inner pager
        // moves, and only holders that went through bindHolderActions have it set.
        holder.callback = object : NewBaseViewHolder.Callback {
            override fun onAction(position: Int, post: Post, count: Int) {
                val readMoreButton = holder.itemView.findViewById<AutoResizeEditText>(R.id.likesCountTextView)
                // The like button and count follow the post on the current page, not the group's
                // first post.
                bindLikeState(holder, post)
                val textViewPageCount = holder.itemView.findViewById<TextView>(R.id.textPageCount)
                // One-based counter. For example, position 0 of count 3 shows "1/3", and position
                // 2 shows "3/3".
                textViewPageCount.text = "${position + 1}/$count"
                holder.itemView.findViewById<CustomPageIndicator>(R.id.dot).setPosition(position)
            }
        }
    }

    private fun onItemBound(holder: NewBaseViewHolder<FollowingFeedInfo>, position: Int, info: FollowingFeedInfo) {
    }

    private fun updateReplyCount(holder: NewBaseViewHolder<FollowingFeedInfo>, post: Post) {
    }

    private fun bindCommentClick(holder: NewBaseViewHolder<FollowingFeedInfo>, post: Post, position: Int) {
        // The listener is replaced on every bind, so a click always uses the post and feed index
        // of the latest binding.
        holder.itemView.findViewById<AppTextView>(R.id.commentTextView).setOnClickListener {
            Analytics.track("NewsFeed_CommentBarClick")
            // The post is stored on the page before onCommentClick runs, so the page can read
            // which post the comment bar belongs to.
            page.mCurrentPost = post
            page.onCommentClick(holder.itemView.findViewById<AppTextView>(R.id.commentTextView), position)
        }
    }

    private fun bindDebugInfo(config: AppConfig, post: Post, holder: ItemViewHolder) {
        // Only turns the pool label on. When debug is off, the view is left as it is.
        if (config.isDebugEnabled) {
            val debugTextView = holder.itemView.findViewById<TextView>(R.id.debugTextView)
            debugTextView.text = "pool:${post.pool}"
            debugTextView.visibility = View.VISIBLE
        }
    }

    private fun bindLikeAndShareClicks(holder: NewBaseViewHolder<FollowingFeedInfo>) {
        // 綁定 likesCountTextView 的點擊事件
        holder.itemView.findViewById<AutoResizeEditText>(R.id.likesCountTextView).setOnClickListener(LikeButtonClickListener(holder))
        // Taps on the count and share labels are forwarded as clicks on the real like and share
        // buttons, so each action has one click handler.
        holder.itemView.findViewById<AutoResizeEditText>(R.id.shareTextView).setOnClickListener(ShareButtonClickListener(holder))
    }

    private fun bindMoreButton(holder: NewBaseViewHolder<FollowingFeedInfo>) {
        // Passes the holder along, so the listener can tell which row's menu was opened.
        holder.itemView.findViewById<ImageView>(R.id.moreButton).setOnClickListener { v -> onMoreClickListener?.onMoreClick(v, holder) }
    }

    private fun bindLikeState(holder: NewBaseViewHolder<FollowingFeedInfo>, post: Post) {
        // Zero or less shows the localized "like" label instead of a number, so 0 favorites shows
        // the word and 1200 shows the compact form produced by formatCompactNumber.
        val likeCount = post.count.favorites
        holder.itemView.findViewById<NewLikeButton>(R.id.likeButton).setPost(post, false)
        holder.itemView.findViewById<AutoResizeEditText>(R.id.likesCountTextView).setText(
            if (likeCount > 0) formatCompactNumber(likeCount).toString()
            else resources.getString(R.string.like)
        )
    }

    /**
     * Binds the row at index from feedInfos[index] according to the holder class. It then stores a
     * key, the position and the info for the holder, which findHolderByKey and findHolderFor use
     * later. The key stays "" for any holder kind not matched below.
     */
    override fun onBindViewHolder(innerHolder: ItemViewHolder, index: Int) {
        var key = ""
        val config = AppConfig.getInstance(context)

        if (innerHolder is FeedUserViewHolder) {
            // An empty post list drops the holder's key and info entry and records the new
            // position before returning, so later updates for an earlier group do not reach it.
            if (feedInfos[index].postList.isEmpty()) {
                holderInfoMap.remove(innerHolder)
                setHolderKey(innerHolder, "")
                setHolderPosition(innerHolder, index)
                return
            }
            // For post rows, the key is the first post's id followed by its owner id.
            key = getPostOwnerKey(feedInfos[index])
            val holder = innerHolder as FeedUserViewHolder
            holder.bind(this, feedInfos[index], index)
            val pageHolder = holder as NewBaseViewHolder<FollowingFeedInfo>
            onItemBound(pageHolder, index, feedInfos[index])
            updatePageLayout(holder, index)
            // The verified badge is set to a fixed drawable with its tint cleared on every bind,
            // so a reused view does not keep an earlier tint.
            holder.itemView.findViewById<ImageView>(R.id.imageBiz)?.let {
                it.setImageResource(R.drawable.icon_profile_verified_f_p1)
                it.imageTintList = null
            }
            holder.itemView.findViewById<FrameSequenceImageView>(R.id.likeAnimationView)?.let {
                // The like animation is hidden on each bind, so a reused view does not keep it
                // showing from an earlier item.
                it.visibility = View.INVISIBLE
            }
            // The header, comment bar and debug label all use the group's first post. The caller
            // has just checked that the list is not empty.
            val post = feedInfos[index].postList[0]
            holder.bindPostInfo(post)
            bindCommentClick(pageHolder, post, index)
            bindDebugInfo(config, post, holder)
        } else if (innerHolder is NewFeedHashtagViewHolder) {
            // Hashtag rows bind through bindHashtagFeed rather than bind, and do not reset the
            // verified badge. The rest follows the user-row sequence.
            if (feedInfos[index].postList.isEmpty()) return
            key = getPostOwnerKey(feedInfos[index])
            val holder = innerHolder as NewFeedHashtagViewHolder
            holder.bindHashtagFeed(this, feedInfos[index], index)
            val pageHolder = holder as NewBaseViewHolder<FollowingFeedInfo>
            onItemBound(pageHolder, index, feedInfos[index])
            updatePageLayout(holder, index)
            holder.itemView.findViewById<FrameSequenceImageView>(R.id.likeAnimationView)?.let {
                it.visibility = View.INVISIBLE
            }
            val post = feedInfos[index].postList[0]
            holder.bindPostInfo(post)
            bindCommentClick(pageHolder, post, index)
            bindDebugInfo(config, post, holder)
        } else if (innerHolder is FeedPlaceViewHolder) {
            if (feedInfos[index].postList.isEmpty()) return
            key = getPostOwnerKey(feedInfos[index])
            val holder = innerHolder as FeedPlaceViewHolder
            holder.bind(this, feedInfos[index], index)
            val pageHolder = holder as NewBaseViewHolder<FollowingFeedInfo>
            onItemBound(pageHolder, index, feedInfos[index])
            updatePageLayout(holder, index)
            holder.itemView.findViewById<ImageView>(R.id.imageBiz)?.let {
                it.setImageResource(R.drawable.icon_profile_verified_f_p1)
                it.imageTintList = null
            }
            holder.itemView.findViewById<FrameSequenceImageView>(R.id.likeAnimationView)?.let {
                it.visibility = View.INVISIBLE
            }
            val post = feedInfos[index].postList[0]
            holder.bindPostInfo(post)
            bindCommentClick(pageHolder, post, index)
            bindDebugInfo(config, post, holder)
        } else if (innerHolder is NewFeedSuggestViewHolder) {
            if (feedInfos[index].postList.isEmpty()) return
            key = getPostOwnerKey(feedInfos[index])
            val holder = innerHolder as NewFeedSuggestViewHolder
            holder.bind(this, feedInfos[index], index)
            val pageHolder = holder as NewBaseViewHolder<FollowingFeedInfo>
            onItemBound(pageHolder, index, feedInfos[index])
            updatePageLayout(holder, index)
            holder.itemView.findViewById<ImageView>(R.id.imageBiz)?.let {
                it.setImageResource(R.drawable.icon_profile_verified_f_p1)
                it.imageTintList = null
            }
            holder.itemView.findViewById<FrameSequenceImageView>(R.id.likeAnimationView)?.let {
                it.visibility = View.INVISIBLE
            }
            val post = feedInfos[index].postList[0]
            holder.bindPostInfo(post)
            bindCommentClick(pageHolder, post, index)
            bindDebugInfo(config, post, holder)
        } else if (innerHolder is NewFeedAdsViewHolder) {
            if (feedInfos[index].postList.isEmpty()) return

            // Picks a thumbnail post id for a text ad from the nearest group that has posts. It
            // first walks backward from index - 1 down to index 1, then walks forward to the end.
            // For example, at index 5 with group 4 empty and group 3 holding posts, it takes group
            // 3's first post id.
            fun updateCampaignThumbnail(feedInfo: FollowingFeedInfo, post: Post) {
                var displayImageId: String? = null
                var nextIndex = index
                // The prefix decrement with > 0 stops before group 0. At index 1 the backward walk
                // therefore checks nothing and goes straight to the forward walk.
                while (--nextIndex > 0) {
                    if (feedInfos[nextIndex].postList.isNotEmpty()) {
                        displayImageId = feedInfos[nextIndex].postList[0].postId
                        break
                    }
                }

                if (displayImageId == null) {
                    nextIndex = index
                    while (++nextIndex < feedInfos.size) {
                        if (feedInfos[nextIndex].postList.isNotEmpty()) {
                            displayImageId = feedInfos[nextIndex].postList[0].postId
                            break
                        }
                    }
                }

                // Stays null when no other group has posts, which clears any thumbnail set
                // earlier.
                post.campaign.postThumbnailId = displayImageId
            }

            // Resets and fills the sponsor bar: it stops any running animation, restores the
            // background and sets the call-to-action label and click handler. The label text, text
            // color, icon tint and border alpha are set again on every bind.
            fun bindAdButton(adsLayout: LinearLayout, post: Post) {
                adsLayout.clearAnimation()
                adsLayout.setBackgroundColor(adsLayout.resources.getColor(R.color.backgrounds_1st))

                adsLayout.context?.let { context ->
                    if (post.actionType.isNotEmpty()) {
                        try {
                            // The label resource is looked up by name from the post's action type.
                            // If the lookup or getString throws Resources.NotFoundException, the
                            // label falls back to post_sponsor_button_01. An empty action type
                            // leaves the label text untouched.
                            val resId = DisplayUtils.getResourceId(context, "string", "post_sponsor_button_${post.actionType}")
                            adsLayout.findViewById<AppTextView>(R.id.ctaTextView).text = context.getString(resId)
                        } catch (e: Resources.NotFoundException) {
                            adsLayout.findViewById<AppTextView>(R.id.ctaTextView).text = context.getString(R.string.post_sponsor_button_01)
                        }
                    }
                }

                // The listener captures this binding's post, so a reused row launches the ad it
                // currently shows.
                adsLayout.setOnClickListener(AdsCtaClickListener(adsLayout, this, post))

                innerHolder.itemView.findViewById<AppTextView>(R.id.ctaTextView).setTextColor(innerHolder.itemView.resources.getColor(R.color.label_l1))
                innerHolder.itemView.findViewById<AppImageView>(R.id.ctaImageView).imageTintList = ColorStateList.valueOf(innerHolder.itemView.resources.getColor(R.color.label_l1))

                innerHolder.itemView.findViewById<View>(R.id.sponsorLayout_border_bottom).alpha = 1f
            }

            val post = feedInfos[index].postList[0]
            // 文字廣告用鄰近貼文作為縮圖
            if (feedInfos[index].postList.isNotEmpty() && feedInfos[index].postList[0].campaign.isTextAds()) {
                // This runs before bindPostInfo, so the thumbnail id is already on the campaign
                // when the post is bound.
                updateCampaignThumbnail(feedInfos[index], post)
            }
            key = getPostOwnerKey(feedInfos[index])
            val holder = innerHolder as NewFeedAdsViewHolder
            holder.bind(this, feedInfos[index], index)
            val pageHolder = holder as NewBaseViewHolder<FollowingFeedInfo>
            onItemBound(pageHolder, index, feedInfos[index])
            updatePageLayout(holder, index)
            holder.itemView.findViewById<ImageView>(R.id.imageBiz)?.let {
                it.setImageResource(R.drawable.icon_profile_verified_f_p1)
                it.imageTintList = null
            }
            holder.itemView.findViewById<FrameSequenceImageView>(R.id.likeAnimationView)?.let {
                it.visibility = View.INVISIBLE
            }
            holder.bindPostInfo(post)
            bindCommentClick(pageHolder, post, index)
            bindAdButton(holder.itemView.findViewById(R.id.sponsorLayout), post)
            bindDebugInfo(config, post, holder)
        } else if (innerHolder is EmptyFeedViewHolder) {
            // The empty row is shown only for these four feed types and collapsed for any other,
            // but it is still bound and keyed either way.
            when(feedInfos[index].type) {
                "suggestInfo", "last", "suggested", "following" -> {
                    innerHolder.itemView.visibility = View.VISIBLE
                }
                else -> {
                    innerHolder.itemView.visibility = View.GONE
                }
            }
            val holder = innerHolder as EmptyFeedViewHolder
            holder.bind(this, feedInfos[index], index)
            key = "feedEmpty"
        } else if (innerHolder is FeedTitleViewHolder) {
            // A title at the last row acts as the bottom spacer, with a fixed height of
            // feed_paddingBottom and no top margin. For example, with 10 rows, index 9 gets
            // "feedLast" and any earlier title gets "feedTitle".
            if (index == itemCount - 1) {
                innerHolder.itemView.layoutParams.height = resources.getDimensionPixelOffset(R.dimen.feed_paddingBottom)
                (innerHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams?)?.topMargin = 0
                key = "feedLast"
            } else {
                innerHolder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                (innerHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams?)?.topMargin = if (index != 0) resources.getDimensionPixelOffset(R.dimen.spacing_3x) else 0
                key = "feedTitle"
            }

            val holder = innerHolder as FeedTitleViewHolder
            holder.bind(this, feedInfos[index], index)
        } else if (innerHolder is FeedCommentViewHolder) {
            // Comment rows bind no data here, and only their key is recorded.
            key = "feedComment"
        } else if (innerHolder is NewFeedSuggestedUsersViewHolder) {
            innerHolder.bind(this, feedInfos[index], index)
            (innerHolder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = -resources.getDimensionPixelOffset(R.dimen.spacing_2x)
            if (suggestedUsers.isNotEmpty()) {
                // Lists that arrive after this bind are pushed in by the suggestedUsers setter
                // instead.
                updateSuggestedUsers(innerHolder, suggestedUsers)
            }
            key = "feedSuggestedUsers"
        }

        setHolderKey(innerHolder, key)
        setHolderPosition(innerHolder, index)
        // This runs for every holder kind, including comment rows, so feedInfos[index] must exist
        // even for rows that bind no data.
        holderInfoMap[innerHolder] = feedInfos[index]
    }

    private class LikeButtonClickListener(
        private val holder: NewBaseViewHolder<*>
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // If the row has no like button, the tap is ignored because of the safe call.
            holder.itemView.findViewById<NewLikeButton>(R.id.likeButton)?.performClick()
        }
    }

    private class ShareButtonClickListener(
        private val holder: NewBaseViewHolder<*>
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            holder.itemView.findViewById<ImageView>(R.id.shareButton)?.performClick()
        }
    }

    private class AdsCtaClickListener(
        private val layout: LinearLayout,
        private val adapter: NewNewsFeedAdapter,
        private val post: Post,
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The ad action is launched first. Then two analytics events are sent: one chosen by
            // the campaign's asset source, and the general ad CTA event.
            AdsActionLauncher.launch(layout.context, adapter.page, post)

            when(post.campaign.assetSource) {
                // Source 3 logs the photo-ad event and source 4 the text-ad event. Any other
                // value, including unknown ones, logs the video-ad event.
                3 -> Analytics.track("NewsFeed_PhotoAds_CTA")
                4 -> Analytics.track("NewsFeed_TextAds_CTA")
                else -> Analytics.track("NewsFeed_VideoAds_CTA")
            }
            Analytics.track("NewsFeed_Ads_CTA")
        }
    }

    private fun updatePageLayout(holder: ItemViewHolder, groupIndex: Int) {
        // Uses the group's count field, not postList.size. For example, count 3 shows the page
        // counter and dots, while count 1 hides them.
        if (feedInfos[groupIndex].count > 1) {
            holder.itemView.findViewById<FrameLayout>(R.id.pageLayout).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<FrameLayout>(R.id.pageLayout).visibility = View.GONE
        }
    }

    /**
     * Builds a row key by joining the first post's id and its owner's id, for example "p1" and
     * "u9" give "p1u9". With an empty post list or a missing owner, Kotlin's string template
     * writes "null" for each missing part.
     */
    fun getPostOwnerKey(info: FollowingFeedInfo): String {
        val firstNews = info.postList.firstOrNull()
        val postId = firstNews?.postId
        val userId = firstNews?.owner?.id
        return "$postId$userId"
    }

    override fun getItemViewType(index: Int): Int {
        // Each row's view type is the ordinal of its ItemId, which onCreateViewHolder decodes with
        // fromOrdinal. Index -1 is passed to the base adapter.
        return if (index == -1) super.getItemViewType(index) else getItem(index).ordinal
    }

    fun dispatchPageChange(holder: NewBaseViewHolder<*>, post: Post, position: Int) {
        val pageView = holder.itemView.findViewById<RecyclerView>(R.id.recyclerView)

        // Returns without calling the callback when the row has no inner recycler or that recycler
        // has no adapter yet, since the page total is unknown.
        val itemCount = pageView?.adapter?.itemCount ?: return

        // Holders without a callback, such as title or comment rows, ignore the call because of
        // the safe call.
        holder.callback?.onAction(position, post, itemCount)
    }

    /**
     * The inner list is moved to the page's adapter position, one page per item.
     */
    fun scrollToPage(holder: NewBaseViewHolder<*>, pageIndex: Int) {
        val itemView = holder.itemView
        val pageView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        // The dot indicator is moved to the same index. The holder callback is not run, so the
        // "n/count" text and the like state keep their previous values.
        pageView?.scrollToPosition(pageIndex)

        val dotView = holder.itemView.findViewById<CustomPageIndicator>(R.id.dot)
        dotView?.setPosition(pageIndex)
    }

    interface OnMoreClickListener {
        /**
         * The adapter always passes the row's holder from bindMoreButton, even though the type
         * allows null.
         */
        fun onMoreClick(v: View, holder: ItemViewHolder?)
    }

    /**
     * Returns the video holder on the first visible page of the row's inner recycler. It gives
     * null when the recycler is missing, uses another layout manager, or shows a non-video page
     * there.
     */
    fun getVideoViewHolder(innerHolder: NewBaseViewHolder<*>): NewFeedVideoAdapter.FeedVideoViewHolder? {
        val recyclerView = innerHolder.itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val rcvLayoutManager = recyclerView?.layoutManager

        return if (rcvLayoutManager is LinearLayoutManager) {
            val index = (innerHolder.itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            innerHolder.itemView.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(index) as? NewFeedVideoAdapter.FeedVideoViewHolder
        } else null
    }

    /**
     * Same lookup for a given page position. findViewHolderForAdapterPosition gives null for pages
     * not currently laid out, and the safe cast gives null for non-video pages.
     */
    fun findVideoViewHolderAt(innerHolder: NewBaseViewHolder<*>, position: Int) = innerHolder.itemView.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(position) as? NewFeedVideoAdapter.FeedVideoViewHolder

    /**
     * Scans every live holder and returns the first whose last bound info equals the given one,
     * using equals. The cost grows with the number of holders, and the result is null once the
     * holder has been cleared, collected or rebound to other data.
     */
    fun findHolderFor(followingFeedInfo: FollowingFeedInfo): ItemViewHolder? {
        for (holder in holderInfoMap.keys) {
            if (followingFeedInfo == holderInfoMap[holder]) {
                return holder
            }
        }
        return null
    }
}
