/*
 * Shows a repost toggle image for one post, can keep a separate count label in step with it, and
 * sends repost or unrepost requests when tapped. A private ClickForwarder is the view's real click
 * listener and routes every tap, including taps on the count label, into onClick. Callers'
 * listeners are only stored and are run after the button's own handling. setPost supplies the
 * model. A tap changes the model and redraws at once, and the request callbacks later either
 * broadcast the outcome or restore the earlier state. Visible state always flows through
 * updateRepostState, which picks the image and then refreshes the count.
 */
package com.talrato.placey.widget.styled

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.Repost
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.RepostUsersApi

class RePostButton : AppCompatImageView, View.OnClickListener {
    /**
     * Listener set through the overridden setOnClickListener; it runs after a handled tap, never
     * in place of it.
     */
    private var clickListener: View.OnClickListener? = null
    private var post: Post? = null
    private var countTextView: TextView? = null
    /**
     * When true, a tap from a user who has not accepted the terms opens the terms dialog instead
     * of reposting.
     */
    private var checkLoginTerms: Boolean = true
    /**
     * Called with the post's repost (null without a post) after each count refresh, even when no
     * count label is attached.
     */
    var resetCountTextCallback: ((repost: Repost?) -> Unit)? = null
    /**
     * Applied to both the reposted and the not-reposted image; a value of Color.WHITE clears the
     * tint.
     */
    private var repostedTintColor: Int = Color.WHITE
    private var disabledTintColor: Int = Color.WHITE
    private var shadowStyle: Boolean = false

    private class ClickForwarder(val button: RePostButton) : View.OnClickListener {
        override fun onClick(v: View?) {
            button.onClick(button)
        }
    }

    /**
     * This constructor reads no attributes and sets no image until setPost is called.
     */
    constructor(context: Context) : super(context) {
        super.setOnClickListener(ClickForwarder(this))
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        super.setOnClickListener(ClickForwarder(this))

        // A colour left at Color.WHITE means no tint is applied.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RePostButton)
        repostedTintColor = typedArray.getColor(R.styleable.RePostButton_rpb_c_repostedTint, repostedTintColor)
        disabledTintColor = typedArray.getColor(R.styleable.RePostButton_rpb_b_disabledTint, disabledTintColor)
        shadowStyle = typedArray.getBoolean(R.styleable.RePostButton_rpb_a_shadowStyle, false)
        typedArray.recycle()
        // No post exists yet, so isClickEnable is false and the disabled image is shown.
        setBackgroundRes(false)
    }


    private fun updateCountText() {
        Logger.log(logTag, "resetCountText rePostCountTextView:${countTextView}")
        countTextView?.apply {
            val count = post?.repost?.count ?: 0
            Logger.log(logTag, "resetCountText count:$count")
            text = formatCompactNumber(count).toString()
            // INVISIBLE rather than GONE, so the label keeps its space; a count of 0 still gets
            // its text set.
            visibility = when (count) {
                0 -> View.INVISIBLE
                else -> View.VISIBLE
            }
        }
        resetCountTextCallback?.invoke(post?.repost)
    }

    private fun updateRepostState() {
        Logger.log(logTag, "setAsRePosted isClickEnable():${isClickEnable()}")
        // A disabled button blanks the label directly and skips updateCountText, so
        // resetCountTextCallback is not called on this path.
        if (!isClickEnable()) {
            setBackgroundRes(false)
            countTextView?.text = ""
            countTextView?.visibility= View.INVISIBLE
        }else {
            if (post?.repost?.isRepostedByMe == true) {
                setBackgroundRes(true)
                updateCountText()
            }else {
                setBackgroundRes(false)
                updateCountText()
            }
        }

    }

    /**
     * reposted is true for the reposted look. The disabled look takes priority over it.
     */
    private fun setBackgroundRes(reposted: Boolean) {
        // The disabled image wins over the reposted argument, so a post that was reposted by me
        // but is now hidden shows the off image.
        if (!isClickEnable()) {
            if (shadowStyle) {
                setImageResource(R.drawable.repost_off_big_shadow)
            } else {
                setImageResource(R.drawable.ic_repost_off_big)
            }
            // The disabled branch sets a tint only for a non-white colour and clears it otherwise.
            imageTintList = if (disabledTintColor != Color.WHITE)
                android.content.res.ColorStateList.valueOf(disabledTintColor)
            else null
        } else if (reposted) {
            if (shadowStyle) {
                setImageResource(R.drawable.repost_f_big_shadow)
            } else {
                setImageResource(R.drawable.ic_repost_f_big)
            }
            imageTintList = if (repostedTintColor != Color.WHITE) android.content.res.ColorStateList.valueOf(
                repostedTintColor
            )
            else {
                null
            }
        } else if (!reposted) {
            if (shadowStyle) {
                setImageResource(R.drawable.repost_s_big_shadow)
            } else {
                setImageResource(R.drawable.ic_repost_s_big)
            }
            imageTintList = if (repostedTintColor != Color.WHITE) android.content.res.ColorStateList.valueOf(
                repostedTintColor
            )
            else {
                null
            }
        }
    }

    /**
     * Returns false with no post. Otherwise it returns false when the post is private, or when the
     * owner is private, is not the current user and is not followed. Example: owner private, not
     * me, followed, and post public gives true.
     */
    fun isClickEnable(): Boolean {
        return post?.let { p ->

            val user = p.owner

            val isPrivateMe = user.isPrivate && (user != UserConfig.getUser())
            val followPage = p.owner.isFollowing

            return when (isPrivateMe && !followPage || p.isPrivate) {
                true -> false
                false -> true
            }

        } ?: false
    }

