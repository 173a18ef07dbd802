/*
 * A tip card that show adds to a parent and slides in. It leaves in one of three ways: by swipe,
 * by an animated slide-out on a background tap, or at once through dismiss. Each of these exits
 * ends by removing the view from its parent, and show, dismiss and animateOut each log a screen
 * event.
 */
package com.talrato.placey.ui.publish.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.SwipeDismissHelper

class NewVideoTipsView(context: Context) : RelativeLayout(context) {
    init {
        inflate(context, R.layout.video_tips_new_page, this)

        // Touches on the card go to SwipeDismissHelper with a quarter of the card's height, e.g.
        // 200 for an 800-pixel card. Returning true consumes them.
        findViewById<View>(R.id.videoTipLayout).setOnTouchListener { view, motionEvent ->
            SwipeDismissHelper.handleTouch(view, view, motionEvent, findViewById<ConstraintLayout>(R.id.videoTipLayout).height / 4) {
                DisplayUtils.removeFromParent(this)
            }
            true
        }

        findViewById<RelativeLayout>(R.id.backgroundLayout).setOnClickListener {
            animateOut()
        }
    }

    fun dismiss() {
        Analytics.logScreen(screenName = "UploadView")
        DisplayUtils.removeFromParent(this)
    }

    fun animateOut() {
        Analytics.logScreen(screenName = "UploadView")
        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom)
        anim?.run {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    visibility = View.GONE
                    // Removal is posted so it happens after the animation callback returns rather
                    // than during it.
                    post { DisplayUtils.removeFromParent(this@NewVideoTipsView) }
                }

                override fun onAnimationStart(animation: Animation) {}
            })

            findViewById<View>(R.id.videoTipLayout).startAnimation(anim)
        }
    }

    fun show(parentView: ViewGroup) {
        Analytics.logScreen(screenName = "UploadInfoView")
        parentView.addView(this)

        val animatedView = findViewById<View>(R.id.videoTipLayout)
        // The card is inflated in init, so the lookup finds it and the non-null assertion holds.
        AnimationUtils2.animateIn(animatedView!!, null, null)
    }
}
