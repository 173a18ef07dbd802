/*
 * Places children left to right and wraps to a new row when the next child's width plus its
 * horizontal margins would exceed the available width. onMeasure measures every child with the
 * parent's specs, and measureHeight then derives the total height from the row count. onLayout
 * repeats the same wrap test against the final width and positions each child. Every child must
 * carry WrapLayoutParams, which generateLayoutParams supplies for children inflated from XML.
 */
package com.talrato.placey.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class WrapLayout : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    class WrapLayoutParams(context: Context, attrs: AttributeSet?) : ViewGroup.MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(attrs: AttributeSet?): WrapLayoutParams {
        return WrapLayoutParams(context, attrs)
    }

    private fun measureHeight(widthMeasureSpec: Int): Int {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = 0
        var rowHeight = 0
        var totalWidth = 0
        var rowCount = 1

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childParams = child.layoutParams as WrapLayoutParams
            val realWidth = child.measuredWidth + childParams.leftMargin + childParams.rightMargin

            // The height is the latest child's height plus margins, multiplied by the row count.
            // For example, 3 rows whose last child is 40 px tall with 4 px top and bottom margins
            // give 144.
            rowHeight = child.measuredHeight
            totalWidth += realWidth

            // A child that overflows starts the next row, so totalWidth restarts at that child's
            // own width.
            if (totalWidth > width) {
                rowCount++
                totalWidth = realWidth
            }

            height = rowCount * (rowHeight + childParams.topMargin + childParams.bottomMargin)
        }
        return height
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var startX = 0
        var rowCount = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childParams = child.layoutParams as WrapLayoutParams
            val realWidth = child.measuredWidth + childParams.leftMargin + childParams.rightMargin
            val realHeight = child.measuredHeight + childParams.topMargin + childParams.bottomMargin

            if (startX + realWidth > r - l) {
                rowCount += 1
                startX = 0
            }

            // A row's top is rowCount times the current child's full height. For example, in the
            // third row, a 40 px child with 4 px margins has its row top at 96 and its own top at
            // 100.
            val extra = rowCount * realHeight
            val topOffset = extra + childParams.topMargin
            val leftOffset = startX + childParams.leftMargin
            val rightOffset = leftOffset + child.measuredWidth
            val bottomOffset = extra + childParams.topMargin + child.measuredHeight
            child.layout(leftOffset, topOffset, rightOffset, bottomOffset)
            startX += realWidth
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        val realHeight = measureHeight(widthMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, realHeight)
    }
}
