/*
 * Shows a banner view inside a container, animating it in after attach and dismissing it after a
 * delay or on request. show stores the dismiss callback and adds the view. onAttachedToWindow
 * inflates the layout and posts the animate-in, whose second block schedules the auto-dismiss.
 * mIsDismissed is shared by all these paths: a banner dismissed before its animate-in is not
 * animated in, and the timer skips a banner that is already dismissed.
 */
package com.talrato.placey.widget.notif

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils

/**
 * App 內通知橫幅元件。
 */
abstract class InAppNotification protected constructor(context: Context, @LayoutRes layoutResource: Int, @IdRes viewId: Int) : FrameLayout(context) {

    /**
     * Set by both dismiss paths, and protected so subclasses can read it.
     */
    protected var mIsDismissed = false
    private var layoutResource = layoutResource

    init {
        id = viewId
    }

    /** Adds this banner at the top of the container; cb runs once it is dismissed. */
    fun show(container: ViewGroup, cb: () -> Unit) {
        dismissCallback = cb
        container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    var dismissCallback: (() -> Unit)? = null
    /**
     * When the view is already GONE, for example after dismissImmediately, only the flag is set
     * and dismissCallback is not called.
     */
    fun dismiss() {
        Logger.info(TAG, "dismiss")
        mIsDismissed = true
        // When the view is still INVISIBLE awaiting its animate-in, it is removed at once and
        // dismissCallback is invoked without animating.
        if (visibility == VISIBLE) {
            // The view is disabled during the out animation. The final block removes it and then
            // runs the callback.
            AnimationUtils2.animateOut(this, Consumer<Animation> { isEnabled = false }) {
                dismissImmediately()
                dismissCallback?.invoke()
            }
        } else if (visibility == INVISIBLE) {
            dismissImmediately()
            dismissCallback?.invoke()
        }
    }
    /**
     * Hides the view at once and posts its removal, so it leaves the parent on a later turn of the
     * message queue. It does not call dismissCallback.
     */
    fun dismissImmediately() {
        Logger.info(TAG, "dismissImmediately")
        mIsDismissed = true
        clearAnimation()
        visibility = GONE
        post {
            (parent as? ViewGroup)?.removeView(this)
        }
    }
    /**
     * After 5000 ms, dismisses only if nothing has dismissed the banner first and it is still
     * attached.
     */
    open fun scheduleAutoDismiss() {
        postDelayed({
            if (!mIsDismissed && isAttachedToWindow) {
                dismiss()
            }
        }, 5000L)
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The layout is inflated on each attach, and its first child gets 10dp padding on every
        // side.
        LayoutInflater.from(context).inflate(layoutResource, this)
        DisplayUtils.applyStyle(this, true)
        getChildAt(0).setPadding(
                DisplayUtils.dpToPx(10),
                DisplayUtils.dpToPx(10),
                DisplayUtils.dpToPx(10),
                DisplayUtils.dpToPx(10)
        )
        // Starts INVISIBLE, so a dismiss before the animate-in takes the immediate path. The
        // posted block runs after this attach pass.
        visibility = INVISIBLE
        post {
            if (!mIsDismissed) AnimationUtils2.animateIn(this, Consumer<Animation> { visibility = VISIBLE }) { scheduleAutoDismiss() }
        }
    }

    companion object {
        private val TAG = InAppNotification::class.java.simpleName
    }
}
