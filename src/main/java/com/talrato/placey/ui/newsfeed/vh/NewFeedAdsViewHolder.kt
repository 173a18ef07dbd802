/*
 * Binds a sponsored newsfeed item: a header with the owner, a sponsored suffix and the place name,
 * and a horizontally paged RecyclerView of the item's posts with a dot indicator. Each bind builds
 * a fresh NewFeedVideoAdapter, reattaches the holder's PagingScrollHelper and reports the visible
 * page to callback, first for page 0 and then on every page selection. The first post of
 * info.postList drives the header avatar, the follow button, every click target and the
 * campaign-based visibility. currentPage is shared between bind and the page listener so that a
 * swipe is logged only when the index really changes.
 */
package com.talrato.placey.ui.newsfeed.vh

import com.talrato.app.base.ClickLock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.newsfeed.NewNewsFeedPage
import com.talrato.placey.ui.newsfeed.adapter.NewFeedVideoAdapter
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.PagingScrollHelper
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AutoResizeEditText
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator

/**
 * enabled is only stored and read back through getEnabled; nothing in this class branches on it.
 */
class NewFeedAdsViewHolder(adapter: NewNewsFeedAdapter, parent: ViewGroup, view: View, private val enabled: Boolean): NewBaseViewHolder<FollowingFeedInfo>(adapter, parent, view) {
    private val parentPage: NewNewsFeedPage = adapter.page
    /**
     * One helper per holder, reattached to the same RecyclerView and given a new listener on each
     * bind of a recycled holder.
     */
    private var pagingHelper: PagingScrollHelper = PagingScrollHelper()
    private var currentPage = 0

    companion object {
        val TAG: String = NewFeedAdsViewHolder::class.java.simpleName
    }

    /**
     * With the biz icon the suffix is the bare sponsored string; otherwise it is prefixed with
     * "・". For a null post the biz icon is hidden and the suffix keeps whatever text it had
     * before.
     */
    override fun bindPostInfo(post: Post?) {
        itemView.findViewById<CircleImageView>(R.id.imageUser).setVisibility(View.VISIBLE)
        itemView.findViewById<ImageView>(R.id.imageLocation).setVisibility(View.GONE)
        itemView.findViewById<TextView>(R.id.textUid).setText(post?.owner?.uid)

        if (post != null && post.owner?.isShowBizIcon == true) {
            itemView.findViewById<ImageView>(R.id.imageBiz).setVisibility(View.VISIBLE)
            val openDay = post.createdAt
            itemView.findViewById<TextView>(R.id.textUidSuffix).setText(itemView.resources.getString(R.string.sponsored))
        } else {
            itemView.findViewById<ImageView>(R.id.imageBiz).setVisibility(View.GONE)
            if (post != null) {
                val openDay = post.createdAt
                itemView.findViewById<TextView>(R.id.textUidSuffix).setText("・" + itemView.resources.getString(R.string.sponsored))
            }
        }

        val textInfo = itemView.findViewById<TextView>(R.id.textInfo)
        textInfo.setText(post?.geo?.place?.name)
        // Hidden only when the name is non-null and empty; a null post, geo or place makes the
        // comparison false, so the view stays visible with no text.
        textInfo.setVisibility(if (post?.geo?.place?.name?.isEmpty() == true) View.GONE else View.VISIBLE)
    }

    fun getEnabled(): Boolean {
        return enabled
    }

