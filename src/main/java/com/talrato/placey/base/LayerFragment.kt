/*
 * Base class for app pages that are stacked as layers. Starting a page adds it to a content frame,
 * with a named back-stack entry, in either the root host fragment's child manager or the
 * activity's manager. Back presses walk down nested child back stacks before they finish a page. A
 * visible/invisible state is kept from onViewCreated, hidden changes, the user-visible hint and
 * page switches, and it drives the toolbar, the bottom navigation, screen tracking and post
 * trackers. Results reach the starter through the recorded callback fragment. The main-thread
 * handler helpers do nothing while the page is not added, and suggested-user posts are inserted
 * into post lists.
 */
package com.talrato.placey.base

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import butterknife.ButterKnife
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.base.EntranceLock
import com.talrato.placey.AppBottomNavigationView
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.base.ActivityHelper.FragmentSupport
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.ui.chat.ChatRoomView
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.ui.newsfeed.NewNewsFeedPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.post.PostTrackers
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.publish.BasePublishPage
import com.talrato.placey.ui.search.MapSearchPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.FragmentTracker
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.util.ViewAnimations
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.MaterialMenuDrawable
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.ProfileApi
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedList

/**
 * layoutId 0 means the view is inflated from layoutResId instead. isBottomNavigationShown is
 * combined with the starting page's flag in doSwitchFragment, so a page started from a page that
 * hides the navigation also hides it.
 */
abstract class LayerFragment(private val layoutId: Int = 0, var isBottomNavigationShown: Boolean = true) : Fragment(), FragmentSupport, FeedHost {

    /**
     * Per-start options: the enter and exit animations used by the fragment transaction, and
     * whether the toolbar is hidden while the page is on top.
     */
    class FragmentConfig {
        var hideToolbar: Boolean = false
            private set
        /**
         * These are plain vars, so changing them on FragmentConfig.default changes the animations
         * of every start that uses the default.
         */
        var enterAnim = android.R.anim.fade_in
        var exitAnim = android.R.anim.fade_out

        /**
         * Mutates this instance and returns it for chaining. Calling it on the shared default
         * instance changes the default for all later starts.
         */
        fun withHideToolbar(hideToolbar: Boolean): FragmentConfig {
            this.hideToolbar = hideToolbar
            return this
        }

        override fun toString(): String {
            return "FragmentConfig { hideToolbar: $hideToolbar, enter_anim: $enterAnim, exit_anim: $exitAnim }"
        }

        companion object {
            /**
             * One shared instance used by startFragment, startFragmentForResult and
             * startFragmentForCallback when no config is given.
             */
            val default = FragmentConfig()
        }
    }

    /**
     * Page that onPostClicked builds and startPostPage opens. The close methods animate against it
     * and do nothing while it is null.
     */
    private var postPage: PostListPage<String>? = null
    /**
     * Set in onCreateView. Methods that read it (findViewOnRoot, onPause, onFragmentInvisible,
     * onDestroyView) throw before the view exists; hasRootView checks for it.
     */
    lateinit var rootView: ViewGroup
    var dialog: Dialog? = null
        private set

    private var viewCallback: ViewListener? = null
    private var screenName: String? = null
    /**
     * Result recorded by setResult for the page that started this one. It stays null unless a
     * callback fragment was set.
     */
    internal var fragmentResult: FragmentResult? = null
    private var isFragmentResumed = false
    /**
     * While true, onDestroyView and onHiddenChanged skip their state changes.
     */
    internal var isPopping = false

    /**
     * Together with viewPrepared and the user-visible hint, this gates checkLoadPage. Subclasses
     * must set it through setLoadCompleted(true), or onLoadData runs again on each later visible
     * hint.
     */
    private var loadCompleted: Boolean = false
    private var viewPrepared: Boolean = false

    /**
     * Last seen orientation. onConfigurationChanged compares against it so that onLayoutRotated
     * fires only on a real change.
     */
    private var oldOrientation: Int = 0

    /**
     * A host page owns the content frame that started pages go into, ignores back presses itself
     * and shows no toolbar navigation arrow.
     */
    private var isHostFragment: Boolean = false

    /**
     * The top-level page of this layer chain. onAttach sets it to the page itself when there is no
     * parent, and doSwitchFragment copies it into each started page.
     */
    private var rootFragment: LayerFragment? = null

    /**
     * The page that started this one, set through setCallback together with requestCode. setResult
     * records a result only when it is set.
     */
    private var callbackFragment: LayerFragment? = null
    private var requestCode: Int = 0
    private var fragmentConfig: FragmentConfig? = null
    /**
     * Created lazily on the main looper by the post and query helpers, so every posted runnable
     * runs on the main thread.
     */
    private var handler: Handler? = null

    private var resultListener: ResultListener? = null
    /**
     * Index at which the suggested-users post goes into a post list. onPostClicked and
     * queryInstreamSuggest both shift it by adding offsets.
     */
    @Volatile
    private var suggestPosition = 0

    /**
     * Actions deferred by runWhenResumed until the next onResume. They run in FIFO order and are
     * discarded in onDestroy.
     */
    private val pendingActions = LinkedList<() -> Unit>()
    /**
     * When true, the root view is released through DisplayUtils on pause and when the page becomes
     * invisible. disableReleaseOnInvisible turns this off.
     */
    private var releaseOnInvisible = true
    /**
     * Once disableStateChanges clears this, performStateChanged ignores every call, so visible and
     * invisible callbacks stop for this page.
     */
    private var stateChangesEnabled = true
    // when true, the root view consumes touches while the fragment is shown
    private var touchable = true
    /**
     * Makes onReturnedToLayer skip the first onResume, so it runs only when the page resumes again
     * later.
     */
    private var skipFirstResume = true

    /**
     * Weak references, so a receiver collected elsewhere is skipped when onDestroy unregisters the
     * rest.
     */
    private val receivers = ArrayList<WeakReference<BroadcastReceiver>>()
    private var suggestUsers: List<UserPosts> = ArrayList()

    /**
     * Request codes already queried by addRequestCode. The list is cleared each time the page
     * becomes visible, so the same code can be queried again after that.
     */
    private val pendingRequestCodes: ArrayList<Int> = ArrayList()

    /**
     * Keyed by view id. onDestroyView clears it so that views from an old hierarchy are never
     * returned.
     */
    private val viewCache = HashMap<Int, View>()

    /**
     * One-shot listener that startFragmentForCallback stores and deliverResult calls and then
     * drops.
     */
    interface ResultListener {
        fun onResult(requestCode: Int, resultCode: Int, data: Bundle?)
    }

    interface ViewListener {
        fun onFragmentCreated(fragment: LayerFragment, bundle: Bundle?)
        fun onFragmentDestroyed(fragment: LayerFragment)
    }

    /**
     * A result code plus an optional bundle. toString dumps the bundle for logging.
     */
    class FragmentResult(val code: Int, val data: Bundle?) {
        override fun toString(): String {
            return "FragmentResult { code: $code, data: ${Dumps.dumpBundle(data)} }"
        }
    }

