/*
 * Grows, shrinks and fades a view holding recyclerView and closeText, pairing BallAnimation size
 * changes with alpha fades. present() and dismiss() are paired entry points that set the visible
 * flag and read expanding and shrinking, which only the grow and shrink listeners set and clear,
 * to skip repeated calls and cancel an opposite animation in progress. show() hides the view,
 * either at once or through fades that end in hideListener setting INVISIBLE, and reveal() makes
 * it visible again. Durations are constants times four, so a slide lasts 80 ms and a fade up to
 * 200 ms.
 */
package com.talrato.placey.ui.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.BallAnimation

class BallRecyclerView : LinearLayout {

    private lateinit var recyclerView: View
    private lateinit var closeText: AppTextView
    /**
     * Tracks only the state requested by present() and dismiss(); show() and reveal() never change
     * it, so it can differ from the real visibility.
     */
    private var visible = false
    /**
     * True from the grow animation's start callback to its end callback; present() ignores calls
     * while it is set, and dismiss() uses it to decide whether to cancel growAnimation.
     */
    private var expanding = false
    private var shrinking = false
    private var growAnimation: BallAnimation? = null
    /**
     * Shared by runShrink and runExpand, so cancelling it in present() stops whichever of the two
     * was created last.
     */
    private var scaleAnimation: BallAnimation? = null

    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val v = View.inflate(context, R.layout.view_ball_recycler, this)
        recyclerView = v.findViewById(R.id.recyclerView)
        closeText = v.findViewById(R.id.closeText)
    }

    /**
     * Ends every animated hide, whether started by fadeOut or by the fade chained after runExpand:
     * the whole view becomes INVISIBLE once its AnimatorSet ends.
     */
    private val hideListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}

        override fun onAnimationEnd(animation: Animator?) {
            visibility = View.INVISIBLE
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationStart(animation: Animator?) {}

    }
    /**
     * Chained after runExpand's size change, it fades only recyclerView, not this layout, from 1
     * to 0 over 4 * 50 = 200 ms, then hands off to hideListener. That is why reveal() and fadeIn()
     * restore recyclerView's alpha.
     */
    private val fadeListener = object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            val animator = ObjectAnimator.ofFloat(recyclerView, View.ALPHA.name, 1F, 0F).setDuration(4 * DURATION_FADE)
            val aSet = AnimatorSet()
            aSet.play(animator)
            aSet.addListener(hideListener)
            aSet.start()
        }

        override fun onAnimationStart(animation: Animation?) {}
    }
    private val expandListener = object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            expanding = false
        }

        // closeText stays hidden from the start of a grow until the next shrink starts in
        // shrinkListener.
        override fun onAnimationStart(animation: Animation?) {
            closeText.visibility = View.INVISIBLE
            expanding = true
        }
    }
    private val shrinkListener = object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            shrinking = false
        }

        override fun onAnimationStart(animation: Animation?) {
            closeText.visibility = View.VISIBLE
            shrinking = true
        }
    }

    /**
     * Fades this whole layout from 1 to 0 over 4 * 30 = 120 ms; visibility and alpha are reset
     * first so the fade starts from a fully shown view.
     */
    private fun fadeOut() {
        visibility = VISIBLE
        alpha = 1F

        val animator = ObjectAnimator.ofFloat(this@BallRecyclerView, View.ALPHA.name, 1F, 0F).setDuration(4 * 30L)
        val aSet = AnimatorSet()
        aSet.play(animator)
        aSet.addListener(hideListener)
        aSet.start()
    }

    /**
     * Uses the reverse of runGrow's sizes, from 1.8 times dpToPx(52) back to dpToPx(52), over the
     * same 80 ms.
     */
    private fun runShrink() {
        alpha = 1F
        scaleAnimation = BallAnimation(recyclerView,
                DisplayUtils.dpToPx(52) * 1.8F, DisplayUtils.dpToPx(52) * 1.8F,
                DisplayUtils.dpToPx(52).toFloat(), DisplayUtils.dpToPx(52).toFloat(), 4 * DURATION_SLIDE)
        scaleAnimation?.apply {
            setAnimationListener(shrinkListener)
            play()
        }
    }

    /**
     * Sizes go from dpToPx(52) to 1.8 times that value over 4 * DURATION_SLIDE = 80 ms.
     */
    private fun runGrow() {
        visibility = VISIBLE
        alpha = 1F
        growAnimation = BallAnimation(recyclerView,
                DisplayUtils.dpToPx(52).toFloat(), DisplayUtils.dpToPx(52).toFloat(),
                DisplayUtils.dpToPx(52) * 1.8F, DisplayUtils.dpToPx(52) * 1.8F, 4 * DURATION_SLIDE)
        growAnimation?.apply {
            setAnimationListener(expandListener)
            play()
        }
    }

    /**
     * Same large-to-base sizes as runShrink but over 4 * 50 = 200 ms and with fadeListener, so the
     * size change is followed by a recyclerView fade and then INVISIBLE; the visible flag is left
     * untouched.
     */
    private fun runExpand() {
        visibility = VISIBLE
        alpha = 1F
        scaleAnimation = BallAnimation(recyclerView,
                DisplayUtils.dpToPx(52) * 1.8F, DisplayUtils.dpToPx(52) * 1.8F,
                DisplayUtils.dpToPx(52).toFloat(), DisplayUtils.dpToPx(52).toFloat(), 4 * 50L)
        scaleAnimation?.apply {
            setAnimationListener(fadeListener)
            play()
        }
    }

    /**
     * repairOriginSize wins over withAnimation, so show(false, true) still takes the animated
     * runExpand path; with both false the view becomes INVISIBLE at once.
     */
    fun show(withAnimation: Boolean, repairOriginSize: Boolean) {
        if (repairOriginSize) {
            runExpand()
        } else if (withAnimation) {
            fadeOut()
        } else {
            visibility = INVISIBLE
        }
    }

    /**
     * Mirrors present(): a grow in progress is cancelled, and a shrink runs only if present() last
     * left visible true, so repeated dismiss calls do nothing more.
     */
    fun dismiss() {
        // ignore while already shrinking
        if (shrinking)
            return

        // cancel grow animation before dismiss
        if (expanding)
            growAnimation?.cancel()

        if (visible) {
            runShrink()
        }
        visible = false
    }

    /**
     * Returns recyclerView's center in screen coordinates; a left edge at x 100 with width 61
     * gives 100 + 30 = 130, because the halving is integer division.
     */
    fun getCenterPoint(): IntArray {
        val pos = IntArray(2)
        recyclerView.getLocationOnScreen(pos)
        return intArrayOf(pos[0] + recyclerView.width / 2, pos[1] + recyclerView.height / 2)
    }

    /**
     * Runs runGrow only on a change from not visible to visible; calls during a grow are dropped
     * and a running shrink is cancelled first.
     */
    fun present() {
        // ignore while already expanding
        if (expanding)
            return

        // cancel shrink animation before show
        if (shrinking)
            scaleAnimation?.cancel()

        if (!visible) {
            runGrow()
        }
        visible = true
    }

    /**
     * Both branches reset recyclerView's alpha, which the runExpand path leaves at 0.
     */
    fun reveal(withAnimation: Boolean) {
        if (withAnimation) {
            fadeIn()
        } else {
            visibility = View.VISIBLE
            recyclerView.alpha = 1F
            alpha = 1F
        }
    }

    /**
     * Only the container alpha is animated, 0 to 1 over 120 ms; no listener is attached because
     * the view is already VISIBLE.
     */
    private fun fadeIn() {
        visibility = VISIBLE
        recyclerView.alpha = 1F
        alpha = 0F

        val animator = ObjectAnimator.ofFloat(this@BallRecyclerView, View.ALPHA.name, 0F, 1F).setDuration(4 * 30L)
        val aSet = AnimatorSet()
        aSet.play(animator)
        aSet.start()
    }

    companion object {
        private const val DURATION_SLIDE = 20L
        private const val DURATION_FADE = 50L
    }

}
