/*
 * Base for panels laid over a post page inside a container view: once ready, a panel pads its top,
 * animates in and closes on any touch its children do not take. The companion's dismiss resumes
 * the host's video, re-enables swiping on a PostCubePresenter parent, animates the panel out and
 * then hides the container and removes the panel. The other helpers check whether the container
 * holds any child and pass start, stop, resume and pause to each PostInfoView inside it.
 * Subclasses supply the layout and need mPost set before they read it.
 */
package com.talrato.placey.ui.post.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import java.util.concurrent.atomic.AtomicBoolean

abstract class PostInfoView : ViewFragment {

    companion object Helper {
        /**
         * Shared by every PostInfoView, so only one dismissal runs at a time. It is reset when the
         * exit animation ends, or at once for a view that has no container.
         */
        private val dismissing = AtomicBoolean()

        fun dismiss(view: PostInfoView) {
            // A second call while a dismissal is running, such as a double tap, returns with no
            // effect.
            if (!dismissing.compareAndSet(false, true)) return

            // A view no longer in a container has nothing to hide: the flag is let go at once.
            val container = view.getParent() as ViewGroup? ?: return dismissing.set(false)

            // hide
            container?.run {
                // The cast throws if the panel's parent fragment is not a PostPage.
                val host = view.parentFragment as PostPage<*>

                host.videoController.setPaused(false)

                val callback = host.parentFragment
                Logger.debug("PostInfoView", "dismiss:host.getCallbackFragment: " + callback)
                if (callback is PostCubePresenter<*, *>) {
                    callback.setSwipeEnabled(true)
                }

                // The whole container is set to GONE, not just the panel, and the panel is removed
                // only after the exit animation ends; the flag is cleared last so no other
                // dismissal can start before then.
                AnimationUtils2.animateOut(view, null, Consumer<Animation> {
                    setVisibility(View.GONE)
                    removeView(view)

                    dismissing.set(false)
                })
            }
        }

        fun hasInfoView(host: PostPage<*>): Boolean {
            // Throws if the host's root has no container.
            val container = host.findViewOnRoot<ViewGroup>(R.id.postinfo_view_container)!!
            return container.getChildCount() > 0
        }

        fun startChildren(host: LayerFragment) {
            val container = host.findViewOnRoot<ViewGroup>(R.id.postinfo_view_container)
            if (container != null) {
                // When the container is empty, 0..-1 is an empty range and the loop does not run.
                for (i in 0..container.getChildCount() - 1) {
                    val view = container.getChildAt(i)
                    if (view is PostInfoView) {
                        view.dispatchStart()
                    }
                }
            }
        }

        /**
         * A host without a container is skipped, as in the other three helpers.
         */
        fun stopChildren(host: LayerFragment) {
            val container = host.findViewOnRoot<ViewGroup>(R.id.postinfo_view_container)
            if (container != null) {
                for (i in 0..container.getChildCount() - 1) {
                    val view = container.getChildAt(i)
                    if (view is PostInfoView) {
                        view.dispatchStop()
                    }
                }
            }
        }

        fun resumeChildren(host: LayerFragment) {
            val container = host.findViewOnRoot<ViewGroup>(R.id.postinfo_view_container)
            if (container != null) {
                for (i in 0..container.getChildCount() - 1) {
                    val view = container.getChildAt(i)
                    if (view is PostInfoView) {
                        view.dispatchResume()
                    }
                }
            }
        }

        fun pauseChildren(host: LayerFragment) {
            val container = host.findViewOnRoot<ViewGroup>(R.id.postinfo_view_container)
            if (container != null) {
                for (i in 0..container.getChildCount() - 1) {
                    val view = container.getChildAt(i)
                    if (view is PostInfoView) {
                        view.dispatchPause()
                    }
                }
            }
        }
    }

    /**
     * lateinit: reading it before it is set throws; LikedByView reads its id and favorites count.
     */
    lateinit var mPost: Post
    var mReplyCAt: Long = 0
    var mCommentCAt: Long = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onViewReady(view: View) {
        // The 160dp top padding leaves a gap above the panel; touches landing there reach this
        // view's own listener.
        view.setPadding(0, DisplayUtils.dpToPx(160f), 0, 0)
        // Returns true, so every touch that reaches the root is consumed and starts a dismissal.
        view.setOnTouchListener { _, _ ->
            dismiss(this@PostInfoView)
            true
        }
        AnimationUtils2.animateIn(view, null, null)
    }
}