    /**
     * Records the caller and request code on the page being started. startFragment passes 0, and
     * startFragmentForResult passes the caller's code.
     */
    private fun setCallback(fragment: LayerFragment, requestCode: Int) {
        Logger.debug(TAG, "setCallbackFragment [" + this + "] " + fragment + ", request_code: " + requestCode)
        callbackFragment = fragment
        this.requestCode = requestCode
    }

    /**
     * True when this page is the top layer page or is the parent of it. Only such pages react to
     * resume tracking and hidden changes.
     */
    private val isTopOrParentFragment: Boolean
        get() = this == topFragment || topFragment == parentFragment

    /**
     * Layout used when the constructor's layoutId is 0. The base returns 0, so such a subclass
     * must override it.
     */
    open val layoutResId: Int
        get() = 0

    /**
     * onLoadData runs only when all three hold: visible to the user, view created and load not
     * completed. It is called from onViewCreated and setUserVisibleHint, so whichever comes last
     * triggers the load.
     */
    private fun checkLoadPage() {
        Logger.debug(TAG, "checkLoadPage [" + this + "] { visible: " + userVisibleHint + ", load_completed: " + loadCompleted + ", view_prepared: " + viewPrepared + " }")
        if (userVisibleHint && !loadCompleted && viewPrepared) {
            onLoadData()
        }
    }

    /**
     * Runs the action now when the page is resumed and added, on the main thread directly or via a
     * post from other threads. Otherwise it is queued in pendingActions for the next onResume.
     * Synchronized so that queueing and draining do not interleave across threads.
     */
    internal fun runWhenResumed(action: () -> Unit) {
        synchronized(this) {
            if (isResumed && isAdded) if (DisplayUtils.isMainThread()) action() else runWhenAdded(action)
            else pendingActions.offer(action)
        }
    }

    /**
     * Runs on the host page, the one that owns the content frame or whose manager is used. It adds
     * the new page on top of the existing ones instead of replacing them, so earlier pages stay
     * alive below it.
     */
    private fun doSwitchFragment(fragment: LayerFragment, config: FragmentConfig) {
        Logger.debug(TAG, ">> switchFragment [" + this + "] " + fragment + ", parent: " + parentFragment + ", isBottomNavigationShown: " + isBottomNavigationShown + ", isHostFragment: " + isHostFragment)

        // A host page lazily creates its content frame as a full-size child of rootView.
        if (isHostFragment) {
            val frame = findViewOnRoot<View>(R.id.contentFrame)
            if (frame == null) {
                Logger.info(TAG, ">> switchFragment [" + this + "] " + fragment + ": create new R.id.contentFrame")

                val frameLayout = FrameLayout(requireContext())
                frameLayout.id = R.id.contentFrame
                frameLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                rootView.addView(frameLayout)
            } else {
                val index = rootView.indexOfChild(frame)
                // Moves an existing frame to the last child slot, so that pages added to it draw
                // above the host's own views.
                if (index != rootView.childCount - 1) {
                    Logger.info(TAG, ">> switchFragment [" + this + "] " + fragment + ": adjust the position of R.id.contentFrame")

                    rootView.removeView(frame)
                    rootView.addView(frame)
                }
            }
        }
        // The started page shares this chain's root, so its hostFragmentManager resolves to the
        // same manager.
        fragment.rootFragment = rootFragment
        // Example: a page created with true, started from a page with false, ends up false.
        fragment.isBottomNavigationShown = fragment.isBottomNavigationShown && isBottomNavigationShown
        Logger.debug(TAG, ">> switchFragment ---> fragment.isBottomNavigationShown = ${fragment.isBottomNavigationShown}")
        hostFragmentManager.beginTransaction().apply {
            setCustomAnimations(config.enterAnim, config.exitAnim)
            // The back-stack name equals the fragment tag. onPerformBackPressed finds the top page
            // by this name, and popBackTo matches against it.
            add(R.id.contentFrame, fragment, Dumps.tagOf(fragment))
            addToBackStack(Dumps.tagOf(fragment))
            commit()
        }

        // Hides the toolbar right away when the config asks for it. onInvalidateToolbar repeats
        // this each time the page becomes visible.
        if (config.hideToolbar) toolbar?.let {
            it.hide()
            it.clearActions()
        }
        // The throttle lives in the companion, so this 300 ms window spans all fragments. The next
        // startFragmentWithConfig checks that it is not locked.
        if (navigationThrottle.tryLock()) navigationThrottle.unlock(300L)
    }

    /**
     * Polls until empty, so actions that were queued while draining also run in this pass.
     */
    private fun drainPendingActions() {
        while (! pendingActions.isEmpty()) pendingActions.poll()()
    }

    /**
     * Hands the PopNestedFragments runnable to runWhenAdded, so it is dropped while the page is
     * not added.
     */
    private fun popNestedFragments(fragment: Fragment, action: () -> Unit) {
        runWhenAdded(PopNestedFragments(this, fragment, action))
    }

    private val safeContext: Context?
        get() = context

    /**
     * Number of child back-stack entries, or -1 when the page is not added. onCreateOptionsMenu
     * clears the menu only for an exact 0.
     */
    private val childFragmentCount: Int
        get() {
            if (isAdded) return childFragmentManager.backStackEntryCount
            return -1
        }

    /**
     * Has no effect before any post has created the handler.
     */
    fun removeCallbacks(r: Runnable) {
        handler?.removeCallbacks(r)
    }

    protected val isFragmentResumeCompleted: Boolean
        get() = isFragmentResumed

    fun removeCallbacksAndMessages(token: Any?) {
        handler?.removeCallbacksAndMessages(token)
    }

    /** The page's floating layer (a chat room hides it while expanded); none unless a page has one. */
    open fun getFloatingLayout(): View? = null

    fun restoreFloatingLayout() {
        getFloatingLayout()?.visibility = View.VISIBLE
    }

    fun getRootFragment(): LayerFragment? {
        return rootFragment
    }

    /**
     * Off the main thread the runnable is posted, and unlike runWhenAdded it is not rechecked
     * against isAdded when it runs.
     */
    fun runOnMainThread(r: Runnable) {
        if (! isAdded) return
        if (DisplayUtils.isMainThread()) r.run() else postToHandler(r)
    }

    /**
     * Nothing runs when the page is not added at call time.
     */
    fun runWhenAdded(action: () -> Unit) {
        if (! isAdded) return
        if (DisplayUtils.isMainThread()) action() else postAction { if (isAdded) action() }  // the page may go before the post runs
    }

    fun getScreenName(): String? {
        return screenName
    }

    /**
     * Delivers the intent through LocalBroadcast instead of starting an activity, and only while
     * the page is added.
     */
    fun startActivitySafely(intent: Intent) {
        if (isAdded) LocalBroadcast.send(context, intent)
    }

    open fun getSuggestPosition(): Int {
        return suggestPosition
    }

    // Builds the placeholder post that shows the suggested users
    open fun createSuggestPost(): Post {
        // The user list is copied, so later setSuggestUsers calls do not change an already built
        // post.
        return Post().apply {
            isSuggestUserPost = true
            suggestUsers = this@LayerFragment.getSuggestUsers().toMutableList()
        }
    }

    open fun setPostPage(p: PostListPage<String>?) {
        postPage = p
    }

