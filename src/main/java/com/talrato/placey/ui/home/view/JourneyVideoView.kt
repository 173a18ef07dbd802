/*
 * Shows a user's posts as a horizontal card list laid over a map page, plays the video of the card
 * that fills most of the screen width, and moves the map camera to that card's place. The
 * companion `show` builds the view and attaches it to the host fragment's root. `dispatchCreate`
 * then parses the posts and registers the receiver, and `onViewReady` builds the card list
 * (`prepareFeed`) before wiring the RecyclerView (`setupView`). `focusedIndex` and `focusedHolder`
 * track the playing card and are shared by the scroll, click and close paths. Every close goes
 * through a companion function that broadcasts "close_journey", removes the view and clears
 * `instance`.
 */
package com.talrato.placey.ui.home.view

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrato.app.util.json.JSONs
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.home.adapter.JourneyAdapter
import com.talrato.placey.ui.home.adapter.JourneyAdapter.JourneyViewHolder
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.search.SearchMapPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.PostApi
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition

import kotlinx.android.synthetic.main.journey_user_view.view.*

import org.json.JSONObject
import org.parceler.Parcels

class JourneyVideoView(var fragment: LayerFragment) : ViewFragment(fragment.requireContext()) {
    /**
     * Handles the three actions registered in dispatchCreate: it refreshes follow state for this
     * journey's owner, replaces an edited focused post, and only raises needToCloseJourney for
     * moved, deleted or blocked content instead of closing here.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.FollowStatusChanged" -> {
                    val userData = Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))
                    // Only events about this journey's owner count, and never when the owner is
                    // the current user.
                    if (userData.id == user.id && !user.isMe) {
                        user = userData
                        postActionWhenAttached {
                            val icon = if (user.isFollowing) R.drawable.ic_following_people_s else R.drawable.ic_add_people_s
                            // Slot 2 of the action bar shows the follow icon, which is switched to
                            // match the new follow state.
                            action_bar.setImageButton(2, true, icon)

                            // Every card, placeholders included, gets the new User object so the
                            // adapter redraws follow state on all of them.
                            posts.forEach {
                                it.owner = user
                            }
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
                "ev.FeedUpdated" -> {
                    val post = Parcels.unwrap<Post>(intent.getParcelableExtra<Parcelable>("data"))
                    val postFrom = Parcels.unwrap<Post>(intent.getParcelableExtra<Parcelable>("origin"))
                    when (intent.getStringExtra("action")) {
                        "modify" -> {
                            // Only the focused card is compared, so an edit to any other card is
                            // not applied; the -1 guard covers the time while no card is focused.
                            if (focusedIndex != -1 && post.id == posts[focusedIndex].id) {
                                posts[focusedIndex] = post
                                adapter?.notifyItemChanged(focusedIndex)
                            }
                            // A post whose location changed no longer fits this journey's place
                            // order, so the view is flagged for closing.
                            if (postFrom.geo != post.geo) {
                                needToCloseJourney = true
                            }
                        }
                        "delete" -> {
                            needToCloseJourney = true
                        }
                    }
                }
                "ev.UserBlock" -> {
                    needToCloseJourney = true
                }
            }
        }
    }

    /**
     * The lateinit fields are set by `show` before the view is added; `dispatchCreate` reads
     * `jsonObject`, so it must be set before that runs.
     */
    lateinit var metrics: DisplayMetrics
    lateinit var user: User
    lateinit var jsonObject: JSONObject

    /**
     * Parsed from the JSON array "p"; `posts` is this list plus up to two placeholder cards and is
     * the list the adapter shows.
     */
    private var fetchedPosts: List<Post> = ArrayList()
    private var posts = mutableListOf<Post>()
    private var adapter: JourneyAdapter? = null

