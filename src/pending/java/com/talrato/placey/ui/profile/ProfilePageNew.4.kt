package com.talrato.placey.ui.profile

import android.support.rastermill.FrameSequenceImageView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.common.Callback
import com.talrato.app.common.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.BubbleTouchListener
import com.talrato.placey.widget.styled.SuggestionBoardList
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.PostApi

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {

    private var mLoadingVideos = false
    private var mSuggestVisible = false
    private var mUser: User = userProfile.user
    private var mStickyNestedState = false
    private val mCurrentUser: User

    private var mStories = listOf<UserStory>()

    private var itemViews: MutableList<BaseItemView<Post>> = ArrayList()

    // Paging value returned with each page of the user's videos and sent back with the next request.
    private var mUserVideosCursor: String? = null

    @JvmField
    val mProfileVideosInitPosts: MutableList<Post> = ArrayList()

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }

    private fun setupSuggestUsers() {
        with(findViewCached(R.id.suggestUserLayout) as SuggestionBoardList) {
            (findCachedView(R.id.list_background) as LinearLayout).setBackgroundResource(R.color.backgrounds_1st)
            (findCachedView(R.id.list_background) as LinearLayout).setPaddingRelative(
                (findCachedView(R.id.list_background) as LinearLayout).paddingStart,
                this@ProfilePageNew.resources.getDimensionPixelOffset(R.dimen.spacing_2x),
                (findCachedView(R.id.list_background) as LinearLayout).paddingEnd,
                (findCachedView(R.id.list_background) as LinearLayout).paddingBottom
            )
            (findCachedView(R.id.list_arrow_up) as ImageView).visibility = View.VISIBLE
            // Vertical scrolling starts enabled. The touch listener below turns it off only while
            // a vertical drag belongs to the nested layout.
            canScrollVertically = true

            var startY = 0f
            var deltaY = 0f
            var startX = 0f
            var deltaX = 0f
            var isInitial = false
            var isParentScroll = false
            setParentView(findViewCached(R.id.nestedLayout) as StickyNestedLayout)
            // The first move of a gesture decides the owner: vertical drags go to the nested layout,
            // other drags stay with the suggestion list.
            (findCachedView(R.id.users_recyclerView) as AppRecyclerView).setOnTouchListener(object :
                View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            startY = event.rawY
                            startX = event.rawX
                            deltaY = 0f
                            deltaX = 0f
                            isParentScroll = false
                            isInitial = false
                            (findViewCached(R.id.nestedLayout) as StickyNestedLayout).onTouchEvent(event)

                        }
                        MotionEvent.ACTION_MOVE -> {
                            deltaY = event.rawY - startY
                            deltaX = event.rawX - startX
                            // Only the first move of a gesture, or every move once the gesture is
                            // vertical, is judged here. A vertical first move clears isInitial
                            // again, so later moves keep reaching this branch. A horizontal first
                            // move leaves isInitial set, so the rest of that gesture is left to
                            // the list.
                            if (!isInitial) {
                                isInitial = true
                                // Ties count as horizontal, so the list keeps a perfectly diagonal
                                // drag, e.g. deltaX = deltaY = 12.
                                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                                    isParentScroll = true
                                    isInitial = false
                                    (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanScroll(true)
                                    (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).mLayoutManager.setScrollEnabled(false)
                                    (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).canScrollVertically =
                                        false
                                    (findViewCached(R.id.nestedLayout) as StickyNestedLayout).onTouchEvent(event)

                                } else {
                                    // Reached on a later move of a gesture already handed to the
                                    // nested layout. It keeps forwarding even if that move is
                                    // mostly horizontal, so the owner does not flip mid-gesture.
                                    if (isParentScroll) {
                                        (findViewCached(R.id.nestedLayout) as StickyNestedLayout).onTouchEvent(event)

                                    } else {
                                        (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanScroll(false)
                                        (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).mLayoutManager.setScrollEnabled(
                                            true
                                        )
                                        (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).canScrollVertically =
                                            true
                                    }
                                }
                            }
                        }
                        // Both scrollers are re-enabled on release so the next gesture starts from
                        // a neutral state. Otherwise a vertical drag would leave the list locked.
                        MotionEvent.ACTION_UP -> {
                            isInitial = false
                            isParentScroll = false
                            (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanScroll(true)
                            (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).mLayoutManager.setScrollEnabled(true)
                            (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).canScrollVertically = true

                        }
                    }
                    // Returning false lets the list still receive every event, including the ones
                    // forwarded to the nested layout.
                    return false
                }

            })

            (findCachedView(R.id.users_recyclerView) as AppRecyclerView).l(object :
                RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    (findViewCached(R.id.nestedLayout) as StickyNestedLayout).setCanAnimateScroll(
                        newState <= 0
                    )

                }
            })
        }

        // Suggested users are filled in only when there are stories. With none the list keeps
        // whatever it already shows.
        if (mStories.isNotEmpty()) {
            (findViewCached(R.id.suggestUserLayout) as SuggestionBoardList).setSuggestedUsers(this, mStories)
        }
    }


    /**
     * Both the cursor argument and the stored paging value go into the request. With reset the
     * accumulated list is cleared before the new page is appended. The callback gets only this
     * page, not the whole list.
     */
    private fun queryUserVideos(reset: Boolean, cursor: String, callback: PostsCallback? = null) {
        Logger.log(TAG, "queryUserVideos")

        PostApi.getUserVideos(mUser.id, cursor, mUserVideosCursor).then(
            object : ApiCallback<Pair<List<Post>, String>>() {
                override fun onCompleted(data: Pair<List<Post>, String>) {
                    mUserVideosCursor = data.second
                    if (reset) {
                        mProfileVideosInitPosts.clear()
                    }
                    mProfileVideosInitPosts.addAll(data.first)
                    callback?.onPostsLoaded(data.first)
                }
            }
        )


    }


    private fun updateUpgradeHeader() {
        // The upgrade header is shown only on the viewer's own non-biz profile. Its listeners
        // below are attached in every case.
        if (mUser.isMe()) {
            if (mUser.isBiz()) {
                findViewCached(R.id.upgradeAccountLayout).visibility = View.GONE
            } else {
                findViewCached(R.id.upgradeAccountLayout).visibility = View.VISIBLE
                findViewCached(R.id.upgradeAccountBottomDivider).visibility = View.VISIBLE
                // shouldShowUpgrade picks between the large banner and the small tip line. Exactly
                // one of the two is visible afterwards.
                if (shouldShowUpgrade()) {

                    (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.VISIBLE
                    (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.VISIBLE
                    (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.applyButton) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.textSmallTips) as TextView).visibility = View.GONE
                    Analytics.logEvent("Profile_BigUpgrade_Show")
                } else {
                    (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.GONE
                    (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.GONE
                    (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.GONE
                    (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.GONE
                    (findViewCached(R.id.applyButton) as TextView).visibility = View.GONE
                    (findViewCached(R.id.textSmallTips) as TextView).visibility = View.VISIBLE
                    Analytics.logEvent("Profile_UpgradeHeader_Show")
                }
            }
        }

        (findViewCached(R.id.upgradeClose) as ImageView).setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_BigUpgrade_Close")
                        // The event name embeds the stored upgrade level and whether the page is
                        // loaded. Level 2 when loaded gives "Profile_BigUpgradeLevel2_SClose".
                        Analytics.logEvent(
                            if (isLoaded) {
                                "Profile_BigUpgradeLevel" + prefs.getUpgradeLevel() + "_SClose"
                            } else {
                                "Profile_BigUpgradeLevel" + prefs.getUpgradeLevel() + "_Close"
                            }
                        )
                        Analytics.logEvent("Profile_UpgradeHeader_Show")
                        (this@ProfilePageNew).refreshPanel(false)
                    }
                })
        )

        (findViewCached(R.id.applyButton) as TextView).setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_BigUpgrade_Upgrade")
                        Analytics.logEvent(
                            "Profile_BigUpgradeLevel" + prefs.getUpgradeLevel() + "_SUpgrade"
                        )

                        handleUpgrade(true)
                        (this@ProfilePageNew).refreshPanel(false)
                    }
                })
        )

        (findViewCached(R.id.textSmallTips) as TextView).setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_UpgradeHeader_Click")
                        handleUpgrade(false)
                    }
                })
        )


        findViewCached(R.id.upgradeAccountLayout).setOnTouchListener(
            BubbleTouchListener(
                findViewCached(R.id.nestedLayout) as StickyNestedLayout,
                object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        Analytics.logEvent("Profile_BigUpgrade_Upgrade")
                        // The small tip is hidden exactly when the large banner is showing, so
                        // this passes true for a tap on the large banner.
                        handleUpgrade((findViewCached(R.id.textSmallTips) as TextView).visibility == View.GONE)
                        (this@ProfilePageNew).refreshPanel(false)
                    }
                })
        )

        with(findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView) {
            d()
            // The image runnable starts 200 ms after setup instead of running at once.
            postDelayed(UpgradeImageRunnable(this, this@ProfilePageNew), 200L)
        }

    }


    private fun showVideosItem() {
        // Cleared first so repeated calls leave a single videos item instead of stacking
        // duplicates.
        itemViews.clear()
        itemViews.add(
            VideosItemView(
                this@ProfilePageNew,
                getString(R.string.videos),
                mUser,
                mProfileVideosInitPosts
            )
        )
        setupVideosPager(itemViews)
    }

    private fun loadUserVideosByUid(cursor: String, callback: Callback?) {
        Logger.log(TAG, "queryUserVideosByUid")
        // Unlike queryUserVideos, a result here always replaces the whole list rather than
        // appending to it.
        PostApi.getUserVideosByUid(mUser.uid, cursor, mUserVideosCursor).then(object : ApiCallback<Pair<List<Post>, String>>() {
            override fun onCompleted(data: Pair<List<Post>, String>) {
                val posts = data.first
                mUserVideosCursor = data.second
                mProfileVideosInitPosts.clear()
                mProfileVideosInitPosts.addAll(posts)
                // An empty result turns sorting off. Only a non-empty page is handed to the video
                // cache.
                if (posts.isEmpty()) {
                    mSortable = false
                } else {

                    VideoCacheUtils.cachePosts(requireContext(), posts, TAG)
                }

                callback?.onComplete()
            }

            // The callback runs on failure as well, so a caller waiting for completion is never
            // left hanging. The list and paging value stay as they were.
            override fun onError(e: ResponseException) {
                super.onError(e)
                callback?.onComplete()
            }

        })
    }


}
