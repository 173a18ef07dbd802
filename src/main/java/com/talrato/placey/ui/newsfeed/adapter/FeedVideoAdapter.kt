/*
 * Shows a list of feeds as rows in a RecyclerView, each with a muted, looping video over a
 * thumbnail, a page counter, a timestamp and like, comment and share controls. The adapter creates
 * one FeedVideoViewHolder per row and passes it the position and the whole list in bind, which
 * caches the video and thumbnail views that startVideo and stopVideo use later. Row, comment and
 * share taps go to the FollowingPage given through setFollowingPage, so that call must come before
 * any tap. A like changes the feed object and its views first, then sends the change through
 * PostUtils, and further like taps are ignored until that call answers.
 */
package com.talrato.placey.ui.newsfeed.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.feed.Feed
import com.talrato.placey.ui.newsfeed.FollowingPage
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.TimeFormatter
import com.talrato.bitblast.Action
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.widget.AppImageButton
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.RichTextView
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.placey.widget.customPageIndicator.CustomPageIndicator
import me.grantland.widget.AutofitTextView

class FeedVideoAdapter(private val recyclerView: RecyclerView, private val feeds: List<Feed>, private val dotIndicator: CustomPageIndicator) : AppRecyclerView.ObjectListAdapter<Feed, AppRecyclerView.ItemViewHolder>(recyclerView.context, feeds) {

	/**
	 * Lateinit, so getFollowingPage throws if a tap arrives before setFollowingPage has run.
	 */
	private lateinit var followingPage : FollowingPage

	fun setFollowingPage(followingPage : FollowingPage){
		this.followingPage = followingPage
	}

	class FeedVideoViewHolder(private val adapter: FeedVideoAdapter, view: View): AppRecyclerView.ItemViewHolder(view) {

		/**
		 * False while a like request is pending; toggleLike returns early so taps cannot stack
		 * requests.
		 */
		private var likeEnabled = true

		private var videoView: ScaleTypeVideoView? = null
		private var thumbnail: ImageView? = null
		private var feed: Feed? = null
		private var feeds: List<Feed>? = null

		/**
		 * Set by startVideo and cleared by stopVideo, so repeated startVideo calls do not restart
		 * playback.
		 */
		private var playbackRequested = false

		/**
		 * Passed to loadThumbnail for each bind; it logs an analytics event only when the load
		 * succeeds.
		 */
		private class FeedPlaybackTracker : Action.Callback {
			override fun onError() {
			}

			override fun onSuccess() {
				Analytics.logEvent("Feed_Following")
			}
		}

		/**
		 * Keeps the thumbnail over the video until playback has started and shows it again when
		 * playback stops.
		 */
		private class VideoThumbnailListener(private val videoView: ScaleTypeVideoView, private val holder: FeedVideoAdapter.FeedVideoViewHolder): ScaleTypeVideoView.PlaybackListener{
			override fun onPlaybackStarted() {
				val thumbnail : ImageView? =  holder.itemView.findViewById<ImageView>(R.id.thumbnail)

				// The thumbnail is looked up again inside the delayed runnable, and it is hidden
				// only if that lookup finds a view.
				thumbnail?.postDelayed({
					val imageView : ImageView? = holder.itemView.findViewById(R.id.thumbnail)
					if (imageView != null) {
						imageView.visibility = View.GONE
					}
				}, 500)
			}

			override fun onPlaybackStopped() {
				val thumbnail : ImageView? =  videoView.findViewById<ImageView>(R.id.thumbnail)
				thumbnail?.let {
					it.visibility = View.VISIBLE
				}
			}
		}

		/**
		 * The like count is hidden and disabled at zero: 0 likes gives GONE, while 1234 is shown
		 * in compact form as formatted by formatCompactNumber.
		 */
		private fun updateLikeViews(view: View, feed: Feed) {
			val likeButton = view.findViewById<ImageButton>(R.id.likeButton)
			likeButton.isSelected = feed.isFavorite

			val likesCountTextView = view.findViewById<AutofitTextView>(R.id.likesCountTextView)
			val hasLikes = feed.stats.likes > 0
			likesCountTextView.text = formatCompactNumber(feed.stats.likes)
			likesCountTextView.visibility = if(hasLikes) View.VISIBLE else View.GONE
			likesCountTextView.isEnabled = hasLikes
			likesCountTextView.invalidate()
		}

