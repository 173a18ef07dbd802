/*
 * Draws a point-of-interest marker as a view laid over a map: a circular thumbnail, an optional
 * caption with a message or sponsored label, and a pin, placed so the circle's centre sits on the
 * place's projected screen point. setPointOfInterest sizes these pieces from the manager's marker
 * size and, when asked to replace, fills the texts and starts the thumbnail load. updatePosition
 * and showOnMap then re-project the view, fade it near the map edges and release it once it has
 * left the map. Grow, bounce, zoom and shrink animation sets are collected in bouncerList, and
 * stopAnimation ends them, but only after any press or scale-out in progress has finished. A point
 * of interest must be set before the view is positioned, because projectionPoint dereferences it;
 * after forceRelease the view ignores further placement and is removed from its parent 300 ms
 * later.
 */
package com.talrato.placey.map.widget.major

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.rastermill.FrameSequenceDrawable
import android.support.rastermill.FrameSequenceImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.Target
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.FileSystem
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.widget.BaseVideoView
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.UserUtils
import com.google.android.gms.maps.model.Marker
import java.util.ArrayList

/**
 * The manager's context must be non-null. The manager also supplies the map page used for
 * projection, the parent layout whose visible rect bounds placement, and the marker sizes.
 */
open class MajorVideoView(private val mManager: MajorVideoViewManager) : BaseVideoView(mManager.context!!) {

    private var mRootView: View? = null
    /**
     * Frame-sequence view that plays the one-shot upload animation started by startUploading.
     */
    private var mLoadingView: FrameSequenceImageView? = null
    /**
     * Pin overlay that becomes visible and rotates when a press-down set ends or is cancelled;
     * stopAnimation hides it again.
     */
    private var mPinView: ImageView? = null
    private var mAddressText: TextView? = null
    /**
     * Holds the message and sponsored texts; setPointOfInterest sets its visibility, and scaleIn
     * and hitTest read it.
     */
    private var mCaptionLayout: ViewGroup? = null
    private var mMessageText: TextView? = null
    private var mSponsoredText: TextView? = null
    private var mThumbnailLayout: FrameLayout? = null
    private var mThumbnailView: ImageView? = null
    val thumbnailLayout: FrameLayout? get() = mThumbnailLayout
    val thumbnailView: ImageView? get() = mThumbnailView
    val pinView: ImageView? get() = mPinView
    var marker: Marker? = null
        private set
    var pointOfInterest: PointOfInterest? = null
    /**
     * Set to true only for campaign posts, and only during a setPointOfInterest call with replace
     * true.
     */
    var isSponsored: Boolean = false
        private set
    /**
     * Once true, updatePosition, showOnMap and forceRelease return at once and isShown reports
     * false; no code in this class sets it back to false.
     */
    var isReleased: Boolean = false
        private set
    /**
     * Keeps stopAnimation from scheduling a second press-cancel animation while the view stays
     * pressed; the delayed callback in stopAnimation clears it.
     */
    private var cancellingPress = false
    /**
     * True during the 300 ms scale-out of a fading release; stopAnimation keeps retrying until it
     * is cleared.
     */
    private var isScalingOut = false
    /**
     * Press-cancel set built in stopAnimation; the final stage of stopAnimation cancels it.
     */
    var bouncer: AnimatorSet? = null
        private set
    /**
     * Current press-down or press-up set. Each press call replaces it, and stopAnimation cancels
     * it.
     */
    var pressBouncer: AnimatorSet? = null
        private set
    /**
     * Width and height share one minimum marker size, so the height-to-width ratio used in
     * setPointOfInterest is 1 and the thumbnails come out square.
     */
    private val baseWidth = MajorVideoViewManager.minMarkerSize
    private val baseHeight = MajorVideoViewManager.minMarkerSize

    /**
     * Chooses which non-growing animation showOnMap plays; setPointOfInterest resets it to
     * MODE_IDLE on every call.
     */
    private var mode = MODE_IDLE
    /**
     * Pixel size of the thumbnail circle, recomputed from a dp marker size in setPointOfInterest;
     * playZoomBounce uses it to place the circle's pivot.
     */
    var thumbnailWidth = baseWidth
        private set
    var thumbnailHeight = baseHeight
        private set

    /**
     * Every bounce, shrink and zoom set started in this class is added here so that stopAnimation
     * can end them together; showOnMap empties the list before it starts new sets.
     */
    var bouncerList = ArrayList<AnimatorSet>()
    /**
     * Upload progress id. -1 means no upload animation has started yet; startUploading ignores
     * every call once it holds any other value.
     */
    var mProgress = -1
        private set

    /**
     * Runs from setActivate when focus did not change; it does nothing until setDeactivateCallback
     * replaces it.
     */
    var deactivateCallback: () -> Unit = { }
        private set

    init {
        setup(mManager.context!!)
    }

    /**
     * Global visible bounds of the address text; the rect stays empty when that view is absent.
     */
    val addressRect: Rect
        get() {
            val rect = Rect()
            mAddressText?.getGlobalVisibleRect(rect)
            return rect
        }

    /**
     * Throws when no point of interest has been set.
     */
    val postMin: PostMin
        get() {
            return pointOfInterest!!.post
        }

    /**
     * A released view reports not shown even while it is still attached during the 300 ms delay
     * before removal.
     */
    override fun isShown(): Boolean = super.isShown() && !isReleased

    val anchorX: Float
        get() = x

    val anchorY: Float
        get() = y

    /**
     * Same top as in updatePosition, plus the view height, minus any address text height. Example:
     * projected y 500, circle y 20 inside the view, circle height 80 give a top of 500 − 20 − 40 =
     * 440; a view 200 high with no address text gives 640.
     */
    override val bottomY: Int
        get() {
            var bottomY = projectionPoint.y - mThumbnailLayout!!.y.toInt() -
                    mThumbnailLayout!!.height / 2 + height
            bottomY -= mAddressText?.height ?: 0
            return bottomY
        }

    // variable to mark this from GoGlobal
    private var mFromGoGlobal = false

    val isFromGoGlobal: Boolean
        get() = mFromGoGlobal

