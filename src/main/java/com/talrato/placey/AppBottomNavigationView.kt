/*
 * Hosts the app's bottom tab bar and the fragments behind it. The home and newsfeed tabs each own
 * one lazily created LayerFragment, kept in fragmentCache by tab layout id. The upload tab only
 * launches the studio by local broadcast or asks the user to log in. A click flows from onClick to
 * selectTab, which plays the tab's one-shot icon animation and calls showFragmentById. That method
 * reuses or creates the page and hands it to switchFragment, which hides the old page and shows or
 * adds the new one. initialize must run first: it shows home and adds the view as a lifecycle
 * observer so that onCreate registers the receiver, and reset undoes all of this.
 */
package com.talrato.placey

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.rastermill.FrameSequenceDrawable
import android.support.rastermill.FrameSequenceImageView
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.appsflyer.AppsFlyerLib
import com.talrato.app.log.Logger
import com.talrato.placey.base.FragmentLookup
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.newsfeed.NewNewsFeedPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.Dumps
import com.talrato.sdk.UserConfig

/**
 * The view's context must be an AppCompatActivity, because switchFragment casts it without a
 * check. The view listens to its own tab clicks and receives lifecycle events once initialize adds
 * it as an observer.
 */
class AppBottomNavigationView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), LifecycleObserver, View.OnClickListener {
    companion object {
        private val logTag: String = AppBottomNavigationView::class.java.simpleName
    }

    /**
     * Optional hooks a tab page can implement. onTabVisible runs after its tab is shown while the
     * page is actively resumed. onTabReset runs when its already selected tab is tapped again,
     * after nested fragments are popped.
     */
    interface TabCallbacks {
        fun onTabVisible()
        fun onTabReset()
    }

    /**
     * Holds one page per tab, keyed by the view id of the tab's layout (homeLayout or
     * newsfeedLayout). reset clears it so that the next initialize builds fresh pages.
     */
    private val fragmentCache = SparseArray<LayerFragment>()

    /**
     * Only the "select_item" broadcast, reset and runWhenFragmentReady change this; tab clicks
     * never do, so isHomeSelected does not follow the visible tab.
     */
    private var selectedItemId = R.id.home

    private val animIconByLayout = hashMapOf<View, FrameSequenceImageView>()
    /**
     * The page last passed to switchFragment; the next switch reads it to hide that page before
     * replacing it.
     */
    var currentFragment: LayerFragment? = null

    /**
     * One-shot hook invoked 100 ms after showFragmentById shows a page while home is selected,
     * then cleared; reset and runWhenFragmentReady also drop it.
     */
    private var fragmentCallback: ((LayerFragment) -> Unit)? = null

    /**
     * Set from outside the view; a home or newsfeed click clears both fields, and an upload click
     * reads them to tag the studio launch as coming from a hashtag with this text.
     */
    var fromHashTag = false
    var hashTagText = ""

    // Registered for the view's whole life and released in onDestroy.
    private lateinit var remoteConfigReceiver: BroadcastReceiver

