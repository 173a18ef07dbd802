/*
 * Draggable floating ball that shows the stages of a chat pairing flow through its children's
 * visibility, icons and a chain of scale, alpha and frame-sequence animations. Each public show or
 * play method first calls setStateUI, which applies the child layout for the new state and ignores
 * a repeat of the current one. It then starts an AnimatorSet whose end listener runs the next
 * step. Pairing shrinks and regrows the ball before calling onShakeEnd. The pair animation hands
 * off to the one-shot frame sequence and then to showPair(false), and notify settles into PAIRED.
 * These paths share state, hasNotifyPoint and pairAnimatorRunning, while the position saved after
 * construction and the point given by setRecycleCenterPoint decide where the whole view jumps or
 * glides.
 */
package com.talrato.placey.ui.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.support.rastermill.FrameSequenceImageView
import android.support.rastermill.FrameSequenceDrawable
import android.util.AttributeSet
import android.view.View
import android.view.View.SCALE_X
import android.view.View.SCALE_Y
import android.view.View.ALPHA
import android.view.View.X
import android.view.View.Y
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.movableLayout.MovableLayout

class ChitChatBall @JvmOverloads constructor(context: Context, set: AttributeSet?=null, defStyleAttr: Int =0): MovableLayout(context, set, defStyleAttr) {
  /**
   * PAIR, PAIRING, PAIRED, RECYCLE, TIMEOUT, NOTIFY and DISCONNECT each have a branch in
   * setStateUI. NONE and CLOSE fall to its empty else, so setting them changes only the state
   * field.
   */
  enum class State { NONE, PAIR, PAIRING, PAIRED, RECYCLE, TIMEOUT, NOTIFY, CLOSE, DISCONNECT }

  /**
   * onShakeEnd fires after the pairing shrink and regrow, and onRecycleEnd after the recycle fade.
   * onPairAnimationEnd fires when the pair scale set ends, at the moment the frame sequence starts
   * rather than when it finishes.
   */
  interface Listener {
    fun onShakeEnd()
    fun onRecycleEnd()
    fun onPairAnimationEnd()
  }

  var listener: Listener? = null
  private val ballLayout: ViewGroup
  private val ballBackground: ViewGroup
  private val ballAnimator: FrameSequenceImageView
  private val dynamicLine: FrameSequenceImageView
  private val ballIcon: AppImageView
  /**
   * Holds only the set built by playPairAnimation, so that cancelPairAnimation can stop it. No
   * other animation is kept.
   */
  var pairAnimatorSet: AnimatorSet? = null
  /**
   * Set by playPairIntro and at the start of the pair scale set. Cleared when the following frame
   * sequence finishes or by cancelPairAnimation, and it can also be overridden from outside.
   */
  private var pairAnimatorRunning = false

  private val notifyPoint: AppImageView
  private val loadingIcon: AppImageView

  /**
   * Last state applied by setStateUI. Because it is publicly writable, assigning it directly makes
   * a later setStateUI with the same value a no-op that skips the visibility changes.
   */
  var state: State = State.NONE
  /**
   * -1 means not captured yet. setStateUI restores the start position only when both values are
   * zero or more.
   */
  private var startX = -1f
  private var startY = -1f
  /**
   * Top-left target of the recycle glide. It stays at -1 until setRecycleCenterPoint is called,
   * and any negative value makes playRecycleAnimation skip the move.
   */
  private var recycleX = -1f
  private var recycleY = -1f
  /**
   * One-shot flag consumed by the next change into PAIR, which snaps the view back to
   * startX/startY.
   */
  private var resetCoordinate = false