    /**
     * Non-null only when the host activity is a LayerFragmentActivity.
     */
    val toolbar: AppToolbar?
        get() {
            val fragmentActivity = activity
            if (fragmentActivity is LayerFragmentActivity) return fragmentActivity.getToolbarHelper()
            return null
        }

    /**
     * Allowed once per instance. A second call throws IllegalStateException, which
     * startFragmentWithConfig catches and logs, so that start then does not happen.
     */
    fun setFragmentConfig(config: FragmentConfig) {
        check(fragmentConfig == null) { "FragmentConfig already active" }

        fragmentConfig = config
    }

    /**
     * Prepares, but does not open, a PostListPage over a copy of postList. The caller opens it
     * later with startPostPage. In debug mode, clicking a post other than MainActivity.currentPost
     * shows the debug overlay and returns without preparing anything.
     */
    override fun onPostClicked(post: Post, postList: MutableList<Post>, position: Int, viewSource: String, args: Bundle, flagComment: Boolean?, flagGeoInfo: Boolean?, forceRefresh: Boolean?) {
        val context = context
        if (context != null) {
            VideoCacheUtils.cachePost(context, post, TAG)
            // shouldSkipPost is true when debug is off or the post is already current, and that
            // case falls through to the normal path.
            if (! shouldSkipPost(post, AppConfig.getInstance(context))) {
                val inCampaign = post.campaign.inCampaign()
                val location = if (inCampaign) post.geo.name else ""
                val name = if (! inCampaign) post.owner.uid else location
                val debug_layout = MainActivity.debugLayout
                if (debug_layout != null) debug_layout.visibility = View.VISIBLE
                val debug_text = MainActivity.debugText
                if (debug_text != null) {
                    debug_text.text = "post:$name\npool:${post.pool}\ninterest_scores:${post.interest_scores}"
                    debug_text.visibility = View.VISIBLE
                }
                MainActivity.showDebugPost(post)
                return
            }
        }
        // Suggestion state is taken from MainActivity when that is the host, and overwrites this
        // page's own values.
        if (activity is MainActivity) {
            setSuggestUsers((activity as MainActivity).suggestUsers)
            setSuggestPosition((activity as MainActivity).suggestPosition)
            Logger.debug(TAG, "testpost suggestPosition:${getSuggestPosition()}")
        }

        // The offset is applied twice: the position is added to suggestPosition, and the bound
        // check adds it again. Example: suggestPosition 3 and position 2 give 5, the check is 7 <
        // size, so with 10 posts the suggestion goes in at index 5. A stored position of 0 skips
        // insertion.
        if (getSuggestPosition() > 0) {
            val suggestPost = createSuggestPost()
            setSuggestPosition(getSuggestPosition() + position)
            if (getSuggestPosition() + position < postList.size) postList.add(getSuggestPosition(), suggestPost)
        }

        args.putInt("position", position)
        if (flagComment == true) args.putBoolean("show_comment", true)
        if (flagGeoInfo == true) args.putBoolean("show_geoinfo", true)
        // A fresh page each click. Marking the query complete on forceRefresh happens before the
        // posts are set.
        setPostPage(PostListPage())
        getPostPage()!!.viewSource = viewSource
        args.putString("view_source", viewSource)
        if (forceRefresh == true) getPostPage()!!.setQueryComplete()
        getPostPage()!!.posts = ArrayList(postList)
    }

    /**
     * Subclasses may override it to change when the debug overlay is shown instead of the post.
     */
    open fun shouldSkipPost(post: Post, appConfig: AppConfig): Boolean {
        return ! appConfig.isDebugEnabled || MainActivity.currentPost == post
    }

    // ---------------------------------------------
    // Public Access
    // ---------------------------------------------
    val topFragment: LayerFragment?
        get() {
            // Prefers the LayerFragmentActivity's own lookup, then FragmentLookup on the
            // activity's manager. It is null when detached.
            val layerFragmentActivity = activity as? LayerFragmentActivity
            return layerFragmentActivity?.findLayerFragment() ?: activity?.let { FragmentLookup.findTopLayerFragment(it.supportFragmentManager) }
        }

    fun setFragmentResumed(resumed: Boolean) {
        isFragmentResumed = resumed
    }

    /**
     * Returns false while not added. It matches messages by what and obj, so posts from
     * postDelayedWithToken (what 0) can be found with their token.
     */
    fun hasPendingMessage(what: Int, obj: Any?): Boolean {
        if (! isAdded) return false
        if (handler == null) handler = Handler(Looper.getMainLooper())
        return handler!!.hasMessages(what, obj)
    }

    fun isHostFragment(): Boolean {
        return isHostFragment
    }

    open fun setSuggestUsers(suggest_users: List<UserPosts>) {
        suggestUsers = suggest_users
    }

    fun hideBottomNavigationView() {
        hideBottomNavigationView(false)
    }

    /**
     * Unlike showBottomNavigationView, this ignores isBottomNavigationShown and always hides.
     */
    fun hideBottomNavigationView(animated: Boolean) {
        Logger.debug(TAG, "hideBottomNavigationView [" + this + "] animated: " + animated)
        val navigationView = bottomNavigationView
        if (navigationView != null) if (animated) {
            AnimationUtils2.animateHide(navigationView, null, HideAfterAnimation(navigationView))
        } else {
            navigationView.visibility = View.GONE
        }
    }

    fun setLoadCompleted(completed: Boolean) {
        loadCompleted = completed
    }

    fun setViewCallback(callback: ViewListener?) {
        viewCallback = callback
    }

    /**
     * First applies this page's own flag, then forces GONE when this page or the top page is a
     * publish page, or when a chat room exists and is not idle. Example: a flag of true with a
     * busy chat room still ends with GONE.
     */
    open fun invalidateBottomNavigation() {
        Logger.debug(TAG, "invalidateBottomNavigation [" + this + "] " + isBottomNavigationShown)
        if (isAdded) {
            bottomNavigationView?.visibility = if (isBottomNavigationShown) View.VISIBLE else View.GONE
        }
        if (this !is BasePublishPage && topFragment !is BasePublishPage) {
            if (ChatRoomView.instance == null) return
            if (ChatRoomView.instance!!.isIdle()) return
        }
        bottomNavigationView?.visibility = View.GONE
    }

    fun refreshOptionsMenu() {
        activity?.invalidateOptionsMenu()
    }

    fun setResult(resultCode: Int) {
        setResult(resultCode, null)
    }

    /**
     * Has no effect unless a callback fragment was set, so pages started without startFragment or
     * startFragmentForResult never record a result.
     */
    fun setResult(resultCode: Int, data: Bundle?) {
        if (callbackFragment != null) fragmentResult = FragmentResult(resultCode, data)
    }

    open fun invalidateToolbar() {
        if (isAdded) {
            val helper = toolbar
            if (helper != null) onInvalidateToolbar(helper)
        }
    }

    /**
     * Both this class's own resumed state and the framework's resumed state must hold.
     */
    fun isActivelyResumed(): Boolean {
        return isFragmentResumed && isResumed
    }

    fun setScreenName(screenName: String?) {
        Logger.debug(TAG, " - setScreenName [" + this + "] " + screenName)

        this.screenName = screenName
    }

    open fun getPostPage(): PostListPage<String>? {
        return postPage
    }

