package com.talrato.placey.widget.shadow

import android.content.Context
import android.content.res.Resources
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame that draws a soft shadow under each visible child: the child's bounds, blurred by
 * radius and moved by (xShift, yShift), in color. Lengths are dp when withDpi is set (px
 * otherwise), and scaled by 5/3 when withCss is set (CSS blur radius); downscale scales them too.
 * With withForeground off only the shadow is drawn. Changing a value takes effect on refresh().
 */
open class ShadowLayout @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0,
                                                  defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    var radius = 0f
    var xShift = 0f
    var yShift = 0f
    var downscale = 1f
    var color = Color.argb(64, 0, 0, 0)
    var withForeground = true
    /** Shadow takes each child's own background color instead of color (when it has one). */
    var withColor = false
    var withCss = false
    var withDpi = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
    }

    private fun scale(value: Float): Float =
        value * (if (withDpi) density else 1f) * downscale * (if (withCss) 1.6666666f else 1f)

    fun refresh() {
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val blur = scale(radius)
        paint.maskFilter = if (blur > 0f) BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) else null
        val dx = scale(xShift)
        val dy = scale(yShift)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != VISIBLE) continue
            val background = child.background
            paint.color = if (withColor && background is android.graphics.drawable.ColorDrawable) background.color else color
            canvas.drawRect(child.left + dx, child.top + dy, child.right + dx, child.bottom + dy, paint)
        }
        if (withForeground) super.dispatchDraw(canvas)
    }

    companion object {
        /** The screen's density (px per dp). */
        @JvmStatic
        val density: Float
            get() = Resources.getSystem().displayMetrics.density
    }
}