    /**
     * `leftMore` and `rightMore` are 1 when more posts exist on that side. `currentPosition` is
     * the starting index into `posts`.
     */
    private var leftMore = 0
    private var rightMore = 0
    private var currentPosition = 0
    /**
     * -1 means no card is focused; index reads in the click and receiver paths check for it.
     */
    private var focusedIndex = -1
    private var focusedHolder: JourneyViewHolder? = null
    lateinit var originalPosition: CameraPosition
    private lateinit var closePost: Post
    var needToCloseJourney = false
    /**
     * 2 when opened from SearchMapPage and 1 otherwise; it is sent back with every "close_journey"
     * broadcast.
     */
    var openFrom = 0
    /**
     * Written only by the touch listener in setupView and read to decide whether a settled scroll
     * counts as a swipe.
     */
    var mLastTouchTime = 0L
        private set

    override val layoutResource: Int
        get() = R.layout.journey_user_view

    /**
     * With no posts there is nothing to show, so the view closes at once and the camera is
     * restored.
     */
    override fun onViewReady(view: View) {
        super.onViewReady(view)
        if (fetchedPosts.isEmpty()) {
            closeAndRestoreMap()
            return
        }

        // Replaces the user given to `show` with the owner of the first parsed post; the same
        // array already parsed as non-empty makes index 0 safe.
        user = JSONs.toList<JSONObject, Post>(jsonObject.getJSONArray("p")) { Post.parse(it) }[0].owner

        /* headshot and poi view */
        imgHeadShot.visibility = View.INVISIBLE
        poiView.visibility = View.INVISIBLE
        UserUtils.loadHeadshot(context!!, user, imgHeadShot)
        poiColorIcon?.imageTintList = ColorStateList.valueOf(0xFF6A9EFF.toInt())

        /* click listeners */
        imgHeadShot.setOnClickListener {
            Analytics.logEvent("HomeMap_ProfileJourney_ProfileClick")
            ProfilePageNew.openUser(parentFragment!!, user)
        }

        poiView.setOnClickListener {
            Analytics.logEvent("HomeMap_ProfileJourney_LocationClick")
            if (focusedIndex == -1) return@setOnClickListener
            // `closePost` must be set before closeWithFeed, because closeWithFeedData later reads
            // it from this view.
            closePost = posts[focusedIndex]
            closeWithFeed()
        }
        viewJourney.setOnClickListener {
            if (focusedIndex == -1) return@setOnClickListener
            closePost = posts[focusedIndex]
            closeWithFeed()
        }

        prepareFeed()
        setupView()
    }

    override fun dispatchCreate() {
        super.dispatchCreate()
        // The posts are parsed here, after the receiver is registered; `dispatchDestroy`
        // unregisters the same receiver.
        registerReceiver(broadcastReceiver, "ev.FeedUpdated", "ev.UserBlock", "ev.FollowStatusChanged")
        fetchedPosts = JSONs.toList<JSONObject, Post>(jsonObject.getJSONArray("p")) { Post.parse(it) }
    }

