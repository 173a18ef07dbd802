/*
 * Shows a sponsored post's advertiser details in two forms inside one ConstraintLayout: a compact
 * bar and an expanded card, with animated switching between them. setPost fills both forms from a
 * Post and resets the translation state. The view is its own click listener, so onClick routes
 * every child tap by identity: it first calls the matching owner callback, then expands, launches
 * the ad action, opens the profile or toggles translation. showBigSponsor and hideBigSponsor run
 * mirror-image fades and an avatar scale, and re-anchor a shared background view onto whichever
 * layout is shown. Translation uses three fields kept in step: translationState, translatedText
 * and translated.
 */
package com.talrato.placey.widget

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.AdsActionLauncher
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.UserUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.TranslationApi
import com.talrato.sdk.api.EventApi2

/**
 * Registered as the click listener for every child view, so a single onClick dispatch handles all
 * taps.
 */
class SponsorInfoView(context: Context, attrs: AttributeSet?) : ViewFragment(context, attrs), View.OnClickListener {
  /**
   * Current post. It stays null until setPost runs, and the profile and event paths skip their
   * work while it is null. Translation results are matched against it by reference so that stale
   * results can be discarded.
   */
  private var post: Post? = null
  /**
   * 0 means no translation has been requested, 1 means a request is in flight, and 2 means
   * translatedText holds the result. toggleTranslation has no branch for 1, so taps during loading
   * do nothing.
   */
  private var translationState = 0
  /**
   * Cached translation of the current post's msg. It is filled only when a result for that same
   * post arrives, and setPost clears it.
   */
  private var translatedText: String? = null
  /**
   * True while sponsorContentTextView shows the translation. Because the analytics event is logged
   * only when this is false, it fires on taps made while the original text is showing.
   */
  private var translated = false
  /**
   * Runs before any show animation starts. The matching end callback runs when the avatar's 300 ms
   * scale-in finishes.
   */
  var showBigSponsorStartCallback: () -> Unit = {}
  var showBigSponsorEndCallback: () -> Unit = {}
  /**
   * Runs first in hideBigSponsor. The end callback waits for the background transition, which
   * starts after a 10 ms delay and runs for 300 ms.
   */
  var hideBigSponsorStartCallback: () -> Unit = {}
  var hideBigSponsorEndCallback: () -> Unit = {}
  /**
   * The click callbacks default to no-ops, so an owner can leave any of them unset. Each one runs
   * before the view performs its own action for that tap.
   */
  var smallLayoutClickCallback: () -> Unit = {}
  var bigLayoutClickCallback: () -> Unit = {}
  var userClickCallback: () -> Unit = {}
  var closeButtonClickCallback: () -> Unit = {}
  var learnMoreClickCallback: () -> Unit = {}
  /**
   * Passed unchanged to ProfilePageNew.openUser. It may be null.
   */
  var openProfileFailCallback: Consumer<Boolean>? = null

  override val layoutResource: Int
    get() = R.layout.sponsor_info_view

  override fun onViewReady(view: View) {
    super.onViewReady(view)
    // closeSponsorTouchView is deliberately left out here. It gets a listener only while the big
    // layout is shown.
    bindClickListeners()
  }

  private fun bindClickListeners() {
    findViewById<ConstraintLayout>(R.id.smallSponsorLayout).setOnClickListener(this)
    findViewById<ConstraintLayout>(R.id.bigSponsorLayout).setOnClickListener(this)
    findViewById<CircleImageView>(R.id.sponsorUserImageView).setOnClickListener(this)
    findViewById<TextView>(R.id.sponsorIdTextView).setOnClickListener(this)
    findViewById<TextView>(R.id.seeSponsorTranslationTextView).setOnClickListener(this)
    findViewById<TextView>(R.id.learnMoreTextView).setOnClickListener(this)
  }