    /**
     * Attached only to press-down sets. When such a set ends or is cancelled, the pin is shown and
     * the rotate animation is reloaded and started, so each finished press restarts the spin.
     */
    private val animatorListener = object : Animator.AnimatorListener {

        override fun onAnimationStart(animator: Animator) {

        }

        override fun onAnimationEnd(animator: Animator) {
            mPinView!!.visibility = View.VISIBLE
            mPinView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rorate))
        }

        override fun onAnimationCancel(animator: Animator) {
            mPinView!!.visibility = View.VISIBLE
            mPinView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rorate))
        }

        override fun onAnimationRepeat(animator: Animator) {

        }
    }

    /**
     * Screen pixel position of the place on the current map, recomputed on every read; throws when
     * the map or the point of interest is null.
     */
    val projectionPoint: Point
        get() {
            val mapPage = mManager.getMapPage()
            val projection = mapPage.getMap()!!.projection
            return projection.toScreenLocation(pointOfInterest!!.place.position)
        }

    /**
     * Fixed to false in this class, so setPointOfInterest takes its marker size from
     * computePoiMarkerSize.
     */
    val usesCompactLayout: Boolean
        get() = false

    /**
     * The first call on a view that has a loading view records the id; any later call returns
     * early because mProgress is no longer -1. The drawable is set to play one loop, then stopped
     * and started again, and a ClearAnimationTask is posted to run on the loading view after 2000
     * ms.
     */
    fun startUploading(progressID: Int) {
        val loadingView = mLoadingView
        if (loadingView == null || mProgress != -1) {
            return
        }

        mProgress = progressID
        loadingView.let {
            it.setAnimationResource(R.raw.map_uploading_ani)
            (it.drawable as FrameSequenceDrawable).let {
                it.setLoopBehavior(FrameSequenceDrawable.LOOP_FINITE)
                it.setLoopCount(1)
                it.resetLastSwap(true)
                it.stop()
                it.start()
            }

            it.postDelayed(ClearAnimationTask(it), 2000L)
        }
    }

    /**
     * Scales the whole view through 0, 0.505, 1, 1.273, 1.347, 0.94, 1.005, 1.017 and back to 1,
     * with X and Y kept in step. Each after() value is an offset from the start of the set, scaled
     * by timeScale. With timeScale 1 the steps run back to back: 0–30, 30–60, 60–130, 130–200,
     * 200–370, 370–470, 470–540 and 540–640 ms.
     */
    private fun playBounce(timeScale: Float) {
        val poiBounce1 = (30 * timeScale).toLong()
        val poiBounceFactor1 = 0.505f
        val poiBounce2 = (70 * timeScale).toLong()
        val poiBounceFactor2 = 1.273f
        val poiBounceFactor3 = 1.347f
        val poiBounce4 = (170 * timeScale).toLong()
        val poiBounceFactor4 = 0.940f
        val poiBounce5 = (100 * timeScale).toLong()
        val poiBounceFactor5 = 1.005f
        val poiBounceFactor6 = 1.017f
        val poiBounceFactor7 = 1.017f
        val animatorSet = AnimatorSet()
        val scaleXStart = ObjectAnimator.ofFloat(this, SCALE_X.name, 0.0f, poiBounceFactor1).setDuration(poiBounce1)
        val scaleYStart = ObjectAnimator.ofFloat(this, SCALE_Y.name, 0.0f, poiBounceFactor1).setDuration(poiBounce1)

        val scaleXIn = ObjectAnimator.ofFloat(this, SCALE_X.name, poiBounceFactor1, 1.0f).setDuration(poiBounce1)
        val scaleYIn = ObjectAnimator.ofFloat(this, SCALE_Y.name, poiBounceFactor1, 1.0f).setDuration(poiBounce1)

        val scaleXUp = ObjectAnimator.ofFloat(this, SCALE_X.name, 1.0f, poiBounceFactor2).setDuration(poiBounce2)
        val scaleYUp = ObjectAnimator.ofFloat(this, SCALE_Y.name, 1.0f, poiBounceFactor2).setDuration(poiBounce2)

        val scaleXUpUp = ObjectAnimator.ofFloat(this, SCALE_X.name, poiBounceFactor2, poiBounceFactor3).setDuration(poiBounce2)
        val scaleYUpUp = ObjectAnimator.ofFloat(this, SCALE_Y.name, poiBounceFactor2, poiBounceFactor3).setDuration(poiBounce2)

        val scaleXHigh = ObjectAnimator.ofFloat(this, SCALE_X.name, poiBounceFactor3, poiBounceFactor4).setDuration(poiBounce4)
        val scaleYHigh = ObjectAnimator.ofFloat(this, SCALE_Y.name, poiBounceFactor3, poiBounceFactor4).setDuration(poiBounce4)

        val scaleXMid = ObjectAnimator.ofFloat(this, SCALE_X.name, poiBounceFactor4, poiBounceFactor5).setDuration(poiBounce5)
        val scaleYMid = ObjectAnimator.ofFloat(this, SCALE_Y.name, poiBounceFactor4, poiBounceFactor5).setDuration(poiBounce5)

        val scaleXMidMid = ObjectAnimator.ofFloat(this, SCALE_X.name, poiBounceFactor5, poiBounceFactor6).setDuration(poiBounce2)
        val scaleYMidMid = ObjectAnimator.ofFloat(this, SCALE_Y.name, poiBounceFactor5, poiBounceFactor6).setDuration(poiBounce2)

        val scaleXEnd = ObjectAnimator.ofFloat(this, SCALE_X.name, poiBounceFactor7, 1.0f).setDuration(poiBounce5)
        val scaleYEnd = ObjectAnimator.ofFloat(this, SCALE_Y.name, poiBounceFactor7, 1.0f).setDuration(poiBounce5)

        animatorSet.play(scaleXStart).with(scaleYStart)

        animatorSet.play(scaleXIn).with(scaleYIn).after(poiBounce1)

        animatorSet.play(scaleXUp).with(scaleYUp).after((60 * timeScale).toLong())

        animatorSet.play(scaleXUpUp).with(scaleYUpUp).after((130 * timeScale).toLong())

        animatorSet.play(scaleXHigh).with(scaleYHigh).after((200 * timeScale).toLong())

        animatorSet.play(scaleXMid).with(scaleYMid).after((370 * timeScale).toLong())

        animatorSet.play(scaleXMidMid).with(scaleYMidMid).after((470 * timeScale).toLong())

        animatorSet.play(scaleXEnd).with(scaleYEnd).after((540 * timeScale).toLong())

        animatorSet.start()

        // Added to the list so that stopAnimation can end it.
        bouncerList.add(animatorSet)
    }

    /**
     * Fades the view near the map edges. Above the top mask line alpha drops by 1 for every 160 dp
     * the top passes that line; within 120 dp of the bottom it drops the same way as the bottom
     * passes that line; otherwise it is 1. Example at density 1: map top 100 and mask 50 put the
     * line at 150, so a top of 70 gives 1 − 80/160 = 0.5.
     */
    private fun updateAlpha(scaledRect: Rect, bottomY: Float, topY: Float) {
        alpha = if (topY <= scaledRect.top + resources.getDimension(R.dimen.homemap_mask_top_height)) {
            1f - (scaledRect.top + resources.getDimension(R.dimen.homemap_mask_top_height) - topY) / DisplayUtils.dpToPx(160)
        } else if (bottomY >= scaledRect.bottom - DisplayUtils.dpToPx(120)) {
            1f - (bottomY - (scaledRect.bottom - DisplayUtils.dpToPx(120))) / DisplayUtils.dpToPx(160)
        } else 1.0f
    }

    /**
     * Runs from init, so the cached child views exist before any other method dereferences them
     * with !!.
     */
    private fun setup(context: Context) {
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.map_poi_view, this)
        mRootView?.let {
            mPinView = it.findViewById(R.id.pin_image_click)
            mCaptionLayout = it.findViewById(R.id.caption_layout)
            mMessageText = it.findViewById(R.id.message_text)
            mSponsoredText = it.findViewById(R.id.sponsored_text)
            mThumbnailLayout = it.findViewById(R.id.thumbnail_circle_layout)
            mThumbnailView = it.findViewById(R.id.imageview_thumbnail)
            mLoadingView = it.findViewById(R.id.loading_view)
        }
    }

    /**
     * Shrinks the whole view to 70% over 200 ms. The pivot is at the horizontal centre and at the
     * circle's centre, half a circle height above the bottom less any address text; a view 200
     * high with an 80 px circle pivots at 160.
     */
    private fun playShrink() {
        pivotX = width / 2.0f
        pivotY = height - (mAddressText?.height ?: 0) -
                mThumbnailLayout!!.height / 2.0f
        val animatorSet = AnimatorSet()

        val scaleXDown = ObjectAnimator.ofFloat(this, SCALE_X.name, 1.0f, 0.7f).setDuration(200)
        val scaleYDown = ObjectAnimator.ofFloat(this, SCALE_Y.name, 1.0f, 0.7f).setDuration(200)

        animatorSet.play(scaleXDown).with(scaleYDown)
        animatorSet.start()
        bouncerList.add(animatorSet)
    }

    /**
     * Grows the marker from its map point in up to three parallel layers: the circle layout, the
     * thumbnail image and, only when the caption is visible, the whole view through playBounce.
     * Both sized layers start with zeroed layout params, and their animated values pass through
     * the ScaleIn updaters.
     */
    private fun scaleIn() {
        Logger.log(TAG, "scaleIn call start")
        val scaleInTimeScale = 1.0f
        val scaleInTimeFactor = 1.0f

        val projectedPoint = projectionPoint

        val mapViewRect = Rect()
        mManager.getParentLayout().getGlobalVisibleRect(mapViewRect)

        // Read here, before the circle layout is zeroed below, so the caption pivot at the end
        // uses the sizes that setPointOfInterest applied.
        val captionLayoutHeight = mCaptionLayout?.layoutParams?.height ?: 0

        val thumbnailLayoutHeight = mThumbnailLayout?.layoutParams?.height ?: 0

        val startDurationTime = (30 * scaleInTimeScale).toLong()

        // Moves the view to the raw projected point, replacing the centred left and top that
        // showOnMap has just set, before the growth starts.
        mThumbnailLayout?.let {
            it.layoutParams.width = 0
            it.layoutParams.height = 0
            mThumbnailLayout!!.layoutParams = it.layoutParams
            x = projectedPoint.x.toFloat()
            y = projectedPoint.y.toFloat()
            requestLayout()

            // One updater and one forwarder are shared by every animator in this set.
            val updater = ScaleInLayoutUpdater(it, this, projectedPoint, scaleInTimeFactor)
            val decorator = AnimatorUpdateForwarder(updater)


            val animatorBase = ScaleAnimatorCreator(decorator, updater)

            val animatorSet = AnimatorSet()

            // Follows the playBounce timeline at scale 1 but peaks at 1.015 before settling; the
            // set finishes at 640 ms.
            val scaleXStart = animatorBase.createScaleAnimator(0f, 0.505f, startDurationTime, false)
            val scaleYStart = animatorBase.createScaleAnimator(0f, 0.505f, startDurationTime, false)

            val scaleXIn = animatorBase.createScaleAnimator(0.505f, 1f,  startDurationTime, false)
            val scaleYIn = animatorBase.createScaleAnimator(0.505f, 1f,  startDurationTime, false)

            val scaleUpDuration = (70 * scaleInTimeFactor).toLong()
            val scaleXUp = animatorBase.createScaleAnimator(1f, 1.273f, scaleUpDuration, false)
            val scaleYUp = animatorBase.createScaleAnimator(1f, 1.273f, scaleUpDuration, false)

            val scaleXUpUp = animatorBase.createScaleAnimator( 1.273f, 1.347f, scaleUpDuration, false)
            val scaleYUpUp = animatorBase.createScaleAnimator( 1.273f, 1.347f, scaleUpDuration, false)

            val scaleDownDuration = (170 * scaleInTimeFactor).toLong()
            val scaleXDown = animatorBase.createScaleAnimator(1.347f, 0.940f, scaleDownDuration, false)
            val scaleYDown = animatorBase.createScaleAnimator(1.347f, 0.940f, scaleDownDuration, false)

            val scaleSmallDurationTime = (100 * scaleInTimeFactor).toLong()
            val scaleXSmall = animatorBase.createScaleAnimator(0.940f, 1.005f, scaleSmallDurationTime, false)
            val scaleYSmall = animatorBase.createScaleAnimator(0.940f, 1.005f, scaleSmallDurationTime, false)

            val scaleXUpSmall = animatorBase.createScaleAnimator(1.005f, 1.015f, scaleUpDuration, false)
            val scaleYUpSmall = animatorBase.createScaleAnimator(1.005f, 1.015f, scaleUpDuration, false)

            val scaleXDownEnd = animatorBase.createScaleAnimator( 1.015f, 1f, scaleSmallDurationTime, false)
            // This is the only animator here created with true as its last argument.
            val scaleYDownEnd = animatorBase.createScaleAnimator( 1.015f, 1f, scaleSmallDurationTime, true)

            animatorSet.play(scaleXStart).with(scaleYStart)

            animatorSet.play(scaleXIn).with(scaleYIn).after(startDurationTime)

            animatorSet.play(scaleXUp).with(scaleYUp).after((60 * scaleInTimeFactor).toLong())

            animatorSet.play(scaleXUpUp).with(scaleYUpUp).after((130 * scaleInTimeFactor).toLong())

            animatorSet.play(scaleXDown).with(scaleYDown).after((200 * scaleInTimeFactor).toLong())
            animatorSet.play(scaleXSmall).with(scaleYSmall).after((370 * scaleInTimeFactor).toLong())
            animatorSet.play(scaleXUpSmall).with(scaleYUpSmall).after((470 * scaleInTimeFactor).toLong())
            animatorSet.play(scaleXDownEnd).with(scaleYDownEnd).after((540 * scaleInTimeFactor).toLong())

            animatorSet.start()

            bouncerList.add(animatorSet)
        }

        //bubble 布局的thumbnailView的scale
        mThumbnailView?.let {
            it.layoutParams.width = 0
            it.layoutParams.height = 0
            mThumbnailView!!.layoutParams = it.layoutParams

            // Runs longer than the circle layout's set. The image peaks at 1.828 and settles at
            // 1.058, not 1, with the last step from 1030 to 1200 ms.
            val sizeUpdater = ScaleInImageUpdater(it, this, 1.0f)
            val sizeDecorator = ValueUpdateForwarder(sizeUpdater)
            val sizeBase = ScaleAnimatorFactory(it, sizeDecorator, sizeUpdater, this, 1.0f)

            val sizeSet = AnimatorSet()

            val scaleXStart = sizeBase.createScaleAnimator(0.0f, 0.647f, startDurationTime)
            val scaleYStart = sizeBase.createScaleAnimator(0.0f, 0.647f, startDurationTime)

            val scaleXIn = sizeBase.createScaleAnimator(0.647f, 1.138f, startDurationTime)
            val scaleYIn = sizeBase.createScaleAnimator(0.647f, 1.138f, startDurationTime)

            val scaleUpDuration = (70 * scaleInTimeFactor).toLong()
            val scaleXUp = sizeBase.createScaleAnimator(1.138f, 1.661f, scaleUpDuration)
            val scaleYUp = sizeBase.createScaleAnimator(1.138f, 1.661f, scaleUpDuration)

            val scaleXUpUp = sizeBase.createScaleAnimator(1.661f, 1.828f, scaleUpDuration)
            val scaleYUpUp = sizeBase.createScaleAnimator(1.661f, 1.828f, scaleUpDuration)

            val scaleXDownStart = sizeBase.createScaleAnimator(1.828f, 1.67f, scaleUpDuration)
            val scaleYDownStart= sizeBase.createScaleAnimator(1.828f, 1.67f, scaleUpDuration)

            val scaleSmallDurationTime = (100 * scaleInTimeFactor).toLong()

            val scaleXDown = sizeBase.createScaleAnimator(1.67f, 1.157f, scaleSmallDurationTime)
            val scaleYDown = sizeBase.createScaleAnimator(1.67f, 1.157f, scaleSmallDurationTime)

            val scaleXSmall = sizeBase.createScaleAnimator(1.157f, 1.0f, scaleUpDuration)
            val scaleYSmall = sizeBase.createScaleAnimator(1.157f, 1.0f, scaleUpDuration)

            val scaleXUpSmall = sizeBase.createScaleAnimator(1.0f, 1.029f, scaleUpDuration)
            val scaleYUpSmall = sizeBase.createScaleAnimator(1.0f, 1.029f, scaleUpDuration)

            val scaleDownDuration = (170 * scaleInTimeFactor).toLong()
            val scaleXDownMid = sizeBase.createScaleAnimator(1.029f, 1.079f, scaleDownDuration)
            val scaleYDownMid  = sizeBase.createScaleAnimator(1.029f, 1.079f, scaleDownDuration)

            val scaleXUpMidMid = sizeBase.createScaleAnimator(1.079f, 1.047f, scaleDownDuration)
            val scaleYUpMidMid = sizeBase.createScaleAnimator(1.079f, 1.047f, scaleDownDuration)

            val scaleUpMidDurationTime= (180 * scaleInTimeFactor).toLong()
            val scaleXUpMidMidEnd = sizeBase.createScaleAnimator(1.047f, 1.059f, scaleUpMidDurationTime)
            val scaleYUpMidMidEnd = sizeBase.createScaleAnimator(1.047f, 1.059f, scaleUpMidDurationTime)

            val scaleXDownEnd = sizeBase.createScaleAnimator(1.059f, 1.058f, scaleDownDuration)
            val scaleYDownEnd = sizeBase.createScaleAnimator(1.059f, 1.058f, scaleDownDuration)

            sizeSet.play(scaleXStart).with(scaleYStart)

            sizeSet.play(scaleXIn).with(scaleYIn).after(startDurationTime)

            sizeSet.play(scaleXUp).with(scaleYUp).after((60 * scaleInTimeFactor).toLong())

            sizeSet.play(scaleXUpUp).with(scaleYUpUp).after((130 * scaleInTimeFactor).toLong())

            sizeSet.play(scaleXDownStart).with(scaleYDownStart).after((200 * scaleInTimeFactor).toLong())

            sizeSet.play(scaleXDown).with(scaleYDown).after((270 * scaleInTimeFactor).toLong())
            sizeSet.play(scaleXSmall).with(scaleYSmall).after((370 * scaleInTimeFactor).toLong())
            sizeSet.play(scaleXUpSmall).with(scaleYUpSmall).after((440 * scaleInTimeFactor).toLong())
            sizeSet.play(scaleXDownMid).with(scaleYDownMid).after((510 * scaleInTimeFactor).toLong())

            sizeSet.play(scaleXUpMidMid).with(scaleYUpMidMid).after((680 * scaleInTimeFactor).toLong())

            sizeSet.play(scaleXUpMidMidEnd).with(scaleYUpMidMidEnd).after((850 * scaleInTimeFactor).toLong())
            sizeSet.play(scaleXDownEnd).with(scaleYDownEnd).after((1030 * scaleInTimeFactor).toLong())

            sizeSet.start()

            bouncerList.add(sizeSet)
        }

        // Puts the caption's pivot halfway down the caption-plus-circle stack (caption 40 and
        // circle 80 give 60); playBounce then scales the whole view, not only the caption.
        if (mCaptionLayout != null && mCaptionLayout!!.visibility == View.VISIBLE) {
            mCaptionLayout?.pivotY = (captionLayoutHeight + thumbnailLayoutHeight) / 2f
            playBounce(1f)
        }
        Logger.log(TAG, "scaleIn call end")
    }

    /**
     * Shrinks to 10% over 300 ms around the same pivot as playShrink; forceRelease removes the
     * view once those 300 ms have passed. This set is not added to bouncerList.
     */
    private fun scaleOut() {
        Logger.log(TAG, "scaleOut")
        pivotX = width / 2.0f
        pivotY = height - (mAddressText?.height ?: 0) -
                mThumbnailLayout!!.height / 2.0f
        val animatorSet = AnimatorSet()

        val scaleXOut = ObjectAnimator.ofFloat(this, SCALE_X.name, 1.0f, 0.1f).setDuration(300)
        val scaleYOut = ObjectAnimator.ofFloat(this, SCALE_Y.name, 1.0f, 0.1f).setDuration(300)

        animatorSet.play(scaleXOut).with(scaleYOut)
        animatorSet.start()
    }

    /**
     * Plays two bounces in parallel. The circle layout scales 0.7, 1.1, 0.95, 1 about its own
     * centre over 130 + 140 + 130 = 400 ms. The thumbnail image scales 1, 1.7, 0.95, 1 over 200 +
     * 140 + 140 = 480 ms.
     */
    private fun playZoomBounce() {
        mThumbnailLayout?.let {
            it.pivotX = thumbnailWidth / 2.0f
            it.pivotY = thumbnailHeight / 2.0f

            val poiBounce1 = 130
            val poiBounceFactor1 = 1.10f
            val poiBounce2 = 140
            val poiBounceFactor2 = 0.95f
            val poiBounce3 = 130

            val animatorSet = AnimatorSet()

            val scaleXIn = ObjectAnimator.ofFloat(it, SCALE_X.name, 0.7f, poiBounceFactor1).setDuration(poiBounce1.toLong())
            val scaleYIn = ObjectAnimator.ofFloat(it, SCALE_Y.name, 0.7f, poiBounceFactor1).setDuration(poiBounce1.toLong())

            val scaleXMid = ObjectAnimator.ofFloat(it, SCALE_X.name, poiBounceFactor1, poiBounceFactor2).setDuration(poiBounce2.toLong())
            val scaleYMid = ObjectAnimator.ofFloat(it, SCALE_Y.name, poiBounceFactor1, poiBounceFactor2).setDuration(poiBounce2.toLong())

            val scaleXEnd = ObjectAnimator.ofFloat(it, SCALE_X.name, poiBounceFactor2, 1.0f).setDuration(poiBounce3.toLong())
            val scaleYEnd = ObjectAnimator.ofFloat(it, SCALE_Y.name, poiBounceFactor2, 1.0f).setDuration(poiBounce3.toLong())

            animatorSet.play(scaleXIn).with(scaleYIn)

            animatorSet.play(scaleXMid).with(scaleYMid).after(poiBounce1.toLong())

            animatorSet.play(scaleXEnd).with(scaleYEnd).after((poiBounce1 + poiBounce2).toLong())

            animatorSet.start()

            bouncerList.add(animatorSet)
        }

        mThumbnailView?.let {
            //for thumbnail circle
            val poiBounceFactor = 1.7f

            val animatorSet = AnimatorSet()

            val scaleXIn = ObjectAnimator.ofFloat(it, SCALE_X.name, 1f, poiBounceFactor).setDuration(200)
            val scaleYIn = ObjectAnimator.ofFloat(it, SCALE_Y.name, 1f, poiBounceFactor).setDuration(200)

            val scaleXMid = ObjectAnimator.ofFloat(it, SCALE_X.name, poiBounceFactor, 0.95f).setDuration(140)
            val scaleYMid = ObjectAnimator.ofFloat(it, SCALE_Y.name, poiBounceFactor, 0.95f).setDuration(140)

            val scaleXEnd = ObjectAnimator.ofFloat(it, SCALE_X.name, 0.95f, 1f).setDuration(140)
            val scaleYEnd = ObjectAnimator.ofFloat(it, SCALE_Y.name, 0.95f, 1f).setDuration(140)

            animatorSet.play(scaleXIn).with(scaleYIn)

            animatorSet.play(scaleXMid).with(scaleYMid).after(200)

            animatorSet.play(scaleXEnd).with(scaleYEnd).after(340)

            animatorSet.start()

            bouncerList.add(animatorSet)
        }
    }

    // Finishes a pending press or scale-out first, then stops all bounces and restores the normal scale
    fun stopAnimation(immediately: Boolean) {
        // Each call starts with delay 0. It becomes 100 only when a press set is still running, so
        // the restore waits for it and the follow-up call runs 100 ms later. In the final branch
        // an immediate stop therefore runs on the next message loop pass.
        var delay = 0L
        // While pressed, a 0.5-to-1 restore plays, then the delayed callback clears the pressed
        // state and calls this method again to reach the final stage.
        if (isPressed) {
            if (!cancellingPress) {
                cancellingPress = true
                bouncer = AnimatorSet()
                val scaleX = ObjectAnimator.ofFloat(this, SCALE_X.name, 0.5f, 1.0f).setDuration(100)
                val scaleY = ObjectAnimator.ofFloat(this, SCALE_Y.name, 0.5f, 1.0f).setDuration(100)
                if (pressBouncer != null && pressBouncer!!.isRunning) {
                    bouncer!!.play(scaleX).with(scaleY).after(100)
                    delay = 100L
                } else {
                    bouncer!!.play(scaleX).with(scaleY)
                }
                bouncer!!.start()
                postDelayed({
                    setCancellingPress(false)
                    isPressed = false
                    stopAnimation(immediately)
                }, delay)
            }
        } else if (isScalingOut) {
            postDelayed({
                setScalingOut(false)
                stopAnimation(immediately)
            }, 300L)
        } else {
            // end() jumps each recorded set to its final values before the list is emptied, and
            // the pin is hidden. A non-immediate stop waits 1000 ms before doing this.
            postDelayed({
                bouncer?.cancel()
                pressBouncer?.cancel()
                for (set in bouncerList) {
                    set.end()
                }
                bouncerList.clear()
                clearAnimation()
                mPinView!!.visibility = View.GONE
                mPinView!!.clearAnimation()
                val resetSet = AnimatorSet()
                // Ending playShrink's set leaves the scale at 0.7, so this 1 ms set puts X and Y
                // back to 1.
                val scaleX = ObjectAnimator.ofFloat(this, SCALE_X.name, 1.0f, 1.0f).setDuration(1)
                val scaleY = ObjectAnimator.ofFloat(this, SCALE_Y.name, 1.0f, 1.0f).setDuration(1)
                resetSet.play(scaleX).with(scaleY)
                resetSet.start()
            }, if (!immediately) 1000L else delay)
        }
    }

    /**
     * The base class's playback hooks do nothing for this marker.
     */
    override fun startPlayback() = Unit

    override fun stopPlayback() = Unit

    /**
     * If the view is already pressed and the old press set is running or not yet started, a new
     * set grows the view from 0.5 to 1 after 100 ms. Otherwise the old set is cancelled and a 1,
     * 0.7, 1 tap bounce plays over 250 ms. Both paths attach animatorListener, so the pin shows
     * when the set finishes or is cancelled.
     */
    fun animatePressDown() {
        if (isPressed && pressBouncer != null &&
                (pressBouncer!!.isRunning || !pressBouncer!!.isStarted)) {
            pressBouncer = AnimatorSet()
            pressBouncer!!.addListener(animatorListener)

            val scaleInX = ObjectAnimator.ofFloat(this, SCALE_X.name,
                    0.5f, 1f).setDuration(100)
            val scaleInY = ObjectAnimator.ofFloat(this, SCALE_Y.name,
                    0.5f, 1f).setDuration(100)

            pressBouncer!!.play(scaleInX).with(scaleInY).after(100)
            pressBouncer!!.start()
            return
        }

        if (pressBouncer != null) {
            pressBouncer!!.cancel()
        }
        pressBouncer = AnimatorSet()
        pressBouncer!!.addListener(animatorListener)

        val scaleInX = ObjectAnimator.ofFloat(this, SCALE_X.name,
                1f, 0.7f).setDuration(100)
        val scaleInY = ObjectAnimator.ofFloat(this, SCALE_Y.name,
                1f, 0.7f).setDuration(100)
        val scaleOutX = ObjectAnimator.ofFloat(this, SCALE_X.name,
                0.7f, 1f).setDuration(150)
        val scaleOutY = ObjectAnimator.ofFloat(this, SCALE_Y.name,
                0.7f, 1f).setDuration(150)
        pressBouncer!!.play(scaleInX).with(scaleInY)
        pressBouncer!!.play(scaleOutX).with(scaleOutY).after(100)
        pressBouncer!!.start()
    }

    /**
     * Shrinks the view to half size after a 100 ms start delay. The previous press set is replaced
     * without being cancelled, and the new one has no listener and is not added to bouncerList.
     */
    fun animatePressUp() {
        pressBouncer = AnimatorSet()

        val scaleOutX = ObjectAnimator.ofFloat(this, SCALE_X.name,
                1f, 0.5f).setDuration(100)
        val scaleOutY = ObjectAnimator.ofFloat(this, SCALE_Y.name,
                1f, 0.5f).setDuration(100)

        pressBouncer!!.play(scaleOutX).with(scaleOutY)
        pressBouncer!!.startDelay = 100
        pressBouncer!!.start()
    }

    /**
     * Refreshes sizes without replacing content, then centres the view horizontally on the
     * projected point and sets its top so the circle's centre lands on that point. Example:
     * projected y 500, circle y 20 and circle height 80 give a top of 440, and the circle's centre
     * sits at 440 + 20 + 40 = 500.
     */
    override fun updatePosition() {
        if (isReleased) return

        setPointOfInterest(pointOfInterest!!, false)

        val projectedPoint = projectionPoint
        val mapViewRect = Rect()
        mManager.getParentLayout().getGlobalVisibleRect(mapViewRect)

        val left = projectedPoint.x - width / 2
        val right = projectedPoint.x + width / 2
        val top = projectedPoint.y - mThumbnailLayout!!.y.toInt() - mThumbnailLayout!!.height / 2
        val bottom = top + height

        // The view is released without fading only when none of its four corners lies inside the
        // map's visible rect; a view that partly overlaps the map stays.
        if (!mapViewRect.contains(left, top)
                && !mapViewRect.contains(right, top)
                && !mapViewRect.contains(left, bottom)
                && !mapViewRect.contains(right, bottom)) {
            // A GoGlobal marker first calls setActivate(false), which runs the deactivate
            // callback.
            if (mFromGoGlobal) {
                setActivate(false)
            }
            forceRelease(false)
            return
        }

        // Near the top, alpha grows linearly with top up to twice the mask height: a 50 px mask
        // gives 100, so a top of 40 gives 0.4. The updateAlpha call below assigns alpha again on
        // every path.
        val topY = resources.getDimensionPixelSize(R.dimen.homemap_mask_top_height) * 2
        if (top < topY) {
            alpha = (top / topY.toFloat())
        }

        //Update top
        x = left.toFloat()
        y = top.toFloat()
        requestLayout()

        //Update alpha
        updateAlpha(mapViewRect, bottom.toFloat(), y)
    }

    /**
     * Only the first call acts. A GoGlobal marker sends a release broadcast first; with fade, the
     * view scales out. In every case the view is hidden and removed from its parent 300 ms later,
     * and any exception thrown during setup is printed and swallowed.
     */
    fun forceRelease(fade: Boolean = true) {
        if (isReleased) return

        if (mFromGoGlobal) {
            LocalBroadcast.send(context, Intent("ev.ReleaseGoGlobalPoi"))
        }

        isReleased = true
        try {
            clearAnimation()
            if (fade) {
                isScalingOut = true
                scaleOut()
            }
            // The removal waits 300 ms even when there is no fade; during that wait isShown
            // already reports false.
            postDelayed({
                setScalingOut(false)
                visibility = View.GONE
                if (parent != null) {
                    val parent = this@MajorVideoView.parent as ViewGroup
                    parent.removeView(this)
                }
            }, 300L)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun setMProgress(mProgress: Int) {
        this.mProgress = mProgress
    }

    fun setMarker(marker: Marker?) {
        this.marker = marker
    }

    /**
     * Sizes are recomputed on every call. Texts, caption visibility and the thumbnail load are
     * rebuilt only when replace is true, because mode is reset to MODE_IDLE before the early
     * return is checked.
     */
    fun setPointOfInterest(poi: PointOfInterest, replace: Boolean) {
        val compactLayout = usesCompactLayout
        val baseWidth = this.baseWidth
        val baseHeight = this.baseHeight

        // A different point of interest, compared with equals, clears the old image and background
        // so a stale thumbnail does not show while the new one loads.
        if (pointOfInterest != poi) {
            mThumbnailView?.let {
                it.setImageDrawable(null)
                it.background = null
            }
        }
        pointOfInterest = poi

        mode = MODE_IDLE

        val markerSize = if (compactLayout) {
            mManager.getPoiMarkerSize(poi)
        } else {
            mManager.computePoiMarkerSize(poi)
        }
        val oldThumbnailWidth = thumbnailWidth
        thumbnailWidth = DisplayUtils.dpToPx(markerSize)
        // The height scales the width by baseHeight/baseWidth in integer arithmetic. With equal
        // bases, a 40 dp marker at density 2 gives 80 × 80 px.
        thumbnailHeight = DisplayUtils.dpToPx(markerSize) * baseHeight / baseWidth

        val thumbnailParams = mThumbnailLayout!!.layoutParams
        thumbnailParams.width = thumbnailWidth
        thumbnailParams.height = thumbnailHeight
        mThumbnailLayout!!.layoutParams = thumbnailParams

        // The image fills the circle layout minus its padding; an 80 px layout with 4 px padding
        // on each side gives a 72 px image.
        mThumbnailView!!.let {
            val lp = it.layoutParams
            lp.width = thumbnailParams.width - mThumbnailLayout!!.paddingLeft - mThumbnailLayout!!.paddingRight
            lp.height = thumbnailParams.height - mThumbnailLayout!!.paddingTop - mThumbnailLayout!!.paddingBottom
            it.layoutParams = lp
        }

        // The pin uses the ratio of the click-animation size to the POI size (tablet or phone
        // values), made 1 dp smaller, and is centred vertically on the circle through its top
        // margin. Example: ratio 1.5, circle 80 px, density 2 give 118 px and a top margin of (80
        // − 118) / 2 = −19. The cast throws unless the params are MarginLayoutParams.
        mPinView!!.let {
            val lp = it.layoutParams
            val pinScale = if (DisplayUtils.isTablet())
                resources.getDimension(R.dimen.poi_size_ani_click_large)/resources.getDimension(R.dimen.poi_size_large)
            else
                resources.getDimension(R.dimen.poi_size_ani_click_small)/resources.getDimension(R.dimen.poi_size_small)
            lp.width = (thumbnailWidth * pinScale).toInt() - DisplayUtils.dpToPx(1)
            lp.height = (thumbnailHeight * pinScale).toInt() - DisplayUtils.dpToPx(1)
            (lp as ViewGroup.MarginLayoutParams).topMargin = (thumbnailParams.height - lp.height) / 2
            it.layoutParams = lp
        }


        // A relayout is requested only when the circle width actually changed.
        if (oldThumbnailWidth != thumbnailWidth) {
            requestLayout()
        }

        if (!replace && mode == MODE_IDLE) {
            return
        }

        mAddressText?.text = poi.place.name

        //setup dynamic layout
        isSponsored = false

        // All three caption views are hidden first, so that only what the current post needs is
        // shown again below.
        mCaptionLayout!!.visibility = View.GONE
        mMessageText!!.visibility = View.GONE
        mSponsoredText!!.visibility = View.GONE

        // Campaign posts show the sponsored label and, if the campaign message is not empty, its
        // first line only; a message that starts with a newline is shown whole, because only an
        // index above 0 cuts it. Other posts show up to two lines of description. Posts without a
        // post leave the caption hidden.
        if (poi.hasPost()) {
            if (poi.isCampaign) {
                isSponsored = true
                mCaptionLayout!!.visibility = View.VISIBLE
                mSponsoredText!!.visibility = View.VISIBLE

                if (poi.post.campaign.msg.isNotEmpty()) {
                    mMessageText!!.visibility = View.VISIBLE
                    val iNewLine = poi.post.campaign.msg.indexOf("\n")
                    if (iNewLine > 0)
                        mMessageText!!.text = poi.post.campaign.msg.subSequence(0, iNewLine)
                    else mMessageText!!.text = poi.post.campaign.msg
                    mMessageText!!.maxLines = 1
                }
            } else if (poi.post.description.isNotEmpty()) {
                mCaptionLayout!!.visibility = View.VISIBLE
                mMessageText!!.visibility = View.VISIBLE
                mMessageText!!.text = poi.post.description
                mMessageText!!.maxLines = 2
            }
        }

        // Without a message, the sponsored label stands alone with vertical padding and no offset;
        // with a message, it is shifted by the sponsor offset and has no vertical padding.
        if (mMessageText!!.visibility == View.GONE) {
            mSponsoredText!!.translationY = 0f
            mSponsoredText!!.setPadding(mMessageText!!.paddingLeft,
                    resources.getDimensionPixelOffset(R.dimen.poi_caption_padding_vertical),
                    mMessageText!!.paddingRight,
                    resources.getDimensionPixelOffset(R.dimen.poi_caption_padding_vertical))
        } else {
            mSponsoredText!!.translationY = resources.getDimension(R.dimen.poi_caption_sponsor_offset)
            mSponsoredText!!.setPadding(mMessageText!!.paddingLeft, 0, mMessageText!!.paddingRight, 0)
        }

        // Text ads load the campaign owner's headshot through BubbleLoadCallback. Other posts load
        // the video thumbnail, or the sticker thumbnail when the video path is empty.
        if (poi.post.campaign.isTextAds()) {
            mThumbnailView?.let {
                UserUtils.loadHeadshotWithCallback(it.context, poi.post.campaign.cmp_owner,
                        it, BubbleLoadCallback(it, this, poi))
            }
        } else {
            Logger.debug("[setPointOfInterest] path -> ${FeedUtils.getVideoThumbnailPath(poi.post.displayResources)}")
            var thumbnailUri = FeedUtils.getVideoThumbnailPath(poi.post.displayResources)
            val isVideo = thumbnailUri.isNotEmpty()
            if (thumbnailUri.isEmpty())
                thumbnailUri = FeedUtils.getStickerThumbnailPath(context, poi.post.id)

            // Picks the destination file: the snapshot cache file for video posts, otherwise the
            // file returned by getVideoThumbnailById.
            val fileUri = (if (isVideo) FileSystem.getSnapshotCacheFile(poi.post.displayResources)
            else FileSystem.getVideoThumbnailById(poi.post.id)).path

            val loader = ImageLoader.with(context)
            loader.from(thumbnailUri)
            loader.to(fileUri)
            loader.into(object : Target<Bitmap> {
                // Both analytics events are logged on every load, before any check. The bitmap is
                // applied only while the view is attached and only if the view still shows the POI
                // with the same id, so a load started for an earlier POI is discarded.
                override fun onLoaded(bitmap: Bitmap?, from: ImageLoader.LoadedFrom) {
                    Analytics.logEvent("Launch_Bubble")
                    Analytics.logEvent("Avatar_POI")
                    try {
                        if (!isAttachedToWindow) return

                        if (bitmap != null && pointOfInterest?.id == poi.id) {
                            mThumbnailView?.let {
                                // The bitmap becomes a circular background of the image view,
                                // which then fades in over 130 ms, and the circle layout gets its
                                // ring drawable.
                                val circularDrawable = RoundedBitmapDrawableFactory
                                    .create(it.context.resources, bitmap)
                                circularDrawable.isCircular = true
                                it.background = circularDrawable
                                ObjectAnimator.ofFloat(it, ALPHA.name, 0.0f, 1f).setDuration(130).start()
                            }
                            mThumbnailLayout?.let {
                                it.background = resources.getDrawable(R.drawable.circle_poi, null)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // A failed load leaves the thumbnail as it was cleared above.
                override fun onFailed(errorDrawable: Drawable?) {

                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
            })
        }
    }

    fun setDeactivateCallback(callback: () -> Unit) {
        deactivateCallback = callback
    }

    /**
     * When focus did not change, the deactivate callback runs; in either case the sizes are then
     * refreshed without replacing content.
     */
    fun setActivate(focusChanged: Boolean) {
        if (!focusChanged) {
            deactivateCallback()
        }
        if (pointOfInterest != null) {
            setPointOfInterest(pointOfInterest!!, false)
        }
    }

    fun setSetActivate(focusChanged: Boolean) {

    }

    fun setCancellingPress(cancellingPress: Boolean) {
        this.cancellingPress = cancellingPress
    }

    fun setBouncer(bouncer: AnimatorSet?) {
        this.bouncer = bouncer
    }

    fun setPressBouncer(pressBouncer: AnimatorSet?) {
        this.pressBouncer = pressBouncer
    }

    fun setThumbnailWidth(thumbnailWidth: Int) {
        this.thumbnailWidth = thumbnailWidth
    }

    fun setThumbnailHeight(thumbnailHeight: Int) {
        this.thumbnailHeight = thumbnailHeight
    }

    fun setSponsored(sponsored: Boolean) {
        isSponsored = sponsored
    }

    fun setScalingOut(scalingOut: Boolean) {
        isScalingOut = scalingOut
    }

    /**
     * Marks the view as GoGlobal, so forceRelease sends the release broadcast and updatePosition
     * deactivates the view before releasing it off-map.
     */
    fun setGoGlobalMajorView() {
        mFromGoGlobal = true
    }

    fun setFromGoGlobal(fromGoGlobal: Boolean) {
        mFromGoGlobal = fromGoGlobal
    }

    fun release(fade: Boolean) = forceRelease(fade)

    /**
     * Immediate release from the base class still fades the view out.
     */
    override fun releaseNow() = release(true)

    /**
     * Returns true when the global point lies inside the visible bounds of a shown address text,
     * caption or circle layout, checked in that order. The pin and the rest of the view do not
     * count.
     */
    fun hitTest(x: Int, y: Int): Boolean {
        projectionPoint

        mAddressText?.let {
            if (it.isShown) {
                val visibilityRect = Rect()
                it.getGlobalVisibleRect(visibilityRect)
                if (visibilityRect.contains(x, y)) {
                    return true
                }
            }
        }

        mCaptionLayout?.let {
            if (it.isShown) {
                val visibilityRect = Rect()
                it.getGlobalVisibleRect(visibilityRect)
                if (visibilityRect.contains(x, y)) {
                    return true
                }
            }
        }

        mThumbnailLayout?.let {
            if (it.isShown) {
                val visibilityRect = Rect()
                it.getGlobalVisibleRect(visibilityRect)
                if (visibilityRect.contains(x, y)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Places the view as updatePosition does, without the GoGlobal deactivation or the top fade,
     * releases it when it is off the map, then plays scaleIn when grow is true. Otherwise it plays
     * a zoom bounce or a shrink chosen by mode, but only while the view has a parent.
     */
    fun showOnMap(grow: Boolean) {
        Logger.log(TAG, "play")

        if (isReleased) return

        val projectedPoint = projectionPoint
        val mapViewRect = Rect()
        mManager.getParentLayout().getGlobalVisibleRect(mapViewRect)

        val left = projectedPoint.x - width / 2
        val right = projectedPoint.x + width / 2
        val top = projectedPoint.y - mThumbnailLayout!!.y.toInt() -  mThumbnailLayout!!.height / 2
        val bottom = top + height

        if (!mapViewRect.contains(left, top)
                && !mapViewRect.contains(right, top)
                && !mapViewRect.contains(left, bottom)
                && !mapViewRect.contains(right, bottom)) {
            forceRelease(false)
            return
        }

        //Update top
        x = left.toFloat()
        y = top.toFloat()
        requestLayout()

        //Update alpha
        updateAlpha(mapViewRect, bottom.toFloat(), y)

        // Drops the references to earlier sets without ending them, so stopAnimation only ends
        // sets started after this point.
        bouncerList.clear()
        if (grow) {
            scaleIn()
        } else {
            val parent = getParent()
            if (parent != null) {
                val parentView = parent as ViewGroup
                if (mode == MODE_ZOOM) {
                    playZoomBounce()
                } else if (mode == MODE_PULSE) {
                    playShrink()
                }
            }
        }
    }

    companion object {
        private val TAG = MajorVideoView::class.java.simpleName

        /**
         * Values for mode: idle plays nothing when not growing, zoom plays playZoomBounce, pulse
         * plays playShrink.
         */
        private const val MODE_IDLE = 0
        private const val MODE_ZOOM = 1
        private const val MODE_PULSE = 2
    }
}
