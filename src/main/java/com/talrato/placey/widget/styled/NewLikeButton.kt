/*
 * Shows an image button with a post's liked state and passes taps to LikeButtonUtils. setPost
 * stores the post and redraws the button. Every click, from the image or from an attached count
 * label, runs the shared like logic, redraws from isFavorite and then calls any external listener.
 * The internal handler is installed through super.setOnClickListener, and the overridden
 * setOnClickListener only records the external listener.
 */
package com.talrato.placey.widget.styled

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.rastermill.FrameSequenceImageView
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.post.Post
import com.talrato.placey.util.LikeButtonUtils
import com.talrato.placey.util.formatCompactNumber

class NewLikeButton : AppCompatImageView, View.OnClickListener {

    companion object {
        private val TAG = NewLikeButton::class.java.simpleName
    }

    /**
     * This external listener is called after the like handling on every click.
     */
    private var clickListener: View.OnClickListener? = null

    private var likeAnimationView: FrameSequenceImageView? = null
    private var post: Post? = null
    private var likeCountTextView: TextView? = null
    /**
     * Called with the current post after each redraw, including the redraw from setPost.
     */
    var resetCountTextCallback: ((Post?)->Unit)? = null
    var appRaterCallback: ((Boolean)->Unit)? = null

    // Color.WHITE (-1) means no custom tint for the unliked state
    private var likeColor: Int = Color.WHITE
    /**
     * Passed to LikeButtonUtils on click, and replaced on each setPost call.
     */
    private var playAnimation: Boolean = true
    private var isBigButton: Boolean = false


    constructor(context: Context) : super(context) {
        // Inside the lambda, this is the button, so onClick receives the NewLikeButton it casts
        // to.
        super.setOnClickListener { this@NewLikeButton.onClick(this) }
    }

    /**
     * Passes defStyleAttr 0 so that the attributes are read in the three-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        super.setOnClickListener { this@NewLikeButton.onClick(this) }
        val ta = context.obtainStyledAttributes(attrs, R.styleable.NewLikeButton)
        // If no like_color is set, white is used, which leaves the unliked image untinted.
        likeColor = ta.getColor(R.styleable.NewLikeButton_like_color, Color.WHITE)
        isBigButton = ta.getBoolean(R.styleable.NewLikeButton_is_big_button, false)
        ta.recycle()
        // Draws the unliked image before any post is set.
        setBackgroundRes(false)
    }

    private fun updateState() {
        // A null post counts as not liked.
        val liked = post?.isFavorite ?: false
        setBackgroundRes(liked)
        resetCountTextCallback?.invoke(post)
    }

    private fun setBackgroundRes(isLiked: Boolean) {
        Logger.debug(TAG, "NewLikeButton setBackgroundRes isLiked:${isLiked} isBigButton:$isBigButton")
        when {
            (!isLiked) -> {
                if (isBigButton) setImageResource(R.drawable.post_btn_like) else setImageResource(R.drawable.ic_like_s_big)
                // A null tint list clears any earlier tint, such as primary_p1 left over from the
                // liked state.
                val color = if (likeColor != Color.WHITE) ColorStateList.valueOf(likeColor) else null
                setImageTintList(color)
            }
            (isLiked) -> {
                if (isBigButton) setImageResource(R.drawable.like_ani_single) else setImageResource(R.drawable.ic_like_f_big)
                // Only the small variant gets the primary_p1 tint when liked. The big variant
                // shows like_ani_single untinted.
                val color = if (!isBigButton) ColorStateList.valueOf(context.resources.getColor(R.color.primary_p1)) else null
                setImageTintList(color)
            }
        }
    }

    /**
     * playAnimation defaults to true, so calling without it turns the animation back on for the
     * next click.
     */
    fun setPost(post: Post?, playAnimation: Boolean = true) {
        this.post = post
        this.playAnimation = playAnimation
        updateState()
    }

    fun isLiked(): Boolean {
        return post?.isFavorite ?: false
    }

    override fun onClick(view: View?) {
        val p = post
        if (p != null) {
            // The cast requires the view to be this button, and both internal listeners pass it.
            LikeButtonUtils.onClick(context, p, view as NewLikeButton, likeCountTextView, likeAnimationView,
                    playAnimation, isBigButton, null, appRaterCallback)
            // Redraws after the shared logic so the image follows whatever isFavorite the post now
            // holds.
            updateState()
        }
        // Runs even when no post is set.
        clickListener?.onClick(view)
    }

    fun setLikeAnimationView(likeAnimationView: FrameSequenceImageView) {
        this.likeAnimationView = likeAnimationView
    }

    fun setLikeCountTextView(likeCountTextView: TextView) {
        this.likeCountTextView = likeCountTextView
        // The count is read from the post at attach time, so a missing post gives 0. A count of 0
        // makes the label INVISIBLE, which keeps its layout space.
        val favorite = post?.count?.favorites ?: 0
        likeCountTextView.text = formatCompactNumber(favorite).toString()
        likeCountTextView.visibility = if (favorite > 0) View.VISIBLE else View.INVISIBLE
        // Taps on the count label act like taps on the button.
        likeCountTextView.setOnClickListener { this@NewLikeButton.onClick(this) }
    }

    /**
     * The like handler installed in the constructors stays in place.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }
}
