/*
 * Shows a user's avatar as a map-marker view, plays scale "pop" animations on it, and tests screen
 * points against the avatar and its caption. Screen position comes from projectionSource, which
 * bottomY and both hit tests read through projectionPoint. postMin reads userGeo, which
 * setAvatarGeo stores. play runs a single shrink-back zoom and pause runs a staged bounce; both
 * raise the animating flag that stopAnimation and isAnimating read. Zoom amounts depend on where
 * profileWidth falls between minSize and maxSize, so wider avatars pulse less.
 */
package com.talrato.placey.map.widget.profile

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.map.widget.BaseVideoView
import com.talrato.placey.map.widget.DotLoadingView
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.user.UserGeo
import com.google.android.gms.maps.model.Marker

class ProfileVideoView(context: Context) : BaseVideoView(context) {
    /** For layouts (the home map's headshot). */
    constructor(context: Context, attrs: android.util.AttributeSet?) : this(context) {
        // The primary constructor does not see the layout's attributes: the view's id is read from them here.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.id))
        id = a.getResourceId(0, android.view.View.NO_ID)
        // The TypedArray must be recycled after obtainStyledAttributes so it returns to the shared
        // pool.
        a.recycle()
    }

    protected var profileImageLayout: FrameLayout? = null
    protected var profileImage: ImageView? = null
    protected var profileCircleLayout: FrameLayout? = null
    protected var profileDotImage: ImageView? = null
    protected var dotLayout: ViewGroup? = null
    protected var dotLoadingView: DotLoadingView? = null
    protected var captionLayout: ViewGroup? = null
    protected var captionText: TextView? = null
    private var projectionSource: ProjectionSource? = null

    protected var maxSize: Int = 0
    protected var minSize: Int = 0
    protected var profileWidth: Int = 0
    protected var profileHeight: Int = 0

    /**
     * Both hit tests return false while this is false.
     */
    private var enabled: Boolean = false

    /**
     * True from the start of play or pause until that animation ends or is cleared.
     */
    private var animating: Boolean = false
    var normalSize: Boolean = false

    var marker: Marker? = null

    val postMin: PostMin
        get() = userGeo!!.postMin

    /**
     * The non-null assertion throws while projectionSource is null.
     */
    val projectionPoint: Point
        get() = projectionSource!!.screenPoint()

    override val bottomY: Int
        get() {
            val anchor = projectionPoint
            // This simplifies to anchor.y + profileWidth / 2, e.g. anchor.y=500, width 80, height
            // 120 gives 500 - 80 + 120 = 540.
            return anchor.y - (profileHeight - profileWidth / 2) + profileHeight
        }

    override fun play() {
        // Position of profileWidth in the size range, 0 at minSize and 1 at maxSize; equal sizes
        // give 1 to avoid dividing by zero. Example: min 40, max 120, width 80 gives 0.5, so the
        // zoom starts at 1.165 and settles to 1.0, pivoting at the horizontal centre and 75% down.
        val percentage = if (maxSize - minSize > 0) (profileWidth - minSize).toFloat() / (maxSize - minSize) else 1.0f
        val scale = 1.33f - percentage * 0.33f
        val zoom = ScaleAnimation(scale, 1.0f, scale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.75f)
        zoom.duration = 100
        zoom.restrictDuration(100)
        zoom.fillAfter = true
        animating = true
        startAnimation(zoom)
        // No listener is attached here, so a callback posted for the same 100 ms resets the flag
        // and removes the filled animation.
        postDelayed({ animating = false; this@ProfileVideoView.clearAnimation() }, 100)
    }