    init {
        // With a null root, the inflated layout's own layout_ attributes are ignored, and addView
        // gives it this FrameLayout's default params.
        LayoutInflater.from(context).inflate(R.layout.bottom_navigation_view, null).also {
            addView(it)
        }

        // Home starts selected, which matches the R.id.home default of selectedItemId.
        findViewById<ImageView>(R.id.homeIcon).isSelected = true
        findViewById<ImageView>(R.id.newsfeedIcon).isSelected = false
        findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).setAnimationResource(R.raw.home_f)
        // A finite loop with a count of 1 makes the animation play once, so the finish listener
        // set in playTabAnimation fires and swaps the static icon back.
        findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).setLoopBehavior(FrameSequenceDrawable.LOOP_FINITE)

        findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).setLoopCount(1)

        findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).setAnimationResource(R.raw.us_f)
        findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).setLoopBehavior(FrameSequenceDrawable.LOOP_FINITE)

        findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).setLoopCount(1)

        animIconByLayout[findViewById(R.id.homeLayout)] = findViewById(R.id.homeAnimIcon)
        animIconByLayout[findViewById(R.id.newsfeedLayout)] = findViewById(R.id.newsfeedAnimIcon)

        // uploadLayout is an ImageView rather than a ViewGroup, so onClick never takes the
        // reselect path for it.
        findViewById<FrameLayout>(R.id.homeLayout).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.newsfeedLayout).setOnClickListener(this)
        findViewById<ImageView>(R.id.uploadLayout).setOnClickListener(this)

        LocalBroadcast.register(context, object : BroadcastReceiver() {
            override fun onReceive(localContext: Context?, intent: Intent?) {
            }
        }.also { remoteConfigReceiver = it }, "ev.RemoteConfig")
    }

    /**
     * Returns null until the home page has been created by showFragmentById, and again after reset
     * clears the cache.
     */
    fun getHomePage(): HomeMapPage? = findViewById<FrameLayout>(R.id.homeLayout)?.let {
        fragmentCache.get(it.id)
    } as? HomeMapPage

    fun getMaskView(): View = findViewById(R.id.maskView)

    private fun showNewsfeedRedPoint(v: View) {
        (if (v == findViewById<FrameLayout>(R.id.newsfeedLayout))
            findViewById<ImageView>(R.id.newsfeedRedPoint) else
            findViewById<ImageView>(R.id.newsfeedRedPoint)).visibility = View.VISIBLE
    }

    private fun hideNewsfeedRedPoint(v: View) {
        (if (v == findViewById<FrameLayout>(R.id.newsfeedLayout))
            findViewById<ImageView>(R.id.newsfeedRedPoint) else
            findViewById<ImageView>(R.id.newsfeedRedPoint)).visibility = View.GONE
    }

    /**
     * Maps a tab layout id to its cached page, creating it on the first visit, then shows it. Any
     * other id, such as uploadLayout, yields null and leaves the current page in place.
     */
    private fun showFragmentById(id: Int): LayerFragment? {
        // On a cache miss, builds a HomeMapPage marked as a host fragment and caches it. The page
        // is attached to the activity only later, when switchFragment adds it.
        fun addAndShowHomeMapPage(): LayerFragment =
            fragmentCache.get(findViewById<FrameLayout>(R.id.homeLayout).id) ?: run {
                HomeMapPage().apply {
                    Logger.debug(logTag, "Create new fragment $this")
                    isHostFragment(true)
                    fragmentCache.put(this@AppBottomNavigationView.findViewById<FrameLayout>(R.id.homeLayout).id, this)
                }
            }

        // Same cache-or-create step for the newsfeed tab; its page is also given the default
        // FragmentConfig before being cached.
        fun addAndShowNewsfeedPageContainer(): LayerFragment =
            fragmentCache.get(findViewById<FrameLayout>(R.id.newsfeedLayout).id) ?: run {
                NewNewsFeedPage().apply {
                    isHostFragment(true)

                    setFragmentConfig(LayerFragment.FragmentConfig.default)

                    fragmentCache.put(this@AppBottomNavigationView.findViewById<FrameLayout>(R.id.newsfeedLayout).id, this)
                }
            }

        var fragment: LayerFragment? = when (id) {
            findViewById<FrameLayout>(R.id.homeLayout).id -> addAndShowHomeMapPage()
            findViewById<FrameLayout>(R.id.newsfeedLayout).id -> addAndShowNewsfeedPageContainer()
            else -> null
        }

        Logger.debug(logTag, "showFragment: $id > $fragment")

        fragment?.also {
            switchFragment(fragment = it)

            // The callback is delayed 100 ms so that the transaction committed in switchFragment
            // has a chance to run before it sees the page.
            if (isHomeSelected()) {
                postDelayed({
                    fragmentCallback?.invoke(it)
                    fragmentCallback = null
                }, 100)
            }
        }
        return fragment
    }

    /**
     * Fragments are located by the tag Dumps.tagOf gives them, so a page reused from the cache is
     * shown again instead of being added a second time.
     */
    private fun switchFragment(fragment: LayerFragment) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager

        val transaction: FragmentTransaction? = fragmentManager.beginTransaction()
        val tag = Dumps.tagOf(fragment)

        // The outgoing page is hidden rather than removed, which keeps its state, and it or its
        // top nested fragment is told it is no longer resumed.
        currentFragment?.also { current ->
            fragmentManager.findFragmentByTag(Dumps.tagOf(current))?.also {
                transaction?.hide(it)
            }

            notifyTopFragmentStateChanged(current, false)
        }

        Logger.debug(
            logTag, (
                "switchFragment ${currentFragment} --> $fragment, " +
                    "${fragmentManager.findFragmentByTag(tag)}, " +
                    "current top:${currentFragment?.let {
                        it.topFragment
                    }}, " +
                    "new top:${fragment.topFragment}"
                )
        )

        // A non-null result means this page was added by an earlier switch. Otherwise it is added
        // to contentContainer under its tag, so the next lookup finds it.
        val recyclingFragment = fragmentManager.findFragmentByTag(tag)

        recyclingFragment?.let {
            transaction?.show(it)
        } ?: run {
            transaction?.add(R.id.contentContainer, fragment, tag)
        }
        // commit only schedules the transaction, so the isAdded check below reflects state from
        // before this call. A newly added page gets no resumed notification here.
        transaction?.commit()

        recyclingFragment?.also {
            if (it is LayerFragment && it.isAdded()) {
                notifyTopFragmentStateChanged(it, true)
            }
        }

        // This must come last, because the hide step above still needs the previous page.
        currentFragment = fragment
    }

    // Passes the resumed state to the topmost visible nested fragment when there is one, otherwise to the fragment itself.
    private fun notifyTopFragmentStateChanged(fragment: LayerFragment, resumed: Boolean) {
        // Falls back to the parent's root fragment when the fragment itself reports none.
        val host = fragment.getRootFragment()
            ?: (fragment.parentFragment as? LayerFragment)?.getRootFragment()

        if (host == null || !host.isHostFragment() || host.childFragmentManager != null) {
            if (fragment.activity?.supportFragmentManager != null) {
                // When findTop returns null, the fragment itself is treated as the top.
                val top = FragmentLookup.findTop(fragment.childFragmentManager.fragments) ?: fragment
                Logger.debug(
                    logTag,
                    "notifyTopFragmentStateChanged { resumed: $resumed, fragment: $fragment, top: $top top visible:${top.isVisible} }"
                )
                // Only a visible nested top receives the state; otherwise the state goes to the
                // tab page itself.
                if (top.isVisible) {
                    top.performStateChanged(resumed)
                    return
                }
                fragment.performStateChanged(resumed)
                return
            }
        }
        Logger.debug(logTag, "notifyTopFragmentStateChanged { resumed: $resumed, fragment: $fragment, host: $host }")
        fragment.performStateChanged(resumed)
    }

    fun setMaskVisible(visible: Boolean) {
        findViewById<View>(R.id.maskView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The layout's tag records the target of a fade that is still running; true means fading in
     * and false means fading out. It is cleared once the fade finishes.
     */
    fun animateBackground(visible: Boolean) {
        // A repeated request for the fade already in progress is ignored.
        if (findViewById<FrameLayout>(R.id.backgroundLayout).tag != null &&
            findViewById<FrameLayout>(R.id.backgroundLayout).tag as Boolean == visible
        ) {
            return
        }

        // Returns early when the background is already in the requested state; fading in therefore
        // only starts from a layout that is not VISIBLE.
        if (visible && findViewById<FrameLayout>(R.id.backgroundLayout).visibility == View.VISIBLE) {
            return
        }

        if (!visible && findViewById<FrameLayout>(R.id.backgroundLayout).visibility == View.GONE) {
            return
        }

        findViewById<FrameLayout>(R.id.backgroundLayout).tag = visible

        // Alpha is set to 0 before the layout becomes visible, so a fade-in starts transparent
        // instead of flashing at full opacity.
        if (visible) {
            findViewById<FrameLayout>(R.id.backgroundLayout).alpha = 0f
            findViewById<FrameLayout>(R.id.backgroundLayout).visibility = View.VISIBLE
        }

        findViewById<FrameLayout>(R.id.backgroundLayout).animate()
            .alpha(if (visible) 1f else 0f)
            .setDuration(200)

        // The 200 ms delay matches the animation duration. Afterwards the final visibility is set
        // and the tag is cleared so later calls are no longer blocked. For example, calling with
        // false while visible fades alpha from 1 to 0, then sets the layout to GONE at 200 ms.
        postDelayed({
            findViewById<FrameLayout>(R.id.backgroundLayout).visibility =
                if (visible) View.VISIBLE else View.GONE
            findViewById<FrameLayout>(R.id.backgroundLayout).tag = null
        }, 200)
    }

    /**
     * Does nothing, and never runs the callback, while no page is current. Otherwise the callback
     * runs once the current page has popped its nested fragments.
     */
    fun runOnCurrentFragment(doOnFragmentReady: (() -> Unit)? = null) {
        currentFragment?.popNestedFragments { doOnFragmentReady?.invoke() }
    }

    /**
     * Returns the bar to its pre-initialize state: it stops observing, unregisters the receiver,
     * hides itself and drops every page.
     */
    fun reset(lifecycle: Lifecycle) {
        Logger.info(logTag, "reset: $currentFragment")

        // Removing the observer first means the later ON_DESTROY no longer reaches onDestroy, so
        // broadcastReceiver is unregistered right here instead.
        lifecycle.removeObserver(this)

        LocalBroadcast.unregister(context, broadcastReceiver)

        visibility = View.GONE

        hideNewsfeedRedPoint(findViewById(R.id.homeLayout))
        hideNewsfeedRedPoint(findViewById(R.id.newsfeedLayout))

        (context as? AppCompatActivity)?.supportFragmentManager?.let { fragmentManager ->
            fragmentManager.beginTransaction().apply {
                // This removes every fragment the activity's manager holds, not only the tab
                // pages. commitAllowingStateLoss avoids the exception commit throws after the
                // activity state has been saved.
                fragmentManager.fragments.forEach {
                    remove(it)
                }
            }.commitAllowingStateLoss()
        }

        fragmentCache.clear()
        currentFragment = null
        fragmentCallback = null
        selectedItemId = R.id.home

        findViewById<ImageView>(R.id.homeIcon).isSelected = true
        findViewById<ImageView>(R.id.newsfeedIcon).isSelected = false
    }

    /**
     * Message and event broadcasts re-query the newsfeed badge. "select_item" changes
     * selectedItemId; any other action does nothing.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.AllConversationsRead",
                "ev.NewMessageReceived",
                "ev.ConversationUpdated",
                "ev.MessageRequestReceived",
                "ev.MessageRequestUpdated" -> {
                    updateNewsFeedBadge()
                }
                "ev.EventAdded" -> {
                    updateNewsFeedBadge()
                }
                "ev.InsightBadgeCheck" -> {
                    updateNewsFeedBadge()
                }
                "select_item" -> {
                    // A missing "data" extra counts as home.
                    val id = intent.getIntExtra("data", R.id.home)
                    if (id != selectedItemId) {
                        // selectedItemId changes only after the current page has popped its nested
                        // fragments. When no page is current, runOnCurrentFragment skips the block
                        // and the id stays unchanged.
                        runOnCurrentFragment {
                            selectedItemId = id
                        }
                    }
                }
                "ev.InvalidateProfileUidOrPassword" -> {
                    updateNewsFeedBadge()
                }
            }
        }
    }

    /**
     * Adding the observer in initialize replays ON_CREATE to an already created lifecycle, so this
     * registration happens then.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        Logger.info(logTag, "@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)")
        LocalBroadcast.register(
            context,
            broadcastReceiver,
            "ev.AllConversationsRead",
            "ev.NewMessageReceived",
            "ev.ConversationUpdated",
            "ev.MessageRequestReceived",
            "ev.MessageRequestUpdated",
            "ev.EventAdded",
            "ev.ShowHomeBadge",
            "ev.InsightBadgeCheck",
            "select_item",
            "ev.ConversationUpdated",
            "ev.MessageRequestUpdated",
            "ev.InvalidateProfileUidOrPassword"
        )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Logger.info(logTag, "@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)")
        LocalBroadcast.unregister(context, broadcastReceiver)
        LocalBroadcast.unregister(context, remoteConfigReceiver)
    }

    /**
     * Re-checks the badge each time the lifecycle starts, so the badge catches up on broadcasts
     * missed while the receiver was registered but the screen was not started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        Logger.info(logTag, "@OnLifecycleEvent(Lifecycle.Event.ON_START)")
        updateNewsFeedBadge()
    }

    /**
     * Shows home before starting to observe, so currentFragment is set before any lifecycle
     * callback or broadcast can use it.
     */
    fun initialize(lifecycle: Lifecycle) {
        Logger.info(logTag, "init")
        visibility = View.VISIBLE
        showFragmentById(findViewById<FrameLayout>(R.id.homeLayout).id)

        lifecycle.addObserver(this)
    }

    fun updateNewsFeedBadge() {
        UserConfig.checkNewsFeedDotVisiable(
            context,
            callback = { showBadge ->
                post {
                    Logger.debug(logTag, "updateNewsFeedBadge showBadge $showBadge")
                    if (showBadge) showNewsfeedRedPoint(findViewById<FrameLayout>(R.id.newsfeedLayout))
                    else hideNewsfeedRedPoint(findViewById<FrameLayout>(R.id.newsfeedLayout))
                }
            }
        )
    }

    /**
     * Logs analytics for the tapped tab. A tap on an already selected tab resets that tab; any
     * other tap goes on to selectTab.
     */
    override fun onClick(v: View) {
        if (v == findViewById<FrameLayout>(R.id.homeLayout)) {
            Analytics.logEvent("HomeMap_HomeClick")
            AppsFlyerLib.getInstance()
                .logEvent(context, "HomeMap_HomeClick", null)
            MainActivity.isNeedToUpdateMapStyle = true
            fromHashTag = false
            hashTagText = ""
        } else if (v == findViewById<ImageView>(R.id.uploadLayout)) {
            Analytics.trackEvent("HomeMap", "Upload")
            Analytics.logEvent("Studio_UploadClick")
            AppsFlyerLib.getInstance()
                .logEvent(context, "Studio_UploadClick", null)
        } else if (v == findViewById<FrameLayout>(R.id.newsfeedLayout)) {
            Analytics.logEvent("NewsFeed_Click")
            AppsFlyerLib.getInstance()
                .logEvent(context, "NewsFeed_Click", null)
            MainActivity.markerHashtag?.visibility = View.GONE
            MainActivity.makeYourStory?.visibility = View.GONE
            MainActivity.markerHashtagToIconImage?.visibility = View.GONE
            MainActivity.feedback?.visibility = View.GONE
            fromHashTag = false
            hashTagText = ""
        }

        // For uploadLayout this is null, so an upload tap always goes on to selectTab.
        val vg = v as? ViewGroup

        // The first child being selected marks the tab as already active, so the tap resets the
        // tab instead of switching. On home, the tap also clears the selected hashtag and hides
        // its overlays.
        if (vg != null && vg.getChildAt(0)?.isSelected == true) {
            resetTab(v)
            if (v == findViewById<FrameLayout>(R.id.homeLayout)) {
                MainActivity.selectedTag = null
                MainActivity.markerHashtag?.apply {
                    text = ""
                    visibility = View.GONE
                }
                MainActivity.makeYourStory?.visibility = View.GONE
                MainActivity.markerHashtagToIconImage?.visibility = View.GONE
                MainActivity.feedback?.visibility = View.GONE
            }
            return
        }

        // Switching back to home while a hashtag is still selected brings its overlay views back.
        if (v == findViewById<FrameLayout>(R.id.homeLayout)) {
            if (MainActivity.selectedTag != null) {
                MainActivity.tagView?.visibility = View.VISIBLE
                MainActivity.markerHashtag?.visibility = View.VISIBLE
                MainActivity.makeYourStory?.visibility = View.VISIBLE
                MainActivity.markerHashtagToIconImage?.visibility = View.VISIBLE
                MainActivity.feedback?.visibility = View.VISIBLE
            }
        }

        // The home page, when it exists, is told about every tab click that gets this far,
        // including newsfeed and upload taps.
        val homePage = fragmentCache.get(findViewById<FrameLayout>(R.id.homeLayout).id) as? HomeMapPage
        homePage?.onBottomTabClick()

        selectTab(v)
    }

    /**
     * Public, so it can select a tab without the analytics or the reselect check done in onClick.
     */
    fun selectTab(v: View) {
        if (v == findViewById<FrameLayout>(R.id.homeLayout)) {
            playTabAnimation(v)
        } else if (v == findViewById<ImageView>(R.id.uploadLayout)) {
            // An empty account card shows the login dialog instead of launching the studio.
            if (ServiceRegistry.getInstance(context).accountManager.isEmptyAccountCard()) {
                LoginDialogs.create(context).show()
            } else {
                // The hashtag variant adds the text from hashTagText; otherwise the launch is
                // marked as coming from home.
                if (fromHashTag) {
                    Analytics.logEvent("Hashtag_UploadClick")
                    Analytics.logEvent("Hashtag_UploadTabClick")
                    LocalBroadcast.send(
                        context,
                        Intent("ev.launchStudio")
                            .putExtra("open_gallery", true)
                            .putExtra("publish_from", "hashtag")
                            .putExtra("hashtag", hashTagText)
                    )
                } else {
                    LocalBroadcast.send(
                        context,
                        Intent("ev.launchStudio")
                            .putExtra("open_gallery", true)
                            .putExtra("publish_from", "home")
                    )
                }
            }
        } else if (v == findViewById<FrameLayout>(R.id.newsfeedLayout)) {
            playTabAnimation(v)
        }

        // showFragmentById returns null for uploadLayout, so an upload tap leaves the current page
        // showing.
        showFragmentById(v.id)?.also { fragment ->
            if (fragment is TabCallbacks && fragment.isActivelyResumed()) {
                fragment.onTabVisible()
            }
        }
    }

    /**
     * Swaps the static icon for its animated copy until the single play ends, and moves the
     * selected state to this tab's icon.
     */
    private fun playTabAnimation(v: View) {
        if (v == findViewById<FrameLayout>(R.id.homeLayout)) {
            findViewById<ImageView>(R.id.homeIcon).isSelected = true
            findViewById<ImageView>(R.id.newsfeedIcon).isSelected = false

            // When the single play ends, the static icon comes back and the animated copy is
            // hidden and stopped.
            findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).setOnFinishedListener { drawable ->
                findViewById<ImageView>(R.id.homeIcon).visibility = View.VISIBLE
                findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).visibility = View.INVISIBLE
                findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).stopAnimation()
            }
            findViewById<ImageView>(R.id.homeIcon).visibility = View.INVISIBLE
            findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).visibility = View.VISIBLE
            findViewById<FrameSequenceImageView>(R.id.homeAnimIcon).startAnimation()
        } else if (v == findViewById<FrameLayout>(R.id.newsfeedLayout)) {
            findViewById<ImageView>(R.id.homeIcon).isSelected = false
            findViewById<ImageView>(R.id.newsfeedIcon).isSelected = true

            findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).setOnFinishedListener { drawable ->
                findViewById<ImageView>(R.id.newsfeedIcon).visibility = View.VISIBLE
                findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).visibility = View.INVISIBLE
                findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).stopAnimation()
            }
            findViewById<ImageView>(R.id.newsfeedIcon).visibility = View.INVISIBLE
            findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).visibility = View.VISIBLE
            findViewById<FrameSequenceImageView>(R.id.newsfeedAnimIcon).startAnimation()
        }
    }

    /**
     * Replays the tab's animation, pops the current page's nested fragments, then calls onTabReset
     * on the page if it implements TabCallbacks.
     */
    private fun resetTab(v: View) {
        playTabAnimation(v)
        runOnCurrentFragment {
            when (v.id) {
                R.id.homeLayout,
                R.id.newsfeedLayout -> {
                    if (currentFragment is TabCallbacks) {
                        (currentFragment as? TabCallbacks)?.onTabReset()
                    }
                }
            }
        }
    }

    /**
     * Pops the current page's nested fragments without waiting for them, then hands the page to
     * callback. When home is already selected, the callback runs right away; otherwise it is
     * posted.
     */
    fun runWhenFragmentReady(
        callback: ((LayerFragment) -> Unit)? = null
    ) {
        runOnCurrentFragment()

        if (selectedItemId == R.id.home) {
            if (currentFragment != null && callback != null) {
                // The callback is skipped when no page is current or no callback is given.
                callback(currentFragment!!)
            }
        } else {
            // Any pending fragmentCallback is dropped and the selection goes back to home. The
            // switch of selectedItemId happens here, not through the "select_item" path.
            fragmentCallback = null
            selectedItemId = R.id.home

            // Posting defers the callback to a later message, and it runs only if a page is still
            // current by then.
            post {
                currentFragment?.let {
                    callback?.invoke(it)
                }
            }
        }
    }

    /**
     * True unless a "select_item" broadcast changed the id; tab clicks leave it untouched.
     */
    fun isHomeSelected(): Boolean = selectedItemId == R.id.home
}
