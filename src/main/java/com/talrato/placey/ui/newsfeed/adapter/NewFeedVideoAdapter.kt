/*
 * Binds a list of posts to full-width rows, each held by a FeedVideoViewHolder that shows a
 * snapshot thumbnail, a one-line description and a muted, looping video. onBindViewHolder sizes
 * the row, resets its description layout, sends an impression event for an active campaign post,
 * and then hands the post to bindPost. bindPost stores the post and the row's views, so playVideo,
 * resumeVideo, pauseVideo and stopVideo need it to have run first. The prepared flag keeps
 * playback from being started twice. sendRecordFlag makes sure at most one playback-stats event is
 * sent per prepare, either on completion or on stop. Taps, the delayed preview record and place or
 * detail opening all go through the lateinit fragment, which must be assigned before any of these
 * happen.
 */
package com.talrato.placey.ui.newsfeed.adapter

import com.talrato.placey.ui.geoinfo.GeoinfoView
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.bitblast.Action
import com.talrato.placey.R
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.isHashTag
import com.talrato.placey.model.isUserTag
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.ui.newsfeed.NewNewsFeedPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.BitmapUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.TextLayoutMeasurer
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.RichTextHelper
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.PostApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.grantland.widget.AutofitTextView

/**
 * The listener is optional. recordEnabled is copied into each holder's autoPlay, and
 * verticalPosition is passed on unchanged whenever the feed detail is opened.
 */
