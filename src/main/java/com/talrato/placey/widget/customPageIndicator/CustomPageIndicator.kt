/*
 * Draws a row of page-indicator dots whose sizes and horizontal scroll come from a DotModel built
 * for the item count of an attached RecyclerView. The model receives this view as its
 * PageScrollTarget, and the callbacks setScrollOffset and animateScrollTo move the row by changing
 * scrollOffset. Paging through setPosition, slideForward or slideBackward updates the model first.
 * Each nearby dot is then animated from its drawn size in dotSizes toward the model's size for
 * that dot's type. attachRecyclerView must run first: until then there is no model, count is 0 and
 * onDraw draws nothing.
 */
package com.talrato.placey.widget.customPageIndicator

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import kotlin.math.max
import kotlin.math.min

class CustomPageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle), DotModel.PageScrollTarget {

    /**
     * Null until setCount runs; every path that uses the model checks it first.
     */
    private var model: DotModel? = null
    /**
     * Pixels the whole row is shifted left when drawn; it is reset to 0 whenever a new model is
     * built.
     */
    private var scrollOffset = 0
    private var scrollAnimator: ValueAnimator? = null
    private var edgeOffset = 0
    private var count = 0
    /**
     * Drawn diameter of each dot, indexed like the model's types. Animators write here and onDraw
     * reads it, so it can lag the model's target sizes while an animation runs.
     */
    private lateinit var dotSizes: IntArray
    /**
     * One animator slot per dot, replaced each time that dot is re-animated so the previous
     * animator can be cancelled.
     */
    private var dotAnimators: Array<ValueAnimator> = arrayOf()
    private val inactivePaint = Paint().apply {
        this.isAntiAlias = true
    }
    private val activePaint = Paint().apply {
        this.isAntiAlias = true
    }
    /**
     * Maps a dot type byte to its target diameter in pixels.
     */
    private val dotSizeByType: Map<Byte, Int>
    private val dotSize: Int
    private val dotSpacing: Int
    private val centered: Boolean
    private val windowWidth: Int
    private val fixedEdgePadding: Int
    private val animationDuration: Long

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomPageIndicator)

        // Type 0 is a hidden dot, so it has no size whatever the dot size attribute says.
        dotSizeByType = mapOf(0.toByte() to DisplayUtils.dpToPx(0),
            1.toByte() to a.getDimensionPixelSize(R.styleable.CustomPageIndicator_ppiDotSize, DisplayUtils.dpToPx(8)),
            2.toByte() to a.getDimensionPixelSize(R.styleable.CustomPageIndicator_ppiSmallerDotSize, DisplayUtils.dpToPx(8)),
            3.toByte() to a.getDimensionPixelSize(R.styleable.CustomPageIndicator_ppiSmallestDotSize, DisplayUtils.dpToPx(4))
        )
        // The largest type size fixes the slot every dot occupies and the view height; with the
        // defaults this is 8dp.
        dotSize = dotSizeByType.values.maxOrNull() ?: 0
        dotSpacing = a.getDimensionPixelSize(R.styleable.CustomPageIndicator_ppiDotSpacing, DisplayUtils.dpToPx(8))
        centered = a.getBoolean(R.styleable.CustomPageIndicator_ppiCentered, true)
        // Width of three slots plus two gaps, handed to the model; with 8dp dots and spacing it is
        // 8*3 + 8*2 = 40dp.
        windowWidth = dotSize * 3 + dotSpacing * 2
        // -1 means no fixed padding was given, so setCount derives the edge offset itself.
        fixedEdgePadding = a.getDimensionPixelSize(R.styleable.CustomPageIndicator_ppiEdgePadding, -1)

        animationDuration = a.getInteger(R.styleable.CustomPageIndicator_ppiAnimationDuration, 200).toLong()
        activePaint.color = a.getColor(R.styleable.CustomPageIndicator_ppiSelectedColor, ContextCompat.getColor(context, R.color.primary_on_primary))
        inactivePaint.color = a.getColor(R.styleable.CustomPageIndicator_ppiUnselectedAlpha, activePaint.color)
        // Setting alpha after the color keeps only the configured color's RGB, so unselected dots
        // are always drawn at 0x33 opacity.
        inactivePaint.alpha = 0x33

        AnimationUtils.loadInterpolator(context, a.getResourceId(R.styleable.CustomPageIndicator_ppiScaleType, android.R.anim.decelerate_interpolator))
        a.recycle()
    }

    private fun animateDotSizes(durationOverride: Long?) {
        model?.let { model ->
            getDrawingRange().let { (beginWindow, endWindow) ->
                for (i in beginWindow until endWindow) {
                    // Cancelling first stops the old animator from writing into this slot
                    // alongside the new one.
                    dotAnimators[i].cancel()
                    // Each dot animates from the size it currently shows, so a page change during
                    // a running animation continues from there instead of jumping.
                    dotAnimators[i] = ValueAnimator.ofInt(dotSizes[i], model.getSize(model.types[i])).apply {
                        // A null override falls back to the configured duration; slideForward and
                        // slideBackward both pass null.
                        duration = durationOverride ?: animationDuration
                        interpolator = CustomPageIndicator.interpolator
                        addUpdateListener(DotSizeUpdateListener(i, model, this@CustomPageIndicator, durationOverride))
                        start()
                    }
                }
            }
        }
    }

    // Only the dots within 10 positions of the current one are drawn and animated
    private fun getDrawingRange(): Pair<Int, Int> =
            Pair(max(0, (model?.position ?: 0) - 10), min(model?.types?.size ?: 0, (model?.position ?: 0) + 10))

    private fun setCount(count: Int) {
        model = DotModel(count, dotSize, dotSpacing, windowWidth, dotSizeByType, this)
        // Stopping the scroll animation first keeps it from writing an old offset after
        // scrollOffset is reset.
        scrollAnimator?.cancel()
        scrollOffset = 0
        dotSizes = IntArray(count)
        model?.let { model ->
            model.types.forEachIndexed { i, byte -> dotSizes[i] = model.getSize(byte) }
        }
        // Old animators are cancelled before the array is replaced, because their listeners read
        // dotSizes at each update and would otherwise write into the new, possibly shorter, array.
        dotAnimators.forEach { it.cancel() }
        dotAnimators = Array(count) { ValueAnimator() }
        // Centered rows with more than five dots get one extra slot of padding on each side unless
        // ppiEdgePadding sets it; uncentered rows get none.
        edgeOffset = if (centered) {
            if (fixedEdgePadding == -1)
                if (count in 0..5) 0 else dotSize + dotSpacing
            else fixedEdgePadding
        } else 0

        // At most five slots are visible. With 8dp dots and spacing and 7 dots the width is 5*8 +
        // 4*8 + 2*16 = 104dp; with 3 dots it is 3*8 + 2*8 = 40dp.
        if (count > 5) {
            setMeasuredDimension(dotSize * 5 + dotSpacing * 4 + edgeOffset * 2, dotSize)
        } else {
            setMeasuredDimension(dotSize * count + dotSpacing * (count -1) + edgeOffset * 2, dotSize)
        }
        this.count = count
        // The size set above holds only until the next measure pass, where onMeasure recomputes it
        // with the same formula now that count is stored.
        requestLayout()
        invalidate()
    }

    /**
     * Jumps the row to a new offset without animation.
     */
    override fun setScrollOffset(offset: Int) {
        scrollOffset = offset
        invalidate()
    }

    /**
     * The animation starts from the offset currently drawn, so retargeting during a running scroll
     * continues from there.
     */
    override fun animateScrollTo(offset: Int) {
        scrollAnimator?.cancel()
        scrollAnimator = ValueAnimator.ofInt(scrollOffset, offset)
            .apply {
                duration = animationDuration
                interpolator = CustomPageIndicator.interpolator
                addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        scrollOffset = animation.animatedValue as Int
                        invalidate()
                    }

                })
            }

        scrollAnimator?.start()

    }

    /**
     * Writes one dot's animated size straight into the indicator's dotSizes and redraws; of its
     * arguments only index and indicator are kept.
     */
    private class DotSizeUpdateListener internal constructor(
        private val index: Int,
        model: DotModel,
        indicator: CustomPageIndicator,
        duration: Long?
    ) : ValueAnimator.AnimatorUpdateListener {

        private val indicator: CustomPageIndicator = indicator
        override fun onAnimationUpdate(anim: ValueAnimator) {
            indicator.dotSizes[index] = (anim.animatedValue as Int)
            indicator.invalidate()
        }
    }

    /**
     * The adapter's item count is read once, and is 0 when no adapter is set; later adapter
     * changes are not picked up here.
     */
    fun attachRecyclerView(recyclerView: RecyclerView) {
        setCount(recyclerView.adapter?.itemCount ?: 0)
        Logger.log(TAG, "count: $count")
    }

    fun slideForward() {
        model?.forward()
        model?.let { animateDotSizes(null) }
    }

    fun slideBackward() {
        model?.backward()
        model?.let { animateDotSizes(null) }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Zero or one dot draws nothing.
        if (count <= 1) return

        var cx = edgeOffset
        // x starts past the edge offset and every skipped slot, so each dot keeps the place it
        // would have if the whole row were drawn: an edge of 16, slots of 16 and a range starting
        // at 5 give 16 + 16*5 = 96.
        getDrawingRange().let { (beginWindow, endWindow) ->
            cx += (dotSize + dotSpacing) * beginWindow
            // With the model at position 15 and 30 dots, dots 5 to 24 are drawn.
            for (i in beginWindow until endWindow) {
                // Type 1 dots use the selected color; every other type, and any dot while no model
                // exists, uses the faded paint.
                val paint = model?.let { model ->
                    if (model.types[i] == 1.toByte()) activePaint else inactivePaint
                } ?: inactivePaint

                // scrollOffset shifts every dot left by the same amount. The vertical centre is
                // half the largest dot, so smaller dots sit centred in the same strip.
                val centerX = cx + dotSize / 2.0f - scrollOffset
                canvas?.drawCircle(centerX, dotSize / 2.0f, dotSizes[i] / 2.0f, paint)
                cx += dotSize + dotSpacing
            }
        }
    }

    /**
     * The parent's measure specs are overridden: width follows the slot count and height is always
     * the largest dot size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (count > 5) {
            setMeasuredDimension(dotSize * 5 + dotSpacing * 4 + edgeOffset * 2, dotSize)
        } else {
            setMeasuredDimension(dotSize * count + dotSpacing * (count -1) + edgeOffset * 2, dotSize)
        }
    }

    /**
     * A move of exactly one page animates. Any other jump, including one to the current position,
     * snaps every dot to its size without animation.
     */
    fun setPosition(position: Int) {
        model?.let { model ->
            when (model.position - position) {
                // The model being one ahead of the target means a step back.
                1 -> slideBackward()
                -1 -> slideForward()
                else -> {
                    model.moveTo(position)
                    for (i in 0 until count) {
                        dotSizes[i] = model.getSize(model.types[i])
                    }
                    invalidate()
                }
            }
        }
    }

    companion object {
        private val TAG: String = CustomPageIndicator::class.java.simpleName
        /**
         * One interpolator instance is shared by all indicators and all of their animators.
         */
        private val interpolator = DecelerateInterpolator()
    }
}