    override fun pause() {
        // Cuts short any zoom still running from play before the bounce starts.
        stopAnimation()

        val percentage = if (maxSize - minSize > 0) (profileWidth - minSize).toFloat() / (maxSize - minSize) else 1.0f

        // level 2
        val scale2 = 1.46f - percentage * 0.36f
        val zoom2 = ScaleAnimation(1.0f, scale2, 1.0f, scale2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.75f)
        zoom2.duration = 66
        zoom2.restrictDuration(66)
        zoom2.startOffset = 34

        // level 3
        val scale3 = 1.55f - percentage * 0.42f
        // Each stage is relative to the previous stage's end scale, so the factors multiply out to
        // scale3 here. With percentage 0.5: scale2 = 1.28, scale3 = 1.34, scale4 = 1.165.
        val zoom3 = ScaleAnimation(1.0f, scale3 / scale2, 1.0f, scale3 / scale2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.75f)
        zoom3.duration = 34
        zoom3.restrictDuration(34)
        zoom3.startOffset = 100

        // level 4
        val scale4 = 1.33f - percentage * 0.33f
        val zoom4 = ScaleAnimation(1.0f, scale4 / scale3, 1.0f, scale4 / scale3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.75f)
        zoom4.duration = 100
        zoom4.restrictDuration(100)
        zoom4.startOffset = 134

        // The factor is exactly 1, so this stage only holds the size and stretches the set to 234
        // + 700 = 934 ms before onAnimationEnd clears the flag.
        val ending = ScaleAnimation(1.0f, scale4 / scale4, 1.0f, scale4 / scale4, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.75f)
        ending.duration = 700
        ending.restrictDuration(700)
        ending.startOffset = 234

        // true makes all stages share the set's interpolator.
        val anim = AnimationSet(true)
        anim.addAnimation(zoom2)
        anim.addAnimation(zoom3)
        anim.addAnimation(zoom4)
        anim.addAnimation(ending)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                animating = false
            }
        })
        animating = true
        startAnimation(anim)
    }

    fun stopAnimation() {
        if (animating) {
            animating = false
            clearAnimation()
        }
    }

    fun hitTestProfile(pointX: Int, pointY: Int): Boolean {
        if (!isShown || !enabled) return false
        val point = projectionPoint

        // The box is centred on the anchor, e.g. anchor (300, 500) with an 80×80 layout gives
        // 260..340 by 460..540.
        val hitRect = Rect(
            point.x - profileImageLayout!!.width / 2,
            point.y - profileImageLayout!!.height / 2,
            point.x + profileImageLayout!!.width / 2,
            point.y + profileImageLayout!!.height / 2)
        return hitRect.contains(pointX, pointY)
    }

    fun hitTestCaption(pointX: Int, pointY: Int): Boolean {
        if (!isShown || !enabled || !captionLayout!!.isShown) return false
        val point = projectionPoint

        // the caption sits directly above the profile image
        val hitRect = Rect(
            point.x - captionLayout!!.width / 2,
            point.y - profileImageLayout!!.height / 2 - captionLayout!!.height,
            point.x + captionLayout!!.width / 2,
            point.y - profileImageLayout!!.height / 2 - captionLayout!!.height + captionLayout!!.height)
        // The bottom edge is the image's top, point.y - imageHeight / 2. With y=500, image 80 and
        // caption 30, rows 430 to 459 hit, because Rect.contains excludes the bottom edge.
        return hitRect.contains(pointX, pointY)
    }

    fun isAnimating(): Boolean {
        return animating
    }

    /**
     * Only the avatar image is scaled, not this view. Nothing happens while profileImage is null.
     */
    override fun setScaleX(scaleX: Float) {
        profileImage?.scaleX = scaleX
    }

    /**
     * Until this stores userGeo, postMin throws on its non-null assertion.
     */
    fun setAvatarGeo(userGeo: UserGeo, reset: Boolean, normalSize: Boolean) {
        Logger.log("[setAvatarGeo] avatarGeo: " + userGeo.user)

        this.userGeo = userGeo
        this.normalSize = normalSize
    }

    companion object {
        private val TAG = ProfileVideoView::class.java.simpleName
        private val MODE_ONE = 1
        private val MODE_TWO = 2
    }

}
