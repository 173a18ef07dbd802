package com.talrato.placey.ui.post

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import com.talrato.app.AppLogger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.service.chat.ChitChatLayoutManager
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppTextView
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig

open class PostPage<PageType> : LayerFragment(), PostCubePresenter.OnPostActionListener, ChitChatLayoutManager.ChatLayoutListener {

    interface PostsLoader<PageType> {
        fun loadPosts(pagination: Pagination<PageType>, callback: (List<Post>) -> Unit)
    }

    interface PostsCallback<PageType> {
        fun onPostsLoaded(pagination: Pagination<PageType>, posts: List<Post>)
    }

    private var pageIndex = 0
    private var position = 0
    private var currentPost: Post? = null
    private var isVisibleToUser = false
    private var initialized = false
    @JvmField
    var posts: ArrayList<Post> = ArrayList()
    private var currentPage = 0
    private var currentPosition = 0

    private fun trackFeedEvents(playedTwoSeconds: Boolean) {
        // Only the first call for a post (playedTwoSeconds false) counts as an impression; the
        // two-second call logs the "2S" events without counting again. The counter lives in the
        // companion object, so all pages share it.
        if (!playedTwoSeconds) impressionCount++

        AppLogger.log(TAG, "loadFeedFirebaseEvents playedTwoSeconds:$playedTwoSeconds entry:${getFocusedPost()!!.entry}")

        // Every getFocusedPost()!! here throws if no post is focused, so this must only run while
        // a post is on screen.
        when (getFocusedPost()!!.entry) {
            1 -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_24hrAvatarMain2S" else "Post_24hrAvatarMain")
            }
            2 -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_JourneyMain2S" else "Post_JourneyMain")
            }
            3 -> {
                // Entry 3 is split by whichever analytics event was logged just before, so the
                // bubble view event must come right before this call.
                if (Analytics.lastEvent() == "Post_GoGlobalBall_View") {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_GoGlobalMain2S" else "Post_GoGlobalMain")
                } else if (Analytics.lastEvent() == "Post_BigGoGlobalBall_View") {
                    // The big-bubble view has no two-second variant; only the first call logs it.
                    if (!playedTwoSeconds) Analytics.logEvent("Post_GoGlobal_BigBubbleMain")
                } else {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_BubbleMain2S" else "Post_BubbleMain")
                }
            }
            4 -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_HashtagMain2S" else "Post_HashtagMain")
            }
            5 -> {
                // Falls back to the signed-in user when no profile user was passed in the
                // arguments.
                val user: User = requireArguments().getSerializable("profile_user_source") as User? ?: UserConfig.getUser()
                if (user.isBiz) {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_BPMain2S" else "Post_BPMain")
                } else {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_ProfileMain2S" else "Post_ProfileMain")
                }
            }
            6 -> {
                val user = requireArguments().getSerializable("profile_user_source") as User? ?: UserConfig.getUser()
                if (user.isBiz) {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_OBPMain2S" else "Post_OBPMain")
                } else {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_OthersProfileMain2S" else "Post_OthersProfileMain")
                }
            }
        }

        // Campaign events are logged only for cmpStatus 2; other statuses skip the whole ad block.
        if (getFocusedPost()!!.cmpStatus == 2) {
            if (getFocusedPost()!!.campaign.uploadFromWeb() && !playedTwoSeconds) {
                Analytics.logEvent("AdPost_WebUploaded_Main")
            }
            if (getFocusedPost()!!.campaign.isPicAds()) {
                Analytics.logEvent(if (playedTwoSeconds) "AdPost_PhotoMain2S" else "AdPost_PhotoMain")
            } else if (getFocusedPost()!!.campaign.isTextAds()) {
                Analytics.logEvent(if (playedTwoSeconds) "AdPost_TextMain2S" else "AdPost_TextMain")
            } else Analytics.logEvent(if (playedTwoSeconds) "AdPost_VideoMain2S" else "AdPost_VideoMain")

            Analytics.logEvent(if (playedTwoSeconds) "AdPost_Main2S" else "AdPost_Main")
        }

        Analytics.logEvent(if (playedTwoSeconds) "Post_Main2S" else "Post_Main")

        if (playedTwoSeconds == false) {
            val viewInsightsButton = findViewInsightsButton()
            if (viewInsightsButton != null && viewInsightsButton.visibility == View.VISIBLE) {
                if (findViewInsightsButton()?.text == getString(R.string.ads_builder)) {
                    Analytics.logEvent("Post_CreateAdsShow")
                }
            }
        }

        val page = pageIndex
        if (currentPage == page) {
            if (currentPosition != position) {

            }
        }

        when (getFocusedPost()!!.placement) {
            "29" -> {
                // Entry 3 already logged the GoGlobal events above, so they are skipped here for
                // that entry.
                if (getFocusedPost()!!.entry != 3) {
                    Analytics.logEvent(if (playedTwoSeconds) "Post_GoGlobalMain2S" else "Post_GoGlobalMain")
                }
            }
            "16" -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_ExploreMain2S" else "Post_ExploreMain")
            }
            "13" -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_TrendingMain2S" else "Post_TrendingMain")
            }
            "10" -> {
                Analytics.logEvent(if (playedTwoSeconds) "Post_NewsFeedMain2S" else "Post_NewsFeedMain")
            }
            "30" -> {
                if (getFocusedPost()!!.entry != 3) {
                    if (!playedTwoSeconds) {
                        Analytics.logEvent("Post_GoGlobal_BigBubbleMain")
                    }
                }
            }
        }
    }

    private fun trackAdEvents(playedTwoSeconds: Boolean) {
        if (getFocusedPost()!!.campaign.inCampaign()) {

            AppLogger.log(TAG, "loadFeedFirebaseAdEvents playedTwoSeconds: $playedTwoSeconds placement: ${getFocusedPost()!!.placement}")

            // "A" when the page is unchanged but the position moved, otherwise "R". For example,
            // page 0 going from position 2 to 3 gives "A", and any page change gives "R".
            val source = if (currentPage == pageIndex && currentPosition != position) "A" else "R"
            when (getFocusedPost()!!.placement) {
                "1", "4" -> {
                    // A missing "default_page" gives -1, which never equals a page index from 0
                    // up, so every page is then logged.
                    if (pageIndex != (arguments?.getInt("default_page", -1) ?: -1)) {
                        Analytics.logEvent(if (playedTwoSeconds) "HomeMap_AdIST${source}_Main2S" else "HomeMap_AdIST${source}_Main")
                    } else Unit
                }
                "10" -> {
                    Analytics.logEvent(if (playedTwoSeconds) "NewsFeed_FollowingAd_IST${source}Main2S" else "NewsFeed_FollowingAd_IST${source}Main")
                }
                "7" -> {
                    if (getFocusedPost()!!.cmpStatus == 2) {
                        Analytics.logEvent(if (playedTwoSeconds) "NewsFeed_StoriesAd_IST${source}Main2S" else "NewsFeed_StoriesAd_IST${source}Main")
                    }
                }
                "19" -> {
                    Analytics.logEvent(if (playedTwoSeconds) "Geoinfo_NearbyAd_IST${source}Main2S" else "Geoinfo_NearbyAd_IST${source}Main")
                }
                "16" -> {
                    if (getFocusedPost()!!.isFromDiscoverFilter()) Analytics.logEvent(if (playedTwoSeconds) "Explore_FilterAd_IST${source}Main2S" else "Explore_FilterAd_IST${source}Main")
                    else Analytics.logEvent(if (playedTwoSeconds) "Explore_Ad_IST${source}Main2S" else "Explore_Ad_IST${source}Main")
                }
                "13" -> {
                    Analytics.logEvent(if (playedTwoSeconds) "TrendingAd_IST${source}Main2S" else "TrendingAd_IST${source}Main")
                }
                "23" -> {
                    // No event for the position the page was opened at; a missing "position"
                    // argument gives -1, so every position is logged.
                    if (position != (arguments?.getInt("position", -1) ?: -1)) {
                        Analytics.logEvent(if (playedTwoSeconds) "OthersProfile_AdIST${source}_Main2S" else "OthersProfile_AdIST${source}_Main")
                    } else Unit
                }
            }
        }
    }

    /**
     * Runs the initial load only once per instance. Later calls just return the current post
     * count.
     */
    private fun loadPosts(): Int {
        if (!initialized) {

            if (arguments?.containsKey("feeds_provided") == true) {
                // The flag is removed so the same posts are not handed to onItemsLoaded as
                // preloaded a second time.
                arguments?.remove("feeds_provided")
                onItemsLoaded(posts)
                AppLogger.log(TAG, "- find preload ${posts.size} items for page $pageIndex")
                AppLogger.log(TAG, "  > ${posts.map { "\n${it.id}" }}")
                loadNextFeed()
            } else if (posts.isNotEmpty()) {
                refreshCurrentPost()
                AppLogger.log(TAG, "- find cached ${posts.size} items for page $pageIndex")
                AppLogger.log(TAG, "  > ${posts.map { "\n${it.id}" }}")
            } else {
                AppLogger.log(TAG, "- no initial items. waiting for query.")
                loadNextFeed()
            }

            // Set before forwardToLastReadFeed, so any call back into loadPosts from there skips
            // the initial load.
            initialized = true

            forwardToLastReadFeed()
        }
        return posts.size
    }

    private fun showAlert(message: String) {

        val callback: Animation.AnimationListener = object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                (findViewCached(R.id.alertTextView) as AppTextView?)?.visibility = View.GONE
            }
        }

        // The text stays fully visible for 3000 ms, then fades out over 333 ms, about 3.3 s in
        // all. fillAfter keeps it at alpha 0 until the listener hides it.
        val fadeOut: Animation = AlphaAnimation(1.0f, 0.0f)
        fadeOut.duration = 333
        fadeOut.startOffset = 3000
        fadeOut.interpolator = LinearInterpolator()
        fadeOut.fillAfter = true
        fadeOut.setAnimationListener(callback)

        (findViewCached(R.id.alertTextView) as AppTextView).text = message
        (findViewCached(R.id.alertTextView) as AppTextView).visibility = View.VISIBLE
        (findViewCached(R.id.alertTextView) as AppTextView).startAnimation(fadeOut)
    }

    companion object {
        @JvmField
        var impressionCount = 0

        val TAG: String = PostPage::class.java.simpleName

        /**
         * Shared by every PostPage instance, not set per page.
         */
        var isEnabled = false
    }
}
