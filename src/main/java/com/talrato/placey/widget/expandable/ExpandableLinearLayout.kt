/*
 * Animates a view's height between its natural measured height and nothing; toggle applies this to
 * the layout itself. expandView measures the full content height, starts the view at one pixel and
 * grows it with ExpandAnimation. collapseView shrinks the view from its current measured height
 * with CollapseAnimation and hides it at the end. Both report completion to the optional
 * ExpandListener. The duration is either the expandDuration attribute or 1.5 ms per dp of height.
 */
package com.talrato.placey.widget.expandable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import com.talrato.placey.R

class ExpandableLinearLayout : LinearLayout {

    /**
     * Changed only through isExpanded; neither toggle nor the animations update it.
     */
    private var expanded: Boolean = false

    // -1 derives the animation duration from the view's height
    private var expandDuration: Int = -1

    private var listener: ExpandListener? = null

    /**
     * Built in code without attributes, expandDuration stays -1.
     */
    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        loadAttributes(attrs)
    }

    private fun expandView(v: View) {
        // An unspecified height lets the view report the full height of its content, which becomes
        // the animation's end height.
        v.measure(LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val endHeight = v.measuredHeight

        // The view is cut to one pixel before it becomes visible, so the animation grows it from
        // there.
        v.layoutParams.height = 1
        v.visibility = View.VISIBLE
        ExpandAnimation(v, endHeight).apply {
            setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    // Without a listener (none set, or set to null) the expand ends silently.
                    listener?.onExpanded()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            v.startAnimation(this.apply {
                // Height in pixels divided by density gives dp, at 1.5 ms per dp: 600px at density
                // 3 is 200dp, which takes 300 ms.
                duration = if (expandDuration == -1) (endHeight / v.context.resources.displayMetrics.density * 1.5).toLong() else expandDuration.toLong()
            })
        }
    }

    private fun collapseView(v: View) {
        CollapseAnimation(v, v.measuredHeight).apply {
            // Collapse starts from the last measured height, so the view must already have been
            // measured for the start size and timing to be right.
            duration = if (expandDuration == -1) (v.measuredHeight / v.context.resources.displayMetrics.density * 1.5).toLong() else expandDuration.toLong()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    listener?.onCollapsed()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            v.startAnimation(this)
        }
    }

    var isExpanded: Boolean
        get() = expanded
        set(value) {
            this.expanded = value
        }

    fun setExpandListener(expandListener: ExpandListener?) {
        this.listener = expandListener
    }

    /**
     * Shrinks the view's layout height in step with the interpolated time, then hides the view.
     */
    private class CollapseAnimation(private val targetView: View, private val viewHeight: Int) : Animation() {

        /**
         * Returning true tells the framework that the animation changes the view's bounds.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                // The final frame hides the view with GONE instead of setting height 0;
                // layoutParams keep the last height set before it.
                targetView.visibility = View.GONE
            } else {
                targetView.layoutParams.apply {
                    // For example, a 300px view at time 0.4 gets 300 - 120 = 180px.
                    height = viewHeight - (viewHeight * interpolatedTime).toInt()
                    targetView.requestLayout()
                }
            }
        }
    }

    private fun loadAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.ExpandableLinearLayout).apply {
            expandDuration = getInt(R.styleable.ExpandableLinearLayout_expandDuration, -1)
            recycle()
        }
    }

    private class ExpandAnimation(
            private val targetView: View,
            private val viewHeight: Int
    ) : Animation() {

        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(interpolated: Float, transformation: Transformation) {
            // The last frame sets the exact measured height, so truncation in the product cannot
            // leave the view a pixel short.
            targetView.getLayoutParams().height = if (interpolated == 1f) viewHeight else (viewHeight * interpolated).toInt()
            targetView.requestLayout()
        }
    }

    /**
     * Applies the content's measured height at once without animation; the one-pixel height is
     * overwritten before the layout request.
     */
    fun remeasure() {
        measure(LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val endHeight = measuredHeight

        layoutParams.height = 1
        visibility = View.VISIBLE
        layoutParams.height = endHeight
        requestLayout()
    }

    fun toggle() {
        // toggle leaves isExpanded unchanged: true expands and false collapses, so the caller sets
        // isExpanded before calling.
        if (isExpanded) expandView(this) else collapseView(this)
    }
}
