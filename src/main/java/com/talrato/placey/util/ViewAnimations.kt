/*
 * Builds and starts view animations for entering and leaving screens, and closes a video page by
 * shrinking or circularly hiding a target's root view before finishing it. The single-view helpers
 * zoomFadeIn, circularReveal, fadeIn, fadeOutSlideDown and circularHide each set up one animation
 * with a fixed duration and an accelerate-decelerate interpolator and start it at once. The close
 * methods share one sequence: return if the container is not added, finish directly when the
 * target has no root view, otherwise take the shared entranceLock, bring the container to the
 * front, call performStateChanged(true), animate, and finish the target and call onClosed in a
 * posted action. Thin wrappers turn a Rect or a view's centre into the coordinates the core close
 * methods need.
 */
package com.talrato.placey.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import com.talrato.app.function.Callback
import com.talrato.app.log.Logger
import com.talrato.app.base.EntranceLock
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.ui.post.PostCubePresenter

object ViewAnimations {
    private val TAG = ViewAnimations::class.java.simpleName
    /**
     * Shared by every close method that animates, so a close in progress holds off the others,
     * including closes for a different target or container.
     */
    private val entranceLock = EntranceLock()

    @JvmStatic
    fun zoomFadeIn(view: View, listener: Animation.AnimationListener) {
        // Scales from 0 to full size about the view's centre (pivot 0.5 of its own width and
        // height), so the view grows outward from its middle.
        val scaleIn = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleIn.interpolator = AccelerateDecelerateInterpolator()
        scaleIn.duration = 300

        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.interpolator = AccelerateDecelerateInterpolator()
        fadeIn.duration = 300

        // Passing false lets each child keep its own interpolator instead of sharing the set's;
        // fillAfter keeps the final state after the 300 ms end, though a view animation only
        // changes how the view is drawn, not its layout properties.
        val animations = AnimationSet(false)
        animations.addAnimation(scaleIn)
        animations.addAnimation(fadeIn)
        animations.isFillEnabled = true
        animations.fillAfter = true
        animations.setAnimationListener(listener)

        view.startAnimation(animations)
    }

    @JvmStatic
    fun circularReveal(view: View, listener: Animator.AnimatorListener?) {
        // Centre is the middle of the view, in the view's own coordinates.
        val finalRadius = Math.hypot(view.height.toDouble(), view.width.toDouble())
        // The end radius is the full diagonal, e.g. hypot(1920, 1080) ≈ 2203 for a 1080x1920 view,
        // which is twice the centre-to-corner distance, so the circle clears every corner before
        // the 600 ms end.
        val revealAnimator = ViewAnimationUtils.createCircularReveal(view,
                view.width / 2, view.height / 2,
                0f, finalRadius.toFloat())

        revealAnimator.duration = 600
        revealAnimator.interpolator = AccelerateDecelerateInterpolator()
        listener?.let { revealAnimator.addListener(it) }
        revealAnimator.start()
    }

    @JvmStatic
    fun fadeIn(view: View) {
        val animatorSet = AnimatorSet()
        // Animates the view's actual alpha property, so the end value stays on the view without
        // any fill setting.
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        animatorSet.playTogether(alpha)

        animatorSet.playTogether(alpha)
        // The set's duration and interpolator are applied to its children, overriding their own.
        animatorSet.duration = 300
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.start()
    }

    @JvmStatic
    fun fadeOutSlideDown(view: View, listener: Animator.AnimatorListener?) {
        val animatorSet = AnimatorSet()
        val fade = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        // Slides down by a quarter of the height using integer division, e.g. a height of 802
        // gives 200 px; both properties keep their end values, alpha 0 and the shifted
        // translationY, until something resets them.
        val slide = ObjectAnimator.ofFloat(view, "translationY", 0f, (view.height.toLong() / 4).toFloat())
        animatorSet.playTogether(fade, slide)
        animatorSet.duration = 300
        animatorSet.interpolator = AccelerateDecelerateInterpolator()

        listener?.let { animatorSet.addListener(it) }
        animatorSet.start()
    }

