/*
 * Shows a recycler tip that fades in and hides itself after five seconds, at most three times in
 * all, counted in UserPrefs. Only a fade-in that runs to its end starts the java.util.Timer, which
 * posts the fade-out back to the view. dismiss stops that timer and any running fade-in before
 * hiding.
 */
package com.talrato.placey.ui.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.talrato.placey.R
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.widget.AppTextView
import java.util.Timer
import java.util.TimerTask

class ChitChatRecyclerTips : FrameLayout {
  private val hideDelayMs: Long = 5000
  private val maxShows = 3
  private val tipsText: AppTextView
  private var timer: Timer? = null
  /**
   * The running fade-in, which lets showListener tell a finished fade-in from a cancelled or
   * replaced one.
   */
  private var fadeInAnim: AnimatorSet? = null

  constructor(context: Context) : this(context, null) {}

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    val rootView = inflate(context, R.layout.view_chit_chat_recycler_tips, this)
    tipsText = rootView.findViewById(R.id.recyclerTipsText)
  }

  private fun cancelTimer() {
    timer?.let {
      it.cancel()
      timer = null
    }
  }

  fun dismiss(animate: Boolean) {
    if (visibility == View.INVISIBLE) return
    // Stops a pending auto-hide, or a running fade-in, from fading the view in again and out later.
    cancelTimer()
    // Cleared before cancel because cancelling an Animator also calls onAnimationEnd; showListener
    // then sees a different object and starts no timer.
    fadeInAnim?.let { fadeInAnim = null; it.cancel() }
    if (animate) {
      fadeOut()
    } else {
      visibility = View.INVISIBLE
    }
  }

  fun show(animate: Boolean) {
    // Each call that passes this check uses one of the three shows, even if the tip is already
    // visible. A show without animation starts no timer.
    if (UserPrefs.getInstance(context).recyclerTipsShows >= maxShows) return
    val prefs = UserPrefs.getInstance(context)
    prefs.recyclerTipsShows = prefs.recyclerTipsShows + 1
    cancelTimer()
    if (animate) {
      fadeIn()
    } else {
      visibility = View.VISIBLE
      alpha = 1f
    }
  }

  private fun fadeIn() {
    visibility = View.VISIBLE
    alpha = 0f
    val fadeIn = ObjectAnimator.ofFloat(this, View.ALPHA.name, 0f, 1f)
        .setDuration(40 * 4L)
    fadeInAnim = AnimatorSet().apply {
      play(fadeIn)
      addListener(showListener)
      start()
    }
  }

  private fun fadeOut() {
    visibility = View.VISIBLE
    alpha = 1f
    val fadeOut = ObjectAnimator.ofFloat(this, View.ALPHA.name, 1f, 0f)
        .setDuration(40 * 4L)
    AnimatorSet().apply {
      play(fadeOut)
      addListener(hideListener)
      start()
    }
  }

  private val showListener = object : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
      // Ignores ends of sets that dismiss cancelled or a later fadeIn replaced.
      if (animation !== fadeInAnim) return
      fadeInAnim = null
      val t = Timer()
      timer = t
      with(timer) {
        // Runs on the timer's own thread, so fadeOut is posted to the view; cancelling the timer
        // ends that thread after its one task.
        this?.schedule(object : TimerTask() {
          override fun run() {
            t.cancel()
            timer = null
            post {
              fadeOut()
            }
          }
        }, hideDelayMs)
      }
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
  }

  private val hideListener = object : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
      visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
  }
}
