/*
 * Routes app-wide broadcast actions to the post page it was built with. The broadcasts cover feed
 * edits, showroom changes, follow status, upload progress, video looping or pausing, comment
 * results and missing posts. The action string picks a branch, which reads that broadcast's
 * extras, unwraps models wrapped with Parceler and then calls back into the page. Branches read
 * and write shared page state such as currentPost, showroomInfo, posts, contentView and
 * adsContainer. Several branches defer work through runWhenAdded or a 500 ms postDelayedAction
 * instead of touching the page at once. Actions with no matching branch get only the debug log.
 */
package com.talrato.placey.ui.post

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import androidx.fragment.app.Fragment
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.account.LandingPage
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.ProgressWheel
import com.talrato.sdk.api.EventApi2
import org.parceler.Parcels

internal class PostPageBroadcastReceiver(private val page: PostPage<*>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every received action is logged before dispatch, even one that no branch handles.
        Logger.debug(PostPage.tag, "EventBus " + intent.action)
        when (intent.action) {
            "ev.FeedUpdated" -> {
                Logger.debug(PostPage.tag, "EventBus.FEED_UPDATED")
                // Any feed update marks the page as focused, before the action extra is even
                // checked.
                page.hasFocus = true
                val post: Post = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))
                val action: String? = intent.getStringExtra("action")
                // Without an "action" extra the post is unwrapped but nothing else happens. "like"
                // and "unlike" fall into an empty branch, so only unlisted actions reach
                // onFeedUpdated together with their action name.
                if (action != null) {
                    when (action) {
                        "delete" -> page.onFeedRemoved(post)
                        "post" -> page.onPostChanged(post)
                        "like", "unlike" -> {
                        }
                        else -> page.onFeedUpdated(action, post)
                    }
                }
            }
            "ev.ShowroomChanged" -> {
                Logger.debug(PostPage.tag, "EventBus.SHOWROOM_CHANGED")
                // The action defaults to 1 when the extra is missing.
                val action: Int = intent.getIntExtra("BUNDLE_KEY_SHOWROOM_ACTION", 1)
                val sri: ShowroomInfo? = Parcels.unwrap<ShowroomInfo>(intent.getParcelableExtra("BUNDLE_KEY_SHOWROOM"))
                // Only a change to the showroom this page already shows matters, compared with
                // ShowroomInfo's equals.
                if (sri != null && sri == page.showroomInfo) {
                    // Action 1 keeps the current showroom only while the incoming one reports
                    // isShow(), and any other action clears it. In both cases the feed collector
                    // reloads afterwards.
                    if (action == 1) {
                        page.showroomInfo = if (sri.isShow()) page.showroomInfo else null
                    } else {
                        page.showroomInfo = null
                    }
                    page.reloadFeedCollector()
                }
            }
            "ev.FollowStatusChanged" -> {
                Logger.debug(PostPage.tag, "EventBus.FOLLOW_STATUS_CHANGED")
                val user: User = Parcels.unwrap<User>(intent.getParcelableExtra("data"))
                // For a suggest-user post, each suggested entry whose user equals the incoming
                // user takes that new user object. The suggestions are then redrawn once the
                // fragment is attached.
                if (page.currentPost != null && page.currentPost!!.isSuggestUserPost) {
                    if (!page.currentPost!!.suggestUsers.isEmpty()) {
                        for (item: UserPosts in page.currentPost!!.suggestUsers) {
                            val position: Int = page.currentPost!!.suggestUsers.indexOf(item)
                            if (item.user == user) {
                                item.user.isFollowing // old
                                user.isFollowing // new
                                page.currentPost!!.suggestUsers[position].user = user
                            }
                        }
                        page.runWhenAdded {
                            page.showSuggestions(page.currentPost!!, true)
                        }
                    }
                } else {
                    // For ordinary posts, the follow status is copied onto each loaded post owned
                    // by that user. Event "407" is logged for active campaign posts that have a
                    // campaign id, passing 1 when following and 0 otherwise.
                    for (p: Post in page.posts) {
                        if (p.owner == user) {
                            p.owner.followStatus = user.followStatus
                            if (p.cmpStatus == Campaign.STATUS_ACTIVE && !TextUtils.isEmpty(p.cmpId)) EventApi2.log(p.owner.id, "407", p.id, p.geo.place.id,
                                p.cmpId, if (p.owner.isFollowing) 1 else 0, p.adId, p.placement)
                        }
                    }
                    // The follow button is redrawn only when the current post belongs to the user
                    // whose status changed.
                    val post: Post? = page.currentPost
                    if (post != null && post.owner != null && user == post.owner) {
                        page.decorateFollowingButton(post.owner)
                    }
                }
            }
            "video_progress_completed" -> {
                Logger.debug(PostPage.tag, "EventBus.EVENT_VIDEO_PROGRESS_COMPLETED")
                val id: String? = intent.getStringExtra("data")
                val post: Post? = page.currentPost
                if (post != null) {
                    // This branch only logs: it compares the finished video's id with the current
                    // post's id.
                    val isPost: Boolean = post.id == id
                    Logger.debug(PostPage.tag, "EVENT_VIDEO_PROGRESS_COMPLETED > $id, identical: $isPost, looping: ${page.videoController.isLooping}")
                }
            }
            "chatroom_show" -> {
                // Opening the chat room pauses the video and closing it resumes playback, both
                // only while the page is visible.
                if (page.isVisible) {
                    page.videoController.pauseVideo(true)
                }
            }
            "chatroom_dismiss" -> {
                if (page.isVisible) {
                    page.videoController.resume()
                }
            }
            "ev.ViewHierarchyChanged" -> {
                Logger.debug(PostPage.tag, "EventBus.VIEW_HIERARCHY_CHANGED")
                // Only events tagged with LandingPage.TAG pass; any other tag ends onReceive here.
                if (LandingPage.TAG != intent.getStringExtra("tag")) return
                // Looping follows the "attached" extra, which defaults to false. It changes only
                // while the page is user-visible and its geoinfo view is collapsed.
                if (page.userVisibleHint && !GeoinfoView.isExpanded(page)) {
                    page.videoController.setLooping(intent.getBooleanExtra("attached", false))
                }
            }
            "ev.GeoinfoClaimed", "ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll" -> {
                // After any claim change, the page waits 500 ms and then redraws the current
                // post's content.
                page.postDelayedAction({ page.invalidateFeedContent(page.currentPost) }, 500)
            }
            "ev.FeedUploading" -> {
                Logger.debug(PostPage.tag, "EventBus.FEED_UPLOADING")
                val task: PublishTask = Parcels.unwrap<PublishTask>(intent.getParcelableExtra("data"))
                val status = intent.getSerializableExtra("status") as Publisher.UploadStatus
                // Upload events for another post, or arriving before contentView exists, are
                // ignored.
                if (task.post == page.currentPost && page.contentView != null) {
                    when (status) {
                        Publisher.UploadStatus.UPLOADING -> {
                            val percentage: Int = intent.getIntExtra("progress", 0)
                            val wheel: ProgressWheel? = page.contentView?.findViewById<ProgressWheel>(R.id.progress_wheel)
                            // Progress 0 to 100 is scaled to 0 to 360 for the wheel, so 50 percent
                            // gives 180.
                            wheel?.setProgress((percentage * 3.6f).toInt())
                        }
                        Publisher.UploadStatus.SUCCESS -> {
                            page.invalidateFeedContent(page.currentPost)
                            page.contentView?.visibility = View.GONE
                        }
                        Publisher.UploadStatus.FAIL -> {
                            page.reloadCurrentPost()
                            // inflate the upload-failed view only once
                            if (page.adsContainer == null) {
                                // adsContainer holds the inflated failure view, and page.view must
                                // be non-null at this point.
                                page.adsContainer = page.view!!.findViewById<ViewStub>(R.id.postUploadFailedViewStub).inflate()
                            }
                            page.contentView?.visibility = View.GONE
                        }
                        else -> {
                        }
                    }
                }
            }
            "ev.PostCommented" -> {
                // Alerts run only once the fragment is attached, so getString has a context to
                // read from.
                page.runWhenAdded { page.showAlert(page.getString(R.string.commented)) }
            }
            "ev.PostCommentFail" -> {
                page.runWhenAdded { page.showAlert(page.getString(R.string.comment_failed_to_post)) }
            }
            "ev.ShowroomPostChanged" -> {
                // The page waits 500 ms and then reloads the feed collector.
                page.postDelayedAction({ page.reloadFeedCollector() }, 500)
            }
            "ev.PostNotFound" -> {
                Logger.debug(PostPage.tag, "EventBus.POST_NOT_FOUND > ${page.isActivelyResumed()}, ${page.userVisibleHint}")
                // Only the visible page reacts, and only when the missing id matches its current
                // post.
                if (page.userVisibleHint) {
                    val data = intent.getStringExtra("data")
                    val current: String? = page.currentPost?.id
                    Logger.debug(PostPage.tag, "POST_NOT_FOUND > $data, current: $current parentFragment:${page.parentFragment} parentFragment.parentFragment:${page.parentFragment?.parentFragment}")
                    if (data == current) {
                        // The fragment to leave is the PostCubePresenter parent if there is one,
                        // otherwise the page itself. That fragment's own parent must exist before
                        // the page goes back.
                        val p: Fragment? = if (page.parentFragment is PostCubePresenter<*, *>) page.parentFragment else page
                        val pp: Fragment? = p?.parentFragment
                        if (pp != null) {
                            page.onBackPressed()
                            // The not-found dialog appears only when that parent is a
                            // LayerFragment, and it is built on that fragment's activity.
                            val layer: LayerFragment? = if (pp is LayerFragment) pp else null
                            if (layer != null) {
                                val builder = DialogBuilder.create(layer.activity)
                                builder.setMessage(R.string.feed_not_found)
                                builder.addOkButton()
                                builder.build()
                                layer.showPopup(builder)
                            }
                        }
                    }
                }
            }
            "ev_SetPostLooping" -> {
                // The looping extra defaults to true and is applied once the fragment is attached.
                page.runWhenAdded { page.videoController.setLooping(intent.getBooleanExtra("isLooping", true)) }
            }
        }
    }
}
