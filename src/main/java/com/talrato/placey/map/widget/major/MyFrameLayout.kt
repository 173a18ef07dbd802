/*
 * Clips everything the children draw to a circle centered in the view. The circle is rebuilt on
 * every size change. Before the first size change the path is empty, so nothing is drawn.
 */
package com.talrato.placey.map.widget.major

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.min

class MyFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
  private val clipPath = Path()

  override fun dispatchDraw(canvas: Canvas) {
    val save = canvas.save()
    canvas.clipPath(clipPath)
    super.dispatchDraw(canvas)
    canvas.restoreToCount(save)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    val px = w / 2f
    val py = h / 2f
    // For example, at w = 100 and h = 80 with 10 px of padding on each side, the radius is min(50
    // - 20, 40 - 20) = 20.
    val radius = min(px - paddingLeft - paddingRight, py - paddingTop - paddingBottom)

    clipPath.reset()
    clipPath.addCircle(px, py, radius, android.graphics.Path.Direction.CW)
    clipPath.close()
  }
}
