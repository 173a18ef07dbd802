/*
 * Binds a feed card that shows one author's posts as a horizontally paged strip, with an author
 * header, a place caption and a follow button. Each bind builds a new NewFeedVideoAdapter over
 * info.postList, wires it and a PagingScrollHelper to the card's RecyclerView, and reports the
 * visible page through callback. Page changes update the caption, notify the feed page and log a
 * swipe event only when the index really changes. The header, business badge, profile click and
 * follow state all come from the first post's owner.
 */
package com.talrato.placey.ui.newsfeed.vh

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.ads.Campaign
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

open class NewFeedSuggestViewHolder(
        adapter: NewNewsFeedAdapter,
        parent: ViewGroup,
        view: View) : NewBaseViewHolder<FollowingFeedInfo>(adapter, parent, view) {

    companion object {
        val TAG: String = NewFeedSuggestViewHolder::class.java.simpleName
    }

    /**
     * Holds the last selected page, so swipe analytics fire only when the selected index differs
     * from it.
     */
    private var currentPage: Int = 0
    private val newsFeedPage = adapter.page
    /**
     * One helper per holder; it is attached again and given a new listener on every bind, so the
     * listener captures the current info.
     */
    private var pagingHelper = PagingScrollHelper()

    override fun bind(adapter: NewNewsFeedAdapter, info: FollowingFeedInfo, position: Int) {
        super.bind(adapter, info, position)
        videoAdapter = NewFeedVideoAdapter(
                itemView.findViewById(R.id.recyclerView),
                info.postList,
                itemView.findViewById(R.id.dot),
                NewFeedVideoAdapterCallbacks(newsFeedPage, this@NewFeedSuggestViewHolder, info),
                info.isFollowing, position)
        // Set on the new adapter before it is assigned to the RecyclerView, because RecyclerView
        // rejects a change to stable ids once the adapter has observers.
        videoAdapter!!.setHasStableIds(true)

        // The bind reads postList[0] in several places, so an empty list throws
        // IndexOutOfBoundsException.
        val p = info.postList[0]
        itemView.findViewById<RecyclerView>(R.id.recyclerView).let { rv ->
            rv.itemAnimator = null
            rv.layoutManager = AppLinearLayoutManager(rv.context, RecyclerView.HORIZONTAL, false)
            rv.isHorizontalScrollBarEnabled = false
            rv.adapter = this@NewFeedSuggestViewHolder.videoAdapter
            // Keeps the horizontal strip from taking part in nested scrolling with the vertical
            // feed around it.
            rv.isNestedScrollingEnabled = false
        }
        videoAdapter!!.fragment = newsFeedPage
        // Reset because a recycled holder may have shown another card at a later page.
        currentPage = 0

        pagingHelper.attachToRecyclerView(itemView.findViewById(R.id.recyclerView))
        pagingHelper.setOnPageChangeListener(object : PagingScrollHelper.OnPageChangeListener {
            override fun onPageSelected(index: Int) {
                if (currentPage != index) {
                    Analytics.logEvent("NewsFeed_VideoSwipe_Following")
                    currentPage = index
                }
                // Called on every selection, including when the index is unchanged.
                newsFeedPage.onFeedPageChanged()

                itemView.findViewById<TextView>(R.id.textInfo).let {
                    it.text = info.postList[index].geo.place.name
                }

                // Reports the page index, its post and the list size; for example, swiping to
                // index 2 of 4 posts sends (2, postList[2], 4) and shows postList[2]'s place name.
                callback?.onAction(index, info.postList[index], info.postList.size)
            }
        })
        UserUtils.loadHeadshotWithCallback(context, info.postList[0].owner, itemView.findViewById<CircleImageView>(R.id.imageUser), null)
        pagingHelper.refreshOrientation()

        // The listener only reports later selections, so page 0 is reported here on bind.
        callback?.onAction(0, p, info.postList.size)
        itemView.findViewById<CustomPageIndicator>(R.id.dot).attachRecyclerView(itemView.findViewById(R.id.recyclerView))
        if (info.postList[0].owner.isShowBizIcon) itemView.findViewById<ImageView>(R.id.imageBiz).visibility = View.VISIBLE
        else itemView.findViewById<ImageView>(R.id.imageBiz).visibility = View.GONE
        itemView.findViewById<ConstraintLayout>(R.id.layoutProfile).setOnClickListener {
            newsFeedPage.openProfile(info.postList[0].owner, info)
        }
        itemView.findViewById<TextView>(R.id.textInfo).setOnClickListener {
            // When the first post's campaign is active, clicks on the caption do nothing.
            // Otherwise they open the first post, p, through the video adapter.
            if (p.cmpStatus == Campaign.STATUS_ACTIVE) return@setOnClickListener
            ClickLock.tryLock(it, object: com.talrato.app.function.Callback {
                override fun call() {
                    videoAdapter!!.openPost(videoAdapter!!, p)
                }
            })
        }

        val user = info.postList[0].owner
        updateFollowButton(itemView.findViewById(R.id.followButton), user.isFollowing, user.isFollowRequested)

        // Hidden for the user's own account and for a private account that is already followed. A
        // followed public account still shows the button in its followed state.
        if ((user.isPrivate && user.isFollowing) || user.isMe) itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.GONE
        else itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.VISIBLE

        itemView.findViewById<AutoResizeEditText>(R.id.followButton).setOnClickListener {
            // If the login or terms check fails, the click stops here. The dismiss callback
            // performs the click again, which runs this listener once more.
            if (!UserUtils.checkLoginTermsOkWithAction(context, newsFeedPage, dismissCallback = { it.performClick() })) {
                Logger.log(TAG, "checkLoginTerms false")
                return@setOnClickListener
            }

            ClickLock.tryLock(it, object : com.talrato.app.function.Callback {
                override fun call() {
                    UserUtils.toggleFollow(newsFeedPage, user, true, object : Consumer<Boolean> {
                        override fun accept(b: Boolean?) {
                            if (b!!) {
                                // Reads isFollowing when the consumer runs, so the branch follows
                                // the state after the toggle.
                                if (user.isFollowing) {
                                    Analytics.logEvent("NewsFeed_SuggestedFollow")
                                    if (info.type == "repost") Analytics.logEvent("NewsFeed_RepostedFollow")
                                }
                                else Analytics.logEvent("Feed_Unfollow")

                                updateFollowButton(itemView.findViewById(R.id.followButton), user.isFollowing, user.isFollowRequested)
                                // A followed public account keeps the button's current visibility.
                                // Only the private-and-followed case hides it, and only the
                                // unfollowed case shows it.
                                if ((user.isPrivate && user.isFollowing)) itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.GONE
                                else if (!user.isFollowing) itemView.findViewById<AutoResizeEditText>(R.id.followButton).visibility = View.VISIBLE
                            }
                        }
                    })
                }
            })
        }

    }
}
