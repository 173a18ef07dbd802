/*
 * Turns a FrameLayout into a view the user can drag inside its parent, reporting each stage of the
 * gesture through Callback. onTouch keeps the last raw pointer position in offsetX and offsetY.
 * Once the pointer has travelled past a slop distance, it moves the view by each pointer delta. On
 * release it either animates the view to the right edge through snapToEdge or reports the position
 * directly. A drag consumes the up event, while a tap falls through to the click listener and
 * onViewClicked.
 */
package com.talrato.placey.widget.movableLayout

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.talrato.placey.util.DisplayUtils
import kotlin.math.pow

/**
 * 可拖曳之 FrameLayout，並將拖曳狀態回饋給呼叫者。
 */
open class MovableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), View.OnTouchListener, View.OnClickListener {

    /**
     * 與父容器下緣之間距。
     */
    var bottomSpacing = 0f

    /**
     * 放開時是否自動貼齊右緣。
     */
    private var alignRight = true

    /**
     * These hold the last raw screen pointer position during a touch. After a snap they hold the
     * animated target x and y instead, and onPositionSettled receives these values.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    private var isDragging = false
    /**
     * Stays true from ACTION_DOWN until the first move past the slop. It decides both whether a
     * release may snap and whether the up event is consumed.
     */
    private var isTap = true
    private val listener = DragAnimatorListener()

