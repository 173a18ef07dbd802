/*
 * Shows a text label stacked over a line chart. setYDataList copies the counts into the private
 * ChartView and asks it to redraw. onDraw then spreads the points evenly across the width and
 * scales their heights against the largest count.
 */
package com.talrato.placey.widget.insights

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.talrato.placey.util.DisplayUtils

/**
 * One insight row: a label over a small line chart of the daily counts.
 */
class InsightItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val labelView = TextView(context)
    private val chartView = ChartView(context)

    init {
        orientation = VERTICAL
        addView(labelView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The chart is a fixed 40 dp high, converted through DisplayUtils.dpToPx.
        addView(chartView, LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(40)))
    }

    fun setText(text: CharSequence) {
        labelView.text = text
    }

    /** The daily counts the chart draws, oldest first. */
    fun setYDataList(values: List<Int>) {
        // The values are copied, so later changes to the caller's list do not reach the chart
        // until this is called again.
        chartView.values = ArrayList(values)
        chartView.invalidate()
    }

    private class ChartView(context: Context) : View(context) {
        var values: List<Int> = emptyList()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = DisplayUtils.dpToPx(2).toFloat()
            color = Color.BLACK
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // A line needs at least two points, so zero or one value draws nothing.
            if (values.size < 2) return
            // The maximum is held at 1 or more so the division in the y step never divides by
            // zero; all zeros draw a flat line along the bottom.
            val max = values.maxOrNull()?.coerceAtLeast(1) ?: 1
            val stepX = width.toFloat() / (values.size - 1)
            val path = Path()
            values.forEachIndexed { i, v ->
                val x = i * stepX
                // With values [0, 5, 10], width 200 and height 40, stepX is 100 and max is 10, so
                // the points are (0,40), (100,20) and (200,0).
                val y = height - v.toFloat() / max * height
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, paint)
        }
    }
}
