package com.talrato.placey.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.talrato.placey.util.DisplayUtils

/**
 * The go-global tutorial card: a dim layer over the whole map with the preview's snapshot in the
 * middle, which gives a short press animation before the tutorial moves on.
 */
class GlobalTutorialView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val maskView = View(context)
    val snapshotImageView = ImageView(context)

    /** The post whose snapshot it shows, "" at first. */
    var postId: String = ""
    private var clickAnimationEndCallback: (() -> Unit)? = null

    init {
        maskView.setBackgroundColor(0x99000000.toInt())
        addView(maskView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        snapshotImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val size = DisplayUtils.dpToPx(160)
        addView(snapshotImageView, LayoutParams(size, size, Gravity.CENTER))
    }

    fun setClickAnimationEndCallback(cb: () -> Unit) {
        clickAnimationEndCallback = cb
    }

    /** Presses the snapshot in and out, then runs the callback. */
    fun playClickAnimation() {
        snapshotImageView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(PRESS_MS).withEndAction {
            snapshotImageView.animate().scaleX(1f).scaleY(1f).setDuration(PRESS_MS).withEndAction {
                clickAnimationEndCallback?.invoke()
            }.start()
        }.start()
    }

    companion object {
        private const val PRESS_MS = 100L
    }
}
