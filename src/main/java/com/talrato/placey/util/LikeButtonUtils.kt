package com.talrato.placey.util

import android.app.Activity
import android.content.Context
import android.support.rastermill.FrameSequenceImageView
import android.support.rastermill.FrameSequenceDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talrato.app.function.Consumer
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.sdk.UserConfig
import com.talrato.placey.base.AppRater
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.ProfileApi

object LikeButtonUtils {

    /**
     * Toggles the like status of a video post.
     *
     *
     * When [checkTerms] is true, and the user has NOT agreed to
     * the terms yet, a welcome dialog will be shown to user. If
     * user agree to terms, the [callback] will be called with null.
     * Which means the callback will NOT be called if user NOT agree
     * to terms and the dialog is shown.
     *
     * @param context the application or activity context used to
     * start some contextual task.
     * @param post the object containing information of the video.
     * @param likeButton the like button to display the like state.
     * @param callback the callback to be called after the favorite
     * toggle has completed.
     * @param appRaterCallback the callback passed on to the rating alert.
     */
    @JvmStatic
    fun onClick(
            context: Context,
            post: Post,
            likeButton: ImageView,
            likeCountView: TextView?,
            likeAnimateView: FrameSequenceImageView?,
            checkTerms: Boolean,
            notifyServer: Boolean,
            callback: Consumer<Void?>?,
            appRaterCallback: ((Boolean) -> Unit)?
    ) {
        // check if the user has accepted the terms. If the user has NOT,
        // the welcome dialog will be shown. The [callback] will not be
        // called in such case.
        if (checkTerms && !UserConfig.loginInfo.isLoginTermsOk && context is Activity) {
            // The terms dialog appears only for an Activity context. With any other context, the
            // like proceeds even if the terms were not accepted.
            val view = LayoutInflater.from(context).inflate(R.layout.welcome_dialog, null)
            val builder = ConfirmDialog.ConfirmDialogBuilder(context)
            builder.setTitle(R.string.welcome_to_talrato)
            builder.setContentView(view)
            builder.setCancelable(false)
            builder.setPositiveText(R.string.ok)
            builder.setPositiveListener { dialog ->
                Analytics.logEvent("Login_AgreeTerms_OK")
                // The local flag is set first, so the next tap skips the dialog without waiting
                // for the server.
                UserConfig.loginInfo.isLoginTermsOk = true
                ProfileApi.acceptLoginTerms()
                dialog?.dismiss()
                // Agreeing runs the callback, but this tap does not toggle the like.
                callback?.accept(null)
            }
            val dialog = ConfirmDialog(builder)
            // The show is posted for later, so the activity is checked again because it may have
            // finished in the meantime.
            ApplicationLoader.handler.post({
                if (!context.isFinishing && !context.isDestroyed) {
                    try {
                        Analytics.logEvent("Login_AgreeTerms_Show")
                        dialog.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            return
        }

        // Like/Unlike animation
        val liked = !post.isFavorite
        if (likeAnimateView != null) {
            if (liked) {
                // When the animation finishes, the static button is restored and the animated view
                // is hidden.
                likeAnimateView.setOnFinishedListener(object : FrameSequenceDrawable.OnFinishedListener {
                    override fun onFinished(drawable: FrameSequenceDrawable) {
                        likeButton.visibility = View.VISIBLE
                        likeAnimateView.visibility = View.INVISIBLE
                        likeAnimateView.stopAnimation()
                        likeAnimateView.clearAnimation()
                    }
                })
                likeAnimateView.visibility = View.VISIBLE
                likeAnimateView.startAnimation()
                likeButton.visibility = View.INVISIBLE
            } else {
                likeAnimateView.stopAnimation()
                likeAnimateView.clearAnimation()
                likeAnimateView.visibility = View.INVISIBLE
                likeButton.visibility = View.VISIBLE
            }
        }
        // Only likes count toward the rating prompt, not unlikes.
        PostUtils.toggleFavorite(context, post, liked, true, {
            if (liked) {
                val rater = AppRater.newInstance(context)
                rater.increaseActionCount("VIEW_OR_LIKE_VIDEO", post.id)
                rater.showRatingAlertForContext(context, "VIEW_OR_LIKE_VIDEO", appRaterCallback)
            }
            callback?.accept(null)
        }, notifyServer)
        // The ad event is logged only when liking a post whose cmpStatus is 2.
        if (post.cmpStatus == Campaign.STATUS_ACTIVE && liked) {
            val geo = post.geo
            EventApi2.logAdEvent(geo.biz.id, "220", post.id, geo.place.id, post.cmpId, 0, post.adId, post.placement)
        }

        // Update favorite count in post
        post.isFavorite = !post.isFavorite
        if (post.isFavorite) {
            ++post.count.favorites
        } else {
            --post.count.favorites
        }
        if (likeCountView != null) {
            likeCountView.text = formatCompactNumber(post.count.favorites).toString()
            // The count is hidden at zero or below.
            likeCountView.visibility = if (post.count.favorites <= 0) View.INVISIBLE else View.VISIBLE
        }
    }
}
