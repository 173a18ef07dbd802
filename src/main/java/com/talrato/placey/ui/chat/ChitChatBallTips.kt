/*
 * Shows a floating tip bubble for the chat ball, whose text, divider and button change with a
 * pairing State. Callers use updateState, which lays out the new state and then shows the bubble,
 * faded in or at once; dismiss hides it again. One Handler, bound to the looper of the thread that
 * builds the view, carries two delayed messages. The first is a 333 ms tick that cycles the dots
 * of the pairing text during PAIRING. The second is a 5 s auto-hide queued after a PAIRED fade-in
 * ends. Every show, dismiss, state update and setTipsText clears both messages first, so a stale
 * tick or hide never acts on newer content.
 */
package com.talrato.placey.ui.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talrato.placey.R
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.widget.AppTextView

class ChitChatBallTips : FrameLayout {
  enum class State {
    NONE, PAIR, PAIRING, PAIRED, DROPPED, TIMEOUT, CLOSE, DISCONNECT
  }
  interface TipsClickListener {
    fun onTipsClick(state: State)
    fun onTipsLongClick(state: State)
  }
  /**
   * Cleared on the first PAIRED request even when the stored count then blocks it, so each
   * instance tries the paired tip only once.
   */
  var mIsShowPairedTips = true
  private val pairingStepDelayMs: Long = 333
  private val hideDelayMs: Long = 5000
  private val maxPairedTipsShows = 3
  private val maxDots = 3

  var state: State = State.NONE

  /**
   * Dots now shown, 1 to maxDots; entering PAIRING resets it to maxDots so the first tick wraps to
   * 1.
   */
  private var pairingDotCount = maxDots

  /**
   * Whether the dot tick was running when the view left its window.
   */
  private var resumeDotsOnAttach = false

  private val tipsContainer: ViewGroup
  private lateinit var tipsText: AppTextView
  private val divider: View
  private val tipsButton: AppTextView
  private var tipsClickListener: TipsClickListener? = null

