/*
 * Base view holder for news feed cards, binding the parts that several card layouts share: the top
 * margin, the repost tip, the post header, follow-button state, and the like and share controls.
 * The feed adapter supplies both the context and the owning fragment, so views are styled from the
 * adapter's context rather than the item view's. Subclasses call bind and bindPostInfo while
 * binding. The nested listener is attached per item to a video adapter and, on each bound post,
 * rewires the like and share controls on the holder's item view. startLikeAnimation is shared by
 * that listener and by subclasses.
 */
package com.talrato.placey.ui.newsfeed.vh

import android.content.Context
import android.content.res.ColorStateList
import android.support.rastermill.FrameSequenceImageView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.newsfeed.FollowingFeedInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.newsfeed.adapter.NewFeedVideoAdapter
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.ShareDialogUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.AutoResizeEditText
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.styled.NewLikeButton
import com.talrato.placey.widget.styled.RePostTipTextView
import com.talrato.sdk.UserConfig

@Suppress("unused")
open class NewBaseViewHolder<T>(private val newsFeedAdapter: NewNewsFeedAdapter, parent: ViewGroup,
                                view: View) : AppRecyclerView.ItemViewHolder(view) {
    /**
     * Resolved through the adapter on every call, so every string and colour lookup in this holder
     * uses the adapter's context.
     */
    override fun getContext(): Context = newsFeedAdapter.context

    val parentFragment: LayerFragment
        get() = newsFeedAdapter.page

    fun getString(resId: Int): String = context.getString(resId)

    /**
     * Readable from anywhere but assignable only inside the holder hierarchy; it stays null until
     * something in that hierarchy assigns it.
     */
    var videoAdapter: NewFeedVideoAdapter? = null
        protected set

    /**
     * Only FollowingFeedInfo items get the margin and repost tip; the reposted label is hidden for
     * every item, which clears one that a share dialog callback showed on this holder before it
     * was rebound.
     */
    open fun bind(adapter: NewNewsFeedAdapter, t: T, position: Int) {
        if (t is FollowingFeedInfo) {
            val item = t

            // Nullable lookups let layouts without this view skip the step, and the margin is
            // applied only when the layout params support margins.
            itemView.findViewById<LinearLayout?>(R.id.card_bg_view)?.run {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = this@NewBaseViewHolder.context.resources.getDimensionPixelOffset(R.dimen.spacing_4x)
                }
            }

            itemView.findViewById<RePostTipTextView?>(R.id.repostby_layout)?.run {
                // The tip is filled from the first post's repost only for "repost" items with a
                // non-empty post list; every other case hides it.
                if (item.type == "repost") {
                    if (item.postList?.isNotEmpty() == true) {
                        setRepost(parentFragment, item.postList[0].repost)
                    } else {
                        visibility = View.GONE
                    }
                } else {
                    visibility = View.GONE
                }

                // The analytics click listener is attached only for "repost" items.
                if (item.type == "repost") {
                    setOnClickListener {
                        Analytics.logEvent("NewsFeed_RepostedbyClick")
                    }
                }
            }
        }
        itemView.findViewById<AppTextView?>(R.id.repostedTextView)?.run {
            visibility = View.GONE
        }
    }


    interface Callback {
        fun onAction(position: Int, post: Post, actionFlags: Int)
    }

    /**
     * Following takes precedence over requested: with isFollowing true and isRequested true, the
     * button shows the following text in the comment colour. Only the not-following, not-requested
     * case uses the primary colour.
     */
    fun updateFollowButton(followButton: TextView, isFollowing: Boolean, isRequested: Boolean) {
        if (isFollowing) {
            followButton.text = getString(R.string.following)
            followButton.setTextColor(context.resources.getColor(R.color.comment_text))
        } else if (isRequested) {
            followButton.text = getString(R.string.requested)
            followButton.setTextColor(context.resources.getColor(R.color.comment_text))

        } else {
            followButton.text = getString(R.string.follow)
            followButton.setTextColor(context.resources.getColor(R.color.primary_p1))
        }
    }


    /**
     * The suffix's separator depends on imageBiz visibility, so imageBiz must already be set
     * before this runs. With post null, the uid and place text become empty and the suffix is left
     * as it was.
     */
    open fun bindPostInfo(post: Post?) {
        itemView.findViewById<CircleImageView>(R.id.imageUser).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.imageLocation).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.textUid).text = post?.owner?.uid
        post?.let {
            val createdAt = it.createdAt
            // Example: imageBiz gone gives "・" plus the formatted time; imageBiz visible gives the
            // time alone.
            itemView.findViewById<TextView>(R.id.textUidSuffix).text =
                    (if (itemView.findViewById<ImageView>(R.id.imageBiz).visibility == View.VISIBLE) "" else "・") + TimeFormatter.formatTime(createdAt)
        }

        itemView.findViewById<TextView>(R.id.textInfo).text = post?.geo?.place?.name
        // Hidden only for an empty place name; a null name makes the comparison false, so the view
        // stays visible with empty text.
        itemView.findViewById<TextView>(R.id.textInfo).visibility = if (post?.geo?.place?.name?.isEmpty() == true) View.GONE else View.VISIBLE
    }

    /**
     * Null by default; the holder calls nothing here, so whoever binds it must assign it.
     */
    var callback: Callback? = null

    /**
     * Listener built per holder and feed item; its handlers branch on info.type and on the
     * holder's concrete subclass to choose analytics events.
     */
    class NewFeedVideoAdapterCallbacks(val parentFragment: LayerFragment, val holder: NewBaseViewHolder<FollowingFeedInfo>,
                                       val info: FollowingFeedInfo) : NewFeedVideoAdapter.FeedListener {
        /**
         * Taken from the fragment at construction and may be null; the share code below
         * force-unwraps it and throws if the fragment had no context then.
         */
        val context = parentFragment.context
        override fun onPostBound(post: Post) {
            // setPost runs first, then the click listener is replaced on each bound post, so
            // handlers always capture the latest post.
            holder.itemView.findViewById<NewLikeButton>(R.id.likeButton).setPost(post, false)
            holder.itemView.findViewById<NewLikeButton>(R.id.likeButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Analytics.logEvent("NewsFeed_Like_Following")

                    // The like events fire only when the post is favourited at click time; the
                    // three suggestion types log the suggested event and every other type logs the
                    // following one.
                    if (post.isFavorite) {
                        when (info.type) {
                            "suggestUser", "suggestHashTag", "suggestAads" -> Analytics.logEvent("Feed_SuggestedPostLike")
                            else -> {
                                Analytics.logEvent("Feed_FollowingPostLike")
                            }
                        }
                    }

                    val likeAnimationView = holder.itemView.findViewById<FrameSequenceImageView>(R.id.likeAnimationView)
                    // Liking plays the animation; unliking stops it, clears any view animation and
                    // hides the view.
                    if (post.isFavorite) {
                        holder.startLikeAnimation()
                        if (info.type == "repost") {
                            Analytics.logEvent("NewsFeed_RepostedLike")
                        }
                        if (holder is NewFeedHashtagViewHolder) {
                            if (info.type == "hashtag") {
                                Analytics.logEvent("NewsFeed_FollowingHashtagLike")
                            } else if (info.type == "suggestHashTag") {
                                Analytics.logEvent("NewsFeed_SuggestedHashtagLike")
                            }
                        }

                    } else {
                        likeAnimationView.stopAnimation()
                        likeAnimationView.clearAnimation()
                        likeAnimationView.visibility = View.INVISIBLE
                    }
                    // favorites is force-unwrapped, so a missing count throws. Example: 1500 is
                    // shown in compact form, while 0 shows the plain like label instead of a
                    // number.
                    holder.itemView.findViewById<AutoResizeEditText>(R.id.likesCountTextView).setText(post.count?.favorites!!.let { count ->
                        if (count > 0) {
                            formatCompactNumber(count).toString()
                        } else {
                            holder.itemView.resources.getString(R.string.like)
                        }
                    })
                }
            })
            // Fade from opaque to transparent over 333 ms after a 3000 ms delay; fillAfter keeps
            // the label transparent once it ends. One instance is shared by every share result for
            // this post.
            val animation = AlphaAnimation(1.0f, 0.0f)
            animation.duration = 333
            animation.startOffset = 3000
            animation.interpolator = LinearInterpolator()
            animation.fillAfter = true

            // For the current user's own posts, privacy is read from the locally stored user
            // instead of the post's owner object.
            val share = if (post.owner.isMe) {
                UserConfig.getUser()
            } else {
                post.owner
            }
            val isPrivate = share.isPrivate

            val isHiddenPost = post.isPrivate
            // The enabled colours (l1 icon, l2 text) and the click handler apply only here. The
            // other branch greys both views with l3 and clears the handler.
            when {
                // Sharing is only offered for public posts outside web, text and picture campaign ads
                !(isHiddenPost || isPrivate || (post.campaign.inCampaign() && (post.campaign.uploadFromWeb() || post.campaign.isTextAds() || post.campaign.isPicAds()))) -> {
                    holder.itemView.findViewById<ImageView>(R.id.shareButton).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.label_l1))
                    holder.itemView.findViewById<AutoResizeEditText>(R.id.shareTextView).setTextColor(ContextCompat.getColor(context!!, R.color.label_l2))
                    holder.itemView.findViewById<ImageView>(R.id.shareButton).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The share content is built on each click, so it reflects the post as
                            // it is then.
                            val shareContent = ShareDialogUtils.ShareContent2(context!!, "post", post)
                            Analytics.logEvent("Feed_ShareClick")

                            // After the dialog reports back, the label is chosen from post.repost:
                            // "reposted" when it exists and isRepost is true, otherwise "repost
                            // canceled". The label is shown, fades out, and the repost tip is
                            // refreshed.
                            ShareDialogUtils.showShareDialog(parentFragment, shareContent, ShareDialogUtils.ShareFrom.FROM_FEED, null, null) { success ->
                                val repost = post.repost
                                val text = if (repost != null && repost.isRepost) {
                                    context.getString(R.string.reposted)
                                } else {
                                    context.getString(R.string.repost_canceled)
                                }
                                holder.itemView.findViewById<AppTextView>(R.id.repostedTextView).text = text
                                holder.itemView.findViewById<AppTextView>(R.id.repostedTextView).visibility = View.VISIBLE
                                holder.itemView.findViewById<AppTextView>(R.id.repostedTextView).startAnimation(animation)
                                holder.itemView.findViewById<RePostTipTextView>(R.id.repostby_layout).setRepost(post.repost)
                            }
                        }
                    })
                }
                else -> {
                    holder.itemView.findViewById<ImageView>(R.id.shareButton).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.label_l3))
                    holder.itemView.findViewById<AutoResizeEditText>(R.id.shareTextView).setTextColor(ContextCompat.getColor(context!!, R.color.label_l3))
                    holder.itemView.findViewById<ImageView>(R.id.shareButton).setOnClickListener(null)
                }
            }

            // Hidden posts get a lock icon in imageBiz and make it visible, which also drops the
            // "・" separator if bindPostInfo runs afterwards.
            if (isHiddenPost) {
                holder.itemView.findViewById<ImageView?>(R.id.imageBiz)?.run {
                    setImageResource(R.drawable.icon_camera_lock)
                    imageTintList = ColorStateList.valueOf(resources.getColor(R.color.label_l2))
                    visibility = View.VISIBLE
                }
            }
        }

        /**
         * Events can stack: a hashtag holder on a "suggestHashTag" item logs both the suggested
         * hashtag preview and the suggested video preview.
         */
        override fun onVideoPlayed() {
            if (holder is NewFeedHashtagViewHolder) {
                if (info.type == "hashtag") {
                    Analytics.logEvent("NewsFeed_FollowingHashtagPreview")
                } else if (info.type == "suggestHashTag") {
                    Analytics.logEvent("NewsFeed_SuggestedHashtagPreview")
                }
            }
            if(info.type == "suggestHashTag" || info.type == "suggestUser") {
                Analytics.logEvent("NewsFeed_SuggestedVideoPreview")
            } else if (holder is NewFeedAdsViewHolder) {
                if (holder.getEnabled()) {
                    Analytics.logEvent("NewsFeed_SuggestedVideoPreview")
                }

            }
            if (info.type == "repost") {
                Analytics.logEvent("NewsFeed_RepostedPreview")
            }
        }

        /**
         * Only hashtag holders and "repost" items produce events here; a repost on a hashtag
         * holder logs only the repost event.
         */
        override fun onAdClicked() {
            if (holder is NewFeedHashtagViewHolder) {
                if (info.type == "hashtag") {
                    Analytics.logEvent("NewsFeed_FollowingHashtagVideoClick")
                } else if (info.type == "suggestHashTag") {
                    Analytics.logEvent("NewsFeed_SuggestedHashtagVideoClick")
                }
            }
            if (info.type == "repost") {
                Analytics.logEvent("NewsFeed_RepostedVideoClick")
            }

        }
    }

    /**
     * The finish listener is registered before playback starts, so the view hides and stops itself
     * after one run of the sequence.
     */
    fun startLikeAnimation() {
        itemView.findViewById<FrameSequenceImageView>(R.id.likeAnimationView).apply {
            setOnFinishedListener(object : android.support.rastermill.FrameSequenceDrawable.OnFinishedListener {
                override fun onFinished(frameSequence: android.support.rastermill.FrameSequenceDrawable?) {
                    val likeAnimationView = this@apply
                    likeAnimationView.visibility = View.INVISIBLE
                    likeAnimationView.stopAnimation()
                    likeAnimationView.clearAnimation()

                }
            })
            visibility = View.VISIBLE
            startAnimation()
        }

    }
}