  // ==== Constructor ======================
  init {
    val view = inflate(context, R.layout.view_chit_chat_ball, this)
    ballLayout = view.findViewById(R.id.ballLayout)
    ballBackground = view.findViewById(R.id.ballBackground)
    ballAnimator = view.findViewById(R.id.ballAnimator)
    dynamicLine = view.findViewById(R.id.dynamicLine)
    ballIcon = view.findViewById(R.id.ballIcon)
    notifyPoint = view.findViewById(R.id.notifyPoint)
    loadingIcon = view.findViewById(R.id.loadingIcon)

    // Each frame sequence plays a single pass, and this callback stops the view once the pass
    // ends. playPairIntro and pairEndListener later set their own finished callbacks on
    // ballAnimator.
    ballAnimator.setLoopBehavior(FrameSequenceDrawable.LOOP_FINITE)
    ballAnimator.setLoopCount(1)
    ballAnimator.setOnFinishedListener(object : FrameSequenceDrawable.OnFinishedListener {
      override fun onFinished(source: FrameSequenceDrawable) {
        ballAnimator.stopAnimation()
      }
    })

    // dynamicLine keeps this callback. pairEndListener starts it 160 ms into the pair scale set.
    dynamicLine.setLoopBehavior(FrameSequenceDrawable.LOOP_FINITE)
    dynamicLine.setLoopCount(1)
    dynamicLine.setOnFinishedListener(object : FrameSequenceDrawable.OnFinishedListener {
      override fun onFinished(source: FrameSequenceDrawable) {
        dynamicLine.stopAnimation()
      }
    })

    // Remember the initial position so it can be restored when pairing starts again
    post {
      startX = x
      startY = y
    }
  }
  /**
   * Set by showNotify and showDisconnect and cleared by hideNotifyPoint. PAIRED and RECYCLE read
   * it to decide whether the dot stays visible.
   */
  var hasNotifyPoint = false