    override fun dispatchDestroy() {
        super.dispatchDestroy()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Starts the slide-out and, 300 ms later, closes through the companion and passes `closePost`;
     * the delay runs on its own clock, apart from the animation's end callback.
     */
    private fun closeWithFeed() {
        ViewAnimations.fadeOutSlideDown(recyclerView, object : Animator.AnimatorListener {

            override fun onAnimationEnd(animator: Animator?) {
                recyclerView.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animator: Animator?) {

            }

            override fun onAnimationRepeat(animator: Animator?) {

            }

            override fun onAnimationStart(animator: Animator?) {

            }

        })
        postDelayed({
            closeWithFeedData(fragment)
        }, 300)
    }

    /**
     * Builds `posts` from the fetched posts. Example: 5 fetched, current_position 2, left_more 1,
     * right_more 1, another user's journey. A placeholder goes in at 0, so currentPosition and
     * focusedIndex become 3. The 5 posts follow, so the size is 6. Then 3 != 5, so a placeholder
     * is appended and the size becomes 7. For the current user no placeholders are added.
     */
    private fun prepareFeed() {
        this.leftMore = jsonObject.optInt("left_more")
        this.rightMore = jsonObject.optInt("right_more")
        this.currentPosition = jsonObject.optInt("current_position")
        this.focusedIndex = this.currentPosition

        if (fetchedPosts.isEmpty()) {
            closeAndRestoreMap()
            return
        }

        // Only real posts get entry 2; the placeholders built below keep their default.
        fetchedPosts.forEach { it.entry = 2 }

        // Placeholder cards (id "-1") mark that more posts exist beyond the loaded ones
        if (this.leftMore == 1 && this.currentPosition != 0) {
            if (!user.isMe) {
                val p = fetchedPosts[0]
                // The placeholder borrows the nearest real post's geo so the camera and label
                // still have a place when it is focused.
                this.posts.add(0, Post(id = "-1", owner = user, geo = p.geo))
                this.currentPosition++
                this.focusedIndex = this.currentPosition
            }
        }
        this.posts.addAll(fetchedPosts)

        // This check uses the size after any left insert and the addAll, so it tests whether the
        // focused card is last in the final list.
        if (this.rightMore == 1 && this.currentPosition != this.posts.size - 1) {
            if (!user.isMe) {
                val p = fetchedPosts[fetchedPosts.size - 1]
                this.posts.add(Post(id = "-1", owner = user, geo = p.geo))
            }
        }
    }

    /**
     * Everything runs once attached: it creates the adapter, adds the scroll and touch listeners,
     * jumps to the start card, shows the label, animates in, moves the camera and then picks the
     * focused card.
     */
    private fun setupView() {
        if (this.posts.isEmpty()) {
            return
        }

        postActionWhenAttached {
            imgHeadShot.visibility = View.VISIBLE

            adapter = JourneyAdapter(this@JourneyVideoView, posts, metrics)
            recyclerView.run {
                adapter = this@JourneyVideoView.adapter
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(rv, newState)
                        when (newState) {
                            RecyclerView.SCROLL_STATE_IDLE -> {
                                // A settle within 500 ms of the recorded touch time is logged as a
                                // card swipe.
                                if (System.currentTimeMillis() - mLastTouchTime < 500) {
                                    Analytics.logEvent("HomeMap_ProfileJourney_CardSwipe")
                                }

                                // The label and camera below use focusedIndex, so focus must be
                                // recomputed first.
                                updateFocusedPage()
                                locationTextView.text = posts[focusedIndex].geo.place.name
                                // Id "-1" marks a placeholder card added by prepareFeed.
                                if (posts[focusedIndex].id == "-1") {
                                    Analytics.logEvent("HomeMap_ProfileJourney_FollowMain")
                                }
                                postActionWhenAttached {
                                    (parentFragment as BaseMapPage).moveCamera(CameraUpdateFactory.newLatLngZoom(posts[focusedIndex].geo.position, 14.5f))
                                }
                            }
                            RecyclerView.SCROLL_STATE_DRAGGING -> {
                                // Once dragging starts, the playing card is released as soon as
                                // half of it or more has left the screen.
                                releaseOffscreenHolder()
                            }
                        }
                    }
                })

                setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                        // The timestamp is refreshed only when the stored value is a multiple of
                        // 3; otherwise it moves up by one. Example: 1000 -> 1001 -> 1002, and the
                        // next touch stores the clock again. Returning false leaves the touch to
                        // the RecyclerView for scrolling.
                        if (mLastTouchTime % 3 == 0L) {
                            mLastTouchTime = System.currentTimeMillis()
                        } else {
                            mLastTouchTime++
                        }
                        return false
                    }
                })

                // Starts on the card chosen by prepareFeed, which has already been shifted past
                // any left placeholder.
                scrollToPosition(this@JourneyVideoView.currentPosition)
            }
            locationTextView.text = posts[currentPosition].geo.place.name
            ViewAnimations.zoomFadeIn(recyclerView, object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    poiView.visibility = View.VISIBLE
                    ViewAnimations.fadeIn(poiView)
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationStart(animation: Animation?) {

                }
            })
            (parentFragment as BaseMapPage).moveCamera(CameraUpdateFactory.newLatLngZoom(posts[focusedIndex].geo.position, 14.5f))

            // Deferred until after layout so that view holders exist for updateFocusedPage to
            // find.
            post {
                updateFocusedPage()
            }
        }
    }

    /**
     * Runs on every `show`, even for a reused view; a null JSON keeps the earlier one.
     */
    private fun assignData(fragment: LayerFragment, user: User, jsonObject: JSONObject?) {
        this.user = user
        if (jsonObject != null) {
            this.jsonObject = jsonObject
        }
        this.parentFragment = fragment
    }

    /**
     * A card gains focus when its visible width is more than half the screen width. Example:
     * screen 1080, mid 540; if the first visible card shows 300 px, the next card (offset 1) is
     * checked once. A newly focused card plays, and the old card and both neighbours stop.
     */
    fun updateFocusedPage(offset: Int = 0) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition() + offset
        val holder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition) as JourneyViewHolder?
        if (holder != null) {

            val position = Rect()
            holder.itemView.getGlobalVisibleRect(position)

            val screenMidX = DisplayUtils.getScreenWidth() / 2
            val covered = position.right - position.left

            if (covered > screenMidX) {
                if (holder != focusedHolder) {
                    focusedHolder?.stopVideo()

                    focusedHolder = holder
                    focusedHolder?.playVideo()
                    focusedIndex = firstVisibleItemPosition

                    // Bounds checks keep neighbour lookups inside the list; a neighbour that is
                    // not laid out yields null and is skipped.
                    if (firstVisibleItemPosition + 1 < posts.size) {
                        (recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition + 1) as JourneyViewHolder?)?.stopVideo()
                    }
                    if (firstVisibleItemPosition - 1 >= 0) {
                        (recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition - 1) as JourneyViewHolder?)?.stopVideo()
                    }
                }
            } else if (offset == 0) {
                updateFocusedPage(offset + 1)
            }
        }
    }

    /**
     * Applies a new owner to every card, placeholders included, and redraws the whole list.
     */
    fun updateOwner(owner: User) {
        this.user = owner
        this.posts.forEach {
            it.owner = user
        }
        adapter?.notifyDataSetChanged()
    }

    // Release the holder which has reached offscreen
    fun releaseOffscreenHolder() {
        // Nothing to release while no card is focused.
        if (focusedIndex == -1) {
            return
        }

        val holder = focusedHolder
        if (holder != null) {
            val position = Rect()
            holder.itemView.getGlobalVisibleRect(position)

            val screenMidX = DisplayUtils.getScreenWidth() / 2
            val covered = position.right - position.left

            // Uses the same half-screen rule as updateFocusedPage; clearing focusedIndex here
            // makes the click handlers ignore taps until a card gains focus again.
            if (covered <= screenMidX) {
                focusedHolder?.stopVideo()
                focusedHolder = null
                focusedIndex = -1
            }
        }
    }

    // Manually play or stop the video on the current focused holder
    fun setCurrentHolderActive(active: Boolean) {
        val holder = focusedHolder
        if (holder != null) {
            val position = Rect()
            holder.itemView.getGlobalVisibleRect(position)

            val screenMidX = DisplayUtils.getScreenWidth() / 2
            val covered = position.right - position.left

            if (!active) {
                focusedHolder?.stopVideo()
            } else {
                focusedHolder?.playVideo()
            }
        }
    }

    /**
     * Same slide-out and 300 ms delay as closeWithFeed, but it closes with the saved camera
     * position. It always returns true, before the close actually happens.
     */
    fun closeAndRestoreMap(): Boolean {
        ViewAnimations.fadeOutSlideDown(recyclerView, object : Animator.AnimatorListener {

            override fun onAnimationEnd(animator: Animator?) {
                recyclerView.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animator: Animator?) {

            }

            override fun onAnimationRepeat(animator: Animator?) {

            }

            override fun onAnimationStart(animator: Animator?) {

            }

        })
        postDelayed({
            closeWithOriginalPosition(fragment)
        }, 300)

        Analytics.trackScreen(activity, "HomeMapView")
        return true
    }

    /**
     * Fetches the latest copy of the card's post and then opens it in the post presenter with
     * view_source "journey".
     */
    fun openVideo(position: Int) {
        val post = posts[position]

        Analytics.logEvent("HomeMap_ProfileJourney_CardClick")

        LoadingIndicator.show(context)
        PostApi.getPost(post.id, post.cmpId).then(object : ApiCallback<Post>() {

            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.hide()
                // Only a not-found error shows the dialog; closing that dialog also closes the
                // journey. Other errors only hide the spinner.
                if (PostUtils.isPostNotFound(e)) {
                    val dialog = DialogBuilder.create(context)
                        .addOkButton()
                        .dismissOnClick()
                    dialog.setMessage(R.string.feed_not_found)
                        .setOnDismissListener(DialogInterface.OnDismissListener {
                            closeAndRestoreMap()
                        })

                    showDialog(dialog)
                }
            }

            override fun onCompleted(result: Post) {
                LoadingIndicator.hide()
                postActionWhenAttached {
                    val presenter = PostCubePresenters.openJourneyFeeds(fragment, post, user)
                    presenter.arguments?.putString("view_source", "journey")
                    PostCubePresenters.open(fragment, presenter, emptyList(), null)
                }
            }
        })
    }

    /**
     * `instance` points at the view currently attached and is cleared by every close function.
     */
    companion object Launcher {
        val className: String = JourneyVideoView::class.java.simpleName

        @JvmStatic
        var instance: JourneyVideoView? = null

        fun findView(host: LayerFragment): JourneyVideoView? {
            // A host that is not added returns null, so the close functions below do nothing for
            // it.
            return if (host.isAdded) host.findViewOnRoot(R.id.journey_user_view) as JourneyVideoView? else null
        }

        /**
         * Reuses a view already on the root. In that case only `assignData` runs, so `metrics`,
         * `originalPosition` and `openFrom` keep their first values.
         */
        fun show(fragment: LayerFragment, user: User, jsonObject: JSONObject, originalPosition: CameraPosition, metrics: DisplayMetrics) {
            var view = fragment.findViewOnRoot(R.id.journey_user_view) as JourneyVideoView?
            if (view == null) {
                view = JourneyVideoView(fragment)
                view.id = R.id.journey_user_view
                view.user = user
                view.metrics = metrics
                view.jsonObject = jsonObject
                view.originalPosition = originalPosition
                if (fragment is SearchMapPage) {
                    view.openFrom = 2
                } else {
                    view.openFrom = 1
                }

                // Added full screen over the host's root, so the journey sits on top of the map.
                fragment.rootView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                instance = view
            }
            view.assignData(fragment, user, jsonObject)
        }

        // Normal close journey without returning original camera position
        fun closeJourney(fragment: LayerFragment) {
            val view = findView(fragment)
            if (view != null) {
                val context = fragment.context
                // Only `openFrom` is sent, so listeners leave the camera where it is.
                val intent = Intent("close_journey").putExtra("openFrom", view.openFrom)
                LocalBroadcast.send(context, intent)
                instance = null

                fragment.rootView.removeView(view)
            }
        }

        // Closes the journey and restores the map to its original camera position
        fun closeWithOriginalPosition(fragment: LayerFragment): Boolean {
            val view = findView(fragment)
            if (view != null) {
                val context = fragment.context
                // Carries the camera position saved by `show`. It returns false when no view is
                // attached.
                val intent = Intent("close_journey").putExtra("originalPosition", view.originalPosition).putExtra("openFrom", view.openFrom)
                LocalBroadcast.send(context, intent)
                fragment.rootView.removeView(view)
                instance = null
                return true
            }
            return false
        }

        // Closes the journey and passes the selected post along
        fun closeWithFeedData(fragment: LayerFragment) {
            val view = findView(fragment)
            if (view != null) {
                val context = fragment.context
                // Wraps `closePost`, which must have been set by a click handler before this runs.
                val intent = Intent("close_journey").putExtra("closeFeed", Parcels.wrap(view.closePost)).putExtra("openFrom", view.openFrom)
                LocalBroadcast.send(context, intent)
                instance = null
                fragment.rootView.removeView(view)
            }
        }
    }
}