  /**
   * Each branch compares the tapped view by reference against a fresh findViewById lookup. The
   * first match wins, and taps on views with no branch are ignored.
   */
  override fun onClick(view: View?) {
    if (view === findViewById<View>(R.id.smallSponsorLayout)) {
      smallLayoutClickCallback.invoke()
      showBigSponsor()
      return
    } else if (view === findViewById<View>(R.id.bigSponsorLayout) || view === findViewById<View>(R.id.learnMoreTextView)) {
      if (view === findViewById<View>(R.id.bigSponsorLayout)) {
        bigLayoutClickCallback.invoke()
      }
      else {
        post?.let {
          // The follow state is sent as 1 or 0. The event is skipped when no post is set.
          EventApi2.sendEvent(it.geo.biz.id, "325", it.id, it.geo.place.id, it.cmpId, (if (it.geo.biz.isFollowing) 1 else 0), it.adId, it.placement)
        }
        learnMoreClickCallback.invoke()
      }
      // Runs after whichever callback fired in the branch above.
      AdsActionLauncher.launch(context, parentFragment, post!!)
    } else if (view === findViewById<View>(R.id.sponsorUserImageView) || view === findViewById<View>(R.id.sponsorIdTextView)) {
      userClickCallback.invoke()
      openSponsorProfile()
    } else if (view === findViewById<View>(R.id.closeSponsorTouchView)) {
      // Acts only when the close button is shown and its alpha property is exactly 1. A button
      // that is visible but partly transparent therefore ignores taps.
      if (findViewById<View>(R.id.closeSponsorLayoutButton).isShown() && findViewById<View>(R.id.closeSponsorLayoutButton).alpha == 1.0f) {
        closeButtonClickCallback.invoke()
        hideBigSponsor()
      }
      return
    }
    else if (view === findViewById<View>(R.id.seeSponsorTranslationTextView)) {
      toggleTranslation()
    }
  }

  private fun openSponsorProfile() {
    // Returns silently when no post has been set.
    val post = post ?: return
    ProfilePageNew.openUser(parentFragment!!, post.cmpOwner, post.cmpId, post.adId, post.placement, openProfileFailCallback)
  }

  private fun toggleTranslation() {
    if (!translated) {
      Analytics.logEvent("AdPost_Sponsored_Translation")
    }
    // A first tap fetches the translation and later taps switch between cached text and the
    // original. State 1 falls through, so repeated taps while loading start no second request.
    when (translationState) {
      0 -> {
        // Set before the request so that a second tap arriving before the result finds state 1 and
        // does nothing.
        translationState = 1
        findViewById<TextView>(R.id.seeSponsorTranslationTextView).setText(R.string.loading)
        // The post is captured at request time so the result can be checked against whichever post
        // is current when it arrives.
        val requestPost = post!!
        TranslationApi.translate(requestPost.msg).then(object : ApiCallback<String>() {
          override fun onCompleted(source: String) {
            // The callback may arrive off the main thread, so the state and text changes are
            // queued on the view, and dropped if another post has been set since the request.
            findViewById<TextView>(R.id.seeSponsorTranslationTextView).post(object : Runnable {
              override fun run() {
                // If setPost has replaced the post meanwhile, the result is dropped. The state
                // then stays as setPost reset it (0), so the next tap requests a translation for
                // the new post.
                if (post !== requestPost) return
                translatedText = source
                translated = true
                // Moving to state 2 makes later taps toggle locally without calling TranslationApi
                // again.
                translationState = 2
                findViewById<TextView>(R.id.sponsorContentTextView).text = translatedText
                findViewById<TextView>(R.id.seeSponsorTranslationTextView).setText(R.string.see_original)
              }
            })
          }
        })
      }
      2 -> {
        // The flag is flipped immediately, while the text swap is queued on the view. A tap from
        // translated shows post.msg and the "see translation" label; the next tap restores
        // translatedText.
        translated = !translated
        findViewById<TextView>(R.id.seeSponsorTranslationTextView).post(object : Runnable {
          override fun run() {
            if (translated) findViewById<TextView>(R.id.sponsorContentTextView).text = translatedText else findViewById<TextView>(R.id.sponsorContentTextView).text = post!!.msg
            findViewById<TextView>(R.id.seeSponsorTranslationTextView).setText(if (translated) R.string.see_original else R.string.see_translation)
          }
        })
      }
    }
  }

