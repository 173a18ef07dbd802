/*
 * Builds the shared view tree for a map avatar (a frame holding an inflated avatar image and a
 * caption) and the scale animations that pop, press, bounce or flatten it. Subclasses supply
 * projectionPoint, and every hit test and size calculation is measured from that point, with the
 * view's bottom centre on the marker. Sizes start at the dp minimum, converted to pixels. The
 * caption height is added to the avatar height, so the view covers both. Every animation scales
 * around the bottom centre, so the avatar grows and shrinks from the marker point.
 */
package com.talrato.placey.map.widget.avatar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.support.rastermill.FrameSequenceImageView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.util.AvatarFiles
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.easyview.FreeLayout

@SuppressLint("ViewConstructor")
abstract class BaseAvatarVideoView(context: Context) : FreeLayout(context) {

    /**
     * Cleared only by hideCaption() and never set back. Once false, both hit tests always return
     * false.
     */
    private var interactive = true
    // avatar size
    protected var maxSize: Int = DisplayUtils.dpToPx(AvatarFiles.getMaxAvatarSize())
    /**
     * maxSize and minSize bound sizeFraction in animateResize() and animateZoom(). sizeFraction is
     * 0 when avatarWidth equals minSize and 1 when it equals maxSize.
     */
    protected var minSize: Int = DisplayUtils.dpToPx(AvatarFiles.getMinAvatarSize())
    protected var avatarWidth = DisplayUtils.dpToPx(AvatarFiles.getMinAvatarSize())
    protected var avatarHeight =  DisplayUtils.dpToPx(AvatarFiles.getMinAvatarSize() + AvatarFiles.getCaptionHeight())

    protected var avatarLayout: FreeLayout? = null
    protected var captionLayout: RelativeLayout? = null
    protected var avatarAnimImage: FrameSequenceImageView? = null
    protected var captionText: TextView? = null
    protected var meText: TextView? = null

    abstract val projectionPoint: Point

