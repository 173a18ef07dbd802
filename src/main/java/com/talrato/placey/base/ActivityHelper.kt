package com.talrato.placey.base

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.res.Configuration
import android.view.Menu
import android.view.MenuItem
import java.lang.ref.WeakReference

/**
 * The part of LayerFragmentActivity's state kept apart: in-app receivers registered while the
 * activity lives, the dialog on screen, whether it is active (started) and enabled (resumed),
 * and the rotation of the layout.
 */
class ActivityHelper(private val activity: Activity) {

    interface LayoutRotationListener {
        fun onLayoutRotated(isPortrait: Boolean)
    }

    interface ContextMenuListener {
        fun onContextItemSelected(item: MenuItem): Boolean
    }

    interface FragmentSupport {
        fun onContextMenuClosed(menu: Menu) {}
    }

    private val receivers = ArrayList<BroadcastReceiver>()
    private var dialog: WeakReference<Dialog>? = null
    private var active = false
    private var enabled = false
    private var orientation = activity.resources.configuration.orientation

    fun registerReceiver(receiver: BroadcastReceiver, vararg events: String) {
        LocalBroadcast.register(activity, receiver, *events)
        receivers.add(receiver)
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        if (receivers.remove(receiver)) LocalBroadcast.unregister(activity, receiver)
    }

    fun sendEvent(event: Intent) = LocalBroadcast.send(activity, event)

    fun trackDialog(dialog: Dialog) {
        this.dialog = WeakReference(dialog)
    }

    fun getCurrentDialog(): Dialog? = dialog?.get()

    fun isActive(): Boolean = active

    fun isEnabled(): Boolean = enabled

    fun onCreate() {}

    fun onContentViewSet() {}

    fun onStart() { active = true }

    fun onResume() { enabled = true }

    fun onPause() { enabled = false }

    /** Stopping dismisses the tracked dialog. */
    fun onStop() {
        active = false
        getCurrentDialog()?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }

    /** Tells the activity when the layout turned between portrait and landscape. */
    fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            (activity as? LayoutRotationListener)?.onLayoutRotated(orientation == Configuration.ORIENTATION_PORTRAIT)
        }
    }
}