  /**
   * Fills the compact bar and the expanded card from one post. It then resets translation so that
   * a pending result for a previous post is discarded by the reference check in toggleTranslation.
   */
  fun setPost(post: Post) {
    this.post = post
    findViewById<TextView>(R.id.smallSponsorIdTextView).text = post.cmpOwner.uid
    // The compact bar prefixes "sponsored" with a bullet separator.
    findViewById<TextView>(R.id.smallSponsoredByTextView).text = " \u2022 " + getStringOrEmpty(R.string.sponsored)
    findViewById<TextView>(R.id.sponsorIdTextView).text = post.cmpOwner.uid
    // Text ads leave the content empty. Whether the content views are visible is still decided
    // from msg length further down, not from this text.
    findViewById<TextView>(R.id.sponsorContentTextView).text = if (post.campaign.isTextAds()) "" else post.msg
    UserUtils.loadHeadshot(context!!, post.cmpOwner, findViewById<CircleImageView>(R.id.sponsorUserImageView))
    // Posted so that the widths are read after layout. For example, with a 360 px container,
    // dpToPx(32) and dpToPx(16) returning 64 and 32, and a 60 px label, the id text is capped at
    // 360-64-32-60 = 204 px.
    post(object : Runnable {
      override fun run() {
        val maxWidth = (findViewById<ConstraintLayout>(R.id.containerLayout).getWidth()
                - DisplayUtils.dpToPx(32)
                - DisplayUtils.dpToPx(16)
                - findViewById<TextView>(R.id.smallSponsoredByTextView).getWidth())
        findViewById<TextView>(R.id.smallSponsorIdTextView).maxWidth = maxWidth
      }
    })
    // When the business icon is shown it stands in for the separator. Otherwise a middle dot is
    // put before "sponsored".
    if (post.cmpOwner.isShowBizIcon) {
      findViewById<ImageView>(R.id.verifiedImageView).visibility = View.VISIBLE
      findViewById<TextView>(R.id.sponsoredByTextView).text = getStringOrEmpty(R.string.sponsored)
    }
    else {
      findViewById<ImageView>(R.id.verifiedImageView).visibility = View.GONE
      findViewById<TextView>(R.id.sponsoredByTextView).text = " \u00b7 " + getStringOrEmpty(R.string.sponsored)
    }
    // An empty actionType leaves the learn-more label as it was.
    if (post.actionType.length > 0) {
      try {
        // The resource name is built from actionType. If the lookup or the string fetch throws
        // Resources.NotFoundException, the label falls back to post_sponsor_button_01.
        val buttonLabel = DisplayUtils.getResourceId(context!!, "string", "post_sponsor_button_" + post.actionType)
        findViewById<TextView>(R.id.learnMoreTextView).text = getStringOrEmpty(buttonLabel)
      }
      catch (e: Resources.NotFoundException) {
        findViewById<TextView>(R.id.learnMoreTextView).text = getStringOrEmpty(R.string.post_sponsor_button_01)
      }
    }
    // Posts with an empty msg show the placeholder text instead of the content, translation link
    // and sponsored label.
    setContentVisible(post.msg.length > 0)

    // Puts the translation state machine back to state 0 for the new post.
    translatedText = null
    translationState = 0
    translated = false
    findViewById<TextView>(R.id.seeSponsorTranslationTextView).setText(R.string.see_translation)
  }

  /**
   * Returns "" when activity is null, so labels are blanked instead of failing.
   */
  private fun getStringOrEmpty(resId: Int) =
    activity?.let { it.getString(resId) } ?: ""

  /**
   * The placeholder is always shown exactly opposite to the three content views.
   */
  private fun setContentVisible(visible: Boolean) {
    if (visible) {
      findViewById<View>(R.id.seeSponsorTranslationTextView).setVisibility(View.VISIBLE)
      findViewById<View>(R.id.sponsorContentTextView).setVisibility(View.VISIBLE)
      findViewById<View>(R.id.sponsoredByTextView).setVisibility(View.VISIBLE)
      findViewById<View>(R.id.emptySponsorContentTextView).setVisibility(View.GONE)
    }
    else {
      findViewById<View>(R.id.seeSponsorTranslationTextView).setVisibility(View.GONE)
      findViewById<View>(R.id.sponsorContentTextView).setVisibility(View.GONE)
      findViewById<View>(R.id.sponsoredByTextView).setVisibility(View.GONE)
      findViewById<View>(R.id.emptySponsorContentTextView).setVisibility(View.VISIBLE)
    }
  }