class NewFeedVideoAdapter(private val recyclerView: RecyclerView, private val data: List<Post>, val dot: CustomPageIndicator,
        private val listener: FeedListener?,
        private val recordEnabled: Boolean, private val verticalPosition: Int) : AppRecyclerView.ObjectListAdapter<Post, AppRecyclerView.ItemViewHolder>(recyclerView.context, data) {
    /**
     * Read by openPlace, openPost, row and text taps, and the delayed preview runnable. Reading it
     * before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var fragment: NewNewsFeedPage

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val displayMetrics = resources.displayMetrics
        holder.itemView.layoutParams.width =  displayMetrics.widthPixels
        // Gives a 10:9 height-to-width row. For example, a 1080 px wide screen gives 1080 / 9 * 10
        // = 1200 px. bindPost later reads these pixel values to size the blurred mask bitmap, so
        // they must be set before bindPost runs.
        holder.itemView.layoutParams.height =  ((holder.itemView.layoutParams.width / 9.0f) * 10.0f).toInt()
        // A recycled row may still carry an animation or a hidden description from its previous
        // post, so both are reset on every bind.
        holder.itemView.findViewById<LinearLayout>(R.id.descriptionLayout).clearAnimation()
        holder.itemView.findViewById<LinearLayout>(R.id.descriptionLayout).visibility = View.VISIBLE
        // A list with more than one post gets a fixed 40 dp bottom margin. A single post uses the
        // standard vertical padding instead.
        if (data.size > 1) {
            (holder.itemView.findViewById<LinearLayout>(R.id.descriptionLayout).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = DisplayUtils.dpToPx(40f)
        } else {
            (holder.itemView.findViewById<LinearLayout>(R.id.descriptionLayout).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.layout_padding_vertical)
        }
        val post = data[position]
        (holder as FeedVideoViewHolder).bindPost(position, post, data)
        setHolderItem(holder, post)
        // The impression is sent only for an active campaign with a non-empty campaign id, and
        // again on every rebind of that position. The cast of geo.biz to User throws if the owner
        // is another type. The placement set after it is what onPrepared later sends with the play
        // event.
        if (post.cmpStatus == Campaign.STATUS_ACTIVE && !TextUtils.isEmpty(post.cmpId)) {
            val geo = post.geo
            EventApi2.sendImpressionEvent((geo.biz as User).id, "320", post.id, geo.place.id, post.cmpId, 0, post.adId,
                "10", "")
            post.placement = "10"
        }
    }

    /**
     * Each holder gets the listener, autoPlay and verticalPosition once, here at creation.
     * Rebinding does not change them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
        val itemView = inflateView(parent, R.layout.following_post_layout) as ConstraintLayout
        itemView.findViewById<RichTextView>(R.id.descriptionTextView).setRoundedBackgroundForFirstLineOnly(true)
        return FeedVideoViewHolder(this, itemView).apply {
            listener = this@NewFeedVideoAdapter.listener
            autoPlay = recordEnabled
            verticalPosition = this@NewFeedVideoAdapter.verticalPosition
        }
    }

    /** The row's place label: the post's place opens in the place sheet over the feed. */
    fun openPlace(adapter: NewFeedVideoAdapter, post: Post) {
        GeoinfoView.showInFragment(adapter.fragment, post.geo, post, true, true, null)
    }

    fun openPost(adapter: NewFeedVideoAdapter, currentFeed: Post) {
        // Takes the fragment, recycler view and indicator from the adapter argument, but the item
        // list, recordEnabled and verticalPosition from this adapter. It passes true where a row
        // tap passes null.
        NewNewsFeedPage.openFeedDetail(adapter.fragment, adapter.recyclerView, adapter, currentFeed, items, null, adapter.dot, true, recordEnabled, verticalPosition)
    }

    override fun getItemId(position: Int): Long {
        // Ids follow the position, not the post, so a post that moves to another position gets a
        // different id.
        return position.toLong()
    }

    class FeedVideoViewHolder(val adapter: NewFeedVideoAdapter, view: View) : AppRecyclerView.ItemViewHolder(view) {
        /**
         * True from the start of playVideo or resumeVideo until pauseVideo or stopVideo. While it
         * is true, both play calls return at once.
         */
        var prepared = false
            private set
        private var videoView: ScaleTypeVideoView? = null
        private var thumbnail: ImageView? = null
        var post: Post? = null
            private set
        var items: List<Post>? = null
            private set
        /**
         * Set when the video is prepared. It is cleared as soon as a stats event is sent on
         * completion or stop, so each prepare produces at most one such event.
         */
        private var sendRecordFlag = false
        /**
         * Posted two seconds after preparation. stopVideo removes it, so a video stopped earlier
         * is never recorded as a preview.
         */
        var previewRunnable: Runnable? = null
        /**
         * Updated from the player's position callback.
         */
        private var playbackPosition = 0
        var listener: FeedListener? = null
        var autoPlay = true
        var verticalPosition = -1
        /**
         * Kept so that playVideo can remove the previous listener before adding a new one. This
         * leaves at most one stop-on-detach listener on the video view.
         */
        private var detachListener: View.OnAttachStateChangeListener? = null

        /**
         * Position and duration are both sent in seconds and keep their fraction. For example,
         * 12345 ms gives 12.345. Any exception, including a null
         * position or duration, is swallowed and no event is sent.
         */
        private fun sendPlaybackStats(post: Post, currentPos: Long?, duration: Long?) {
            try {
                val biz = post.owner as User
                EventApi2.sendPlayEvent(biz.id,
                    "403",
                    post.id,
                    post.geo.place.id,
                    post.cmpId,
                    if(post.owner.isFollowing) 1 else 0,
                    post.adId,
                    "25",
                    null,
                    (currentPos!! / 1000.0).toFloat(),
                    (duration!! / 1000.0).toFloat(),
                    if (post.campaign.inCampaign()) post.campaign.assetSource.toString() else null,
                    post.pool)
            } catch (e: Exception) {
            }
        }

        fun isTextAds() : Boolean {
            // Returns false when no post is bound yet or the post has no campaign.
            return post?.campaign?.isTextAds() ?: false
        }

        /**
         * Clearing prepared lets a later playVideo or resumeVideo go ahead. It throws if called
         * before bindPost has set videoView.
         */
        fun pauseVideo() {
            prepared = false
            videoView!!.pause()
        }

        /**
         * Returns without playing if the video is already prepared, or if the user allows autoplay
         * only on Wi-Fi and Wi-Fi is not connected. prepared is set before the null check on
         * videoView, so a missing video view still counts as prepared.
         */
        fun playVideo() {
            if (prepared) return
            val ctx = context
            val userPrefs = UserPrefs.getInstance(ctx)
            if (userPrefs.isWifiOnlyAutoPlay && !NetworkUtils.isWifiConnected(ctx)) return
            prepared = true
            videoView?.let { videoView ->
                videoView.setListener(object : ScaleTypeVideoView.VideoListener {
                    override fun onRenderStart() {
                        val thumbnailView = videoView.findViewById<ImageView>(R.id.thumbnail)
                        thumbnailView?.visibility = View.VISIBLE
                    }

                    override fun onPrepared() {
                        Logger.debug(LOG_TAG, "onVideoPrepared")
                        // A text ad keeps its thumbnail, since the blurred snapshot is what it
                        // shows. Other posts hide the thumbnail 400 ms after preparation, once
                        // video frames can cover it.
                        if (!isTextAds()) {
                            itemView.findViewById<ImageView>(R.id.thumbnail)?.postDelayed({ itemView.findViewById<ImageView>(R.id.thumbnail)?.visibility = View.GONE }, 400)
                        }
                        // Captured so that the delayed runnable can tell whether the row has since
                        // been bound to another post.
                        val currentPost = post
                        // Counted as a preview only if the same post is still shown once the delay has passed.
                        previewRunnable = Runnable {
                            if (itemView.isAttachedToWindow) {
                                if (currentPost == post) {
                                    currentPost!!.let {
                                        val campaign = it.campaign
                                        if (campaign.inCampaign()) {
                                            Analytics.logEvent("NewsFeed_AdsPreview")
                                            if (campaign.uploadFromWeb()) {
                                                Analytics.logEvent("NewsFeed_WebUploadedAds_Preview")
                                            }
                                            if (campaign.isPicAds()) {
                                                Analytics.logEvent("NewsFeed_PhotoAdsPreview")
                                            } else if (campaign.isTextAds()) {
                                                Analytics.logEvent("NewsFeed_TextAdsPreview")
                                            } else {
                                                Analytics.logEvent("NewsFeed_VideoAdsPreview")
                                            }
                                        } else {
                                            Analytics.logEvent("NewsFeed_NormalVideoPreview")
                                        }
                                        Analytics.logEvent("NewsFeed_VideoPreview")
                                        PostApi.recordPreview(it)
                                        // Reports the row's position, the post and the list size
                                        // to the fragment once the preview is counted.
                                        items?.let { list -> adapter.fragment.notifyItemAction(adapterPosition, it, list.size) }
                                        listener?.onVideoPlayed()
                                    }
                                }
                            }
                        }
                        itemView.postDelayed(previewRunnable, 2000)
                        // From here on, completion or stopVideo sends one stats event with the
                        // position reached.
                        sendRecordFlag = true
                        post?.let {
                            val biz = it.owner as User
                            // Start-of-play event with position 0. videoView was found by the
                            // feedVideo id in bindPost, so this lookup returns videoView itself.
                            // Its duration is sent in seconds: 15500 ms gives 15.5, and a failed
                            // lookup gives 0.
                            EventApi2.sendPlayEvent(biz.id,
                                "409",
                                it.id,
                                it.geo.place.id,
                                it.cmpId,
                                if(it.owner.isFollowing) 1 else 0,
                                it.adId,
                                it.placement,
                                null,
                                0f,
                                ((videoView.findViewById<ScaleTypeVideoView>(R.id.feedVideo)?.duration ?: 0L) / 1000.0).toFloat(),
                                if (it.campaign.inCampaign()) it.campaign.assetSource.toString() else null,
                                it.pool)
                        }
                    }


                    override fun onPositionChanged(position: Int) {
                        playbackPosition = position
                    }
                })
                videoView.setMute(true)
                // Throws if no post has been bound.
                val currentPost = post!!
                // The tag holds the local path last used as the data source. If the path is
                // unchanged, setting the source again is skipped and the player keeps its current
                // source.
                val tag = videoView.tag
                var sameVideo = false
                if (tag != null) {
                    val localPath = FeedUtils.getVideoPath(videoView.context, currentPost.displayResources, true)
                    if ( tag.toString() == localPath ) {
                        sameVideo = true
                    }
                }
                if (!sameVideo) {
                    videoView.tag = FeedUtils.getVideoPath(videoView.context, currentPost.displayResources, true)
                    // The last argument tells the player whether this video is not yet in the
                    // local cache.
                    videoView.setDataSourceFromPath(videoView.tag as String, currentPost.rotation, !FeedUtils.isVideoCached(videoView.context, currentPost.displayResources))
                }
                videoView.setLooping(true, 2)
                videoView.setOnVideoCompletedListener(object : ScaleTypeVideoView.OnVideoCompletedListener {
                    // At completion the position equals the duration, so the duration is sent as
                    // both values.
                    override fun onCompleted() {
                        Logger.debug(LOG_TAG, "OnVideoCompleted sendRecordFlag:" + sendRecordFlag)
                        if (sendRecordFlag) {
                            sendPlaybackStats(post!!, videoView.findViewById<ScaleTypeVideoView>(R.id.feedVideo)?.duration, videoView.findViewById<ScaleTypeVideoView>(R.id.feedVideo)?.duration)
                            sendRecordFlag = false
                        }
                    }
                })
                // Removes the listener from an earlier playVideo so that stopVideo is not
                // triggered more than once on detach.
                detachListener?.let { videoView.removeOnAttachStateChangeListener(it) }
                videoView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    override fun onViewDetachedFromWindow(v: View) {
                        // A row scrolled off the window sends any owed stats event and releases
                        // its player.
                        stopVideo()
                    }
                }.also { detachListener = it })
                videoView.play()
            }
        }

        /**
         * Uses the same guards as playVideo but only calls play. It sets no data source or
         * listeners, so it relies on an earlier playVideo having set them.
         */
        fun resumeVideo() {
            if (prepared) return
            val ctx = context
            val userPrefs = UserPrefs.getInstance(ctx)
            if (userPrefs.isWifiOnlyAutoPlay && !NetworkUtils.isWifiConnected(ctx)) return
            prepared = true
            videoView?.play()
        }

        /**
         * Stores the list and post, finds the video and thumbnail views, and sets up taps, the
         * thumbnail load and the description. Text ads and video posts take separate branches.
         */
        fun bindPost(position: Int, post: Post, items: List<Post>) {
            this.items = items
            this.post = post
            videoView = itemView.findViewById(R.id.feedVideo)
            thumbnail = itemView.findViewById(R.id.thumbnail)
            // Overlays from a text ad shown earlier in this recycled row are hidden first. The
            // text-ad branch shows them again once its blur is ready.
            itemView.findViewById<ImageView>(R.id.thumbnailMask).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.thumbnailBlurredMask).visibility = View.GONE
            itemView.findViewById<AutofitTextView>(R.id.adTextView).visibility = View.GONE
            // Runs only while the fragment is actively resumed. An ad post gets its placement set
            // and click events logged. Every campaign post in the list also gets the same
            // placement before the detail page opens.
            val openFeed = object : Callback {
                override fun call() {
                    if (adapter.fragment.isActivelyResumed()) {
                        if (post.campaign.inCampaign()) {
                            post.placement = "10"
                            Analytics.logEvent("NewsFeed_FollowingAd_Click")
                            if (post.campaign.uploadFromWeb()) {
                                Analytics.logEvent("NewsFeed_WebUploadedAds_Click")
                            }
                            if (post.campaign.isPicAds()) {
                                Analytics.logEvent("NewsFeed_PhotoAdsClick")
                            } else if (post.campaign.isTextAds()) {
                                Analytics.logEvent("NewsFeed_TextAdsClick")
                            } else {
                                Analytics.logEvent("NewsFeed_VideoAdsClick")
                            }
                        }
                        for (p in items) {
                            if (p.campaign.inCampaign()) {
                                p.placement = "10"
                            }
                        }
                        // Called on every opened post, whether or not it is an ad.
                        listener?.onAdClicked()
                        NewNewsFeedPage.openFeedDetail(
                            adapter.fragment,
                            adapter.recyclerView,
                            adapter,
                            post,
                            items,
                            null,
                            adapter.dot,
                            null as Boolean?,
                            autoPlay, verticalPosition)
                    }
                }
            }
            val onTextClickListener = object : RichTextHelper.OnTextClickListener {
                // A hashtag opens the tag search without its first character, and a user tag opens
                // that profile without it. Any other text opens the post, and null text is
                // ignored.
                override fun onTextClick(view: View, position: Int, text: String?) {
                    if(text != null) {
                        if (text.isHashTag()) {
                            adapter.fragment.openHashtag(text.substring(1))
                        } else if (text.isUserTag()) {
                            adapter.fragment.openUserProfile(text.substring(1), post)
                        } else {
                            openFeed.call()
                        }
                    }
                }
            }
            var description = ""
            Logger.debug("FeedVideoViewHolder", "verticalPosition:$verticalPosition")
            // A text ad shows its message in the ad text view and has no description. The
            // thumbnail and video stay invisible until the sticker snapshot loads.
            if (isTextAds()) {
                description = ""
                itemView.findViewById<AutofitTextView>(R.id.adTextView).text = post.msg
                itemView.findViewById<ImageView>(R.id.thumbnail).visibility = View.INVISIBLE
                videoView?.visibility = View.INVISIBLE
                // Uses the campaign's thumbnail id when there is one, otherwise the post id.
                val sid = post.campaign.postThumbnailId ?: post.id
                FeedUtils.loadStickerSnapshot(context, sid,
                        itemView.findViewById(R.id.thumbnail),
                        object : Action.Callback {
                            // On failure the plain thumbnail is shown and every ad overlay stays
                            // hidden.
                            override fun onError() {
                                itemView.findViewById<ImageView>(R.id.thumbnail).visibility = View.VISIBLE
                                itemView.findViewById<ImageView>(R.id.thumbnailMask).visibility = View.GONE
                                itemView.findViewById<ImageView>(R.id.thumbnailBlurredMask).visibility = View.GONE
                                itemView.findViewById<AutofitTextView>(R.id.adTextView).visibility = View.GONE
                            }

                            override fun onSuccess() {
                                // Blurring runs off the main thread, and view updates are posted
                                // back to itemView. They apply only if the row still shows this post.
                                val boundPost = this@FeedVideoViewHolder.post
                                // The source and the sizes are read on the main thread before the
                                // coroutines start. If the drawable is not a BitmapDrawable,
                                // source is null, source!! throws inside the try, and the error is
                                // only logged.
                                val source = (itemView.findViewById<ImageView>(R.id.thumbnail).drawable as? BitmapDrawable)?.bitmap
                                val width = itemView.layoutParams.width
                                val height = itemView.layoutParams.height
                                GlobalScope.launch {
                                    try {
                                        val blurred = BitmapUtils.blurBitmap(context.resources,
                                            source!!, 100)
                                        itemView.post {
                                            if (this@FeedVideoViewHolder.post === boundPost) {
                                                itemView.findViewById<ImageView>(R.id.thumbnail).visibility = View.VISIBLE
                                                itemView.findViewById<ImageView>(R.id.thumbnail).setImageBitmap(blurred)
                                                itemView.findViewById<ImageView>(R.id.thumbnailMask).visibility = View.VISIBLE
                                                itemView.findViewById<ImageView>(R.id.thumbnailBlurredMask).visibility = View.VISIBLE
                                                itemView.findViewById<AutofitTextView>(R.id.adTextView).visibility = View.VISIBLE
                                            }
                                        }
                                    } catch (e: java.lang.Exception) {
                                        Logger.e(LOG_TAG, e.toString(), e)
                                    }
                                }
                                // Builds a solid-colour bitmap the size of the row and blurs it
                                // for the mask layer. A 1080 x 1200 row needs 1,296,000 pixels
                                // filled with one colour.
                                GlobalScope.launch {
                                    try {
                                        val color = context.resources.getColor(R.color.glass_special_options)
                                        val pixels = IntArray(width * height)
                                        pixels.fill(color)
                                        val blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).let {
                                            BitmapUtils.blurBitmap(context.resources, it, 100)
                                        }
                                        itemView.post {
                                            if (this@FeedVideoViewHolder.post === boundPost) {
                                                itemView.findViewById<ImageView>(R.id.thumbnailBlurredMask).setImageBitmap(blurred)
                                            }
                                        }
                                    } catch (e: java.lang.Exception) {
                                        Logger.e(LOG_TAG, e.toString(), e)
                                    }
                                }
                                Analytics.logScreen("Feed_Following")
                            }
                        }
                )
            } else {
                // Undoes the hiding a text ad may have left on this recycled row.
                itemView.findViewById<ImageView>(R.id.thumbnail).visibility = View.VISIBLE
                videoView?.visibility = View.VISIBLE
                FeedUtils.loadSnapshotWithCallback(context, post.displayResources, post.id, itemView.findViewById(R.id.thumbnail), object : Action.Callback {
                    override fun onSuccess() {
                        // A rotation other than empty or "0" is applied to the thumbnail in
                        // degrees. For "90", a 640 x 360 bitmap becomes 360 x 640. A value that is
                        // not a number makes toFloat throw.
                        if (!post.rotation.isNullOrEmpty() && post.rotation != "0") {
                            val matrix = Matrix()
                            matrix.postRotate(post.rotation.toFloat())
                            val orginbitmap = (itemView.findViewById<ImageView>(R.id.thumbnail).drawable as BitmapDrawable).bitmap
                            val scaledbitmap = Bitmap.createBitmap(orginbitmap, 0, 0, orginbitmap.width, orginbitmap.height, matrix, true)
                            itemView.findViewById<ImageView>(R.id.thumbnail).setImageBitmap(scaledbitmap)
                        }
                        Analytics.logScreen("Feed_Following")
                    }

                    override fun onError() {}
                })
                // Campaign posts show their message, other posts their description.
                description = if (post.campaign.isTextAds()) "" else if (post.campaign.inCampaign()) post.msg else post.description
            }

            if (description.contains("\n")) {
                // Only the first line is kept. For example, "Hi\nthere" becomes "Hi".
                description = description.split("\n").toTypedArray()[0]
            }
            // A description that starts with a hashtag or user-tag sign, in ASCII or full-width
            // form, gets one leading space.
            if (description.isNotEmpty() && (description.startsWith("#") || description.startsWith("＃") || description.startsWith("@") || description.startsWith("＠"))) {
                description = " $description"
            }
            val targetTextView = itemView.findViewById<RichTextView>(R.id.descriptionTextView)
            val finalDescription = description
            // The text can only be measured once the view has a real width. Until it is wider than
            // 100 px nothing is rendered, and after one successful pass the listener removes
            // itself.
            targetTextView.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (targetTextView.width > 100) {
                        var description = finalDescription
                        val lineCount = TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, description)
                        Logger.debug("FeedVideoViewHolder", "targetTextView.width:" + targetTextView.width + " description:" + description + " lineCount:" + lineCount)
                        // Cut the text back until it fits on a single line together with the ellipsis.
                        if (lineCount > 1) {
                            val ellipsize = "  ..."
                            // findLineEnd gives the cut point for one line. A result of zero or
                            // less leaves the full text in place.
                            val trimIndex = TextLayoutMeasurer.findLineEnd(targetTextView, targetTextView.width, description, 1)
                            if (trimIndex > 0) {
                                // The first cut keeps trimIndex characters of the original text
                                // and appends the five-character ellipsis.
                                description = description.subSequence(0, trimIndex).toString() + ellipsize
                                if (TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, description) > 1) {
                                    // Each pass is a shorter prefix of the original text: first
                                    // trimIndex minus 6 minus i characters, then trimIndex minus i
                                    // once that reaches zero. For trimIndex 40 this gives 34, 33,
                                    // 32 characters and so on. For trimIndex 4 it gives 4, 3, 2, 1
                                    // characters and then the ellipsis alone. The loop stops when
                                    // the text fits on one line or no positive length is left.
                                    for (i in 0..Int.MAX_VALUE) {
                                        val trimIndex2 = trimIndex - 5 - 1 - i
                                        description = if (trimIndex2 > 0) {
                                            description.subSequence(0, trimIndex2).toString() + ellipsize
                                        } else {
                                            if (trimIndex - i > 0) description.subSequence(0, trimIndex - i).toString() + ellipsize else ellipsize
                                        }
                                        if (!(TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, description) > 1) || !(trimIndex2 > 0 || trimIndex - i > 0)) break
                                    }
                                }
                            }
                        }
                        // Renders the result and hides the view when it is empty. It then attaches
                        // the tap handler and removes this layout listener so the text is set only
                        // once.
                        targetTextView.renderRichText(description, true)
                        targetTextView.visibility = if (description.isNotEmpty()) View.VISIBLE else View.GONE
                        targetTextView.setOnTextClickListener(onTextClickListener)
                        targetTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
            // Called once per bind, after the post's views and handlers are set up.
            listener?.onPostBound(post)
            val clickRunnable = Runnable { openFeed.call() }
            itemView.setOnClickListener { ClickLock.tryLock(it, object : Callback {
                override fun call() {
                    clickRunnable.run()
                }
            }) }
        }

        fun stopVideo() {
            Logger.debug(LOG_TAG, "stopVideo sendRecordFlag:$sendRecordFlag")
            // Cancels a preview record still waiting for its two seconds. A video stopped sooner
            // is therefore never counted.
            itemView.removeCallbacks(previewRunnable)
            prepared = false
            if (sendRecordFlag) {
                // Sends the position reached and the duration, each in seconds. This happens only
                // if no event has been sent since preparation.
                sendPlaybackStats(post!!, videoView?.currentPosition, videoView?.duration)
                sendRecordFlag = false
            }
            videoView!!.stopPlayback()
            videoView!!.release()
            // The thumbnail covers the released player until the next playVideo.
            thumbnail!!.visibility = View.VISIBLE
        }
    }

    /**
     * onPostBound fires on each bind, onVideoPlayed once a preview is recorded, and onAdClicked
     * whenever a row opens its post.
     */
    interface FeedListener {
        fun onPostBound(post: Post)
        fun onVideoPlayed()
        fun onAdClicked()
    }

    companion object {
        private const val LOG_TAG = "NewFeedVideoAdapter"
    }
}
