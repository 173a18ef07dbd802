/*
 * Draws a horizontal picker over a fixed list of twenty colors: a rounded left-to-right gradient
 * of all of them, plus a 36 dp square thumb whose left margin marks the selected index. The child
 * views are built in onFinishInflate, so the sizing and touch code relies on that having run
 * first. onSizeChanged derives the pixel width of one step. Touches map an x position to an index
 * through that step, move the thumb with setProgress and then notify the listener, while setting
 * progress from code moves the thumb without notifying.
 */
package com.talrato.placey.ui.avatar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils

class SkinColorSeekBar : FrameLayout {

  interface OnProgressChangeListener {
    fun onProgressChanged(progress: Int)
  }

  /**
   * Index into COLORS, 0 at the left edge; setProgress stores it without range checks.
   */
  private var progress: Int = 0
  private var progressListener: OnProgressChangeListener? = null

  /**
   * Distance the thumb's left edge can travel: view width minus thumb width, so at the last index
   * the thumb ends flush with the right edge.
   */
  private var internalWidth = 0
  private var stepPixels = 0f

  private lateinit var backgroundView: View
  private lateinit var thumbView: View

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  private fun updateStepSize() {
    // Twenty colors give 19 gaps; e.g. a 292 px track gives about 15.37 px per step, used both for
    // progress-to-margin and pixel-to-progress.
    stepPixels = internalWidth * 1.0f / (COLORS.size - 1)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    val colors = IntArray(COLORS.size)
    for (i in COLORS.indices) {
      colors[i] = Color.parseColor(COLORS[i])
    }

    val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    gradientDrawable.cornerRadius = DisplayUtils.dpToPx(18.0f).toFloat()
    backgroundView = View(context)
    backgroundView.background = gradientDrawable

    addView(backgroundView)

    // addView gave the background FrameLayout's default match-parent params, which are margin
    // params, so the cast holds and the bar is inset 2 dp per side.
    val params = backgroundView.layoutParams as MarginLayoutParams
    val margin = DisplayUtils.dpToPx(2.0f)
    params.leftMargin = margin
    params.rightMargin = margin
    backgroundView.layoutParams = params

    val thumbParams = LayoutParams(THUMB_SIZE_PX, THUMB_SIZE_PX)
    thumbParams.gravity = Gravity.CENTER_VERTICAL

    thumbView = View(context)
    thumbView.layoutParams = thumbParams
    thumbView.elevation = DisplayUtils.dpToPx(2.0f).toFloat()
    thumbView.setBackgroundResource(R.drawable.skin_color_seekbar_thumb)

    addView(thumbView)
  }

  override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
    super.onSizeChanged(w, h, ow, oh)

    internalWidth = width - THUMB_SIZE_PX

    updateStepSize()
    // Re-placing the thumb here moves a progress set before layout, when the step was still 0, to
    // its proper spot.
    updateThumbPosition()

    Logger.d(TAG, "onSizeChanged { internal_width: $internalWidth, progress_pixels: $stepPixels }")
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!isEnabled) return false

    // clamp the touched step into the valid color range
    val progress = progressForPixel(event.x.toInt()).let {
      if (it >= 0) if (it > COLORS.size - 1) COLORS.size - 1 else it else 0
    }

    // progressForPixel counts from the right, so subtracting from the last index turns it back
    // into a left-based one: with a 15.37 px step, x = 100 gives 6, then 13, then 6 again; x past
    // the end clamps to 0 and becomes 19, and negative x becomes 0.
    val newProgress = COLORS.size - progress - 1

    when (event.action) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
        // Only a change of index moves the thumb and notifies, so repeated MOVE events inside one
        // step stay silent.
        if (this.progress != newProgress) {
          setProgress(newProgress)
          notifyProgressChanged(newProgress)
        }
      }
    }
    // Returning true for every enabled event, including UP, keeps the following MOVE events coming
    // to this view.
    return true
  }

  fun setOnProgressChangeListener(listener: OnProgressChangeListener) {
    this.progressListener = listener
  }

  fun setProgress(progress: Int) {
    this.progress = progress
    updateThumbPosition()
  }

  private fun progressForPixel(numPixels: Int): Int {
    // Integer conversion floors the quotient, so each index covers one step-wide band starting at
    // its thumb position.
    return COLORS.size - 1 - (numPixels / stepPixels).toInt()
  }

  private fun updateThumbPosition() {
    val params = thumbView.layoutParams as MarginLayoutParams
    params.leftMargin = (progress * stepPixels).toInt()
    thumbView.layoutParams = params
  }

  private fun notifyProgressChanged(progress: Int) {
    progressListener?.onProgressChanged(progress)
  }

  companion object {
    private val TAG = SkinColorSeekBar::class.java.simpleName

    private val THUMB_SIZE_PX = DisplayUtils.dpToPx(36.0f)

    private val COLORS = arrayOf("#f6dfc7", "#f5dac1", "#f3d2b9",
        "#f1c8ae", "#efc0a9", "#edb699", "#e9b18d", "#e2a382", "#d9a078",
        "#d29568", "#c28952", "#bd8250", "#ae784e", "#a87142", "#9b6530",
        "#8a5c3a", "#7c5335", "#704a32", "#5f3f2b", "#463121"
    )
  }
}
