/*
 * Feeds a list of Post objects into a pager of journey cards. Each card is bound by an inner view
 * holder and shows one of two layouts: a profile card with a follow button when the post id is
 * "-1", or a video card otherwise. The host JourneyVideoView supplies the fragment used for login
 * checks, follow actions and profile navigation, and it receives card taps and owner updates. On a
 * video card, playVideo sets the source once per cover path and loops it muted, and stopVideo
 * halts it, shows the thumbnail again and sends a view log.
 */
package com.talrato.placey.ui.home.adapter

import android.graphics.Color
import android.text.Html
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.home.view.JourneyVideoView
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.ClippableRelativeLayout
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.RecyclerViewPager.PagerAdapter
import com.talrato.placey.widget.RecyclerViewPager.PagerViewHolder
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.sdk.api.EventApi2

/**
 * Pager adapter for journey cards.
 * Note that the view fragment must be a JourneyVideoView before any PagerViewHolder is created.
 */
class JourneyAdapter(viewFragment: ViewFragment, posts: MutableList<Post>, metrics: DisplayMetrics) :
    PagerAdapter<Post, PagerViewHolder>(viewFragment, posts, metrics) {
    private var posts: List<Post>
    /**
     * Set only when the view fragment is a JourneyVideoView; otherwise the first read in
     * onCreateViewHolder throws UninitializedPropertyAccessException.
     */
    private lateinit var videoView: JourneyVideoView

    init {
        this.posts = posts
        if (viewFragment is JourneyVideoView) {
            videoView = viewFragment
        }
    }

    /**
     * Every holder here is cast to JourneyViewHolder, which is safe because onCreateViewHolder
     * creates only that type.
     */
    override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val post = posts[position]
        val journeyViewHolder = holder as JourneyViewHolder
        journeyViewHolder.bindFeed(position, post)
        journeyViewHolder.itemView.setOnClickListener {
            // A post with id "-1" is the profile card, so a tap on it opens no video.
            if (post.id != "-1") {
                videoView.openVideo(position)
            }
        }
        applyPageTransform(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
        // Each holder keeps the host view and this adapter, so its follow and profile actions can
        // reach the host's fragment.
        return JourneyViewHolder(videoView, this, inflateView(parent, R.layout.page_journey_item))
    }

    class JourneyViewHolder(
        val journeyVideoView: JourneyVideoView,
        val adapter: JourneyAdapter,
        view: View
    ) : PagerViewHolder(view) {
        /**
         * These three views are cached by bindFeed and stay null until the first bind, so calling
         * stopVideo before bindFeed throws at the !! dereferences.
         */
        private var descriptionText: TextView? = null
        private var thumbnail: ImageView? = null
        private var feedVideo: ScaleTypeVideoView? = null

        var post: Post? = null
            private set
        /**
         * Holds the last playback position reported by the video listener, and it is passed to
         * logPreview as the card position.
         */
        var cardPosition = 0
        /**
         * Guards playVideo so that repeated calls do not reinstall the listener or restart the
         * source while playback is already requested.
         */
        private var isPlaybackRequested = false

        fun stopVideo() {
            // Clearing the flag first lets a later playVideo call start playback again.
            isPlaybackRequested = false
            feedVideo!!.stopPlayback()
            thumbnail!!.visibility = View.VISIBLE

            // Profile cards play nothing, so they send no view log.
            if (post?.id != "-1") {
                logPreview(post!!, feedVideo?.currentPosition, feedVideo?.duration, cardPosition)
            }
        }

        fun playVideo() {
            // Returns early when playback is already requested or when this is the profile card.
            if (isPlaybackRequested || post?.id == "-1") return

            // Playback is skipped when this preference is not set and Wi-Fi is not connected.
            if (!UserPrefs.getInstance(context).isMobileDataAllowed && !NetworkUtils.isWifiConnected(context)) {
                return
            }

            // The flag is set only after the network check passes, so a skipped attempt can be
            // retried later.
            isPlaybackRequested = true

            feedVideo?.let {
                it.setListener(object : ScaleTypeVideoView.VideoListener {
                    override fun onPrepared() {
                        it.findViewById<ImageView>(R.id.thumbnail)?.visibility = View.VISIBLE
                    }

                    override fun onPositionChanged(position: Int) {
                        this@JourneyViewHolder.cardPosition = position
                    }

                    // Keeps the thumbnail over the video for 500 ms before hiding it.
                    override fun hideThumbnailDelayed() {
                        itemView.findViewById<ImageView>(R.id.thumbnail)?.postDelayed({
                            itemView.findViewById<ImageView>(R.id.thumbnail)?.visibility = View.GONE
                        }, 500)
                    }
                })
                it.setMute(true)

                // only set data source if not already
                if (it.tag?.toString() != FeedUtils.getVideoCoverPath(
                        post!!.displayResources
                    )
                ) {
                    it.tag = FeedUtils.getVideoCoverPath(post!!.displayResources)
                    // The second argument is true when the video is not in the cache.
                    it.setDataSourceFromPath(
                        FeedUtils.getVideoCoverPath(post!!.displayResources),
                        !FeedUtils.isVideoCached(it.context, post!!.displayResources)
                    )
                }
                it.setLooping(true, 2)
                it.startPlayback()
            }
        }

        private fun logPreview(
            post: Post,
            previewTime: Long?,
            fullTime: Long?,
            cardPosition: Int
        ) {
            // previewTime is in milliseconds and is divided as a Long. For example, 1999 gives 1
            // and logs nothing, while 2000 gives 2 and logs the event when cardPosition is 0.
            if (cardPosition == 0 && previewTime!! / 1000 >= 2) {
                Analytics.logEvent("HomeMap_ProfileJourney_CardPreview")
            }

            // Preview time is cut to whole seconds by integer division (2500 becomes 2.0), but the
            // full time is divided as a Double (2500 becomes 2.5). The campaign asset source is
            // sent only when the post is in a campaign.
            EventApi2.sendViewLog(
                (post.owner as User).id,
                "403",
                post.id,
                post.geo.place.id,
                post.cmpId,
                if (post.owner.isFollowing) 1 else 0,
                post.adId,
                post.placement,
                null,
                (previewTime!! / 1000).toFloat(),
                (fullTime!! / 1000.0).toFloat(),
                if (post.campaign.inCampaign()) post.campaign.assetSource.toString() else null,
                post.pool
            )
        }

        /**
         * The views are looked up again on every bind because a holder is reused for different
         * posts. The post is stored so that playVideo and stopVideo act on the current one.
         */
        fun bindFeed(position: Int, post: Post) {
            descriptionText = itemView.findViewById(R.id.textDescription)
            thumbnail = itemView.findViewById(R.id.thumbnail)
            feedVideo = itemView.findViewById(R.id.feedVideo)
            this.post = post

            val isForJourneyStart = post.id == "-1"

            // The profile layout replaces the video layout and is raised with the same elevation
            // the video layout gets in the other branch.
            if (isForJourneyStart) {
                itemView.findViewById<ClippableRelativeLayout>(R.id.viewVideo).visibility = View.GONE
                itemView.findViewById<ClippableRelativeLayout>(R.id.viewProfile).visibility = View.VISIBLE
                itemView.findViewById<ClippableRelativeLayout>(R.id.viewProfile).elevation = 5f

                val text = context.getString(R.string.see_more_at)
                itemView.findViewById<TextView>(R.id.textSeeMore).text =
                    Html.fromHtml(String.format(text, "<b>${post.owner.uid}</b> "))

                val btnFollow = itemView.findViewById<TextView>(R.id.btnFollow)
                btnFollow.text =
                    if (post.owner.isFollowing) btnFollow.context.getString(R.string.following) else btnFollow.context.getString(
                        R.string.follow
                    )
                btnFollow.setTextColor(if (post.owner.isFollowing) Color.BLACK else Color.WHITE)
                btnFollow.background =
                    if (post.owner.isFollowing) btnFollow.context.getDrawable(R.drawable.round_corner_white_bg_gray_border_20) else btnFollow.context.getDrawable(
                        R.drawable.rounded_get_started_bg
                    )
                // If the login or terms check fails, the check receives an action that clicks this
                // button again, and this click does nothing more.
                itemView.findViewById<TextView>(R.id.btnFollow).setOnClickListener {

                    val checkLoginResult =
                        UserUtils.checkLoginTermsOkWithAction(context, journeyVideoView.fragment) {
                            itemView.findViewById<TextView>(R.id.btnFollow).performClick()
                        }

                    if (!checkLoginResult) {
                        Logger.log(
                            JourneyVideoView.className,
                            "checkLoginTerms false"
                        )
                        return@setOnClickListener
                    }

                    // The loading indicator is shown only when following, but the callback
                    // dismisses it in either case.
                    if (!post.owner.isFollowing) {
                        LoadingIndicator.show(context)
                    }

                    Analytics.logEvent(
                        if (post.owner.isFollowing) "HomeMap_ProfileJourney_FollowPageUnfollow" else "HomeMap_ProfileJourney_FollowPageFollow"
                    )

                    UserUtils.followUserFromFragment(
                        adapter.videoView.fragment,
                        post.owner
                    ) { confirmed ->
                        LoadingIndicator.dismiss()

                        // The host is told about the owner only when the follow or unfollow is
                        // confirmed.
                        if (confirmed) {
                            adapter.videoView.updateOwner(post.owner)
                        }
                    }
                }

                UserUtils.loadHeadshot(
                    context,
                    post.owner,
                    itemView.findViewById<CircleImageView>(R.id.imgHeadShot)
                )
                itemView.findViewById<CircleImageView>(R.id.imgHeadShot).setOnClickListener {
                    ProfilePageNew.openUser(
                        adapter.videoView.fragment,
                        post.owner
                    )
                }
            } else {
                itemView.findViewById<ClippableRelativeLayout>(R.id.viewVideo).visibility = View.VISIBLE
                itemView.findViewById<ClippableRelativeLayout>(R.id.viewProfile).visibility = View.GONE
                itemView.findViewById<ClippableRelativeLayout>(R.id.viewVideo).elevation = 5f

                // The card shows the post's stack count as plain text.
                itemView.findViewById<TextView>(R.id.textVideoCount).text = post.stackCount.toString()

                descriptionText?.text = post.description
                itemView.findViewById<TextView>(R.id.textCreatedAt).text =
                    TimeFormatter.formatTime(post.createdAt)

                // The small cover is loaded into the thumbnail, which playVideo later hides once
                // playback starts.
                FeedUtils.loadVideoSmallCover(
                    context,
                    post.displayResources, post.id,
                    itemView.findViewById<ImageView>(R.id.thumbnail), null
                )
            }

            // The description is hidden when its text is empty. On a profile card this bind sets
            // no description, so visibility follows whatever text the view already holds.
            if (itemView.findViewById<TextView>(R.id.textDescription).text.toString().isEmpty()) {
                itemView.findViewById<TextView>(R.id.textDescription).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.textDescription).visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private val TAG = JourneyAdapter::class.java.simpleName
    }
}
