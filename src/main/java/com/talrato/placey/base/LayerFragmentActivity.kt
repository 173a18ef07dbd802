/*
 * Provides a base activity that routes lifecycle calls, back presses, context menus, permission
 * results and app events through an ActivityHelper and the fragment back stack. A back press goes
 * first to ChatManager, then to the LayerFragment on top of the back stack, and reaches the system
 * only when neither consumes it. A back-stack listener tells the new top fragment after each pop
 * and finishes the activity once the stack is empty and no LayerFragment is found. While resumed,
 * a network receiver turns connectivity broadcasts into app events, and work queued through
 * runWhenResumed waits until onPostResume.
 */
package com.talrato.placey.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import com.talrato.app.log.Logger
import com.talrato.placey.AppBottomNavigationView
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.NetworkUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.LinkedList

/**
 * Base activity whose subclasses share the helper, back-stack, view-cache and deferred-action
 * state held here; mHelper is only assigned in onCreate, so helper-backed methods must not run
 * before it.
 */
@SuppressLint("Registered")
open class LayerFragmentActivity : AppCompatActivity(), ActivityHelper.LayoutRotationListener,
    ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Created anew on each onResume and unregistered in onPause, so its connection memory starts
     * over on every resume.
     */
    private var networkReceiver: BroadcastReceiver? = null
    /**
     * Receives context item clicks; only the latest container that implements ContextMenuListener
     * is kept.
     */
    private var contextMenuItemListener: ActivityHelper.ContextMenuListener? = null
    private var contextMenuCloseCallback: ActivityHelper.FragmentSupport? = null
    private var toolbarHelper: AppToolbar? = null
    private var snackbar: Snackbar? = null
    /**
     * Created lazily on the main looper by the first postDelayed call.
     */
    private var handler: Handler? = null
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    private lateinit var mHelper: ActivityHelper
    /**
     * Maps view ids to looked-up views; filled lazily by findViewCached.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Actions queued by runWhenResumed, run in FIFO order in onPostResume.
     */
    private val pendingActions = LinkedList<() -> Unit >()
    /**
     * Set true in onPostResume and false only in onSaveInstanceState.
     */
    private var resumed = false

    open fun findLayerFragment(): LayerFragment? = FragmentLookup.findTopLayerFragment(supportFragmentManager)

    /**
     * Returns true only when ChatManager or the top LayerFragment consumed the press. The top
     * fragment is found by using the last back-stack entry's name as a fragment tag, so fragments
     * must be added with a tag equal to their back-stack name to be reached here.
     */
    open fun handleBackPress(): Boolean {
        if (ChatManager.getInstance().performOnBackPressed()) return true
        val manager = supportFragmentManager
        val count = manager.backStackEntryCount
        val tags = DisplayUtils.getBackStackTags(manager)
        Logger.debug(TAG, " - onBackPressed @${this.javaClass.simpleName} { tagPosts: $tags, fragments: ${manager.fragments.map { Dumps.shortName(it) }} }")
        var intercepted = false
        if (count > 0) {
            val entry = manager.getBackStackEntryAt(count - 1)
            val top = manager.findFragmentByTag(entry.name)
            if (top is LayerFragment) {
                intercepted = top.onBackPressed()
                Logger.debug(TAG, " - onBackPressed @${this.javaClass.simpleName} [ $top ] intercepted: $intercepted")
            } else {
                Logger.debug(TAG, " - onBackPressed @${this.javaClass.simpleName} [ $top ] not an LayerFragment : $top")
            }
        } else {
            Logger.info(TAG, " - onBackPressed @${this.javaClass.simpleName}: nothing in backstack.")
        }
        return intercepted
    }

    /**
     * Any earlier listener is removed first, so at most one listener from this method is
     * registered at a time.
     */
    fun addBackStackListener() {
        removeBackStackListener()
        val listener = object : FragmentManager.OnBackStackChangedListener {
            // Starts at 0, so the first change after registration is never read as a pop.
            private var lastCount = 0

            override fun onBackStackChanged() {
                val fm = supportFragmentManager
                // A pop is a drop in entry count, e.g. going from 3 entries to 2; pushes and equal
                // counts are ignored.
                val poped = fm.backStackEntryCount < lastCount
                lastCount = fm.backStackEntryCount
                if (poped) {
                    if (fm.backStackEntryCount > 0) {
                        val entry = fm.getBackStackEntryAt(fm.backStackEntryCount - 1)
                        val top = fm.findFragmentByTag(entry.name)
                        Logger.debug(TAG, " - onBackPressed @${this.javaClass.simpleName}: notify top fragment in stack: $top")
                        FragmentLookup.notifyTopFragment(this@LayerFragmentActivity, top)
                    } else {
                        Logger.debug(TAG, " - onBackPressed @${this.javaClass.simpleName}: nothing in backstack after popped. top: ${findLayerFragment()}")
                        // With an empty back stack the activity closes only when no LayerFragment
                        // remains on screen.
                        if (findLayerFragment() == null) finish()
                    }
                }
            }
        }.also { backStackListener = it }
        supportFragmentManager.addOnBackStackChangedListener(listener)
    }

    fun registerContextMenuCloseCallback(callback: ActivityHelper.FragmentSupport) {
        Logger.info(TAG, "registerContextMenuClose: $callback")
        contextMenuCloseCallback = callback
    }

    /**
     * The view is registered for a context menu; the container becomes the item listener only if
     * it implements ContextMenuListener, otherwise an earlier listener stays in place.
     */
    fun registerContextMenuView(container: View, view: View) {
        super.registerForContextMenu(view)
        Logger.info(TAG, "registerForContextMenu: $container")
        if (container is ActivityHelper.ContextMenuListener) contextMenuItemListener = container
    }

    fun registerEventReceiver(receiver: BroadcastReceiver, vararg events: String)
            = mHelper.registerReceiver(receiver, *events)

    fun sendEvent(event: Intent) = mHelper.sendEvent(event)

    fun trackDialog(dialog: Dialog): Dialog {
        mHelper.trackDialog(dialog)
        return dialog
    }

    fun postDelayed(r: Runnable, delay: Long) {
        // Uses the main looper, so posted runnables run on the UI thread regardless of the
        // caller's thread.
        if (handler == null) handler = Handler(Looper.getMainLooper())
        handler?.postDelayed(r, delay)
    }

    fun removePostedRunnable(r: Runnable) {
        // Does nothing if postDelayed has never been called, since no handler exists yet.
        handler?.removeCallbacks(r)
    }

    fun isHelperActive(): Boolean = mHelper.isActive()

    fun isHelperEnabled(): Boolean = mHelper.isEnabled()

    fun isDialogShowing(): Boolean = mHelper.getCurrentDialog()?.isShowing ?: false

    fun isLayoutAvailable(): Boolean = DisplayUtils.isLayoutAvailable(this)

    fun removeBackStackListener() {
        backStackListener?.let {
            supportFragmentManager.removeOnBackStackChangedListener(it)
        }
        backStackListener = null
    }

    fun unregisterContextMenuCloseCallback(callback: ActivityHelper.FragmentSupport) {
        Logger.info(TAG, "unregisterContextMenuClose: $callback")
        // Clears the callback only if it is the one currently registered, so a stale unregister
        // cannot drop a newer callback.
        if (callback == contextMenuCloseCallback) contextMenuCloseCallback = null
    }

    fun unregisterEventReceiver(receiver: BroadcastReceiver) = mHelper.unregisterReceiver(receiver)

    fun getToolbarHelper() = toolbarHelper
    /**
     * The cast is non-null, so the layout must contain this id or the call throws.
     */
    fun getAppBarLayout(): AppBarLayout = findViewCached(R.id.appbarLayout) as AppBarLayout
    fun getBottomNavigation(): AppBottomNavigationView? = findViewCached(R.id.bottomNavigationView) as AppBottomNavigationView?
    fun getContentFrame(): ViewGroup = findViewCached(R.id.contentFrameContainer) as ConstraintLayout
    fun getActivity(): Activity = this

    /**
     * A view found once is returned from the cache on later calls; a missing id stores null, and
     * since a null hit falls through, the lookup is repeated each time.
     */
    open fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        viewCache?.get(id)?.let { return it }
        return findViewById<View>(id).also { viewCache?.put(id, it) }
    }

    public override fun onLayoutRotated(isPortrait: Boolean) {
        Logger.debug(TAG, "onLayoutRotated [${Dumps.shortName(this)}] ${isPortrait}")
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch-down dismisses the snackbar currently shown.
        snackbar?.let {
            if (ev.action == MotionEvent.ACTION_DOWN) it.dismiss()
        }
        // An exception during dispatch is printed and the event is reported as not handled instead
        // of propagating.
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.debug(TAG, "onActivityResult [${Dumps.shortName(this)}] { request: $requestCode, result: $resultCode, data: ${Dumps.intent(data)} }")
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onBackPressed() {
        // The default behaviour runs only when no fragment or ChatManager handled the press.
        if (!handleBackPress()) {
            Logger.info(TAG, " - onBackPressed @${this.javaClass.simpleName}: onBackPressed() doesn't intercept by any fragments. let system handle this.")
            super.onBackPressed()
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.debug(TAG, "onConfigurationChanged [${Dumps.shortName(this)}] $newConfig")
        super.onConfigurationChanged(newConfig)
        mHelper.onConfigurationChanged(newConfig)
    }

    public override fun onContextItemSelected(item: MenuItem): Boolean {
        Logger.info(TAG, "onContextItemSelected: $item, $contextMenuItemListener")
        // Falls back to the default handling when no listener is registered.
        return contextMenuItemListener?.onContextItemSelected(item) ?: super.onContextItemSelected(item)
    }

    public override fun onContextMenuClosed(menu: Menu) {
        Logger.info(TAG, "onContextMenuClosed: $menu, $contextMenuCloseCallback")
        super.onContextMenuClosed(menu)
        // The registered callback is told after the default handling has run.
        contextMenuCloseCallback?.onContextMenuClosed(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) WeakReference<Bundle?>(savedInstanceState)
        // The helper is created before super.onCreate so that it exists while the superclass sets
        // up the activity.
        mHelper = ActivityHelper(this)
        Logger.debug(TAG, "onCreate:: ${Dumps.bundle(savedInstanceState)}")

        // if the activity can't be created, close it and terminate the app
        try {
            // On failure the activity is finished and the app terminated through
            // ApplicationLoader.
            super.onCreate(savedInstanceState)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
            ApplicationLoader.terminate()
        }
        mHelper.onCreate()

        isLayoutAvailable()
        this.addBackStackListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued actions are dropped so none runs against a destroyed activity.
        pendingActions.clear()
        removeBackStackListener()
    }

    /**
     * Holds the screen that Analytics reported when the activity last paused.
     */
    private var pendingNavigation: String? = ""

    override fun onResume() {
        Logger.debug(TAG, "onResume [${Dumps.shortName(this)}]")
        val screen: String?
        if (Analytics.currentScreen == pendingNavigation) {
            screen = pendingNavigation
            Analytics.currentScreen = null
            pendingNavigation = null
        } else screen = ""

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Every notification posted by the app is cleared when any of these activities comes to
        // the front.
        nm.cancelAll()

        networkReceiver = object : BroadcastReceiver() {
            private var prevConnected = false

            // prevConnected starts false, so the first broadcast reporting a connection sends both
            // events, while one reporting no connection sends none.
            public override fun onReceive(context: Context, intent: Intent) {
                val connected = NetworkUtils.isConnected(context)
                // Events are sent only when the connected state flips; repeated broadcasts with
                // the same state only update prevConnected.
                if (prevConnected xor connected) {
                    this@LayerFragmentActivity.sendEvent(
                        Intent("ev.NetworkStateChanged").putExtra("connected", connected)
                    )
                    this@LayerFragmentActivity.sendEvent(
                        Intent(if (connected) "ev.ResumeNetworkActivity" else "ev.SuspendNetworkActivity")
                    )
                }
                prevConnected = connected
            }
        }
        networkReceiver?.let {
            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
            this.registerReceiver(it, filter)
        }

        super.onResume()
        mHelper.onResume()

        // Tracked after the helper has resumed; null or empty screens are skipped.
        if (!screen.isNullOrEmpty()) Analytics.trackScreen(this, screen)
        ChatManager.getInstance().checkMainActivity(this)
    }

    override fun onStart() {
        Logger.debug(TAG, "onStart [${Dumps.shortName(this)}]")
        super.onStart()
        mHelper.onStart()
    }

    override fun onStop() {
        Logger.debug(TAG, "onStop [${Dumps.shortName(this)}]")
        super.onStop()
        mHelper.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drops the saved fragment state so that fragments are not restored from this bundle when
        // the activity is recreated.
        outState.remove("android:support:fragments")
        // From here until the next onPostResume, runWhenResumed queues actions instead of running
        // them.
        resumed = false
    }

    override fun onPause() {
        Logger.debug(TAG, "onPause [${Dumps.shortName(this)}]")
        // Remembered so that onResume can tell whether the current screen changed while paused.
        pendingNavigation = Analytics.currentScreen
        try {
            // Throws IllegalArgumentException if the receiver is not registered, which is logged
            // and ignored.
            unregisterReceiver(networkReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.error(e)
        }

        super.onPause()
        mHelper.onPause()
        // Sent on every pause, whatever the last known connection state, so network work is
        // suspended while not in the foreground.
        sendEvent(Intent("ev.SuspendNetworkActivity"))
    }

    override fun onPostResume() {
        super.onPostResume()
        // Actions run in the order they were queued; the loop polls until the queue is empty.
        while (pendingActions.isNotEmpty()) pendingActions.poll().invoke()
        pendingActions.clear()
        resumed = true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.debug(TAG, "onRequestPermissionsResult [${Dumps.shortName(this)}] { request: $requestCode, permissions: ${Arrays.toString(permissions)}, results: ${Arrays.toString(grantResults)} }")
        // Results are passed on to PermissionRequest2 after the superclass has delivered them.
        PermissionRequest2.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        Logger.debug(TAG, "setContentView [${Dumps.shortName(this)}]")
        val toolbarId = R.id.toolbar
        (findViewCached(toolbarId) as? Toolbar)?.let {
            setSupportActionBar(it)
            toolbarHelper = AppToolbar(this, it)
            // keep the toolbar below the status bar
            val toolbar = findViewCached(toolbarId) as Toolbar
            val lp = toolbar.layoutParams as ViewGroup.MarginLayoutParams
            // The top margin equals the status bar height, keeping the toolbar below the status
            // bar.
            lp.topMargin = DisplayUtils.getStatusBarHeight()
            toolbar.setLayoutParams(lp)
        }
        // The helper is told only after the toolbar and action bar are set up.
        mHelper.onContentViewSet()
    }

    /**
     * Runs the action at once when resumed is true; otherwise it is queued and runs in the next
     * onPostResume, or is dropped if the activity is destroyed first.
     */
    fun runWhenResumed(runnable: () -> Unit) {
        if (resumed) runnable()
        else pendingActions.offer(runnable)
    }

    companion object {
        private val TAG: String = LayerFragmentActivity::class.java.simpleName
    }
}