		private fun openFeed(feed: Feed) {
			// Passes true as an extra argument, unlike the row tap in bind, which leaves it at its
			// default; this.feeds is set only in bind.
			this.adapter.getFollowingPage(adapter).playVideo(this.adapter.getRecyclerView(this.adapter), this.adapter, feed, this.feeds!!, true, dot = this.adapter.getDotIndicator(this.adapter))
		}

		/**
		 * Also makes the count tappable: a tap opens the feed the same way the comment button
		 * does.
		 */
		private fun updateCommentCount(view: AutofitTextView, feed: Feed) {
			val hasReplies = feed.stats.replies > 0
			view.text = formatCompactNumber(feed.stats.replies)
			view.visibility = if(hasReplies) View.VISIBLE else View.GONE
			view.isEnabled = hasReplies

			view.setOnClickListener {
				openFeed(feed)
			}

			view.invalidate()
		}

		fun getAdapter(): FeedVideoAdapter {
			return adapter
		}

		/**
		 * Needs bind to have run first, because both views are set there.
		 */
		fun stopVideo() {
			playbackRequested = false
			videoView!!.stop()
			thumbnail!!.visibility = View.VISIBLE
		}
		fun startVideo() {
			// When the wifi-only preference blocks playback, the flag stays false, so a later call
			// can try again.
			if (playbackRequested) return
			val prefs = UserPrefs.getInstance(context)
			if (prefs.isWifiOnlyAutoPlay && !NetworkUtils.isWifiConnected(context))
				return
			playbackRequested = true
			// Does nothing if the holder was never bound.
			videoView?.also {
				it.setListener(VideoThumbnailListener(it, this))
				it.setMute(true)
				// Reload the source only when the view doesn't already hold this feed's video
				if (it.tag == null || !(it.tag.toString() == FeedUtils.getVideoPath(it.context, this.feed!!.toPost().displayResources))) {
					it.tag = FeedUtils.getVideoPath(it.context, this.feed!!.toPost().displayResources)
					it.setDataSource(FeedUtils.getVideoPath(it.context, this.feed!!.toPost().displayResources))
				}
				it.setLooping(true, 2)
				it.play()
			}
		}

		fun setLikeEnabled(enabled: Boolean) {
			likeEnabled = enabled
		}

		/**
		 * Sends the post with isFavorite forced to doLike. Likes are re-enabled after every
		 * callback, whether or not it returned a result, and a successful like also counts toward
		 * the AppRater prompt.
		 */
		private fun sendLike(feed: Feed, doLike: Boolean) {
			setLikeEnabled(false)
			PostUtils.toggleFavorite(context, feed.toPost().also { it.isFavorite = doLike }, doLike, false, {
				result ->
					if (result != null && doLike) {
						AppRater.newInstance(context).also {
							it.increaseActionCount("LIKE_VIDEO", feed.id)
							it.showRatingAlertForContext(context, "LIKE_VIDEO") {
							}

						}
					}

					setLikeEnabled(true)
			}, true)
		}

		/**
		 * Updates the feed locally before the request: a feed that is not a favorite and has 4
		 * likes becomes a favorite with 5, and tapping again brings it back to 4.
		 */
		private fun toggleLike(view: View, feed: Feed) {
			if (!likeEnabled) return

			val isFavorite = !feed.isFavorite
			feed.isFavorite = isFavorite
			feed.stats.likes += if (isFavorite) 1 else -1

			view.findViewById<AppImageButton>(R.id.likeButton).also {
				it.isSelected = isFavorite
			}

			sendLike(feed, isFavorite)

			updateLikeViews(view, feed)
		}

