/*
 * Forces the LinearLayout to measure as a square: after the normal measurement pass, both measured
 * sides are replaced by the smaller of the two spec sizes.
 */
package com.talrato.placey.widget.square

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class SquareLinearLayout : LinearLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Spec modes are ignored. For example, width 400 and height 300 give 300 by 300.
        val squareDim = if (width > height) height else width
        setMeasuredDimension(squareDim, squareDim)
    }
}