    override fun onClick(v: View?) {

        Logger.log(logTag, "isClickEnable():${isClickEnable()}")
        // A disabled tap also skips the caller's listener.
        if (!isClickEnable()) {
            return
        }
        // The dialog is posted to the main looper and the tap ends there: nothing is toggled, and
        // the caller's listener does not run. Outside an Activity context this check is skipped.
        if (checkLoginTerms && !ServiceRegistry.getInstance(context).userConfig.loginInfo.isLoginTermsOk && context is Activity) {
            // terms未同意
            val view = LayoutInflater.from(context).inflate(R.layout.welcome_dialog, null)
            val builder = ConfirmDialog.ConfirmDialogBuilder(context).apply {
                setTitle(R.string.welcome_to_talrato)
                setContentView(view)
                setCancelable(false)
                setPositiveButton(R.string.ok)
                setListener(TermsAgreeListener(this))
            }
            val dialog = ConfirmDialog(builder)
            android.os.Handler(android.os.Looper.getMainLooper()).post(ShowTermsRunnable(context as Activity, dialog))
            return
        }
        Logger.log(logTag, "onClick post:$post")
        post?.let {
            Logger.log(logTag, "onClick repost.isRepost:${it.repost.isRepost}")

            // The model is changed before the server answers. An error undoes the change and
            // broadcasts ev.PostNotFound.
            if (it.repost?.isRepostedByMe == true) {
                it.repost.isRepost = false
                it.repost.isRepostedByMe = false
                // A null count is treated as 1, so unreposting it gives 0 rather than a negative
                // value.
                it.repost.count = (it.repost?.count ?: 1) - 1
                RepostUsersApi.unrepost(it.postId).then(UnrepostCallback(it, this))

            } else {
                it.repost.isRepost = true
                it.repost.isRepostedByMe = true
                // A null count is treated as 0, so the first repost gives 1.
                it.repost.count = (it.repost?.count ?: 0) + 1
                RepostUsersApi.repost(it.postId).then(RepostCallback(it, this))
            }
            updateRepostState()
            updateCountText()
        }

        // The caller's listener gets the original v, which is the button itself for taps forwarded
        // from ClickForwarder or the count label.
        this.clickListener?.onClick(v)
    }

    /** Puts back the repost state from before a tap that the server refused. */
    private fun undoRepost(post: Post, reposted: Boolean) {
        post.repost.isRepost = reposted
        post.repost.isRepostedByMe = reposted
        post.repost.count = (post.repost.count ?: 0) + if (reposted) 1 else -1
        updateRepostState()
        updateCountText()
    }

    /**
     * Does not replace the internal forwarder; see clickListener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        this.clickListener = l
    }

    /**
     * Both values are replaced together, so omitting checkLoginTerms switches the terms check back
     * on.
     */
    fun setPost(post: Post?, checkLoginTerms: Boolean = true) {

        this.post = post
        this.checkLoginTerms = checkLoginTerms
        this.updateRepostState()
    }

    fun setRePostCountTextView(countTextView: TextView?) {
        this.countTextView = countTextView
        this.updateCountText()
        // Taps on the label go through the same checks and toggling as taps on the button.
        countTextView?.setOnClickListener { onClick(this) }
    }


    /**
     * Holds the post from the time of the tap, so a late answer affects that post even after the
     * button has been given another one.
     */
    private class RepostCallback(val post: Post, val button: RePostButton) : ApiCallback<Boolean>() {
        override fun onCompleted(value: Boolean) {
            Logger.log(logTag, "send REPOST_UPDATED")
            LocalBroadcast.send(button.context, Intent("ev.RepostUpdated")
                .putExtra("data", post.postId)
                .putExtra("reposted", true))
        }

        override fun onError(e: ResponseException) {
            // The undo is posted to the view's thread because it touches views; the broadcast is
            // sent directly.
            button.post { button.undoRepost(post, false) }
            LocalBroadcast.send(button.context, Intent("ev.PostNotFound").putExtra("data", post.postId))

        }
    }

    private class UnrepostCallback(val post: Post, val button: RePostButton) : ApiCallback<Boolean>() {
        override fun onCompleted(value: Boolean) {
            Logger.log(logTag, "send REPOST_UPDATED")
            LocalBroadcast.send(button.context, Intent("ev.RepostUpdated")
                .putExtra("data", post.postId)
                .putExtra("reposted", false))
        }

        override fun onError(e: ResponseException) {
            button.post { button.undoRepost(post, true) }
            LocalBroadcast.send(button.context, Intent("ev.PostNotFound").putExtra("data", post.postId))

        }
    }

    private class ShowTermsRunnable(private val activity: Activity, private val dialog: ConfirmDialog) :
        Runnable {
        override fun run() {
            // The dialog is shown one message later, so the activity may already be closing by
            // then; in that case nothing is shown or tracked.
            if (activity.isFinishing() || activity.isDestroyed)
                return

            try {
                Analytics.track("Login_AgreeTerms_Show")
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private class TermsAgreeListener(private val builder: ConfirmDialog.ConfirmDialogBuilder) :
        ConfirmDialog.ConfirmDialogListener {
        override fun onClick(dialog: ConfirmDialog?) {
            Analytics.track("Login_AgreeTerms_OK")
            // Accepting only records the consent and refreshes the profile; the tap that opened
            // the dialog is not replayed, so the user must tap again.
            ServiceRegistry.getInstance(builder.getContext()).userConfig.loginInfo.isLoginTermsOk = true
            ProfileApi.refresh()
            dialog?.dismiss()
        }
    }

    companion object {
        /**
         * Computed from the class on every access rather than stored.
         */
        val logTag: String
            get() = RePostButton::class.java.getSimpleName()
    }
}
