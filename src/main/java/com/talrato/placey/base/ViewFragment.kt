/*
 * A FrameLayout that acts as a fragment hosted by a LayerFragment, reaching its activity and
 * dialogs through parentFragment. On finish-inflate, or on first attach when the view was built in
 * code, it dispatches ON_CREATE, inflates layoutResource into itself, binds views and calls
 * onViewReady. The host drives pause, resume, start and stop through the dispatch methods.
 * Detaching unregisters the tracked receivers, then dispatches ON_DESTROY.
 */
package com.talrato.placey.base

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import butterknife.ButterKnife
import com.talrato.placey.widget.DialogBuilder
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * A FrameLayout that behaves like a fragment: it has arguments, a lifecycle and a parent [LayerFragment].
 */
abstract class ViewFragment : FrameLayout, ActivityHelper.ContextMenuListener, LifecycleOwner {

    var arguments: Bundle? = Bundle()
        set(bundle) {
            // Merges the new bundle into the current one instead of replacing it, and a null
            // assignment changes nothing; setting {b=2} over {a=1} leaves {a=1, b=2}.
            bundle?.also { field?.putAll(it) }
        }

    /**
     * Weak references keep this list from holding receivers alive; only those still reachable on
     * detach get unregistered.
     */
    private val receivers = ArrayList<WeakReference<BroadcastReceiver>>()

    private var lifecycleRegistry: LifecycleRegistry? = LifecycleRegistry(this)
    /**
     * The registry is created with the view, so every dispatch call reaches it.
     */
    override fun getLifecycle(): Lifecycle = lifecycleRegistry ?: LifecycleRegistry(this).also { lifecycleRegistry = it }

    /**
     * Set after the first onFinishInflate so that onAttachedToWindow does not inflate the layout a
     * second time.
     */
    private var inflated = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    open fun dispatchCreate() {
        lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    open fun dispatchDestroy() {
        lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    open fun dispatchPause() {
        lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    open fun dispatchResume() {
        lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    open fun dispatchStart() {
        lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    open fun dispatchStop() {
        lifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    /**
     * Simulates a [androidx.fragment.app.Fragment.getActivity] method.
     */
    val activity: FragmentActivity? get() = parentFragment?.activity

    var parentFragment: LayerFragment? = null

    abstract val layoutResource: Int

    open fun onViewReady(view: View) {
        // for override
    }

    override fun onContextItemSelected(item: MenuItem): Boolean = false

    fun showContextMenuFor(view: View) {
        // Registers the view with the host activity before the menu is opened.
        attachToActivity(view)
        showContextMenu()
    }

    fun registerReceiver(receiver: BroadcastReceiver, vararg events: String) {
        receiver.also { LocalBroadcast.register(context, it, *events) }
                .let { receivers.add(WeakReference(it)) }
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        LocalBroadcast.unregister(context, receiver)
    }

    /**
     * The context must be a LayerFragmentActivity, or this cast throws ClassCastException.
     */
    fun attachToActivity(view: View) {
        (context as LayerFragmentActivity).registerContextMenuView(this, view)
    }

    fun postWhenAttached(runnable: Runnable?) {
        // A null runnable, or any call made while detached, is dropped silently rather than
        // queued.
        if (isAttachedToWindow && runnable != null)
            rootView.post(runnable)
    }

    fun postActionWhenAttached(action: (() -> Unit)?) {
        if (isAttachedToWindow && action != null)
            rootView.post(Runnable(action))
    }

    fun showDialog(dialog: DialogBuilder) {
        // Does nothing while no parent fragment is set.
        parentFragment?.showPopup(dialog)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!inflated) {
            onFinishInflate()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Receivers already collected are skipped; the list is then cleared so a later detach has
        // nothing to unregister.
        for (reference in receivers) reference.get()?.also { receiver -> unregisterReceiver(receiver) }
        receivers.clear()
        dispatchDestroy()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        dispatchCreate()
        // With this as the root, View.inflate attaches the layout's children here and returns this
        // view, so the binding targets this view.
        val v = View.inflate(context, layoutResource, this)
        ButterKnife.bind(v)
        onViewReady(this)
        inflated = true
    }
}