    /**
     * Nests the inflated map_avatar_view inside avatarLayout, which fills a wrap-content frame,
     * and then keeps references to the caption, image and "me" views by id. The later !! uses
     * depend on these lookups succeeding.
     */
    init {
        val avatarContent = FrameLayout(context)
        avatarContent.setForegroundGravity(Gravity.CENTER)
        val avatarFrame = addFreeView(avatarContent, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT) as FrameLayout

        val avatarLayout = FreeLayout(context)
        this.avatarLayout = avatarLayout
        avatarFrame.addView(avatarLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val avatarView = LayoutInflater.from(context).inflate(R.layout.map_avatar_view, null)
        avatarLayout.addView(avatarView)
        captionLayout = avatarView.findViewById<RelativeLayout>(R.id.caption_layout)
        captionText = avatarView.findViewById<TextView>(R.id.caption_text)
        avatarAnimImage = avatarView.findViewById<FrameSequenceImageView>(R.id.avatar_image)
        meText = avatarView.findViewById<TextView>(R.id.me_text)
    }

    /**
     * Tests only the centre of the image: half its width around the marker x, and a vertical band
     * from 3/4 to 1/4 of its height above the point. For example, a 200x200 image at p = (500,
     * 800) hits x in 450..550 and y in 650..750.
     */
    fun hitTestAvatar(x: Int, y: Int): Boolean {
        if (!this.isShown || !interactive) return false

        val p = projectionPoint
        val offset = avatarAnimImage!!.width / 4
        val left = p.x - offset
        val right = p.x + offset
        val top = p.y - avatarAnimImage!!.height * 3 / 4
        val bottom = p.y - avatarAnimImage!!.height / 4

        return Rect(left, top, right, bottom).contains(x, y)
    }


    /**
     * The caption band sits at the top of this view: its top is the point minus the whole view
     * height, it is as tall as captionLayout, and it is centred on the point's x with the
     * caption's width.
     */
    fun hitTestCaption(x: Int, y: Int): Boolean {
        if (!this.isShown || !interactive) return false

        val p = projectionPoint
        val offsetX = captionLayout!!.width / 2
        val offsetY = captionLayout!!.height
        val left = p.x - offsetX
        val right = p.x + offsetX
        val top = p.y - this.height
        val bottom = top + offsetY
        return Rect(left, top, right, bottom).contains(x, y)
    }

    /**
     * Set by animatePress(). resetPress() clears it together with the press animation, so a press
     * that leads to animateZoom() starts from the normal scale.
     */
    private var pressed = false
    fun resetPress() {
        if (pressed) {
            pressed = false
            this.clearAnimation()
        }
    }

    /**
     * Also turns off hit testing. The INVISIBLE caption keeps its space.
     */
    fun hideCaption() {
        this.interactive = false
        captionLayout?.visibility = View.INVISIBLE
    }

    /**
     * Only stored and reported here; nothing in these files reads it to change behaviour.
     */
    private var loading = false
    fun isLoading() = loading
    fun isPressedDown() = pressed

    fun setLoading(value: Boolean) {
        this.loading = value
    }

    /**
     * Sends the scale to the avatar image instead of this whole view.
     */
    override fun setScaleX(scaleX: Float) {
        avatarAnimImage?.scaleX = scaleX
    }

    /**
     * Pops the avatar from an enlarged scale back to 1 in 100 ms, with larger pops for smaller
     * avatars. For example, with min 100, max 200 and width 150, sizeFraction is 0.5 and the start
     * scale is 1.165. The animation is cleared once it ends.
     */
    fun animateResize() {
        val sizeFraction =  if (maxSize - minSize > 0) (avatarWidth - minSize) / (maxSize - minSize).toFloat() else 1.0f
        val scale = 1.33f - 0.33f * sizeFraction
        // The pivot (0.5, 1) relative to self is the bottom centre, the marker point.
        val scaleAni = ScaleAnimation(scale, 1.0f, scale, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni.duration = 100
        scaleAni.restrictDuration(100)
        scaleAni.fillAfter = true
        this.startAnimation(scaleAni)
        postDelayed({ this.clearAnimation() }, 100)
    }

    /**
     * Zooms in three steps and then holds: 34-100 ms, 100-134 ms, 134-234 ms, and a hold at 1.0
     * until 934 ms.
     */
    fun animateZoom() {
        resetPress()

        val sizeFraction = if (maxSize - minSize > 0) (avatarWidth - minSize) / (maxSize - minSize).toFloat() else 1.0f
        val scale1 = 1.46f - 0.36f * sizeFraction
        val scaleAni1 = ScaleAnimation(1.0f, scale1 / .9f, 1.0f, scale1 / .9f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni1.duration = 66
        scaleAni1.restrictDuration(66)
        scaleAni1.startOffset = 34


        val scale2 = 1.55f - 0.42f * sizeFraction
        val scaleAni2 = ScaleAnimation(1.0f, scale2/scale1, 1.0f, scale2/scale1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni2.duration = 34
        scaleAni2.restrictDuration(34)
        scaleAni2.startOffset = 100


        val scale3 = 1.33f - 0.33f * sizeFraction
        val scaleAni3 = ScaleAnimation(1.0f, scale3/scale2, 1.0f, scale3/scale2, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni3.duration = 100
        scaleAni3.restrictDuration(100)
        scaleAni3.startOffset = 134

        val scaleAni4 = ScaleAnimation(1.0f, scale3/scale3, 1.0f, scale3/scale3, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni4.duration = 700
        scaleAni4.restrictDuration(700)
        scaleAni4.startOffset = 234

        // AnimationSet multiplies its children's transforms, which is why each later step scales
        // by the ratio to the previous target. The total scale becomes scale1/0.9, then
        // scale2/0.9, then scale3/0.9. At sizeFraction 0 that is about 1.62, 1.72 and 1.48.
        // fillAfter keeps the last value.
        val animSet = AnimationSet(true)
        animSet.addAnimation(scaleAni1)
        animSet.addAnimation(scaleAni2)
        animSet.addAnimation(scaleAni3)
        animSet.addAnimation(scaleAni4)
        animSet.fillAfter = true

        this.startAnimation(animSet)
    }

    /**
     * Shrinks the view to 0.9 in 33 ms and holds it there until resetPress() or another animation
     * clears it.
     */
    fun animatePress() {
        pressed = true


        val scaleAni1 = ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni1.duration = 33
        scaleAni1.restrictDuration(33)

        val animSet = AnimationSet(true)
        animSet.addAnimation(scaleAni1)
        animSet.fillAfter = true
        this.startAnimation(animSet)
    }

    /**
     * Scales from 0.6 up to 1.1 over 180 ms, then by 1/1.1 over 70 ms, ending at 1.0 at 250 ms,
     * the same moment the delayed clear runs.
     */
    fun animateBounce() {
        val scale1 = 0.6f
        val scaleAni1 = ScaleAnimation(scale1, 1.1f, scale1, 1.1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni1.duration = 180
        scaleAni1.restrictDuration(180)

        val scaleAni2 = ScaleAnimation(1.0f, 1/1.1f, 1.0f, 1/1.1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni2.duration = 70
        scaleAni2.restrictDuration(70)
        scaleAni2.startOffset = 180

        val animSet = AnimationSet(true)
        animSet.addAnimation(scaleAni1)
        animSet.addAnimation(scaleAni2)
        animSet.fillAfter = true

        this.startAnimation(animSet)
        postDelayed({ this.clearAnimation() }, 250)
    }

    /**
     * The width stays at 1 while the height is scaled to 0 for 50 ms. This flattens the view onto
     * the marker point before the delayed clear.
     */
    fun animateHide() {
        val scale2 = 1.0f
        val scaleAni2 = ScaleAnimation(1.0f, scale2, 0f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f)
        scaleAni2.duration = 50

        val animSet = AnimationSet(true)
        animSet.addAnimation(scaleAni2)
        animSet.fillAfter = true
        this.startAnimation(animSet)
        postDelayed({ this.clearAnimation() }, 50)
    }

    /**
     * Posts to the UI thread only when the context is an Activity. Otherwise the runnable runs at
     * once on the calling thread.
     */
    protected fun runOnUi(runnable: Runnable) {
        if (context is Activity) {
            (context as Activity).runOnUiThread(runnable)
        } else {
            runnable.run()
        }
    }
}