    override fun bind(adapter: NewNewsFeedAdapter, info: FollowingFeedInfo, position: Int) {
        super.bind(adapter, info, position)
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val dot = itemView.findViewById<CustomPageIndicator>(R.id.dot)
        // The adapter is rebuilt on every bind with this item's posts, follow state and adapter
        // position, replacing any adapter left from an earlier binding.
        videoAdapter = NewFeedVideoAdapter(recyclerView, info.postList, dot, NewBaseViewHolder.NewFeedVideoAdapterCallbacks(parentPage, this, info), info.isFollowing, position)
        videoAdapter!!.setHasStableIds(true)
        // bind expects at least one post, since index 0 is read unconditionally.
        val post = info.postList[0]

        recyclerView.setItemAnimator(null)
        recyclerView.setLayoutManager(AppLinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false))
        recyclerView.setHorizontalScrollBarEnabled(false)
        recyclerView.setAdapter(videoAdapter)
        recyclerView.setNestedScrollingEnabled(false)
        videoAdapter!!.fragment = parentPage
        // Reset before the listener is installed so a recycled holder does not keep the previous
        // item's page; the first move to page 1 then counts as a swipe.
        currentPage = 0
        pagingHelper.attachToRecyclerView(recyclerView)
        pagingHelper.setOnPageChangeListener(object : PagingScrollHelper.OnPageChangeListener {
            override fun onPageSelected(pageIndex: Int) {
                // Example: going from page 0 to page 2 logs the swipe and stores 2; selecting page
                // 2 again logs nothing, but the parent page and callback are still notified.
                if (currentPage != pageIndex) {
                    Analytics.logEvent("NewsFeed_VideoSwipe_Following")
                    currentPage = pageIndex
                }
                parentPage.onFeedPageChanged()
                callback?.onAction(pageIndex, info.postList[pageIndex], info.postList.size)
            }

        })
        pagingHelper.refreshOrientation()
        // Reports the first post right away so the consumer has a current post before any swipe
        // happens.
        callback?.onAction(0, post, info.postList.size)
        UserUtils.loadHeadshotWithCallback(context, post.owner, itemView.findViewById<CircleImageView>(R.id.imageUser), null)
        dot.attachRecyclerView(recyclerView)
        itemView.findViewById<ConstraintLayout>(R.id.layoutProfile).setOnClickListener {
            ClickLock.tryLock(it, com.talrato.app.function.Callback {
                parentPage.openProfile(post.owner, info)
                Analytics.logEvent("NewsFeed_AdsHeadshot")
                // The web-upload event is logged in addition to the generic one, and only for
                // campaign posts uploaded from the web.
                if (post.campaign.inCampaign()) {
                    if (post.campaign.uploadFromWeb()) {
                        Analytics.logEvent("NewsFeed_WebUploadedAds_Headshot")
                    }
                }
            })
        }
        itemView.findViewById<TextView>(R.id.textUid).setOnClickListener {
            ClickLock.tryLock(it, com.talrato.app.function.Callback {
                parentPage.openProfile(post.owner, info)
                Analytics.logEvent("NewsFeed_AdsUsername")
                if (post.campaign.inCampaign()) {
                    if (post.campaign.uploadFromWeb()) {
                        Analytics.logEvent("NewsFeed_WebUploadedAds_Username")
                    }
                }
            })
        }
        val user = post.owner
        val followButton = itemView.findViewById<AutoResizeEditText>(R.id.followButton)
        // Hidden when the owner is private and already followed, or is the current user; shown in
        // every other case.
        updateFollowButton(followButton, user.isFollowing, user.isFollowRequested)
        if (user.isPrivate && user.isFollowing || user.isMe) {
            followButton.setVisibility(View.GONE)
        } else {
            followButton.setVisibility(View.VISIBLE)
        }
        followButton.setOnClickListener {
            // retries the click once the login terms have been accepted
            if (!UserUtils.checkLoginTermsOkWithAction(context, parentPage, { it.performClick() })) {
                Logger.log(TAG, "checkLoginTerms false")
                return@setOnClickListener
            }
            ClickLock.tryLock(it, com.talrato.app.function.Callback { UserUtils.toggleFollow(parentPage, user, true, object : Consumer<Boolean>{
                override fun accept(b: Boolean?) {
                    // Logging and refreshing happen only when the result is true. The event is
                    // chosen from the follow state after the toggle, so isFollowing being true
                    // means a follow was logged.
                    if (b!!) {
                        if (user.isFollowing) {
                            Analytics.logEvent("NewsFeed_AdsFollow")
                        } else{
                            Analytics.logEvent("Feed_Unfollow")
                        }
                        updateFollowButton(followButton, user.isFollowing, user.isFollowRequested)
                        // After a toggle, the button is hidden for a private owner who is now
                        // followed and shown when not following. For a public owner who is now
                        // followed, the visibility is left as it was.
                        if (user.isPrivate && user.isFollowing) {
                            followButton.setVisibility(View.GONE)
                        } else if (!user.isFollowing) {
                            followButton.setVisibility(View.VISIBLE)
                        }
                    }}
            }) })
        }

        itemView.findViewById<TextView>(R.id.textInfo).setOnClickListener {
            ClickLock.tryLock(it, com.talrato.app.function.Callback {
                videoAdapter!!.openPlace(videoAdapter!!, post)
                Analytics.logEvent("NewsFeed_AdsLocation")
                if (post.campaign.inCampaign()) {
                    if (post.campaign.uploadFromWeb()) {
                        Analytics.logEvent("NewsFeed_WebUploadedAds_Location")
                    }
                }
            })
        }
        // The functions area is hidden only for campaign posts that are web-uploaded, text ads or
        // picture ads; non-campaign posts always show it.
        itemView.findViewById<FrameLayout>(R.id.functionsLayout).setVisibility(if (post.campaign.inCampaign() && (post.campaign.uploadFromWeb() || post.campaign.isTextAds() || post.campaign.isPicAds())) View.GONE else View.VISIBLE)
        // Logged on every bind, so scrolling an item back into view and rebinding it logs another
        // show.
        Analytics.logEvent("NewsFeed_AdsShow")
        if (post.campaign.inCampaign()) {
            if (post.campaign.uploadFromWeb()) {
                Analytics.logEvent("NewsFeed_WebUploadedAds_Show")
            }
        }
    }
}