    /**
     * Setter overload of the host flag. It should be set before the page starts others, because
     * doSwitchFragment, hostFragmentManager and onInvalidateToolbar read it.
     */
    fun isHostFragment(flag: Boolean) {
        isHostFragment = flag
    }

    open fun setSuggestPosition(suggest_position: Int) {
        suggestPosition = suggest_position
    }

    fun hasRootView(): Boolean {
        return this::rootView.isInitialized
    }

    fun setTouchable(flag: Boolean) {
        touchable = flag
    }

    open fun getSuggestUsers(): List<UserPosts> {
        return suggestUsers
    }

    fun isTabletLayout(): Boolean {
        return DisplayUtils.isTablet()
    }

    fun showBottomNavigationView() {
        showBottomNavigationView(false)
    }

    /**
     * Does nothing when this page has isBottomNavigationShown false.
     */
    fun showBottomNavigationView(animated: Boolean) {
        Logger.debug(TAG, "showBottomNavigationView [" + this + "] animated: " + animated + " isBottomNavigationShown: " + isBottomNavigationShown)
        if (isBottomNavigationShown) {
            val navigationView = bottomNavigationView
            if (navigationView != null) {
                if (animated) {
                    AnimationUtils2.animateShow(navigationView, ShowAfterAnimation(navigationView), null)
                } else {
                    navigationView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Non-host pages finish themselves and report the press as handled. A host returns false,
     * which leaves the press to its caller.
     */
    open fun onBackPressed(): Boolean {
        Logger.debug(TAG, "onBackPressed [" + this + "] " + isHostFragment)
        if (! isHostFragment) {
            finish()
            return true
        }
        return false
    }

    /**
     * Ignores null and the dialog already held. It dismisses the previous one before it swaps in
     * the new one, and shows it on the main thread. onPause dismisses it and clears the field.
     */
    fun showDialog(newDialog: Dialog?) {
        if (newDialog != null && dialog != newDialog) {
            dialog?.dismiss()
            dialog = newDialog
            runOnMainThread(Runnable {
                val activity = activity
                if (activity != null) {
                    // Showing a dialog on a finishing or destroyed activity is skipped. Any
                    // exception thrown by show is printed instead of being propagated.
                    if (activity.isFinishing || activity.isDestroyed) return@Runnable
                    try {
                        dialog?.show()
                    } catch (e: Exception) { e.printStackTrace() }
                }
            })
        }
    }

    open fun onCreateFragment() {
        Logger.debug(TAG, "onCreateFragment [" + this + "]")
    }

    fun showPopup(builder: DialogBuilder?) {
        if (builder != null) runOnMainThread(Runnable { builder.show() })
    }

    fun showMessageDialog(confirmDialog: ConfirmDialog?) {
        if (confirmDialog != null) runOnMainThread(Runnable { confirmDialog.show() })
    }

    /**
     * The close variants animate this page's PostListPage back into the given container and do
     * nothing when no post page is set.
     */
    open fun closeWithTarget(container: LayerFragment, width: Int, height: Int) {
        Logger.debug(TAG, "close { container: $container, callback: $callbackFragment, target: ${width}x$height }")
        closeAnimated(container, width, height, null)
    }

    open fun onDestroyFragment(view: View) {
        Logger.debug(TAG, " - onDestroyFragment [$this]")
    }

    fun startFragment(fragment_new: LayerFragment) {
        startFragment(fragment_new, null)
    }

    open fun closeWithAnimation(container: LayerFragment, width: Int, height: Int, viewX: Int, viewY: Int, listener: Callback?) {
        Logger.debug(TAG, "close { container: $container, callback: $callbackFragment, target: ${width}x$height:$viewX:$viewY }")
        getPostPage()?.let { ViewAnimations.closeVideoPage(container, it, viewX, viewY, width, height, listener) }
    }

    open fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        Logger.debug(TAG, " - onFragmentCreated [$this]")
    }

    /**
     * Request code 0 with the shared default config.
     */
    fun startFragment(fragment_new: LayerFragment, options: Bundle?) {
        fragment_new.setCallback(this, 0)
        startFragmentWithConfig(fragment_new, options, FragmentConfig.default)
    }

    open fun closeAnimated(container: LayerFragment, width: Int, height: Int, listener: Callback?) {
        Logger.debug(TAG, "close { container: $container, callback: $callbackFragment, target: ${width}x$height }")
        getPostPage()?.let { ViewAnimations.closeVideoPage(container, it, width, height, 0, 0, listener) }
    }

    /**
     * Called by performStateChanged(false), including repeated calls while the page is already
     * invisible.
     */
    open fun onFragmentInvisible() {
        if (releaseOnInvisible) DisplayUtils.releaseView(rootView)
        Logger.verbose(TAG, "onFragmentInvisible [" + this + "] " + releaseOnInvisible)
    }

    /**
     * Does nothing while the shared navigation throttle is locked, which is within 300 ms of the
     * last switch. The options replace the new page's arguments only when they are non-null.
     */
    open fun startFragmentWithConfig(fragment_new: LayerFragment, options: Bundle?, config: FragmentConfig) {
        Logger.debug(TAG, "startFragment [" + this + "] " + Dumps.tagOf(fragment_new) + " > root:" + rootFragment + " parent: " + parentFragment + ", top: " + Dumps.tagOf(topFragment) + ", options: " + options + ", config: " + config)

        if (! navigationThrottle.isLock()) {
            if (options != null) fragment_new.arguments = options
            // A page in a chain (rootFragment set) hosts the switch itself. Otherwise the parent
            // LayerFragment does, and with neither the start is silently skipped.
            val host: LayerFragment?
            if (rootFragment != null) {
                host = this
            } else host = parentFragment as? LayerFragment
            // Deferred until the host is resumed. The host is marked invisible before the new page
            // is configured and added.
            host?.runWhenResumed {
                try {
                    host.performStateChanged(false)
                    fragment_new.setFragmentConfig(config)
                    fragment_new.onCreateFragment()

                    host.doSwitchFragment(fragment_new, config)
                } catch (e: IllegalStateException) { Logger.debug(TAG, e.toString()) }
                Logger.debug(TAG, "  - addBackStack { fragment: $fragment_new, callback: ${fragment_new.getCallbackFragment()} }")
            }
        }
    }

    open fun closeWithRect(container: LayerFragment, rect: Rect) {
        Logger.debug(TAG, "close { container: $container, callback: $callbackFragment, target: $rect }")
        closeWithRectAnimated(container, rect, null)
    }

    open fun closeWithRectAnimated(container: LayerFragment, rect: Rect, listener: Callback?) {
        Logger.debug(TAG, "close { container: $container, callback: $callbackFragment, target: $rect }")
        getPostPage()?.let { ViewAnimations.closeVideoPage(container, it, rect.left, rect.top, rect.width(), rect.height(), listener) }
    }

    /**
     * The listener is called at most once and is cleared even when it is null.
     */
    open fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        resultListener?.onResult(requestCode, resultCode, data)
        resultListener = null
    }

    open fun closeWithView(container: LayerFragment, view: View?) {
        Logger.debug(TAG, "close { container: $container, callback: $callbackFragment, target: $view }")
        closeWithViewAnimated(container, view, null)
    }

    /**
     * Java callers get an overload without config that uses FragmentConfig.default.
     */
    @JvmOverloads
    fun startFragmentForResult(fragment: LayerFragment, request_code: Int, options: Bundle?, config: FragmentConfig = FragmentConfig.default) {
        Logger.debug(TAG, "startFragmentForResult [" + this + "] { new_instance: " + fragment + ", request_code: " + request_code + ", data: " + Dumps.dumpBundle(options) + " }")

        fragment.setCallback(this, request_code)
        startFragmentWithConfig(fragment, options, config)
    }

    /**
     * For PostCubePresenter pages the view must be non-null, because it is asserted with !!. Other
     * pages close from the center of the post page.
     */
    open fun closeWithViewAnimated(container: LayerFragment, view: View?, listener: Callback?) {
        Logger.debug(TAG, "close { container: $container, callback: $callbackFragment, target: $view }")
        if (this is PostCubePresenter<*, *>) ViewAnimations.closeVideoPageFromView(container, this, view!!, listener)
        else getPostPage()?.let { ViewAnimations.closeVideoPageFromCenter(container, it, listener) }
    }

    /**
     * Order matters: screen tracking is unlocked first, then the toolbar and bottom navigation are
     * rebuilt for this page, then analytics and trackers are updated.
     */
    open fun onFragmentVisible() {
        Logger.verbose(TAG, "onFragmentVisible this -> $this" + ", getTopFragment -> $topFragment")
        FragmentTracker.apply {
            track(this@LayerFragment)
            setLocked(false)
        }
        invalidateToolbar()
        invalidateBottomNavigation()
        setHasOptionsMenu(true)

        // Clearing this lets addRequestCode query the same codes again on this visit.
        getPendingRequestCodes().clear()
        Analytics.trackScreen(screenName = screenName)
        // The map page turns both trackers off, the listed list pages turn off only the list
        // tracker, and post pages turn the post tracker on. Other pages leave both as they are.
        if (this is HomeMapPage) {
            PostTrackers.listTracker().setEnabled(false)
            PostTrackers.postTracker().setEnabled(false)
        } else if (this is NewNewsFeedPage || this is ProfilePageNew || this is MapSearchPage || this is HashtagPage) {
            PostTrackers.listTracker().setEnabled(false)
        } else if (this is PostPage<*> || this is PostCubePresenter<*, *>)
            PostTrackers.postTracker().setEnabled(true)
    }

    /**
     * The listener is stored on this caller page, where deliverResult later consumes it once.
     */
    fun startFragmentForCallback(fragment: LayerFragment, request_code: Int, options: Bundle?, callback: ResultListener) {
        resultListener = callback
        startFragmentForResult(fragment, request_code, options, FragmentConfig.default)
    }

    /**
     * Only when added. The visible callback fires only if the page was not already marked visible.
     */
    open fun onFragmentWillVisible() {
        Logger.info(TAG, " - onFragmentWillVisible [$this]")
        if (isAdded) performStateChanged(true)
    }

    fun disableReleaseOnInvisible() {
        releaseOnInvisible = false
    }

    /**
     * Resets the shared toolbar to a plain state before subclasses add to it. With no
     * FragmentConfig, the toolbar's shown or hidden state is left as it was.
     */
    open fun onInvalidateToolbar(toolbar: AppToolbar) {
        Logger.debug(TAG, "onInvalidateToolbar [" + this + "] " + fragmentConfig)

        toolbar.setNavigationIcon(MaterialMenuDrawable.IconState.ARROW)
        toolbar.setNavigationEnabled(! isHostFragment)
        toolbar.setNavigationClickListener(View.OnClickListener { onBackPressed() })
        toolbar.clearMenu()
        toolbar.setTitleVisible(false)
        toolbar.setSubtitleVisible(false)
        toolbar.setLogoVisible(false)
        toolbar.resetArrow()
        toolbar.setTitleClickListener(null)
        toolbar.setRightClickListener(null)
        fragmentConfig?.let {
            if (it.hideToolbar) {
                toolbar.hide()
                toolbar.clearActions()
            } else {
                toolbar.show()
                toolbar.showActions()
            }
        }
    }

    /**
     * Irreversible for this instance: no setter turns state changes back on.
     */
    fun disableStateChanges() {
        stateChangesEnabled = false
    }

    open fun onLayoutRotated(toPortrait: Boolean) {
        Logger.debug(TAG, "onLayoutRotated [" + this + "] " + if (toPortrait) "PORTRAIT" else "LANDSCAPE")
    }

    /**
     * Removes this page from the LayerFragmentActivity's context-menu close callbacks.
     * registerWithActivity adds it back.
     */
    fun attachToActivity() {
        (activity as? LayerFragmentActivity)?.unregisterContextMenuCloseCallback(this)
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        LocalBroadcast.unregister(context, receiver)
    }

    /**
     * Throws before onCreateView has set rootView.
     */
    fun <T : View> findViewOnRoot(id: Int): T? {
        return rootView.findViewById(id)
    }

    /** findViewById on the page's view, remembered by id until the view is destroyed. */
    open fun findViewCached(id: Int): View? {
        // Only found views are cached, so a missing id is looked up again on each call.
        viewCache[id]?.let { return it }
        return view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    /**
     * Builds a non-cancelable dialog whose only button is OK. The positive listener gets the
     * inflated content view and the callback.
     */
    fun createWelcomeDialog(context: Context, callback: Consumer<Void>): ConfirmDialog {
        val contentView = LayoutInflater.from(context).inflate(R.layout.welcome_dialog, null)
        val builder = ConfirmDialog.ConfirmDialogBuilder(context)
        builder.setTitle(R.string.welcome_to_talrato)
        builder.setContentView(contentView)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok)
        builder.setPositiveListener(AgreeTermsListener(contentView, callback))
        return ConfirmDialog(builder)
    }

    /**
     * Uses fade animations. Subclasses may override it for a different exit.
     */
    open fun finish() {
        finishWithAnimation(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Registers the view for a context menu each time before opening it. requireActivity throws
     * when detached.
     */
    fun openContextMenu2(v: View) {
        registerForContextMenu(v)
        requireActivity().openContextMenu(v)
    }

    /**
     * Deferred until resumed, so finishing a paused page waits for the next onResume.
     */
    open fun finishWithAnimation(enter_resId: Int, exit_resId: Int) {
        Logger.info(TAG, " - finish [$this]")
        runWhenResumed(FinishBackStack(this, enter_resId, exit_resId))
    }

    /**
     * Opens the page prepared by onPostClicked with PostListPage.REQUEST_CODE. It does nothing
     * when no page was prepared.
     */
    open fun startPostPage(options: Bundle) {
        val page = getPostPage()
        if (page != null) {
            startFragmentForResult(page, PostListPage.REQUEST_CODE, options)
            Analytics.logEvent("Post_MainPerTime")
        }
    }

    fun finishFragment(resultCode: Int) {
        finishFragment(resultCode, null)
    }

    /**
     * Depth first: the top child page on this page's own back stack gets the press first. A child
     * that does not handle it is popped, a non-LayerFragment child is always popped, and only with
     * no child entries does this page's onBackPressed decide.
     */
    fun onPerformBackPressed(): Boolean {
        if (! isAdded) return false

        val manager = childFragmentManager
        val count = manager.backStackEntryCount

        val tagPosts = DisplayUtils.getBackStackTags(manager)
        Logger.info(TAG, "----- onPerformBackPressed @ $this -----")
        Logger.debug(TAG, "onPerformBackPressed { backstack_count: $count, tagPosts: $tagPosts, fragments: ${manager.fragments.map { Dumps.tagOf(it) }} }")

        var onBackPressed = false
        if (count > 0) {
            // The entry name is the tag set in doSwitchFragment, so the tag lookup finds the page
            // for that entry.
            val topEntry = manager.getBackStackEntryAt(count - 1)
            val topName = topEntry.name
            val topFragment = manager.findFragmentByTag(topName)

            Logger.debug(TAG, "onPerformBackPressed [ $topFragment ] top_fragment@ $topName: $topFragment")
            if (topFragment is LayerFragment) {
                val handled = topFragment.onPerformBackPressed().also {
                    Logger.debug(TAG, "onPerformBackPressed [ $topFragment ] $it")
                }

                // An unhandled press still counts as handled here, because popping the child
                // consumes it.
                if (! handled) {
                    manager.popBackStackImmediate()
                    onBackPressed = true
                } else onBackPressed = handled
            } else {
                Logger.debug(TAG, "onPerformBackPressed [ $topFragment ] not an LayerFragment : $topFragment")
                manager.popBackStackImmediate()
                onBackPressed = true
            }
        } else Logger.debug(TAG, "onPerformBackPressed [$this] no backstack inside.")

        Logger.info(TAG, "----- onPerformBackPressed [$this] $onBackPressed -----")
        // Example: a non-host page with an empty child stack reaches this step and finishes
        // itself, while a host returns false.
        if (! onBackPressed) {
            onBackPressed = onBackPressed()
            Logger.info(TAG, "----- onPerformBackPressed onBackPressed [" + this + "] " + onBackPressed + " -----")
        }

        return onBackPressed
    }

    fun finishFragment(resultCode: Int, data: Bundle?) {
        setResult(resultCode, data)
        finish()
    }

    /**
     * Central switch for the visible and invisible callbacks. It is ignored when not added or
     * after disableStateChanges.
     */
    open fun performStateChanged(resumed: Boolean) {
        Logger.debug(TAG, " - performStateChanged [" + this + "] resumed: " + resumed + " >> { added: " + isAdded + ", fragment_resumed: " + isFragmentResumed + ", user_visible: " + userVisibleHint + ", top_fragment: " + topFragment + " }")

        if (! isAdded) return

        if (! stateChangesEnabled) return

        // Going invisible always calls onFragmentInvisible. Going visible calls onFragmentVisible
        // only on a false-to-true transition, so repeated true calls are ignored.
        if (! resumed) {
            isFragmentResumed = resumed
            onFragmentInvisible()
        } else if (isFragmentResumed != resumed) {
            isFragmentResumed = resumed
            onFragmentVisible()
        }
        Logger.debug(TAG, " - performStateChanged (after) { fragment_resumed: $isFragmentResumed }")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Logger.debug(TAG, "onActivityCreated [" + this + "]")
    }

    /**
     * Each child, in reversed list order, receives every result, whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(TAG, "onActivityResult [$this] { request: $requestCode, result: $resultCode, data: ${Dumps.dumpIntent(data)} }")

        childFragmentManager.fragments.reversed().forEach { child -> child.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Pages added by doSwitchFragment already carry the root of their chain, so only a
        // top-level page with no parent becomes its own root.
        if (parentFragment == null && rootFragment == null) rootFragment = this

        Logger.debug(TAG, "onAttach [" + this + "] parent: " + parentFragment + ", root: " + rootFragment)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Logger.debug(TAG, "onConfigurationChanged [$this] $newConfig")

        val orientation = newConfig.orientation
        val toPortrait = orientation == Configuration.ORIENTATION_PORTRAIT

        // oldOrientation is updated even when the page is not resumed, so a rotation that happens
        // while the page is hidden is never reported later.
        val change = orientation != oldOrientation

        oldOrientation = orientation

        if (isFragmentResumed && change) onLayoutRotated(toPortrait)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.debug(TAG, "onCreate [" + this + "] " + Dumps.dumpBundle(savedInstanceState))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        Logger.debug(TAG, "onCreateOptionsMenu [$this] { visible_to_user: $userVisibleHint, child_count: $childFragmentCount }")

        // The menu is cleared only when there are no child back-stack entries. A detached page's
        // -1 leaves the menu as it is.
        if (childFragmentCount == 0) menu.clear()
    }

    /**
     * Inflates without attaching to the container. The result must be a ViewGroup, because it is
     * cast for rootView.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.debug(TAG, "onCreateView [" + this + "] { container: " + container + " }")

        val safeContext = safeContext
        val safeInflater: LayoutInflater
        if (context !== safeContext) safeInflater = inflater.cloneInContext(safeContext) else safeInflater = inflater

        // Example: a constructor layoutId of 0 and a layoutResId override of R.layout.x inflates
        // R.layout.x.
        val layoutId = layoutId
        val inflatedLayoutId = if (layoutId == 0) layoutResId else layoutId

        // The base createCustomView always returns null, so this always inflates.
        var view = createCustomView(container, savedInstanceState)
        if (view == null) view = safeInflater.inflate(inflatedLayoutId, container, false)

        rootView = view as ViewGroup
        // The touch listener returns true while the page is touchable and not hidden. The root
        // view then consumes touches, so they do not reach the pages stacked below it in the same
        // frame.
        ButterKnife.bind(this, rootView)

        rootView.setOnTouchListener { _, _ ->
            // Handle touch event consumes
            touchable && ! isHidden
        }
        // Recorded here, and again in onViewCreated, as the baseline for onConfigurationChanged.
        oldOrientation = DisplayUtils.getOrientation()

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        Logger.debug(TAG, "onDestroy [" + this + "]")

        receivers.forEach { reference ->
            reference.get()?.let { unregisterReceiver(it) }
        }
        // Clearing the list after unregistering keeps a later onDestroy from unregistering again.
        receivers.clear()

        removeCallbacksAndMessages(null) // After unregisterReceiver
        viewCallback = null
        pendingActions.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Logger.debug(TAG, "onDestroyView [" + this + "]")
        // Cleared first, so the destroy hooks below cannot get views from the cache.
        viewCache.clear()

        // skip the state change while popping the back stack
        if (! isPopping) performStateChanged(false)

        // rootView still refers to the destroyed hierarchy here, which lets subclasses release
        // resources from it.
        onDestroyFragment(rootView)
        viewCallback?.onFragmentDestroyed(this)
    }

    override fun onDetach() {
        super.onDetach()

        Logger.debug(TAG, "onDetach [" + this + "]")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        val top_fragment = topFragment

        Logger.debug(TAG, "onHiddenChanged [" + this + "] { is_added: " + isAdded + ", is_visible: " + isVisible + ", hidden: " + hidden + ", popping_backstack: " + isPopping + ", top: " + top_fragment + " }")

        // Only when added, not popping, and this page is the top or its parent. The visible state
        // is flipped first, then the hidden or shown hook runs.
        if (isAdded && ! isPopping) {
            if (isTopOrParentFragment) {
                performStateChanged(! hidden)
                if (hidden) onFragmentHidden() else onFragmentShown()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        Logger.debug(TAG, "onPause [" + this + "]")
        // Dismissing the dialog and dropping the reference means it is not shown again after a
        // resume.
        if (releaseOnInvisible) DisplayUtils.releaseView(rootView)

        // Dismiss the showing dialog
        val dialog = dialog
        if (dialog != null && dialog.isShowing) {
            this.dialog?.dismiss()
            this.dialog = null
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        Logger.debug(TAG, "onPrepareOptionsMenu [" + this + "] { visible_to_user: " + userVisibleHint + " }")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Logger.debug(TAG, "onRequestPermissionsResult [$this] { request: $requestCode, permissions: ${Arrays.toString(permissions)}, results: ${Arrays.toString(grantResults)} }")

        // Results are fanned out to children in reversed list order. Each child gets every result.
        childFragmentManager.fragments.reversed().forEach { child -> child.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun onResume() {
        super.onResume()
        // Unlocks screen tracking only for the top page or its parent, so a resume below the top
        // does not take it over.
        if (isTopOrParentFragment) FragmentTracker.apply {
            track(this@LayerFragment)
            setLocked(false)
        }

        Logger.debug(TAG, "onResume [" + this + "] { hidden: " + isHidden + ", resumed: " + isResumed + ", fragment_resumed: " + isActivelyResumed() + ", user_visible: " + userVisibleHint + " }")

        // Posted rather than run inline, so the queued actions run after onResume has returned.
        postAction { drainPendingActions() }
        // The first resume after creation is skipped, so only returns to this page reach
        // onReturnedToLayer.
        if (skipFirstResume) skipFirstResume = false else onReturnedToLayer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        Logger.debug(TAG, "onSaveInstanceState [" + this + "] " + Dumps.dumpBundle(outState))
    }

    override fun onStart() {
        super.onStart()

        Logger.debug(TAG, "onStart [" + this + "]")
    }

    override fun onStop() {
        super.onStop()

        Logger.debug(TAG, "onStop [" + this + "]")
    }

    /**
     * Empty and not open, so the call in onResume currently has no effect.
     */
    fun onReturnedToLayer() {
    }

    /**
     * Order: the hook, then the visible state, the listener, and finally the load gate.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.debug(TAG, "onViewCreated [" + this + "] { visible_to_user: " + userVisibleHint + " }")

        view.contentDescription = this.javaClass.simpleName
        // The orientation is read again here, in case it changed between onCreateView and this
        // call.
        oldOrientation = DisplayUtils.getOrientation()

        onFragmentCreated(view, savedInstanceState)

        // The page's start state depends on the parent's top page: visible when that top is the
        // parent itself, this page, or the page that started this one. Otherwise it is marked
        // invisible.
        val parent = parentFragment as? LayerFragment
        val topOfParent = parent?.topFragment

        Logger.debug(TAG, "*** ${this::class.java.simpleName}, parent: ${parentFragment?.javaClass?.simpleName}, top_of_parent: ${topOfParent?.javaClass?.simpleName}, callback: ${callbackFragment?.javaClass?.simpleName} ***")
        Logger.debug(TAG, "onCreated [" + this + "] user_visible: " + userVisibleHint)

        if (userVisibleHint) performStateChanged(topOfParent == parentFragment || topOfParent == this || topOfParent == callbackFragment)

        viewCallback?.onFragmentCreated(this, savedInstanceState)
        // Set last, so checkLoadPage cannot start the load before onFragmentCreated and the
        // listener have run.
        viewPrepared = true
        checkLoadPage()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        Logger.debug(TAG, "onViewStateRestored [" + this + "] " + Dumps.dumpBundle(savedInstanceState))
    }

    /**
     * Null unless hosted by a LayerFragmentActivity. All show, hide and invalidate calls then do
     * nothing.
     */
    val bottomNavigationView: AppBottomNavigationView?
        get() = (activity as? LayerFragmentActivity)?.getBottomNavigation()

    fun popNestedFragments(action: () -> Unit) {
        popNestedFragments(this, action)
    }

    fun getCallbackFragment(): LayerFragment? {
        return callbackFragment
    }

    /**
     * Dropped when not added. A posted runnable is not rechecked against isAdded when it runs.
     */
    fun postToHandler(r: Runnable) {
        if (isAdded) {
            if (handler == null) handler = Handler(Looper.getMainLooper())
            handler?.post(r)
        }
    }

    fun getRequestCode(): Int {
        return requestCode
    }

    /**
     * Same as postToHandler but for a Kotlin lambda. It is used by onResume to drain
     * pendingActions.
     */
    fun postAction(action: () -> Unit) {
        if (isAdded) {
            if (handler == null) handler = Handler(Looper.getMainLooper())
            handler?.post { action() }
        }
    }

    fun postDelayed2(r: Runnable, delay_time: Long) {
        if (isAdded) {
            if (handler == null) handler = Handler(Looper.getMainLooper())
            handler?.postDelayed(r, delay_time)
        }
    }

    fun getColor2(resId: Int): Int {
        return ContextCompat.getColor(requireContext(), resId)
    }

    /**
     * The token becomes the message's obj, so removeCallbacksAndMessages(token) cancels it and
     * hasPendingMessage(0, token) finds it.
     */
    fun postDelayedWithToken(r: Runnable, token: Any, delay_time: Long) {
        if (isAdded) {
            if (handler == null) handler = Handler(Looper.getMainLooper())

            val message: Message = Message.obtain(handler, r)
            message.obj = token
            handler?.sendMessageDelayed(message, delay_time)
        }
    }

    fun postDelayedAction(action: () -> Unit, delay_time: Long) {
        if (isAdded) {
            if (handler == null) handler = Handler(Looper.getMainLooper())

            handler?.postDelayed(Runnable { action() }, delay_time)
        }
    }

    /**
     * Lambda form of postDelayedWithToken, cancelable by the same token.
     */
    fun postDelayedActionWithToken(action: () -> Unit, token: Any, delay_time: Long) {
        if (isAdded) {
            if (handler == null) handler = Handler(Looper.getMainLooper())

            val message: Message = Message.obtain(handler, Runnable { action() })
            message.obj = token
            handler?.sendMessageDelayed(message, delay_time)
        }
    }

    /**
     * Class name plus identity hash in hex, which tells apart instances of the same page class.
     */
    fun getTagName(): String {
        return javaClass.simpleName + ":" + Integer.toHexString(hashCode())
    }

    /**
     * Deduplicates codes: a code triggers a suggest query only once until onFragmentVisible clears
     * the list.
     */
    open fun addRequestCode(isDoNext: Boolean, request_code: Int) {
        if (getPendingRequestCodes().indexOf(request_code) < 0) {
            getPendingRequestCodes().add(request_code)
            queryInstreamSuggest(isDoNext, request_code)
        }
    }

    /**
     * Resolves the manager that doSwitchFragment adds pages to. It is the root's child manager
     * when the root is a host, otherwise the activity's manager. A page with no activity throws
     * through !!.
     */
    val hostFragmentManager: FragmentManager
        get() {
            var rootFragment: LayerFragment? = this.rootFragment
            // A page without its own root borrows the parent LayerFragment's root.
            if (rootFragment == null) rootFragment = (parentFragment as? LayerFragment)?.rootFragment

            val manager: FragmentManager
            if (rootFragment != null && rootFragment.isHostFragment) manager = rootFragment.childFragmentManager else {
                manager = activity?.supportFragmentManager!!
            }
            Logger.info(TAG, "hostFragmentManager> host: $rootFragment, manager: $manager, root: ${this.rootFragment}, parent: ${parentFragment}")

            return manager
        }

    /**
     * Adds this page to the LayerFragmentActivity's context-menu close callbacks.
     */
    fun registerWithActivity() {
        (activity as? LayerFragmentActivity)?.registerContextMenuCloseCallback(this)
    }

    /**
     * Open so that subclasses can share or replace the list that addRequestCode and
     * onFragmentVisible use.
     */
    open fun getPendingRequestCodes(): ArrayList<Int> {
        return pendingRequestCodes
    }

    /**
     * With the flag set, the receiver is tracked and unregistered in onDestroy. Without it, the
     * caller must call unregisterReceiver.
     */
    fun registerReceiver(receiver: BroadcastReceiver, remove_when_destroy_view: Boolean, vararg actions: String) {
        LocalBroadcast.register(context, receiver, *actions)
        if (remove_when_destroy_view) receivers.add(WeakReference(receiver))
    }

    /**
     * The counter is sized for the two requests below, each of which completes it once when
     * isDoNext is set. Insertion needs suggestPosition ≤ post count and > request_code. Example:
     * position 4 plus a count of 6 gives 10, so with request_code 7 and 12 posts the suggestion
     * goes at index 10. Without isDoNext, the results go to the activity, which must be a
     * MainActivity; an answer that comes after the page has left its activity is dropped.
     */
    override fun queryInstreamSuggest(isDoNext: Boolean, request_code: Int) {
        val pendingResults = CompletionBarrier(2)
        // Runs after both results have arrived. It builds the suggestion post from whatever
        // setSuggestUsers last stored, and inserts it into the live post list of the post page.
        pendingResults.addListener(Callback {
            val suggest_post = Post()
            suggest_post.isSuggestUserPost = true
            suggest_post.suggestUsers = getSuggestUsers().toMutableList()

            val post_per_cube: ArrayList<Post>?
            if (getPostPage() != null) {
                post_per_cube = getPostPage()?.posts
            } else post_per_cube = ArrayList()

            val post_cube_count = if (getPostPage() != null && post_per_cube != null) post_per_cube.size else 0

            Logger.debug(TAG, "queryInstreamSuggestAndAdd " + "$this suggestPosition:${getSuggestPosition()} currentPosition:$request_code postListSize:$post_cube_count")

            if (getSuggestPosition() <= post_cube_count && getSuggestPosition() > request_code && post_per_cube != null) post_per_cube.add(getSuggestPosition(), suggest_post)
        })

        // With isDoNext, the user list replaces this page's suggestions before the barrier counts
        // down.
        ProfileApi.getUserPosts().then(object : ApiCallback<List<UserPosts>>() {
            override fun onCompleted(source: List<UserPosts>) {
                if (isDoNext) {
                    setSuggestUsers(source)
                    pendingResults.complete()
                } else {
                    (activity as MainActivity?)?.updateSuggestUsers(source)
                }
            }
        })

        // With isDoNext, the count is added to the current position, so repeated queries keep
        // moving it further down the list.
        ProfileApi.getSuggestCount().then(object : ApiCallback<Int>() {
            override fun onCompleted(value: Int) {
                if (isDoNext) {
                    setSuggestPosition(getSuggestPosition() + value)
                    pendingResults.complete()
                } else {
                    (activity as MainActivity?)?.updateSuggestPosition(value)
                }
            }
        })
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)

        Logger.debug(TAG, "setMenuVisibility [" + this + "] { is_visible: " + visible + ", is_added: " + isAdded + " }")
    }

    /**
     * The previous hint is read before super changes it. A state change fires only on a real
     * change, while checkLoadPage runs on every call.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        val last_visible_to_user = userVisibleHint

        super.setUserVisibleHint(isVisibleToUser)

        Logger.debug(TAG, "setUserVisibleHint [" + this + "] { visible: " + isVisibleToUser + ", last_visible: " + last_visible_to_user + " }")

        // Example: going from false to true while added makes the page visible, and then
        // checkLoadPage may start the first load.
        if (isAdded && last_visible_to_user != isVisibleToUser) performStateChanged(userVisibleHint)
        checkLoadPage()
    }

    /**
     * Sent up to the outermost parent, so the result comes back there first and onActivityResult
     * passes it down to the children.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        val parent = parentFragment

        Logger.debug(TAG, "startActivityForResult [" + this + "] { request: " + requestCode + ", fragment: " + parent + " }")

        if (parent != null) parent.startActivityForResult(intent, requestCode) else super.startActivityForResult(intent, requestCode)
    }

    /**
     * Always tracked, so onDestroy unregisters the receiver.
     */
    fun registerAlwaysReceiver(receiver: BroadcastReceiver, vararg actions: String) {
        LocalBroadcast.register(context, receiver, *actions)
        receivers.add(WeakReference(receiver))
    }

    /**
     * Not open and always null, so every page inflates its layout in onCreateView.
     */
    fun createCustomView(container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return null
    }

    /**
     * Not open and empty, so the hidden branch of onHiddenChanged currently only changes the
     * state.
     */
    fun onFragmentHidden() {}

    open fun onFragmentShown() {}

    /**
     * Called from checkLoadPage. A subclass loads its data here and reports the end with
     * setLoadCompleted(true).
     */
    open fun onLoadData() {}

    override fun onMenuCreated(menu: Menu) {
    }

    /**
     * Both members are shared by every LayerFragment.
     */
    companion object {
        internal val TAG: String = LayerFragment::class.java.simpleName
        /**
         * One lock for the whole app, so any page switch throttles the next start on every page.
         */
        private val navigationThrottle = EntranceLock()
    }

    /**
     * Pops the page stack back to the newest page started under the class name [name] (the page
     * stays), then hands that page to [then]. Nothing happens when no such page is open.
     */
    fun popBackTo(name: String, then: Consumer<LayerFragment>) {
        // Walks from newest to oldest, skipping entries without a name.
        val manager = hostFragmentManager
        for (i in manager.backStackEntryCount - 1 downTo 0) {
            val entry = manager.getBackStackEntryAt(i).name ?: continue
            if (!entry.startsWith("$name@")) continue
            // A matching entry whose fragment is not a LayerFragment ends the search without
            // popping.
            val page = manager.findFragmentByTag(entry) as? LayerFragment ?: return
            // Flag 0 pops only the entries above the match, so the matched page remains on top.
            manager.popBackStackImmediate(entry, 0)
            then.accept(page)
            return
        }
    }

    /** The page's data has loaded (setLoadCompleted(true)). */
    fun isLoaded(): Boolean = loadCompleted

    /** The one-view form of the creation hook a page may override; the base calls only onFragmentCreated(view, savedInstanceState). */
    open fun onFragmentCreated(view: View) {}
}
