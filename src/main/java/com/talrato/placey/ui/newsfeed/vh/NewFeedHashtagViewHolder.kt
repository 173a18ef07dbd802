/*
 * Binds a newsfeed card for one hashtag entry: a horizontally paged list of the entry's posts, a
 * header with the hashtag and the shown post's owner uid and place name, and a follow button for
 * the hashtag. bindHashtagFeed resets the page index, builds a NewFeedVideoAdapter over
 * info.postList, attaches the PagingScrollHelper and page indicator, and reports the first post to
 * callback before any swipe. Each page change refreshes the header text, tells the page, and
 * reports the newly shown post. The follow button passes a login/terms check and a click lock
 * before FollowHelper changes the hashtag's follow state.
 */
package com.talrato.placey.ui.newsfeed.vh

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.function.Consumer
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.ui.newsfeed.NewNewsFeedPage
import com.talrato.placey.ui.newsfeed.adapter.NewFeedVideoAdapter
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FollowHelper
import com.talrato.placey.util.PagingScrollHelper
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AutoResizeEditText
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator

class NewFeedHashtagViewHolder(adapter: NewNewsFeedAdapter, parent: ViewGroup, view: View) : NewBaseViewHolder<FollowingFeedInfo>(adapter, parent, view) {

    companion object {
        val TAG = NewFeedHashtagViewHolder::class.java.simpleName
    }

    private val page = adapter.page
    /**
     * One helper per view holder; each bindHashtagFeed call attaches it to the recycler view again
     * and replaces its page listener.
     */
    private val scrollHelper: PagingScrollHelper = PagingScrollHelper()
    /**
     * Index of the page last seen by the page listener, used to log a swipe only on a real change.
     */
    private var currentPosition = 0

    /**
     * Header for a single post: avatar hidden, location icon shown, and a time suffix only when
     * createdAt is non-null. textInfo gets "uid · location" when both are non-empty, otherwise
     * whichever is non-empty, so uid "abc" with no place gives "abc", and both empty give "".
     */
    override fun bindPostInfo(post: Post?) {
        itemView.findViewById<CircleImageView>(R.id.imageUser).visibility = View.INVISIBLE
        itemView.findViewById<ImageView>(R.id.imageLocation).also {
            it.visibility = View.VISIBLE
            it.setImageResource(R.drawable.ic_icon_with_o)
        }
        post?.createdAt?.let { createdAt ->
            itemView.findViewById<TextView>(R.id.textUidSuffix).also {
                it.text = "・${TimeFormatter.formatTime(createdAt)}"
            }
        }
        val location = post?.geo?.place?.name ?: ""
        val uid = post?.owner?.uid ?: ""
        itemView.findViewById<TextView>(R.id.textInfo).also {
            val username = if (uid.isNotEmpty() && location.isNotEmpty()) {
                "$uid · $location"
            } else if (uid.isEmpty()) {
                location
            } else {
                uid
            }
            it.text = username
            it.visibility = View.VISIBLE
        }
    }