  constructor(context: Context) : this(context, null) {}

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    val rootView = inflate(context, R.layout.view_chit_chat_ball_tips, this)
    tipsContainer = rootView.findViewById(R.id.tipsContainer)
    tipsText = rootView.findViewById(R.id.ballTipsText)
    divider = rootView.findViewById(R.id.divider)
    tipsButton = rootView.findViewById(R.id.ballTipsButton)
  }

  /**
   * Re-entering the current state does nothing: texts aren't reset and the dot count keeps
   * running. NONE and CLOSE only record the state and leave the views as they were. PAIR shows the
   * button without setting any text.
   */
  private fun setStateUI(newState: State) {
    if (state == newState) return
    state = newState
    when (state) {
      State.PAIR -> {
        tipsText.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        tipsButton.visibility = View.VISIBLE
      }
      State.PAIRING -> {
        tipsText.visibility = View.VISIBLE
        divider.visibility = View.GONE
        tipsButton.visibility = View.GONE
        tipsText.text = context.getString(R.string.chit_chat_ball_pairing)
        pairingDotCount = maxDots
      }
      State.PAIRED -> {
        tipsText.visibility = View.VISIBLE
        divider.visibility = View.GONE
        tipsButton.visibility = View.GONE
        tipsText.text = context.getString(R.string.chit_chat_ball_paired)
      }
      State.DROPPED -> {
        tipsText.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        tipsButton.visibility = View.VISIBLE
        tipsText.text = context.getString(R.string.chitchat_matchttype_minimalmatch)
        tipsButton.text = context.getString(R.string.chitchat_ctatype_sayhi)
      }
      State.TIMEOUT -> {
        tipsText.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        tipsButton.visibility = View.VISIBLE
        tipsText.text = context.getString(R.string.chit_chat_ball_timeout)
        tipsButton.text = context.getString(R.string.ok)
      }
      State.DISCONNECT -> {
        tipsText.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        tipsButton.visibility = View.VISIBLE
        tipsText.text = context.getString(R.string.chit_chat_ball_closed)
        tipsButton.text = context.getString(R.string.ok)
      }
      else -> {}
    }
    // The handlers capture newState. Either click hides the bubble at once, but the listener hears
    // of it only while the button is visible, so PAIRING and PAIRED just close.
    with(tipsContainer) {
      setOnClickListener {
        dismiss(false)
        if (tipsButton.visibility == View.VISIBLE) {
          tipsClickListener?.onTipsClick(newState)
        }
      }
      setOnLongClickListener {
        dismiss(false)
        if (tipsButton.visibility == View.VISIBLE) {
          tipsClickListener?.onTipsLongClick(newState)
        }
        // Consumes the long press so no plain click follows it.
        true
      }
    }
  }

  private fun cancelMessages() {
    pairingHandler.removeMessages(pairingHandler.hideWhat)
    pairingHandler.removeMessages(pairingHandler.dotWhat)
  }

  /**
   * Only the dot tick is dropped; a queued auto-hide stays and can still fire while detached.
   */
  override fun onDetachedFromWindow() {
    resumeDotsOnAttach = pairingHandler.hasMessages(pairingHandler.dotWhat)
    pairingHandler.removeMessages(pairingHandler.dotWhat)
    super.onDetachedFromWindow()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Resumes only if a tick was pending at detach and the state is still PAIRING.
    if (resumeDotsOnAttach && state == State.PAIRING) {
      scheduleDotAnimation()
    }
    resumeDotsOnAttach = false
  }

  fun dismiss(animate: Boolean) {
    cancelMessages()
    if (animate) {
      fadeOut()
    } else {
      visibility = View.INVISIBLE
    }
  }

  fun show(animate: Boolean) {
    cancelMessages()
    if (state == State.PAIRING) {
      scheduleDotAnimation()
    }
    if (animate) {
      fadeIn()
    } else {
      visibility = View.VISIBLE
      alpha = 1f
    }
  }

  /**
   * For PAIRED, both gates return before any UI change. Example: with pairedTipsShows at 2, the
   * first PAIRED call raises it to 3 and shows; a later instance reads 3 and returns.
   */
  fun updateState(animate: Boolean, state: State) {
    if (state == State.PAIRED) {
      if (!mIsShowPairedTips) return
      mIsShowPairedTips = false
      if (UserPrefs.getInstance(context).pairedTipsShows >= maxPairedTipsShows) return
      val prefs = UserPrefs.getInstance(context)
      prefs.pairedTipsShows = prefs.pairedTipsShows + 1
    }
    cancelMessages()
    setStateUI(state)
    show(animate)
  }

  private fun scheduleDotAnimation() {
    pairingHandler.sendEmptyMessageDelayed(pairingHandler.dotWhat, pairingStepDelayMs)
  }

  private fun postHideMessage() {
    pairingHandler.sendEmptyMessageDelayed(pairingHandler.hideWhat, hideDelayMs)
  }

  private fun fadeIn() {
    visibility = View.VISIBLE
    alpha = 0f
    val fadeIn = ObjectAnimator.ofFloat(this, View.ALPHA.name, 0f, 1f)
        .setDuration(40 * 4L)
    AnimatorSet().apply {
      play(fadeIn)
      // Only a fade-in ending in PAIRED queues the 5 s auto-hide; other states, and any show
      // without animation, stay until dismissed.
      addListener(hideListener)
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
      addListener(fadeOutListener)
      start()
    }
  }

  fun setOnTipsClickListener(listener: TipsClickListener) {
    tipsClickListener = listener
  }

  /**
   * Changes content without changing state, so a click still reports the last updateState state;
   * clearing messages keeps a dot tick from overwriting this text.
   */
  fun setTipsText(content: String, buttonText: String?) {
    cancelMessages()
    divider.visibility = View.GONE
    tipsButton.visibility = View.GONE
    tipsText.text = content
    if (buttonText != null) {
      divider.visibility = View.VISIBLE
      with(tipsButton) {
        visibility = View.VISIBLE
        text = buttonText
      }
    }
  }

  // Hides the tips, or cycles the trailing dots of the pairing text, padding with spaces
  private val pairingHandler = object : Handler() {
    val hideWhat = 0
    val dotWhat = 1

    override fun handleMessage(msg: Message) {
      when (msg.what) {
        hideWhat -> {
          fadeOut()
        }
        dotWhat -> {
          // Cycles 3 → 1 → 2 → 3.
          pairingDotCount = if (pairingDotCount + 1 <= maxDots) {
            pairingDotCount + 1
          } else {
            1
          }
          val baseText = context.getString(R.string.chit_chat_ball_pairing)
          var spacesToAdd = ""
          // One space per hidden dot: count 1 iterates i = 1..2 and adds two; count 3 is an empty
          // range and adds none.
          for (i in pairingDotCount..(maxDots - 1) step 1) {
            spacesToAdd += " "
          }
          // Cuts the last maxDots - count characters and pads with as many spaces, so the length
          // stays fixed; count 1 cuts two and appends two.
          val text = baseText.substring(0, baseText.length - (maxDots - pairingDotCount)) + spacesToAdd
          tipsText.text = text
          // Re-arms itself until cancelMessages or detach removes it.
          sendEmptyMessageDelayed(dotWhat, pairingStepDelayMs)
        }
      }
    }
  }

  private val hideListener = object : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
      if (state == State.PAIRED) {
        postHideMessage()
      }
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
  }

  private val fadeOutListener = object : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
      visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
  }

}
