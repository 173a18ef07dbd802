/*
 * Extends the Unity player view so that one instance can move between view containers while it
 * remembers the first one as its home. attachTo moves the view to index 0 of a target and shows
 * it. detach hides the view, takes it out of its parent and puts it back into the remembered
 * container, and can run a callback 300 ms later on the view's queue. Each time the view is
 * attached to a window, the player resumes.
 */
package com.talrato.placey.unity

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.unity3d.player.UnityPlayer

class WrappedUnityPlayer(context: Context) : UnityPlayer(context) {
    companion object {
        private val TAG = WrappedUnityPlayer::class.java.simpleName
    }

    /**
     * Set by the first successful attachTo and never cleared; detach returns the view here.
     */
    private var container: ViewGroup? = null

    init {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                Logger.info(TAG, "onViewAttachedToWindow: $v")
                // Each move into a container that is attached to a window reattaches the view, so
                // every such move resumes the player.
                resume()
            }

            override fun onViewDetachedFromWindow(v: View) {
                Logger.info(TAG, "onViewDetachedFromWindow: $v")
            }
        })
    }

    /**
     * let returns Unit for any non-null target, even on the early return@let, so only a null
     * target reaches the throw.
     */
    fun attachTo(target: ViewGroup?) = target?.let {
        // backup the first container for later use
        if (container == null) container = target

        val parent = this.parent as ViewGroup?
        if (parent == null) {
            // Index 0 puts the player behind the container's other children.
            it.addView(this, 0)
        } else if (target == parent) {
            Logger.info(TAG, "Identical container won't be attached : $target")
            // Visibility is left as it was when the view is already in this container.
            return@let
        } else {
            // A view can have only one parent; addView throws IllegalStateException unless the
            // view is first removed from its old one.
            parent.removeView(this)
            it.addView(this, 0)
        }

        Logger.debug(TAG, "attached { container: $target, size: ${it.width}x${it.height} }")
        visibility = View.VISIBLE
    } ?: throw IllegalArgumentException("container for UnityPlayer cannot be null.")

    fun detach(action: Callback? = null) {
        // The view is hidden even when it has no parent and nothing is moved.
        visibility = View.INVISIBLE
        (parent as ViewGroup?)?.let {
            Logger.debug(TAG, "detach { base_container: $container, attached_container: $parent }")
            it.removeView(this@WrappedUnityPlayer)

            // add self to default container first
            container?.addView(this, 0)
        }
        // Runs 300 ms after the move, through the view's handler, and is independent of whether
        // the view had a parent.
        action?.let { postDelayed(CallbackRunnable(it), 300) }
    }

    private class CallbackRunnable(private val action: Callback) : Runnable {
        override fun run() = action.call()
    }
}