    init {
        initTouchHandling()
    }
    /**
     * Animates the view's x so its right side sits 8dp past the parent's right edge. It also pulls
     * the view up when its bottom plus bottomSpacing overruns the parent. Example: with parent
     * height 2000, view height 200, bottomSpacing 100 and y 1800, bottomY is 2100, which is over
     * 2000, so targetY becomes 1700.
     */
    private fun snapToEdge(v: View) {
        // right snap
        val rightX: Float = ((v.parent as View).width - v.width + DisplayUtils.dpToPx(8)).toFloat()
        // Distance still to travel, clamped at zero when the stored x is already past the target.
        val deltaX = if (rightX - offsetX >= 0) rightX - offsetX else 0f
        val bottomY: Float = v.y + v.height + bottomSpacing
        val isYOverBottom = bottomY > (v.parent as View).height
        var targetY = -1f
        if (isYOverBottom) {
            targetY = (v.parent as View).height - bottomSpacing - v.height
        }
        // The duration scales with the share of rightX still to cover, with a minimum of 1 ms.
        // With rightX 1000 and offsetX 400, deltaX is 600 and the duration is 600 / 1000 × 300 =
        // 180 ms.
        val duration = Math.max((deltaX / rightX * ANIMATION_DURATION_MS).toLong(), 1L)
        val animatorX: ObjectAnimator = ObjectAnimator.ofFloat(v, X.name, rightX).setDuration(duration)
        val animatorY: ObjectAnimator = ObjectAnimator.ofFloat(v, Y.name, targetY).setDuration(duration)
        val set = AnimatorSet()
        // The y animator joins the set only when the bottom is overrun. Otherwise offsetY keeps
        // the last pointer y.
        if (isYOverBottom) {
            set.play(animatorX).with(animatorY)
            offsetX = rightX
            offsetY = targetY
        } else {
            set.play(animatorX)
            offsetX = rightX
        }
        set.addListener(listener)
        set.start()
    }
    private fun initTouchHandling() {
        setOnClickListener(this)
        setOnTouchListener(this)
    }
    /**
     * Ends a drag from outside the touch stream, doing what ACTION_UP does but without asking
     * onReleaseAllowsSnap. After a tap it does nothing.
     */
    fun finishDrag() {
        isDragging = false
        if (!isTap) {
            if (alignRight) {
                snapToEdge(this)
            } else {
                callback?.onPositionSettled(offsetX, offsetY)
            }
        }
    }
    /** Puts the layout back where it was laid out, before any drag or snap. */
    fun resetLocation() {
        animate().cancel()
        translationX = 0f
        translationY = 0f
    }
    fun setAlignRight(alignRight: Boolean) {
        this.alignRight = alignRight
    }
    interface Callback {
        fun onTouchDown(view: View, touchEvent: MotionEvent)
        fun onDragStart(view: View, touchEvent: MotionEvent)
        fun onDragMove(view: View, touchEvent: MotionEvent)
        /**
         * Returning false on release skips both the snap and onPositionSettled.
         */
        fun onReleaseAllowsSnap(view: View, touchEvent: MotionEvent): Boolean
        fun onViewClicked(v: View)
        /**
         * Receives offsetX and offsetY: the snap target after an animation, otherwise the last raw
         * pointer coordinates.
         */
        fun onPositionSettled(translationX: Float, translationY: Float)
    }
    var callback: Callback? = null
    override fun onClick(v: View) {
        callback?.onViewClicked(v)
    }
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Records the start point for slop detection and returns false, so the framework's
            // normal click handling still sees the gesture.
            MotionEvent.ACTION_DOWN -> {
                isTap = true
                isDragging = false
                offsetX = event.rawX
                offsetY = event.rawY
                callback?.onTouchDown(v, event)
                return false
            }
            // Returning true after a drag consumes the up event, so no click fires, while a tap
            // returns false and reaches onClick. With no callback set, the snap is skipped.
            MotionEvent.ACTION_UP -> {
                isDragging = false
                if (!isTap) {
                    if (callback?.onReleaseAllowsSnap(v, event) == true) {
                        if (alignRight) {
                            snapToEdge(v)
                        } else {
                            callback?.onPositionSettled(offsetX, offsetY)
                        }
                    }
                }
                return !isTap
            }
            MotionEvent.ACTION_MOVE -> {
                // The offsets stay at the down point while the pointer is under the slop, so small
                // moves add up until the threshold is crossed. Example: dx 12 and dy 16 give a
                // distance of 20, which is not below 20, so the drag starts.
                if (!isDragging) {
                    // detect real dragging event
                    val dx = event.rawX - offsetX
                    val dy = event.rawY - offsetY
                    if (Math.sqrt((dx.pow(2.0f)) + (dy.pow(2.0f)).toDouble()).toFloat() < TOUCH_SLOP) {
                        // not enough dragging distance yet, skip this event
                        return false
                    }
                    callback?.onDragStart(v, event)
                    isDragging = true
                }
                isTap = false
                // Allowed range for the view's left and top inside the parent, reaching 16dp past
                // the far edges.
                val maxX = (v.parent as View).width - v.width + DisplayUtils.dpToPx(16)
                val maxY = (v.parent as View).height - v.height + DisplayUtils.dpToPx(16)
                val dx = event.rawX - offsetX
                val dy = event.rawY - offsetY
                val location = IntArray(2)
                v.getLocationOnScreen(location)
                val parentLocation = IntArray(2)
                (v.parent as View).getLocationOnScreen(parentLocation)
                // Each axis is checked on its own. A move that would put the left side below 0 or
                // beyond maxX drops only the x part of this step, while y still moves.
                val translationX = if (location[0] - parentLocation[0] + dx < 0 || location[0] - parentLocation[0] + dx > maxX) 0f else dx
                val translationY = if (location[1] - parentLocation[1] + dy < 0 || location[1] - parentLocation[1] + dy > maxY) 0f else dy
                // Advancing the reference point makes the next dx and dy step deltas rather than
                // totals from the down point.
                offsetX = event.rawX
                offsetY = event.rawY
                // A zero-duration property animation applies the delta at once by adding it to the
                // translation.
                v.animate().translationXBy(translationX).translationYBy(translationY).setDuration(0).start()
                callback?.onDragMove(v, event)
                return true
            }
            else -> return false
        }
    }

    /**
     * Reports on both end and cancel, so a settled position is delivered even when a snap is
     * interrupted.
     */
    private inner class DragAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            callback?.onPositionSettled(offsetX, offsetY)
        }

        override fun onAnimationCancel(animation: Animator) {
            callback?.onPositionSettled(offsetX, offsetY)
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    companion object {
        private const val TOUCH_SLOP = 20 // px
        private const val ANIMATION_DURATION_MS = 300
    }
}