  // ==== Animation ======================
  private fun playPulse() {
    // Three-step bounce on ballLayout: grow to 1.15 in 120 ms, dip to 0.95 in 150 ms, then settle
    // at 1 in 120 ms, 390 ms in all. No listener is attached, so nothing follows it.
    val sizeUpX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1f, 1.15f).setDuration(3 * 40)
    val sizeUpY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1f, 1.15f).setDuration(3 * 40)
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1.15f, 0.95f).setDuration(3 * 50)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1.15f, 0.95f).setDuration(3 * 50)
    val sizeRestoreX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 0.95f, 1f).setDuration(3 * 40)
    val sizeRestoreY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 0.95f, 1f).setDuration(3 * 40)

    AnimatorSet().apply {
      play(sizeUpX).with(sizeUpY).before(sizeDownX)
      play(sizeDownX).with(sizeDownY).before(sizeRestoreX)
      play(sizeRestoreX).with(sizeRestoreY)
      start()
    }
  }

  /**
   * Same bounce as playPulse, then the notify dot pops in once the ball settles: 120 + 150 + 120 +
   * 120 = 510 ms. Unlike playNotifyAnimation it has no end listener, so the view stays in
   * DISCONNECT.
   */
  private fun playDisconnectAnimation() {
    // Animating alpha from 0 to 0 pins the dot transparent during the first step. Without it, the
    // dot that setStateUI just made visible would show before its pop.
    val gone = ObjectAnimator.ofFloat(notifyPoint, View.ALPHA.name, 0f, 0f).setDuration(3 * 40)

    val sizeUpX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1f, 1.15f).setDuration(3 * 40)
    val sizeUpY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1f, 1.15f).setDuration(3 * 40)
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1.15f, 0.95f).setDuration(3 * 50)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1.15f, 0.95f).setDuration(3 * 50)
    val sizeRestoreX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 0.95f, 1f).setDuration(3 * 40)
    val sizeRestoreY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 0.95f, 1f).setDuration(3 * 40)

    // Holds alpha at 1 while the dot scales in from 0, undoing the zero that gone left behind.
    val alphaUp = ObjectAnimator.ofFloat(notifyPoint, View.ALPHA.name, 1f, 1f).setDuration(3 * 40)
    val pointSizeUpX = ObjectAnimator.ofFloat(notifyPoint, SCALE_X.name, 0f, 1f).setDuration(3 * 40)
    val pointSizeUpY = ObjectAnimator.ofFloat(notifyPoint, SCALE_Y.name, 0f, 1f).setDuration(3 * 40)

    AnimatorSet().apply {
      // Each with() ties to the first animator passed to play(), so every row starts together, and
      // before() starts the next row only when this one ends.
      play(gone).with(sizeUpX).with(sizeUpY).before(sizeDownX)
      play(sizeDownX).with(sizeDownY).before(sizeRestoreX)
      // Chaining to pointSizeUpX makes the dot's pop wait until the ball is back at scale 1.
      play(sizeRestoreX).with(sizeRestoreY).before(pointSizeUpX)
      play(alphaUp).with(pointSizeUpX).with(pointSizeUpY)
      start()
    }
  }

  /**
   * Grows the ball to 1.2 over 280 ms, then shrinks it to nothing over 240 ms. closeEndListener
   * then hides every child through showRecycle(false) without changing state.
   */
  private fun playCloseAnimation() {
    val sizeUpX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1f, 1.2f).setDuration(4 * 70)
    val sizeUpY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1f, 1.2f).setDuration(4 * 70)
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1.2f, 0f).setDuration(4 * 60)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1.2f, 0f).setDuration(4 * 60)

    AnimatorSet().apply {
      play(sizeUpX).with(sizeUpY).before(sizeDownX)
      play(sizeDownX).with(sizeDownY)
      addListener(closeEndListener)
      start()
    }
  }

  /**
   * Same timeline as playDisconnectAnimation, but pairedListener then moves the view to PAIRED.
   * Because showNotify set hasNotifyPoint, PAIRED keeps the dot visible.
   */
  private fun playNotifyAnimation() {
    val gone = ObjectAnimator.ofFloat(notifyPoint, View.ALPHA.name, 0f, 0f).setDuration(3 * 40)

    val sizeUpX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1f, 1.15f).setDuration(3 * 40)
    val sizeUpY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1f, 1.15f).setDuration(3 * 40)
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1.15f, 0.95f).setDuration(3 * 50)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1.15f, 0.95f).setDuration(3 * 50)
    val sizeRestoreX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 0.95f, 1f).setDuration(3 * 40)
    val sizeRestoreY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 0.95f, 1f).setDuration(3 * 40)

    val alphaUp = ObjectAnimator.ofFloat(notifyPoint, View.ALPHA.name, 1f, 1f).setDuration(3 * 40)
    val pointSizeUpX = ObjectAnimator.ofFloat(notifyPoint, SCALE_X.name, 0f, 1f).setDuration(3 * 40)
    val pointSizeUpY = ObjectAnimator.ofFloat(notifyPoint, SCALE_Y.name, 0f, 1f).setDuration(3 * 40)

    AnimatorSet().apply {
      play(gone).with(sizeUpX).with(sizeUpY).before(sizeDownX)
      play(sizeDownX).with(sizeDownY).before(sizeRestoreX)
      play(sizeRestoreX).with(sizeRestoreY).before(pointSizeUpX)
      play(alphaUp).with(pointSizeUpX).with(pointSizeUpY)
      addListener(pairedListener)
      start()
    }
  }

  /**
   * At start, this listener marks the pair animation as running and schedules dynamicLine. At end,
   * it plays the one-shot ballAnimator sequence and notifies the listener straight away. The
   * finished callback for that sequence clears the flag and returns to the idle ball through
   * showPair(false).
   */
  private val pairEndListener = object : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
      ballAnimator.setOnFinishedListener {
        pairAnimatorRunning = false
        showPair(false)
      }
      ballAnimator.startAnimation()
      listener?.onPairAnimationEnd()
    }
    override fun onAnimationStart(animation: Animator) {
      pairAnimatorRunning = true
      // The delay of 4 * 40 = 160 ms equals the grow step of playPairAnimation, so the line starts
      // as the ball reaches its 1.2 peak.
      Handler(Looper.getMainLooper()).postDelayed({ dynamicLine.startAnimation() }, 4 * 40)
    }
  }

  /**
   * Pops the ball in from scale 0: up to 1.2 in 160 ms, down to 0.95 in 280 ms, then back to 1 in
   * 160 ms, 600 ms in all.
   */
  private fun playPairAnimation() {
    val sizeUpX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 0f, 1.2f).setDuration(4 * 40)
    val sizeUpY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 0f, 1.2f).setDuration(4 * 40)
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1.2f, 0.95f).setDuration(4 * 70)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1.2f, 0.95f).setDuration(4 * 70)
    val sizeRestoreX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 0.95f, 1f).setDuration(4 * 40)
    val sizeRestoreY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 0.95f, 1f).setDuration(4 * 40)

    pairAnimatorSet = AnimatorSet().apply {
      play(sizeUpX).with(sizeUpY).before(sizeDownX)
      play(sizeDownX).with(sizeDownY).before(sizeRestoreX)
      play(sizeRestoreX).with(sizeRestoreY)
      addListener(pairEndListener)
      start()
    }
  }

  // Pairing 動畫
  private fun playPairingAnimation() {
    // The rotation runs on loadingIcon apart from the AnimatorSet below. Every setStateUI branch
    // that hides the spinner also clears it.
    loadingIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rorate2))

    // First link of the pairing chain, which shrinks the ball to half size in 120 ms.
    // shakeEndListener then regrows it through playIconScaleUp, which ends with onShakeEnd.
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1f, 0.5f).setDuration(3 * 40)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1f, 0.5f).setDuration(3 * 40)

    AnimatorSet().apply {
      play(sizeDownX).with(sizeDownY)
      addListener(shakeEndListener)
      start()
    }
  }

  private val shakeEndListener = object : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
      playIconScaleUp()
    }
    override fun onAnimationStart(animation: Animator) {}
  }

  /**
   * Last link of the pairing chain. It is attached to playIconScaleUp, not to playPulse.
   */
  private val pulseEndListener = object : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
      listener?.onShakeEnd()
    }
    override fun onAnimationStart(animation: Animator) {}
  }

  /**
   * Shrinks and fades ballLayout over 440 ms. When a recycle point is set, it also glides the
   * whole view (this, not ballLayout) to that top-left in 160 ms at the same time. The
   * single-value X and Y animators start from the view's current position. ballLayout's alpha is
   * left at 0, which PAIR and showPair(false) reset to 1.
   */
  private fun playRecycleAnimation() {
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1f, 0f).setDuration(4 * 110)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1f, 0f).setDuration(4 * 110)
    val alphaOut = ObjectAnimator.ofFloat(ballLayout, ALPHA.name, 1f, 0f).setDuration(4 * 110)

    val moveX = ObjectAnimator.ofFloat(this, X.name, recycleX).setDuration(4 * 40)
    val moveY = ObjectAnimator.ofFloat(this, Y.name, recycleY).setDuration(4 * 40)

    AnimatorSet().apply {
      // Both coordinates must be zero or more. The -1 default means no point was given, and a
      // center closer to the left or top edge than half the view's size also disables the move.
      if (recycleX >= 0 && recycleY >= 0)
        play(sizeDownX).with(sizeDownY).with(alphaOut).with(moveX).with(moveY)
      else
        play(sizeDownX).with(sizeDownY).with(alphaOut)
      addListener(recycleEndListener)
      start()
    }
  }

  /**
   * Hides all children and notifies the listener. state remains RECYCLE.
   */
  private val recycleEndListener = object : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
      showRecycle(false)
      listener?.onRecycleEnd()
    }
    override fun onAnimationStart(animation: Animator) {}
  }

  /**
   * Used only by playTimeoutAnimation. After the icon has shrunk to zero, it swaps in ic_hi with
   * the label_l2 tint and bounces it back in.
   */
  private val disconnectEndListener = object : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
      // 播放 hi Animation
      ballBackground.setBackgroundResource(R.drawable.circle_alice_blue)
      ballIcon.setImageResource(R.drawable.ic_hi)
      ballIcon.setColorFilter(ContextCompat.getColor(context, R.color.label_l2), PorterDuff.Mode.SRC_IN)
      playIconBounce()
    }
    override fun onAnimationStart(animation: Animator) {}
  }

  private val closeEndListener = object : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
      showRecycle(false)
    }
    override fun onAnimationStart(animation: Animator) {}
  }

  /**
   * Finishes playNotifyAnimation by moving to PAIRED. Since that differs from NOTIFY, setStateUI
   * applies it and shows the chat icon.
   */
  private val pairedListener = object : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
      setStateUI(State.PAIRED)
    }
    override fun onAnimationStart(animation: Animator) {}
  }

  // ==== Icon Animation ======================
  private fun playIconScaleUp() {
    // Scales ballLayout rather than the icon: from 0 to 1.3 in 120 ms, then to 1 in 90 ms.
    // Starting at 0 replaces the 0.5 left by the pairing shrink without interpolating from it.
    val sizeUpX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 0f, 1.3f).setDuration(3 * 40)
    val sizeUpY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 0f, 1.3f).setDuration(3 * 40)
    val sizeDownX = ObjectAnimator.ofFloat(ballLayout, SCALE_X.name, 1.3f, 1f).setDuration(3 * 30)
    val sizeDownY = ObjectAnimator.ofFloat(ballLayout, SCALE_Y.name, 1.3f, 1f).setDuration(3 * 30)

    AnimatorSet().apply {
      play(sizeUpX).with(sizeUpY).before(sizeDownX)
      play(sizeDownX).with(sizeDownY)
      addListener(pulseEndListener)
      start()
    }
  }

  /**
   * Scales only ballIcon, from 0 to 1.2 in 200 ms, then to 1 in 80 ms. The start value of 0
   * matches where playTimeoutAnimation left the icon.
   */
  private fun playIconBounce() {
    // 放大
    val sizeUpX = ObjectAnimator.ofFloat(ballIcon, SCALE_X.name, 0F, 1.2f).setDuration(4 * 50)
    val sizeUpY = ObjectAnimator.ofFloat(ballIcon, SCALE_Y.name, 0F, 1.2f).setDuration(4 * 50)
    // 恢復
    val sizeDownX = ObjectAnimator.ofFloat(ballIcon, SCALE_X.name, 1.2f, 1f).setDuration(4 * 20)
    val sizeDownY = ObjectAnimator.ofFloat(ballIcon, SCALE_Y.name, 1.2f, 1f).setDuration(4 * 20)

    AnimatorSet().apply {
      play(sizeUpX).with(sizeUpY).before(sizeDownX)
      play(sizeDownX).with(sizeDownY)
      start()
    }
  }

  /**
   * Shrinks only the icon, to 0 over 280 ms, while the background stays in place.
   * disconnectEndListener then replaces the icon and bounces it in.
   */
  private fun playTimeoutAnimation() {
    val sizeDownX = ObjectAnimator.ofFloat(ballIcon, SCALE_X.name, 1f, 0f).setDuration(4 * 70)
    val sizeDownY = ObjectAnimator.ofFloat(ballIcon, SCALE_Y.name, 1f, 0f).setDuration(4 * 70)

    AnimatorSet().apply {
      play(sizeDownX).with(sizeDownY)
      addListener(disconnectEndListener)
      start()
    }
  }

  // ==== Main Function ======================
  private fun setStateUI(s: State) {
    // A repeat of the current state returns here, before the position reset below. Callers such as
    // showNotify still start their animation afterwards, so a repeated call replays the animation
    // over the existing layout.
    if (state == s) return
    state = s
    when (s) {
      // PAIR shows the frame-sequence views and hides the icon until the sequence ends. It also
      // restores ballLayout's alpha, which a recycle fade leaves at 0.
      State.PAIR -> {
        ballLayout.visibility = View.VISIBLE
        ballBackground.visibility = View.VISIBLE
        ballAnimator.visibility = View.VISIBLE
        dynamicLine.visibility = View.VISIBLE
        ballIcon.visibility = View.INVISIBLE
        notifyPoint.visibility = View.INVISIBLE
        loadingIcon.visibility = View.INVISIBLE
        loadingIcon.clearAnimation()
        ballLayout.alpha = 1f
        ballBackground.setBackgroundResource(R.drawable.circle_alice_blue)
        ballIcon.setImageResource(R.drawable.ic_hi)
        ballIcon.setColorFilter(ContextCompat.getColor(context, R.color.label_l1), PorterDuff.Mode.SRC_IN)
      }
      State.PAIRING -> {
        ballLayout.visibility = View.VISIBLE
        ballBackground.visibility = View.VISIBLE
        ballAnimator.visibility = View.INVISIBLE
        dynamicLine.visibility = View.INVISIBLE
        ballIcon.visibility = View.VISIBLE
        notifyPoint.visibility = View.INVISIBLE
        loadingIcon.visibility = View.VISIBLE
        ballBackground.setBackgroundResource(R.drawable.circle_alice_blue)
        ballIcon.setImageResource(R.drawable.ic_hi)
        ballIcon.setColorFilter(ContextCompat.getColor(context, R.color.label_l1), PorterDuff.Mode.SRC_IN)
      }
      State.PAIRED -> {
        ballLayout.visibility = View.VISIBLE
        ballBackground.visibility = View.VISIBLE
        ballAnimator.visibility = View.INVISIBLE
        dynamicLine.visibility = View.INVISIBLE
        ballIcon.visibility = View.VISIBLE
        // The dot follows hasNotifyPoint, so PAIRED reached from showNotify keeps it, and a call
        // to hideNotifyPoint is respected later.
        notifyPoint.visibility = if (hasNotifyPoint) View.VISIBLE else View.INVISIBLE
        loadingIcon.visibility = View.INVISIBLE
        loadingIcon.clearAnimation()
        ballBackground.setBackgroundResource(R.drawable.circle_alice_blue)
        ballIcon.setImageResource(R.drawable.ic_chit_chat_f_big)
        ballIcon.setColorFilter(ContextCompat.getColor(context, R.color.label_l1), PorterDuff.Mode.SRC_IN)
      }
      // RECYCLE and TIMEOUT keep whatever background and icon the previous state set. For TIMEOUT,
      // disconnectEndListener swaps the icon after the shrink.
      State.RECYCLE -> {
        ballLayout.visibility = View.VISIBLE
        ballBackground.visibility = View.VISIBLE
        ballAnimator.visibility = View.INVISIBLE
        dynamicLine.visibility = View.INVISIBLE
        ballIcon.visibility = View.VISIBLE
        notifyPoint.visibility = if (hasNotifyPoint) View.VISIBLE else View.INVISIBLE
        loadingIcon.visibility = View.INVISIBLE
        loadingIcon.clearAnimation()
      }
      State.TIMEOUT -> {
        ballLayout.visibility = View.VISIBLE
        ballBackground.visibility = View.VISIBLE
        ballAnimator.visibility = View.INVISIBLE
        dynamicLine.visibility = View.INVISIBLE
        ballIcon.visibility = View.VISIBLE
        notifyPoint.visibility = View.INVISIBLE
        loadingIcon.visibility = View.INVISIBLE
        loadingIcon.clearAnimation()
      }
      State.NOTIFY -> {
        ballLayout.visibility = View.VISIBLE
        ballBackground.visibility = View.VISIBLE
        ballAnimator.visibility = View.INVISIBLE
        dynamicLine.visibility = View.INVISIBLE
        ballIcon.visibility = View.VISIBLE
        notifyPoint.visibility = View.VISIBLE
        loadingIcon.visibility = View.INVISIBLE
        loadingIcon.clearAnimation()
        ballBackground.setBackgroundResource(R.drawable.circle_alice_blue)
        ballIcon.setImageResource(R.drawable.ic_chit_chat_f_big)
        ballIcon.setColorFilter(ContextCompat.getColor(context, R.color.label_l1), PorterDuff.Mode.SRC_IN)
      }
      State.DISCONNECT -> {
        ballLayout.visibility = View.VISIBLE
        ballBackground.visibility = View.VISIBLE
        ballAnimator.visibility = View.INVISIBLE
        dynamicLine.visibility = View.INVISIBLE
        ballIcon.visibility = View.VISIBLE
        notifyPoint.visibility = View.VISIBLE
        loadingIcon.visibility = View.INVISIBLE
        loadingIcon.clearAnimation()
        ballBackground.setBackgroundResource(R.drawable.circle_alice_blue)
        ballIcon.setImageResource(R.drawable.ic_chit_chat_f_big)
        ballIcon.setColorFilter(ContextCompat.getColor(context, R.color.label_l1), PorterDuff.Mode.SRC_IN)
      }
      else -> {}
    }

    // Only a change into PAIR, with resetCoordinate set and a captured start position, snaps the
    // view back. A duration of 0 makes the move immediate. Clearing the flag means later PAIR
    // changes keep the current position.
    if (resetCoordinate && s == State.PAIR && startX >= 0 && startY >= 0) {
      resetCoordinate = false
      animate().x(startX).y(startY).setDuration(0).start()
    }
  }

  fun showTimeout() {
    // As in the other show methods, the state change comes first so the children are visible
    // before the animation runs on them.
    setStateUI(State.TIMEOUT)
    playTimeoutAnimation()
  }

  fun showPairing() {
    setStateUI(State.PAIRING)
    playPairingAnimation()
  }

  // ==== 配對動畫 ===============
  fun playPairIntro() {
    // Plays only the one-shot frame sequence with the icon hidden, with no scale set and no state
    // change. The callback set below swaps the two views back and clears the running flag.
    if (!ApplicationLoader.isAnalyticsDisabled()) Analytics.logEvent("ChitChatIcon_IconShaking")
    pairAnimatorRunning = true

    ballAnimator.visibility = View.VISIBLE
    ballIcon.visibility = View.INVISIBLE
    ballAnimator.setOnFinishedListener {
      pairAnimatorRunning = false
      ballAnimator.visibility = View.INVISIBLE
      ballIcon.visibility = View.VISIBLE
    }
    ballAnimator.startAnimation()
  }

  fun cancelPairAnimation() {
    // Does nothing unless the flag is set. The safe call covers playPairIntro, which sets the flag
    // without creating pairAnimatorSet. A frame sequence that is already playing is not stopped
    // here.
    if (pairAnimatorRunning) {
      pairAnimatorSet?.cancel()
      pairAnimatorSet = null
      pairAnimatorRunning = false
    }
  }

  fun playPairPulse() {
    playPulse()
  }

  fun setPaired() {
    setStateUI(State.PAIRED)
  }

  fun setRecycleCenterPoint(cx: Float , cy: Float) {
    // Converts a center point into the top-left that the X/Y animators need, where width/2 is
    // integer division. For example, with cx 500 and width 121, recycleX is 500 - 60 = 440. Before
    // layout, width and height are 0, so the center itself would be stored.
    recycleX = cx - width/2
    recycleY = cy - height/2
  }

  fun setResetCoordinate(reset: Boolean) {
    resetCoordinate = reset
  }

  /**
   * true enters RECYCLE and starts the fade. false hides every child without changing state, and
   * it is the final step of both the recycle and close animations.
   */
  fun showRecycle(recycle: Boolean) {
    if (recycle) {
      setStateUI(State.RECYCLE)
      playRecycleAnimation()
    }
    else {
      ballLayout.visibility = View.INVISIBLE
      ballBackground.visibility = View.INVISIBLE
      ballAnimator.visibility = View.INVISIBLE
      dynamicLine.visibility = View.INVISIBLE
      ballIcon.visibility = View.INVISIBLE
      notifyPoint.visibility = View.INVISIBLE
      loadingIcon.visibility = View.INVISIBLE
      loadingIcon.clearAnimation()
    }
  }

  fun playPairEnd() {
    playCloseAnimation()
  }

  fun isPairAnimatorRunning(): Boolean { return pairAnimatorRunning }

  fun setPairAnimatorRunning(running: Boolean) {
    pairAnimatorRunning = running
  }

  // ==== Actions ============
  fun hideNotifyPoint() {
    // Clearing the flag as well as the view keeps PAIRED and RECYCLE from showing the dot again
    // later.
    hasNotifyPoint = false
    notifyPoint.visibility = View.INVISIBLE
  }

  fun showDisconnect() {
    // The flag is set before the state change so that DISCONNECT, and any state reached
    // afterwards, keeps the dot.
    hasNotifyPoint = true
    setStateUI(State.DISCONNECT)
    playDisconnectAnimation()
  }

  fun showNotify() {
    hasNotifyPoint = true
    setStateUI(State.NOTIFY)
    playNotifyAnimation()
  }

  /**
   * true logs the same event as playPairIntro unless analytics is disabled, enters PAIR and runs
   * the 600 ms pair scale. false restores the idle ball with its icon and leaves state untouched.
   */
  fun showPair(pair: Boolean) {
    if (pair) {
      if (!ApplicationLoader.isAnalyticsDisabled()) Analytics.logEvent("ChitChatIcon_IconShaking")
      setStateUI(State.PAIR)
      playPairAnimation()
    }
    else {
      ballLayout.visibility = View.VISIBLE
      ballBackground.visibility = View.VISIBLE
      ballAnimator.visibility = View.INVISIBLE
      dynamicLine.visibility = View.INVISIBLE
      ballIcon.visibility = View.VISIBLE
      notifyPoint.visibility = View.INVISIBLE
      // state is only read here. A PAIRING ball keeps or restarts its spinner, while any other
      // state, such as PAIR after the pair sequence, has the spinner stopped and hidden.
      if (state == State.PAIRING) {
        loadingIcon.visibility = View.VISIBLE
        loadingIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rorate2))
      } else {
        loadingIcon.visibility = View.INVISIBLE
        loadingIcon.clearAnimation()
      }
      // Undoes the zero alpha that playRecycleAnimation leaves on ballLayout.
      ballLayout.alpha = 1.0f
    }
  }
}