    /**
     * Shrinks, moves and fades view toward a target box in 300 ms. The scale is relative to the
     * view's own size and pivots on its centre, while the translation uses only the difference
     * between the start and end points, so startX and startY set the offset, not an absolute
     * position. The set is started through container.postAction and the listener receives its
     * callbacks.
     */
    @JvmStatic
    fun playShrinkAnimation(
        container: LayerFragment, view: View,
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        width: Int,
        height: Int,
        listener: Animation.AnimationListener) {

        // Target size over current size: a 1080 px wide view shrinking to width 360 gives scaleX
        // 1/3. A view width of 0 makes this float division give Infinity or NaN instead of
        // throwing.
        val scaleX = width / 1.0f / view.width
        val scaleY = height / 1.0f / view.height

        val scaleOut = ScaleAnimation(1f, scaleX, 1f, scaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleOut.interpolator = AccelerateDecelerateInterpolator()
        scaleOut.duration = 300

        // Example: startX 360 and endX 100 move the view 260 px left; with fillAfter the view is
        // drawn at that spot after the end while its layout stays put.
        val translateOut = TranslateAnimation(0f, (endX - startX).toFloat(), 0f, (endY - startY).toFloat())
        translateOut.interpolator = AccelerateDecelerateInterpolator()
        translateOut.duration = 300

        val fadeOut = AlphaAnimation(1.0f, 0.0f)
        fadeOut.interpolator = AccelerateDecelerateInterpolator()
        fadeOut.duration = 300

        val animations = AnimationSet(false)
        animations.addAnimation(scaleOut)
        animations.addAnimation(translateOut)
        animations.addAnimation(fadeOut)
        animations.isFillEnabled = true
        animations.fillAfter = true
        animations.setAnimationListener(listener)

        container.postAction {
            view.startAnimation(animations)
        }
    }

    /**
     * Closes targetFragment by shrinking its root view from a w by h box centred on the screen
     * toward (toX, toY), then finishing it. Example: a 1080 px wide screen and w 360 give fromX
     * 360; toX 100 then moves the view 260 px left while it scales to 360 over the view's width.
     */
    @JvmStatic
    fun closeVideoPage(container: LayerFragment, targetFragment: LayerFragment, toX: Int, toY: Int, w: Int, h: Int, onClosed: Callback?) {
        // A container that is not added returns here without finishing the target or calling
        // onClosed.
        if (!container.isAdded) return

        if (!targetFragment.hasRootView()) {
            // Nothing to animate: finish the target right away.
            if (container.fragmentManager != null) {
                FragmentLookup.bringToFront(container.fragmentManager!!, container)
            }
            else {
                // Reached only when fragmentManager is null; activity!! then throws a
                // NullPointerException if the container has no activity either.
                FragmentLookup.bringToFrontInActivity(container.activity!!, container)
            }
            // performStateChanged(true) is called before the finish is posted, so the container's
            // state change comes before targetFragment.finish and onClosed.
            container.performStateChanged(true)
            container.postAction {
                targetFragment.finish()
                onClosed?.call()
            }
            return
        }

        val targetView = targetFragment.rootView
        // fromX and fromY centre the w by h box on the screen; with a 1920 px high screen and h
        // 640, fromY is 640.
        val fromX = (DisplayUtils.getScreenWidth() - w) / 2
        val fromY = (DisplayUtils.getScreenHeight() - h) / 2

        Logger.log(TAG, "closeVideoPage { target: $targetFragment, x: $toX, y: $toY, width: $w, height: $h }")
        Logger.log(TAG, "closeVideoPage { from_x: $fromX, from_y: $fromY, to_x: $toX, to_y: $toY }")
        Logger.log(TAG, "closeVideoPage { entranceLock: ${entranceLock.isLock()} }")

        // Only the first caller within the lock window runs. unlock(1000) then blocks further
        // closes for one second.
        if (entranceLock.tryLock()) {
            if (container.fragmentManager != null) {
                FragmentLookup.bringToFront(container.fragmentManager!!, container)
            }
            else {
                FragmentLookup.bringToFrontInActivity(container.activity!!, container)
            }
            container.performStateChanged(true)
            playShrinkAnimation(container, targetView, fromX, fromY, toX, toY,
                    w, h, object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                // Finishing goes through container.postAction instead of running inside the
                // animation callback; onClosed follows finish in the same action.
                override fun onAnimationEnd(animation: Animation) {
                    container.postAction {
                        targetFragment.finish()
                        onClosed?.call()
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            // unlock is called as soon as playShrinkAnimation returns, not from the animation's
            // end callback. When tryLock fails, the method returns with no finish and no onClosed.
            entranceLock.unlock(1000)
        }
    }

    @JvmStatic
    fun closeVideoPageFromRect(container: LayerFragment, targetFragment: LayerFragment, rect: Rect, onClosed: Callback?) {
        // The Rect's left and top become the destination point and its width and height the final
        // size; e.g. Rect(100, 300, 460, 540) closes toward (100, 300) at 360x240.
        closeVideoPage(container, targetFragment, rect.left, rect.top, rect.width(), rect.height(), onClosed)
    }

    @JvmStatic
    fun closeVideoPageFromCenter(container: LayerFragment, targetFragment: LayerFragment, onClosed: Callback?) {
        // Like closeVideoPage, this early path needs the container to be added.
        if (!container.isAdded) return

        if (!targetFragment.hasRootView()) {
            // Nothing to animate: finish the target right away.
            if (container.fragmentManager != null) {
                FragmentLookup.bringToFront(container.fragmentManager!!, container)
            }
            else {
                FragmentLookup.bringToFrontInActivity(container.activity!!, container)
            }
            container.performStateChanged(true)
            container.postAction {
                targetFragment.finish()
                onClosed?.call()
            }
            return
        }

        val targetView = targetFragment.rootView
        // Destination is the root view's own centre with w and h 0, so closeVideoPage starts from
        // the screen centre and scales to 0. For a full-screen 1080x1920 view, fromX 540 equals
        // toX 540, so the view shrinks to a point in place while fading. closeVideoPage repeats
        // the isAdded and root-view checks.
        closeVideoPage(container, targetFragment, targetView.width / 2, targetView.height / 2, 0, 0, onClosed)
    }

    /**
     * Same flow as closeVideoPage for a PostCubePresenter target, using the same entranceLock, so
     * a close started through either method holds off the other for the lock window.
     */
    @JvmStatic
    fun closeVideoPageWithPresenter(container: LayerFragment, targetFragment: PostCubePresenter<*, *>,
            toX: Int, toY: Int, w: Int, h: Int, onClosed: Callback?) {
        if (!container.isAdded) return

        if (!targetFragment.hasRootView()) {
            // Nothing to animate: finish the target right away.
            if (container.fragmentManager != null) {
                FragmentLookup.bringToFront(container.fragmentManager!!, container)
            }
            else {
                FragmentLookup.bringToFrontInActivity(container.activity!!, container)
            }
            container.performStateChanged(true)
            container.postAction {
                targetFragment.finish()
                onClosed?.call()
            }
            return
        }

        val targetView = targetFragment.rootView
        val fromX = (DisplayUtils.getScreenWidth() - w) / 2
        val fromY = (DisplayUtils.getScreenHeight() - h) / 2

        Logger.log(TAG, "closeVideoPage { presenter: $targetFragment, x: $toX, y: $toY, width: $w, height: $h }")
        Logger.log(TAG, "closeVideoPage { from_x: $fromX, from_y: $fromY, to_x: $toX, to_y: $toY }")
        Logger.log(TAG, "closeVideoPage { entranceLock: ${entranceLock.isLock()} }")

        if (entranceLock.tryLock()) {
            if (container.fragmentManager != null) {
                FragmentLookup.bringToFront(container.fragmentManager!!, container)
            }
            else {
                FragmentLookup.bringToFrontInActivity(container.activity!!, container)
            }
            container.performStateChanged(true)
            playShrinkAnimation(container, targetView, fromX, fromY, toX, toY,
                    w, h, object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    container.postAction {
                        targetFragment.finish()
                        onClosed?.call()
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            entranceLock.unlock(1000)
        }
    }

    @JvmStatic
    fun closeVideoPageFromView(container: LayerFragment, targetFragment: PostCubePresenter<*, *>, view: View, onClosed: Callback?) {
        // Uses the given view's centre, in its own coordinates, as the destination with size 0, so
        // the root view scales to nothing while moving by that point minus the screen centre.
        closeVideoPageWithPresenter(container, targetFragment, view.width / 2, view.height / 2, 0, 0, onClosed)
    }

    /**
     * Reverse of circularReveal over 600 ms: the clip circle shrinks from the full diagonal to 0
     * around the centre. The animator changes no visibility, so a listener must hide the view to
     * keep it hidden after the end.
     */
    @JvmStatic
    fun circularHide(view: View, listener: Animator.AnimatorListener?) {
        val finalRadius = Math.hypot(view.height.toDouble(), view.width.toDouble())
        val hideAnimator = ViewAnimationUtils.createCircularReveal(view,
                view.width / 2, view.height / 2,
                finalRadius.toFloat(), 0f)

        hideAnimator.duration = 600
        hideAnimator.interpolator = AccelerateDecelerateInterpolator()
        listener?.let { hideAnimator.addListener(it) }
        hideAnimator.start()
    }

    /**
     * Closes the presenter by shrinking a circular clip of its root view to nothing around
     * (centerX, centerY), given in that view's own coordinates, over 400 ms, with the same guards,
     * lock and front-bringing steps as closeVideoPage.
     */
    @JvmStatic
    fun closeWithCircularReveal(container: LayerFragment, presenter: PostCubePresenter<*, *>, centerX: Int, centerY: Int, w: Int, h: Int, onClosed: Callback?) {
        if (!container.isAdded) return

        if (!presenter.hasRootView()) {
            // Nothing to animate: finish the target right away.
            if (container.fragmentManager != null) {
                FragmentLookup.bringToFront(container.fragmentManager!!, container)
            }
            else {
                FragmentLookup.bringToFrontInActivity(container.activity!!, container)
            }
            container.performStateChanged(true)
            container.postAction {
                presenter.finish()
                onClosed?.call()
            }
            return
        }

        val targetView = presenter.rootView
        val fromX = (DisplayUtils.getScreenWidth() - w) / 2
        val fromY = (DisplayUtils.getScreenHeight() - h) / 2

        Logger.log(TAG, "closeVideoPage { presenter: $presenter, x: $centerX, y: $centerY, width: $w, height: $h }")
        Logger.log(TAG, "closeVideoPage { from_x: $fromX, from_y: $fromY, to_x: $centerX, to_y: $centerY }")
        Logger.log(TAG, "closeVideoPage { entranceLock: ${entranceLock.isLock()} }")

        if (entranceLock.tryLock()) {
            if (container.fragmentManager != null) {
                FragmentLookup.bringToFront(container.requireFragmentManager(), container)
            }
            else {
                FragmentLookup.bringToFrontInActivity(container.requireActivity(), container)
            }
            container.performStateChanged(true)

            // Create circular hide animation
            if (targetView.isAttachedToWindow) {
                val finalRadius = Math.hypot(targetView.height.toDouble(), targetView.width.toDouble())
                val hideAnimator = ViewAnimationUtils.createCircularReveal(targetView, centerX, centerY, finalRadius.toFloat(), 0f)
                hideAnimator.duration = 400
                hideAnimator.interpolator = AccelerateDecelerateInterpolator()
                hideAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator?) {

                    }

                    override fun onAnimationEnd(animator: Animator?) {
                        // The view is set to GONE first because the reveal clip is lifted when the
                        // animator ends, which would otherwise show the view again until finish
                        // takes effect.
                        targetView.visibility = View.GONE
                        // presenter.finish and onClosed are reached from this end callback once
                        // the hide has run.
                        container.postAction {
                            presenter.finish()
                            onClosed?.call()
                        }
                    }

                    // Per the Animator contract onAnimationEnd also follows a cancel, so a
                    // cancelled hide still hides the view and finishes the presenter.
                    override fun onAnimationCancel(animator: Animator?) {

                    }

                    override fun onAnimationRepeat(animator: Animator?) {

                    }
                })

                // Started on a posted action, after bringToFront and performStateChanged have run.
                // A NullPointerException from start is logged and not rethrown; the presenter is
                // then finished without the hide.
                container.postAction {
                    try {
                        hideAnimator.start()
                    }
                    catch (e: NullPointerException) {
                        Logger.log(TAG, e.toString())
                        presenter.finish()
                        onClosed?.call()
                    }
                }
            }
            else {
                // Detached root view: a circular reveal cannot be started on it, so the presenter
                // is finished without any animation.
                container.postAction {
                    presenter.finish()
                    onClosed?.call()
                }
            }

            // As in the other close methods, unlock is called right after the start is posted, not
            // when the hide ends.
            entranceLock.unlock(1000)
        }
    }
}