    fun bindHashtagFeed(adapter: NewNewsFeedAdapter, info: FollowingFeedInfo, position: Int) {
        super.bind(adapter, info, position)
        // Reset on each bind because the holder is recycled; a stale index would make the first
        // swipe of a new feed compare against another feed's page.
        currentPosition = 0

        val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        val videos = info.postList
        val pageIndicator = itemView.findViewById<CustomPageIndicator>(R.id.dot)
        videoAdapter = NewFeedVideoAdapter(recyclerView, videos, pageIndicator, NewFeedVideoAdapterCallbacks(page, this, info), info.isFollowing, position).apply {
            setHasStableIds(true)
        }
        // Indexing element 0 means postList must hold at least one post, or this throws. This post
        // backs the first callback and the header click below.
        val defaultPost = info.postList[0]
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = AppLinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.isHorizontalScrollBarEnabled = false
        recyclerView.adapter = videoAdapter
        recyclerView.isNestedScrollingEnabled = false
        videoAdapter!!.fragment = page
        scrollHelper.attachToRecyclerView(recyclerView)
        scrollHelper.setOnPageChangeListener(object : PagingScrollHelper.OnPageChangeListener {
            override fun onPageSelected(index: Int) {
                // Only a changed index is logged, but the page, the header and the callback are
                // still updated on every call.
                if (currentPosition != index) {
                    Analytics.logEvent("NewsFeed_VideoSwipe_Following")
                    currentPosition = index
                }
                page.onFeedPageChanged()
            itemView.findViewById<TextView>(R.id.textInfo).let {
                val uid = info.postList[index]?.owner?.uid ?: ""
                val location = info.postList[index]?.geo?.place?.name ?: ""
                    // Same format as bindPostInfo, built by dropping empty parts: uid "" and place
                    // "Tokyo" give "Tokyo"; both empty give "".
                    it.text = listOf(uid, location).filter { s -> s.isNotEmpty() }.joinToString(" · ")
                }
                callback?.onAction(index, info.postList[index], info.postList.size)
            }
        })
        scrollHelper.refreshOrientation()
        // Reports index 0 and the list size at once, so the callback knows the shown post before
        // any page change.
        callback?.onAction(0, defaultPost, info.postList.size)
        pageIndicator.attachRecyclerView(recyclerView)

        itemView.findViewById<ImageView>(R.id.imageBiz).let {
            it.visibility = View.GONE
        }

        itemView.findViewById<TextView>(R.id.textInfo).setOnClickListener {
            // Ignored while the first post's campaign is active; otherwise it opens defaultPost,
            // the first post, whichever page is shown.
            if (defaultPost.cmpStatus == Campaign.STATUS_ACTIVE) return@setOnClickListener
            ClickLock.tryLock(it) { videoAdapter!!.openPost(videoAdapter!!, defaultPost) }
        }
        itemView.findViewById<TextView>(R.id.textUid).also {
            // Falls back to "#" when the entry has no hashtag info.
            val uid = info.hashtag_info?.getHashText() ?: "#"
            it.text = uid
        }

        itemView.findViewById<ConstraintLayout>(R.id.layoutProfile).setOnClickListener {
            val hashTag = info.hashtag_info?.text ?: ""
            page.openHashtag(hashTag)
        }

        info.hashtag_info?.let {
            val followButton = itemView.findViewById<AutoResizeEditText>(R.id.followButton)
            updateFollowButton(followButton, it.isFollowing, false)
            // A followed hashtag hides the button, so only unfollowed ones show it.
            if (it.isFollowing) {
                followButton.visibility = View.GONE
            } else followButton.visibility = View.VISIBLE
            followButton.setOnClickListener { button ->
                if (UserUtils.checkLoginTermsOkWithAction(this.context, page) {button.performClick()}) {
                    ClickLock.tryLock(button) {
                        // The result flag t gates all updates; the follow state is read again from
                        // info.hashtag_info afterwards to pick the event name and button state.
                        FollowHelper.followHashtag(page, null, info.hashtag_info!!, true) { t ->
                            run {
                                if (t) {
                                    if (info.hashtag_info != null && info.hashtag_info!!.isFollowing)
                                        Analytics.logEvent("NewsFeed_SuggestedHashtagFollow")
                                    else
                                        Analytics.logEvent("Feed_Unfollow")

                                    // The button is looked up again from itemView, so the update
                                    // reaches whatever view this holder shows when the result
                                    // arrives.
                                    val fb = itemView.findViewById<AutoResizeEditText>(R.id.followButton)
                                    updateFollowButton(fb, info.hashtag_info != null && info.hashtag_info!!.isFollowing, false)
                                    if (info.hashtag_info != null && info.hashtag_info!!.isFollowing) {
                                        fb.visibility = View.GONE
                                    } else fb.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                } else Logger.w(TAG, "checkLoginTerms false")
            }
        }
    }
}