  /**
   * Clones the current constraints so only this one margin changes. The change is applied at once,
   * with no transition.
   */
  fun setSmallLayoutBottomMargin(value: Int) {
    val set = ConstraintSet()
    set.clone(findViewById<ConstraintLayout>(R.id.containerLayout))
    set.setMargin(R.id.smallSponsorLayout, ConstraintSet.BOTTOM, value)
    set.applyTo(findViewById<ConstraintLayout>(R.id.containerLayout))
  }

  /**
   * Same as the small-layout version, but it targets the big card's bottom margin.
   */
  fun setBigLayoutBottomMargin(value: Int) {
    val set = ConstraintSet()
    set.clone(findViewById<ConstraintLayout>(R.id.containerLayout))
    set.setMargin(R.id.bigSponsorLayout, ConstraintSet.BOTTOM, value)
    set.applyTo(findViewById<ConstraintLayout>(R.id.containerLayout))
  }

  fun showBigSponsor() {
    // Already expanded: returns before the start callback, so repeated calls fire nothing.
    if (findViewById<View>(R.id.bigSponsorLayout).visibility == View.VISIBLE) {
      return
    }
    showBigSponsorStartCallback.invoke()
    // One fadeIn instance is started on several text views, so they all fade in together over 200
    // ms.
    val fadeIn = AlphaAnimation(0.0f, 1.0f)
    fadeIn.duration = 200
    fadeIn.setInterpolator(LinearInterpolator())
    fadeIn.fillAfter = true
    // The small bar fades out over 100 ms. Its fillAfter transform is cleared before it is set to
    // GONE so that it is not left at alpha 0 when hideBigSponsor shows it again.
    val fadeOut = AlphaAnimation(1.0f, 0.0f)
    fadeOut.duration = 100
    fadeOut.setInterpolator(LinearInterpolator())
    fadeOut.fillAfter = true
    fadeOut.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        findViewById<View>(R.id.smallSponsorLayout).clearAnimation()
        findViewById<View>(R.id.smallSponsorLayout).visibility = View.GONE
      }
      override fun onAnimationRepeat(animation: Animation?) {}
    })
    // The close button fades in from 75 ms to 150 ms. Its animation is cleared at the end so that
    // no fillAfter transform lingers for the later fade-out.
    val fadeInButton = AlphaAnimation(0.0f, 1.0f)
    fadeInButton.startOffset = 75
    fadeInButton.duration = 75
    fadeInButton.setInterpolator(LinearInterpolator())
    fadeInButton.fillAfter = true
    fadeInButton.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        findViewById<View>(R.id.closeSponsorLayoutButton).clearAnimation()
      }
      override fun onAnimationRepeat(animation: Animation?) {}
    })

    val fadeInAnim = AlphaAnimation(0.0f, 1.0f)
    fadeInAnim.setDuration(300)
    fadeInAnim.setInterpolator(LinearInterpolator())
    // Scales the avatar from nothing to full size, pivoting on its top-left corner.
    val scaleAnim = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f)
    scaleAnim.setDuration(300)
    scaleAnim.setInterpolator(AccelerateDecelerateInterpolator())
    scaleAnim.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        showBigSponsorEndCallback.invoke()
      }
      override fun onAnimationRepeat(animation: Animation?) {}
    })
    val animationSet = AnimationSet(true)
    animationSet.fillAfter = true
    animationSet.addAnimation(fadeInAnim)
    animationSet.addAnimation(scaleAnim)

    // Both views become visible before their animations start so the fades play on views that are
    // actually shown.
    findViewById<View>(R.id.bigSponsorLayout).visibility = View.VISIBLE
    findViewById<View>(R.id.sponsorUserImageView).visibility = View.VISIBLE
    findViewById<View>(R.id.smallSponsorLayout).startAnimation(fadeOut)
    findViewById<View>(R.id.sponsorUserImageView).startAnimation(animationSet)
    findViewById<View>(R.id.sponsorIdTextView).startAnimation(fadeIn)
    // Only views that are currently visible are animated, so hidden ones gain no fillAfter state.
    if (findViewById<View>(R.id.verifiedImageView).getVisibility() == View.VISIBLE) {
      findViewById<View>(R.id.verifiedImageView).startAnimation(fadeIn)
    }
    findViewById<View>(R.id.sponsoredByTextView).startAnimation(fadeIn)
    findViewById<View>(R.id.sponsorContentTextView).startAnimation(fadeIn)
    if (findViewById<View>(R.id.seeSponsorTranslationTextView).getVisibility() == View.VISIBLE) {
      findViewById<View>(R.id.seeSponsorTranslationTextView).startAnimation(fadeIn)
    }
    findViewById<View>(R.id.learnMoreTextView).startAnimation(fadeIn)
    findViewById<View>(R.id.closeSponsorLayoutButton).startAnimation(fadeInButton)

    findViewById<View>(R.id.closeSponsorLayoutButton).visibility = View.VISIBLE
    // Re-anchors the background on all four sides to the big card. Its other constraints are
    // cleared first so that no old anchors to the small bar remain.
    val set = ConstraintSet()
    set.clone(findViewById<ConstraintLayout>(R.id.containerLayout))
    set.clear(R.id.sponsorBackground)
    set.connect(R.id.sponsorBackground, ConstraintSet.START, R.id.bigSponsorLayout, ConstraintSet.START)
    set.connect(R.id.sponsorBackground, ConstraintSet.TOP, R.id.bigSponsorLayout, ConstraintSet.TOP)
    set.connect(R.id.sponsorBackground, ConstraintSet.END, R.id.bigSponsorLayout, ConstraintSet.END)
    set.connect(R.id.sponsorBackground, ConstraintSet.BOTTOM, R.id.bigSponsorLayout, ConstraintSet.BOTTOM)
    val autoTransition = AutoTransition()
    autoTransition.setInterpolator(AccelerateDecelerateInterpolator())
    autoTransition.setDuration(150)
    // After a 10 ms delay, the transition is started before applyTo, so the background's move to
    // the big card animates over 150 ms. Its drawable is switched to the 12 corner shape at the
    // same time.
    postDelayed(Runnable {
      TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.containerLayout), autoTransition)
      set.applyTo(findViewById<ConstraintLayout>(R.id.containerLayout))
      findViewById<View>(R.id.sponsorBackground).setBackgroundResource(R.drawable.round_corner_12)
    }, 10L)

    // The close touch area listens only while the card is expanded. hideBigSponsor detaches it
    // again.
    findViewById<View>(R.id.closeSponsorTouchView).setOnClickListener(this)
  }

  /**
   * Unlike showBigSponsor there is no visibility guard, so every call reruns the animations and
   * fires both callbacks.
   */
  fun hideBigSponsor() {
    hideBigSponsorStartCallback.invoke()
    val fadeOut = AlphaAnimation(1.0f, 0.0f)
    fadeOut.duration = 200
    fadeOut.setInterpolator(LinearInterpolator())
    fadeOut.fillAfter = true
    // The small bar's fade-in waits 200 ms for the card text to finish fading out, so it runs from
    // 200 ms to 400 ms.
    val fadeIn = AlphaAnimation(0.0f, 1.0f)
    fadeIn.startOffset = 200
    fadeIn.duration = 200
    fadeIn.setInterpolator(LinearInterpolator())
    fadeIn.fillAfter = true
    // The close button fades from 150 ms to 300 ms and is then set to GONE. After that, onClick's
    // isShown check fails.
    val fadeOutButton = AlphaAnimation(1.0f, 0.0f)
    fadeOutButton.startOffset = 150
    fadeOutButton.duration = 150
    fadeOutButton.setInterpolator(LinearInterpolator())
    fadeOutButton.fillAfter = true
    fadeOutButton.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        findViewById<View>(R.id.closeSponsorLayoutButton).clearAnimation()
        findViewById<View>(R.id.closeSponsorLayoutButton).visibility = View.GONE
      }
      override fun onAnimationRepeat(animation: Animation?) {}
    })

    val fadeOutAnim = AlphaAnimation(1.0f, 0.0f)
    fadeOutAnim.duration = 300
    fadeOutAnim.setInterpolator(LinearInterpolator())
    val scaleAnim = ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f)
    scaleAnim.duration = 300
    scaleAnim.setInterpolator(AccelerateDecelerateInterpolator())
    // When the avatar's 300 ms fade and scale end, the avatar and the big card are cleared and set
    // to GONE, so the card no longer takes space or receives taps.
    val animationSet = AnimationSet(true)
    animationSet.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        findViewById<View>(R.id.sponsorUserImageView).clearAnimation()
        findViewById<View>(R.id.sponsorUserImageView).visibility = View.GONE
        findViewById<View>(R.id.bigSponsorLayout).clearAnimation()
        findViewById<View>(R.id.bigSponsorLayout).visibility = View.GONE
      }
      override fun onAnimationRepeat(animation: Animation?) {}
    })
    animationSet.addAnimation(fadeOutAnim)
    animationSet.addAnimation(scaleAnim)
    animationSet.fillAfter = true

    // Made visible before its delayed fade-in starts.
    findViewById<View>(R.id.smallSponsorLayout).visibility = View.VISIBLE
    findViewById<View>(R.id.smallSponsorLayout).startAnimation(fadeIn)
    findViewById<View>(R.id.sponsorUserImageView).startAnimation(animationSet)
    findViewById<View>(R.id.sponsorIdTextView).startAnimation(fadeOut)
    if (findViewById<View>(R.id.verifiedImageView).getVisibility() == View.VISIBLE) {
      findViewById<View>(R.id.verifiedImageView).startAnimation(fadeOut)
    }
    findViewById<View>(R.id.sponsoredByTextView).startAnimation(fadeOut)
    findViewById<View>(R.id.sponsorContentTextView).startAnimation(fadeOut)
    if (findViewById<View>(R.id.seeSponsorTranslationTextView).getVisibility() == View.VISIBLE) {
      findViewById<View>(R.id.seeSponsorTranslationTextView).startAnimation(fadeOut)
    }
    findViewById<View>(R.id.learnMoreTextView).startAnimation(fadeOut)
    findViewById<View>(R.id.closeSponsorLayoutButton).startAnimation(fadeOutButton)

    // Moves the background back onto the small bar with a 300 ms transition.
    // hideBigSponsorEndCallback fires when that transition ends.
    val set = ConstraintSet()
    set.clone(findViewById<ConstraintLayout>(R.id.containerLayout))
    set.clear(R.id.sponsorBackground)
    set.connect(R.id.sponsorBackground, ConstraintSet.START, R.id.smallSponsorLayout, ConstraintSet.START)
    set.connect(R.id.sponsorBackground, ConstraintSet.TOP, R.id.smallSponsorLayout, ConstraintSet.TOP)
    set.connect(R.id.sponsorBackground, ConstraintSet.END, R.id.smallSponsorLayout, ConstraintSet.END)
    set.connect(R.id.sponsorBackground, ConstraintSet.BOTTOM, R.id.smallSponsorLayout, ConstraintSet.BOTTOM)
    val autoTransition = AutoTransition()
    autoTransition.setInterpolator(AccelerateDecelerateInterpolator())
    autoTransition.setDuration(300)
    autoTransition.addListener(object : Transition.TransitionListener {
      override fun onTransitionStart(transition: Transition) {}
      override fun onTransitionCancel(transition: Transition) {}
      override fun onTransitionPause(transition: Transition) {}
      override fun onTransitionResume(transition: Transition) {}
      override fun onTransitionEnd(transition: Transition) {
        hideBigSponsorEndCallback.invoke()
      }
    })
    postDelayed(Runnable {
      TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.containerLayout), autoTransition)
      set.applyTo(findViewById<ConstraintLayout>(R.id.containerLayout))
      findViewById<View>(R.id.sponsorBackground).setBackgroundResource(R.drawable.round_corner_6)
    }, 10L)

    // Clearing the listener does not reset clickability, so the area is also made non-clickable
    // and stops consuming taps.
    findViewById<View>(R.id.closeSponsorTouchView).setOnClickListener(null)
    findViewById<View>(R.id.closeSponsorTouchView).setClickable(false)
  }

  companion object {
    private val TAG = SponsorInfoView::class.java.simpleName
  }
}
