/*
 * Plays a full-screen celebration for each badge that reached a new level, one badge at a time.
 * Each badge runs a chain of steps, and each step starts from the end callback of the one before.
 * bindBadge fills in the icon and text, then the background fades in. Next the badge pops and the
 * rays start turning, and after a pause the close button fades in. Only then does a tap work, and
 * it fades everything out. The fade-out then binds the badge at the next currentBadgeIndex, or
 * removes the view once the list is used up.
 */
package com.talrato.placey.widget.notif

import android.content.Context
import android.graphics.Typeface
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.Badge
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.formatWithTypeface
import com.talrato.placey.widget.AppImageButton
import com.talrato.placey.widget.CircleImageView
import com.talrato.sdk.UserConfig
class BadgeReachLevelView(context: Context) : ConstraintLayout(context) {

    /**
     * Position in levelUpBadgesLazy of the badge on screen; it starts at 0 and goes up by one
     * after each fade-out.
     */
    private var currentBadgeIndex:Int
    // Badges that reached a new level, shown one after another
    private val levelUpBadgesLazy: ArrayList<Badge> by lazy { ArrayList(UserConfig.getLevelUpBadges()) }
    init{
        currentBadgeIndex = 0
        id = R.id.badge_reach_level_view
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The layout is inflated on attach, not in init, so no child view exists before this point
        // and bindBadge cannot run earlier.
        LayoutInflater.from(context).inflate(R.layout.badge_reach_level_view, this)

        bindBadge(levelUpBadgesLazy[currentBadgeIndex])

    }
    /**
     * grow scales from 0 to 1.2 over 333 ms. shrink starts at 333 ms, lasts 166 ms and multiplies
     * by 1/1.2, so the composed scale ends at 1.2 × 0.833 = 1.0 after 499 ms. fillAfter keeps that
     * size, and one second after the end the close button starts fading in.
     */
    private fun animateBadgeScale() {
        val grow = ScaleAnimation(
            0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        grow.duration = 333
        grow.restrictDuration(333)

        val shrink = ScaleAnimation(
            1f, 1f / 1.2f, 1f, 1f / 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        shrink.duration = 166
        shrink.startOffset = 333

        val animation = AnimationSet(true)
        animation.addAnimation(grow)
        animation.addAnimation(shrink)
        animation.interpolator = LinearInterpolator()
        animation.fillAfter = true
        animation.setAnimationListener(object :Animation.AnimationListener{
            override fun onAnimationStart(a: Animation?) {}
            override fun onAnimationEnd(a: Animation?) {
                postDelayed({ fadeInCancelButton() }, 1000)
            }
            override fun onAnimationRepeat(a: Animation?) {}
        })
        findViewById<ConstraintLayout>(R.id.badgeAndWordContainer).startAnimation(animation)
    }
    /**
     * First step of each badge's sequence: the backdrop fades in over 333 ms, and its end starts
     * the badge pop and the ray rotation together.
     */
    private fun fadeInBackground() {
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = 333
        anim.interpolator = LinearInterpolator()
        anim.fillAfter = true
        anim.setAnimationListener(object: Animation.AnimationListener{

            override fun onAnimationStart(a: Animation?) {
            }

            override fun onAnimationRepeat(a: Animation?) {
            }

            override fun onAnimationEnd(a: Animation?) {
                animateBadgeScale()
                startRayRotation()
            }
        })
        findViewById<View>(R.id.bgView).startAnimation(anim)

    }
    /**
     * The click listener is set only when this fade ends, so the NoOpClickListener set by
     * bindBadge swallows taps until the button is fully shown.
     */
    private fun fadeInCancelButton() {
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = 333
        anim.interpolator = LinearInterpolator()
        anim.fillAfter = true

        anim.setAnimationListener(object: Animation.AnimationListener{

            override fun onAnimationStart(a: Animation?) {}

            override fun onAnimationRepeat(a: Animation?) {}

            override fun onAnimationEnd(a: Animation?) {

                findViewById<AppImageButton>(R.id.cancelButton).setOnClickListener {
                    fadeOutBackground()
                }
            }
        })
        findViewById<AppImageButton>(R.id.cancelButton).startAnimation(anim)

    }
    /**
     * On end the index moves up by one. With three badges, the first two fade-outs leave it at 1
     * and 2 and rebind. The third makes it 3, which is not below the size of 3, so the view
     * dismisses.
     */
    private fun fadeOutBackground() {
        val anim = AlphaAnimation(1f, 0f)
        anim.duration = 500
        anim.interpolator = LinearInterpolator()
        anim.fillAfter = true

        anim.setAnimationListener(object: Animation.AnimationListener{

            override fun onAnimationStart(a: Animation?) {}

            override fun onAnimationRepeat(a: Animation?) {}

            override fun onAnimationEnd(a: Animation?) {

                val levelUpCount = levelUpBadgesLazy.size
                currentBadgeIndex += 1;
                if (levelUpCount > currentBadgeIndex) {
                    // Drops the fillAfter states kept from the last run, such as the faded-out
                    // container and the spinning rays, before the sequence starts again.
                    clearAllAnimations()
                    bindBadge(levelUpBadgesLazy[currentBadgeIndex])
                } else {
                    dismiss()
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.bgContainer).startAnimation(anim)
    }
    /**
     * The rays make one full turn every 22.5 s, about 16 degrees per second, with no end. They
     * fade in over the first 333 ms, and the shared linear interpolator keeps the turning speed
     * even.
     */
    private fun startRayRotation() {
        val anim = RotateAnimation(
            0f, 360f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 22500
        anim.repeatCount = Animation.INFINITE
        anim.fillAfter = true

        val alpha = AlphaAnimation(0f, 1f)
        alpha.duration = 333
        alpha.fillAfter = true

        val animSet = AnimationSet(true)
        animSet.addAnimation(anim)
        animSet.addAnimation(alpha)
        animSet.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.rayImageView).startAnimation(animSet)
    }
    /**
     * Stops every animation this view starts, including the endless ray rotation.
     */
    private fun clearAllAnimations(){
        findViewById<View>(R.id.bgView).clearAnimation()
        findViewById<ImageView>(R.id.rayImageView).clearAnimation()
        findViewById<ConstraintLayout>(R.id.badgeAndWordContainer).clearAnimation()
        findViewById<AppImageButton>(R.id.cancelButton).clearAnimation()
        findViewById<ConstraintLayout>(R.id.bgContainer).clearAnimation()

    }

    /**
     * Stops all animations before taking this view off its parent.
     */
    fun dismiss() {
        Logger.d(TAG, "dismiss")

        clearAllAnimations()
        DisplayUtils.removeFromParent(this)
    }

    private fun bindBadge(badge:Badge) {

        clearAnimation()
        findViewById<AppImageButton>(R.id.cancelButton).setOnClickListener(NoOpClickListener)
        findViewById<ViewGroup>(R.id.badgeAndWordContainer).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.rayImageView).visibility = View.INVISIBLE
        findViewById<AppImageButton>(R.id.cancelButton).visibility = View.INVISIBLE

        Badge.loadBadgeIcon(findViewById<CircleImageView>(R.id.iconImageView),badge)
        findViewById<TextView>(R.id.levelTextView).text = context.getString(R.string.badge_level, badge.levelText)

        val text = context.getString(R.string.reach_badge_level,  badge.name,badge.level.toString())

        // The badge name and the level as text are passed as the parts of the message to set in
        // Typeface.BOLD.
        findViewById<TextView>(R.id.descriptionTextView).text = formatWithTypeface(text, Typeface.BOLD, listOf(badge.name, badge.level.toString()))

        fadeInBackground()
    }

    companion object {
        private val TAG: String = BadgeReachLevelView::class.java.simpleName

        /**
         * Adds a new view that fills the container; inflation and the first badge follow only once
         * it is attached.
         */
        fun show(container: ViewGroup) {
            val badgeReachLevelView = BadgeReachLevelView(container.context)
            container.addView(badgeReachLevelView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }
}