		/**
		 * Holders are reused, so bind makes the thumbnail visible again and rebinds every listener
		 * to the new feed.
		 */
		fun bind(position: Int, feed: Feed, items: List<Feed>) {
			this.feeds = items
			this.feed = feed
			videoView = itemView.findViewById(R.id.feedVideo)
			thumbnail = itemView.findViewById(R.id.thumbnail)

			itemView.findViewById<ImageView>(R.id.thumbnail).also {
				it.visibility = View.VISIBLE
			}

			FeedUtils.loadThumbnail(context, feed.toPost().displayResources, feed.id, itemView.findViewById<ImageView>(R.id.thumbnail), FeedPlaybackTracker())

			// Bind Description
			itemView.findViewById<RichTextView>(R.id.descriptionTextView).also {
				it.text = feed.description
			}

			// Bind Page Count
			itemView.findViewById<TextView>(R.id.textPageCount).also {
				// The position is zero-based, so position 2 in a list of 5 shows "3/5".
				it.text = "${(position + 1)}/${items.count()}"
			}
			// INVISIBLE rather than GONE, so the layout keeps its space when the list holds a
			// single feed.
			if (items.count() == 1) {
				itemView.findViewById<RelativeLayout>(R.id.pageCountLayout).also {
					it.visibility = View.INVISIBLE
				}
			}

			// Bind Time
			itemView.findViewById<TextView>(R.id.textTime).also {
				it.text = TimeFormatter.formatClock(feed.createdAt)
			}

			// Bind Like
			itemView.findViewById<FrameLayout>(R.id.viewLike).also {
				it.setOnClickListener{
					Analytics.logEvent("NewsFeed_Like_Following")
					toggleLike(itemView, feed)
				}
			}
			itemView.findViewById<AppImageButton>(R.id.likeButton).also {
				it.setOnClickListener {
					Analytics.logEvent("NewsFeed_Like_Following")
					toggleLike(itemView, feed)
				}
			}

			// Bind comment
			itemView.findViewById<FrameLayout>(R.id.viewComment).also {
				it.setOnClickListener{
					Analytics.logEvent("NewsFeed_Comment_Following")
					openFeed(feed)
				}
			}
			itemView.findViewById<AppImageButton>(R.id.commentButton).also {
				it.setOnClickListener {
					Analytics.logEvent("NewsFeed_Comment_Following")
					openFeed(feed)
				}
			}

			// Bind share
			itemView.findViewById<AppImageButton>(R.id.shareButton).also {
				// Sharing is offered only when neither the feed nor its owner is private.
				val hideShareButton = feed.isPrivate || feed.owner.isPrivate
				it.visibility = if (hideShareButton) View.GONE else View.VISIBLE
				it.setOnClickListener {
					this.adapter.getFollowingPage(adapter).shareFeed(feed)
				}
			}

			// Bind Like Stats
			updateLikeViews(itemView, feed)

			// Bind Comment Count
			itemView.findViewById<AutofitTextView>(R.id.commentsCountTextView).also {
				updateCommentCount(it, feed)
			}

			// A tap anywhere else on the row opens the player with the full list and the dot
			// indicator.
			itemView.setOnClickListener {
				this.adapter.getFollowingPage(adapter).playVideo(this.adapter.getRecyclerView(this.adapter), this.adapter, feed, items, dot = this.adapter.getDotIndicator(this.adapter))
			}
		}

	}

	/**
	 * These getters read from the adapter passed in rather than from this; holders pass their own
	 * adapter.
	 */
	fun getDotIndicator(adapter: FeedVideoAdapter): CustomPageIndicator{
		return adapter.dotIndicator
	}

	fun getFollowingPage(adapter: FeedVideoAdapter) : FollowingPage {
		return adapter.followingPage
	}

	fun getRecyclerView(adapter: FeedVideoAdapter) : RecyclerView {
		return adapter.recyclerView
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
		// Every row comes from the same layout, and the view type is ignored.
		return FeedVideoViewHolder(this, inflateView(parent, R.layout.following_post_layout))
	}

	override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
		// The superclass binding runs first, then this holder's binding, then setHolderItem
		// records the feed for the holder.
		super.onBindViewHolder(holder, position)

		val feed = feeds[position]
		(holder as FeedVideoViewHolder).bind(position, feed, feeds)
		setHolderItem(holder, feed)
	}

	/**
	 * Item ids come from the position, not from the feed, so an id follows the position when the
	 * list changes.
	 */
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}
}
