package com.talrato.placey.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.support.rastermill.FrameSequenceImageView
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.talrato.app.function.Consumer
import com.talrato.app.util.CountDownTask
import com.talrato.app.util.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Instream
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.showroom.UserPostListPage
import com.talrato.placey.ui.profile.showroom.view.VideoItem
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.widget.shadow.AppShadowLayout
import com.talrato.placey.widget.styled.NotificationBoard
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.InstreamApi
import com.talrato.sdk.api.ProfileApi
import java.util.ArrayList

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {

    private var blocked = false

    // 0: not loaded, 1: loading, 2: loaded
    private var loadState: Int = 0

    private var followStatusChanged = false
    private var suggestedUsersShown = false
    private var translationShown = false
    private var contentLoaded = false
    private var pageResumed = false

    private var specialTrigger = false
    private var bigUpgradeShown = false

    private var currentPosition: Int = 0

    private var dialog: Dialog? = null
    private var contentView: View? = null

    private var userProfile = UserProfile()
    /**
     * user and profile are copies of the references in userProfile, so they must be reassigned
     * whenever userProfile is replaced.
     */
    private var user = userProfile.user
    private var profile = userProfile.profile

    private lateinit var prefs: UserPrefs

    private var stories = listOf<UserStory>()

    private var itemViews = listOf<BaseItemView<Post>>()
    private var hasMoreVideos = false
    private var sortOrder: String? = null
    private val initialPosition = 0
    private val limitPosition = 0
    @JvmField
    val posts = mutableListOf<Post>()
    @JvmField
    var geoInfos = mutableListOf<GeoInfo>()

    interface OnPostsLoadedListener {
        fun onPostsLoaded(posts: List<Post>)
    }

    private fun animateUpgradeCard(show: Boolean) {
        if (!show) {
            // When hiding, the end callback collapses the card to the small tips text only.
            // requestLayout then remeasures it after the visibility changes.
            AnimationUtils2.animateOut(findViewCached(R.id.upgradeAccountLayout), Consumer<Animation> { },
                    Consumer<Animation> {
                        (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.GONE
                        (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.GONE
                        (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.GONE
                        (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.GONE
                        (findViewCached(R.id.applyButton) as TextView).visibility = View.GONE
                        (findViewCached(R.id.textSmallTips) as TextView).visibility = View.VISIBLE
                        findViewCached(R.id.upgradeAccountLayout).requestLayout()
                    })
        }
        else {
            // When showing, the end callback restores the full card and hides the small tips.
            AnimationUtils2.animateIn(findViewCached(R.id.upgradeAccountLayout), Consumer<Animation> { },
                    Consumer<Animation> {
                        (findViewCached(R.id.upgradeClose) as ImageView).visibility = View.VISIBLE
                        (findViewCached(R.id.imageUpgradeAccount) as FrameSequenceImageView).visibility = View.VISIBLE
                        (findViewCached(R.id.textUpgradeToOfficial) as TextView).visibility = View.VISIBLE
                        (findViewCached(R.id.textUpgradeToOfficialContext) as TextView).visibility = View.VISIBLE
                        (findViewCached(R.id.applyButton) as TextView).visibility = View.VISIBLE
                        (findViewCached(R.id.textSmallTips) as TextView).visibility = View.GONE
                        findViewCached(R.id.upgradeAccountLayout).requestLayout()
                    })
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        if (user.isMe) {
            userProfile = UserConfig.getUserProfile()
            user = userProfile.user
            profile = userProfile.profile
            userProfile.relation

            Analytics.logEvent(if (user.isBiz) "BP_Main" else "Profile_Main")
            setScreenName(if (user.isBiz) "BP_View" else "ProfileView_Own")

            sortOrder = "time"
            val progressBar = (findViewCached(R.id.progressBar) as ProgressBar)
            progressBar.visibility = View.VISIBLE
            // The own profile comes from UserConfig with no request to wait on, so setup runs
            // after a short 50 ms delay while the progress bar is shown.
            postDelayedAction({
                (findViewCached(R.id.progressBar) as ProgressBar).visibility = View.GONE
                runSetupViews(this)
            }, 50L)
        }
        else {
            // Setup waits for two counts: one from the upload task below and one handed to
            // loadUserVideosByUid, so the views are built only after both finish.
            val interests = CountDownTask(2)
            interests.addObserver {
                (findViewCached(R.id.progressBar) as ProgressBar).visibility = View.GONE
                runSetupViews(this)
            }

            // the profile itself still has to be fetched when its id is missing
            val upload = CountDownTask(if (userProfile.user.id.isEmpty()) 2 else 1)
            upload.addObserver { interests.countDown() }

            (findViewCached(R.id.uploadTipLayout) as AppShadowLayout).visibility = View.GONE
            (findViewCached(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE

            ProfileApi.getRelation(user.uid).then(object : ApiCallback<UserRelation>() {
                override fun onCompleted(userRelation: UserRelation) {
                    setBlockState(userRelation.usrBlock == 1)
                    upload.countDown()
                }

                // On error the upload task is never counted down, so runSetupViews is not reached
                // from here; the dialog's action closes the page. With no context attached, no
                // dialog is shown.
                override fun onError(e: ResponseException) {
                    super.onError(e)
                    // if any error occurs here, close current page.
                    val ctx = context ?: return
                    showPopup(LoginDialogs.createErrorDialog(ctx) {
                        onBackPressed()
                    })
                }
            })
            if (userProfile.user.id.isEmpty()) {
                DeviceManager.getUserProfile(user.uid).then(object : ApiCallback<UserProfile>() {
                    override fun onCompleted(userProfile: UserProfile) {
                        setUserProfile(userProfile)
                        upload.countDown()
                    }
                })
            }
            loadUserVideosByUid("interests", interests)
        }
    }

    override fun onBackPressed(): Boolean {
        val backPressed = super.onBackPressed()
        System.gc()
        return backPressed
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        // The ads hint is only reset when the content view is on screen.
        if (contentView != null && contentView!!.isShown) {
            updateCreateAdsHint(false, false)
        }
        val uploadTipBoard = findViewCached(R.id.uploadTip) as NotificationBoard?
        if (uploadTipBoard != null && uploadTipBoard.isShowing) uploadTipBoard.hide()
        val completeBubble = findViewCached(R.id.viewCompleteAccountDetail) as FrameLayout?
        if (completeBubble != null) {
            if (completeBubble.isShown) updateCompleteAccountBubble(false)
        }
        setVisibleState(true)
    }

    private fun findVideoItem(any: Any?): VideoItem? {
        var item: VideoItem? = null
        val pager = findViewCached(R.id.viewpager) as ViewPager
        val position = pager.currentItem
        // Returns null when there is no tab at the pager position, the argument is not a Post, or
        // no holder is bound to it. The cast assumes the current tab is a VideosItemView.
        if (itemViews.isNotEmpty() && position < itemViews.size) {
            val view = itemViews[position] as VideosItemView
            if (any is Post) {
                val adapter = view.adapter
                val holder = adapter?.findHolderByItem(any)
                val theView = if (adapter == null || holder == null) null else holder.itemView
                item = if (theView is VideoItem) theView else null
            }
        }
        return item
    }

    fun getLimitPosition(): Int {
        return limitPosition
    }

    fun getInitialPosition(): Int {
        return initialPosition
    }

    fun getInstreamsFromServer(position: Int, size: Int) {
        Logger.info(TAG, "getInstreamsFromServer position:$position size:$size")
        // Only other users' profiles fetch instreams, and a size of 0 skips the request.
        if (!user.isMe && size > 0) {
            val list = ArrayList<String>()
            var index = position
            val count = posts.size
            // Takes at most 10 post ids starting at position, clamped to the list end; with 30
            // posts and position 25 it sends ids 25 to 29.
            val end = Math.min(position + 10, count)
            while (index < end) list.add(posts[index++].id)
            InstreamApi.getInstreams(14, size, list, null).then(object : ApiCallback<List<Instream>>() {
                override fun onCompleted(instreams: List<Instream>) {
                    // Instreams are written back in order, one per post, starting at position, and
                    // stop at the end of posts.
                    var target = position
                    for (instream in instreams) {
                        if (target >= posts.size) return
                        posts[target++].instream = instream
                    }
                }
            })
        }
    }

    fun refreshRecycler() {
        // Throws if no grid recycler view is available. More videos are loaded only while
        // hasMoreVideos is set.
        val rv = getCurrentGridRecyclerView()!!
        RecyclerViewKit.scrollToTop(rv, true)
        if (hasMoreVideos) loadUserVideos(false, sortOrder)
    }

    fun openPostAt(position: Int) {
        currentPosition = position
        val list = posts
        if (list.isNotEmpty() && position in 0..list.size - 1) {
            val source = list
            // Requests up to 6 instreams from the opened post onward; with 20 posts, position 17
            // gives 3 and position 2 gives 6.
            val size = Math.min(list.size - position, 6)
            getInstreamsFromServer(position, size)

            if (source == posts) {
                if (user.isMe) Analytics.logEvent(if (user.isBiz) "BP_AllVideoClick" else "Profile_AllVideoClick")
                else Analytics.logEvent(if (user.isBiz) "OBP_AllVideoClick" else "OthersProfile_AllVideoClick")
            }
            val entryPoint = if (user.isMe) 5 else 6
            val placement = "23"
            // Every loaded post gets the entry point and placement, not only the one opened, so
            // the post page reports the same source for all of them.
            for (post: Post in list) {
                post.entry = entryPoint
                post.placement = placement
            }
            val bundle = Bundle()
            bundle.putSerializable("profile_user_source", user)

            // The post page gets its own list, so later adds or removes on posts do not change its
            // list; the Post objects are shared.
            val postList = ArrayList<Post>()
            postList.addAll(list)
            val post = postList[position]
            openPostPage(post, postList, position, "profile_all_videos", bundle, null, null, false)
            bindPresenterCallback()

            startPostPage(bundle)
            // Set after startPostPage, because the page must already exist; the !! throws if it
            // does not.
            getPostPage()!!.feedSource = Pagination.create(30)

            val event1 = if (user.isMe) {
                if (user.isBiz) "Post_BPMain_PerTime" else "Post_ProfileMain_PerTime"
            } else {
                if (user.isBiz) "Post_OBPMain_PerTime" else "Post_OthersProfileMain_PerTime"
            }
            Analytics.logEvent(event1)

            val event2 = if (user.isMe) {
                if (user.isBiz) "Post_BP_View" else "Post_Profile_View"
            } else {
                if (user.isBiz) "Post_OBP_View" else "Post_OthersProfile_View"
            }
            Analytics.logPageView(activity, event2)
        }
    }

    fun getUser(): User {
        return user
    }

    fun isBlocked(): Boolean {
        return blocked
    }

    companion object {
        private val TAG: String = ProfilePageNew::class.java.simpleName
    }

    fun isHeadshotUploading(): Boolean {
        val view = findViewCached(R.id.headshotUploadingView)
        return view.isShown
    }

    private fun triggerBigUpgradeCard() {
        Logger.debug(TAG, "triggerBigUpgradeCard specialTrigger= $specialTrigger")
        if (!user.isBiz && specialTrigger) {
            bigUpgradeShown = true
            val event = "Profile_BigUpgradeLevel${prefs.getBigUpgradeLevel()}_SShow"
            Analytics.logEvent(event)

            // The card is expanded only when it is hidden or collapsed to the small tips. If it is
            // already expanded, only the flag is cleared.
            if (findViewCached(R.id.upgradeAccountLayout).visibility == View.GONE || (findViewCached(R.id.textSmallTips) as TextView).visibility == View.VISIBLE) {
                runWhenAdded {
                    callUpdateUpgradeHeader(this)
                }
            }
            else {
                runWhenAdded { }
                specialTrigger = false
                return
            }
        }
        // specialTrigger is cleared on every path, so one trigger shows the card at most once.
        specialTrigger = false
    }

    private fun removeGeoInfo(id: String) {
        if (!TextUtils.isEmpty(id)) {
            // The own profile leaves geoInfos unchanged.
            if (this.user.isMe) {
                return
            }
            val iterator = geoInfos.iterator()
            while (iterator.hasNext()) {
                val geoInfo = iterator.next()
                // refreshGeoList runs once for each removed match.
                if (geoInfo.place.id == id) {
                    iterator.remove()
                    refreshGeoList()
                }
            }
        }
    }

    private fun setUserProfile(newProfile: UserProfile) {
        userProfile = newProfile
        this.user = userProfile.user
        profile = userProfile.profile
        // Only the own profile is written back to UserConfig and saved.
        if (this.user.isMe) {
            UserConfig.setUserProfile(userProfile)
            UserConfig.save()
        }
    }

    private fun userBlock(user: User, blocked: Boolean) {
        this.blocked = blocked
        // The page is rebuilt only once the fragment is added, using the blocked state set just
        // above.
        runWhenAdded() {
            reloadPage(this)
            reloadContent(this)
            callShowVideosItem(this)
            updateLoadingState(this, false)
        }
    }

    private fun updateFollowStatus(user: User) {
        followStatusChanged = true
        if (this.user.isMe) {
            refreshGeoList()
        }
        else if (this.user == user) {
            // The first follow change on another user's profile with a non-zero status shows
            // suggested users. Later changes, or a status of 0, reload the user data instead.
            if (user.followStatus == 0 || suggestedUsersShown) {
                queryUserData(true)
            }
            else {
                setSuggestedUsersDisplay(true)
                suggestedUsersShown = true
            }
            // Keeps the owner of each loaded post in step with the new follow status.
            for (post: Post in posts) post.owner.followStatus = user.followStatus
        }
        else {
            for (story: UserStory in stories) {
                // Only stories of this user whose status actually differs are updated. The
                // suggestions are rebuilt once for each such story.
                if (story.user == user && !(story.user != null && story.user!!.followStatus == user.followStatus)) {
                    if (story.user != null) story.user!!.followStatus = user.followStatus
                    setupSuggestUsers()
                }
            }
        }
    }

    private fun getFollowButtonColor(): Int {
        val text = (findViewCached(R.id.followText) as TextView).text.toString()
        // Uses the primary color unless the label reads following or requested.
        return if (text != getString(R.string.following) && text != getString(R.string.requested)) R.color.primary_p1 else R.color.label_l2
    }

    private fun onVideosClicked() {
        if (user.isMe) {
            Analytics.logEvent(if (user.isBiz) "BP_Videos" else "Profile_VideoClick")
        }
        else {
            Analytics.logEvent(if (user.isBiz) "OBP_Videos_Click" else "OthersProfile_VideoClick")
        }
        openVideosTab()
    }

    /**
     * 0 starts a translation, 1 ignores taps while loading, and 2 switches between the translated
     * and original text. The view's tag must hold the original text as a String.
     */
    private fun toggleLoad(textView: TextView) {
        if (loadState == 0) {
            loadState = 1
            textView.setText(R.string.loading)
            val text = textView.tag as String
            ApiErrorReporter.translate(text).then(object : ApiCallback<String>() {
                override fun onCompleted(source: String) {
                    setTranslatedAbout(this@ProfilePageNew, source)
                    setRefreshing(this@ProfilePageNew, true)
                    setTranslationState(this@ProfilePageNew, 2)
                    // The reload is posted to the view's queue so it runs after this callback
                    // returns.
                    textView.post {
                        reloadPage(this@ProfilePageNew)
                        reloadContent(this@ProfilePageNew)
                    }
                }
            })
        }
        else if (loadState == 2) {
            translationShown = !translationShown
            textView.post {
                reloadPage(this@ProfilePageNew)
                reloadContent(this@ProfilePageNew)
            }
        }
    }

    private fun openPostList(position: Int) {
        UserPostListPage.show(this, position, userProfile)
    }
}
