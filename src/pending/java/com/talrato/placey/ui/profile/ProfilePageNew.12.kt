package com.talrato.placey.ui.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.ContextMenu
import android.view.View
import com.talrato.app.functions.Consumer
import com.talrato.app.logging.AppLogger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ProfileApi
import org.json.JSONObject
import org.parceler.Parcels
import java.util.HashMap

class ProfilePageNew : LayerFragment(), PostCubePresenter.OnPostActionListener {

    private var previewEnabled: Boolean = false

    private var trackingSource: String? = null
    private var entryPageId: String? = null
    private var entryPageName: String? = null
    private lateinit var prefs: UserPrefs

    // When set, the next context menu offers only the contact entries (call / e-mail)
    @JvmField
    var showContactMenu = false
    private var blocked: Boolean = false
    private var viewCache: HashMap<Int, View?>? = null

    private var userProfile: UserProfile = UserProfile()

    private var user: User = userProfile.user

    private var profile: Profile = userProfile.profile

    private val currentUser: User = UserConfig.getUser()

    private var prompts: List<PromptModel>? = null

    private var itemViews: List<BaseItemView<Post>> = emptyList()

    private val contextMenuGroupId: Int = 0

    private val initialPosition: Int = 0

    // Registered for every profile
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    // Registered only on the signed-in user's own profile
    private val myBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            if (args.get("data") != null) {
                userProfile = Parcels.unwrap<UserProfile>(args.getParcelable<Parcelable>("data"))
                user = userProfile.user
                profile = userProfile.profile
                val relation = userProfile.relation
            }
            // Runs after the "data" branch, so a passed user overrides the one taken from the
            // wrapped UserProfile.
            if (args.get("user_data") != null) {
                user = Parcels.unwrap<User>(args.getParcelable<Parcelable>("user_data"))
            }

            // getString falls back to the empty default when the key is missing or maps to null.
            // That keeps these fields non-null after onCreate, even though open() may store nulls.
            trackingSource = args.getString("cmpId", "")
            entryPageId = args.getString("adId", "")
            entryPageName = args.getString("adPlacement", "")
            args.getBoolean("isFromPost", false)
        }
        bottomNavShown = true
        prefs = UserPrefs.getInstance(requireContext())

        registerAlwaysReceiver(broadcastReceiver, "ev.UserNotFound", "ev.FollowStatusChanged", "ev.FeedUpdated", "ev.PostNotFound", "ev.GeoinfoClaimed", "ev.UserBlock", "ev.UserUnblock")
        if (user.isMe) {
            registerAlwaysReceiver(myBroadcastReceiver, "ev.CheckProfileHeadshot", "ev.InvalidateProfileHeadshot", "ev.InvalidateProfileBackground", "ev.FFMpegConvertProgress", "ev.FFMpegConvertComplete", "ev.FeedUploading", "ev.GeoinfoCollected", "ev.GeoinfoClaimed", "ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll", "ev.NewMessageReceived", "ev.MessageRequestReceived", "ev.InvalidateProfileUidOrPassword", "ev.UserRefresh", "ev.InsightBadgeCheck", "ev.RepostUpdated", "ev.HashtagFollowStatusChanged", "ev.AccountStatusChanged", "ev.InvalidateProfilePrivateEmail")
            // Moves the step from 0 to 1 the first time your own profile is created. Any other
            // step value is left unchanged.
            if (prefs.step == 0){
                prefs.step = 1
            }
        }

        if (AppConfig.get(requireContext()).isEnabled) {
            MainActivity.bannerContainer?.visibility = View.VISIBLE
            MainActivity.titleView?.visibility = View.VISIBLE
            MainActivity.subtitleView?.visibility = View.VISIBLE
            MainActivity.leftIcon?.visibility = View.VISIBLE
            MainActivity.rightIcon?.visibility = View.VISIBLE
        }
        // Read once at creation. canPreview() returns this snapshot even if the login info changes
        // later.
        previewEnabled = ServiceRegistry.getInstance(getContext()).accountManager.getLoginInfo().canPreview
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        if (showContactMenu) {
            if (!profile.publicInfo.phone.isNullOrEmpty()) {
                menu.add(contextMenuGroupId, 7, 0, R.string.call)
            }

            if (!profile.bizInfo.email.isNullOrEmpty()) {
                menu.add(contextMenuGroupId, 8, 0, R.string.email)
            }
            // One-shot flag: it is cleared as soon as the contact menu is built, so the next
            // long-press shows the regular menu unless the flag is set again.
            showContactMenu = false
        } else {
            // The notification toggle appears only when the user is not blocked and their posts
            // are visible, meaning followed or public. This also applies to your own profile.
            if (!blocked && (user.isFollowing || !user.isPrivate())) {
                // The item id and its title follow the same relation check: 10 with "off" while
                // post notifications are on, 11 with "on" while they are off.
                menu.add(contextMenuGroupId, if (userProfile.relation.isPostAttention()) 10 else 11, 0, if (userProfile.relation.isPostAttention()) R.string.post_notification_off else R.string.post_notification_on)
            }
            if (!user.isMe) {
                if (!blocked) {
                    menu.add(contextMenuGroupId, 2, 0, R.string.send_message)
                }
                if (!user.isPrivate() && !blocked) {
                    menu.add(contextMenuGroupId, 3, 0, R.string.share)
                }
                // Blocked users get Unblock ahead of Report. Otherwise Report comes first and
                // Block follows.
                if (blocked) {
                    menu.add(contextMenuGroupId, 6, 0, R.string.unblock)
                    menu.add(contextMenuGroupId, 4, 0, R.string.report)
                } else {
                    menu.add(contextMenuGroupId, 4, 0, R.string.report)
                    menu.add(contextMenuGroupId, 5, 0, R.string.block)
                }
            }
            // Only the regular menu unregisters the view, so showing it again needs a new
            // registerForContextMenu call. The contact branch leaves the registration in place.
            unregisterForContextMenu(v)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        unregisterReceiver(myBroadcastReceiver)
        if(!itemViews.isEmpty() && (itemViews[0] as VideosItemView).currentPlayingVideo != null) {
            (itemViews[0] as VideosItemView).currentPlayingVideo?.releaseVideo()
        }
        VideoCacheUtils.shutdownCaching(requireContext(), TAG)
        if (activity is MainActivity) {
            (activity as MainActivity).bottomNavigationView?.animateBackground(true)
        }
        // Under the same config check as onCreate, this hides the header views shown there. The
        // banner container is not hidden here.
        if (AppConfig.get(requireContext()).isEnabled) {
            MainActivity.titleView?.visibility = View.GONE
            MainActivity.subtitleView?.visibility = View.GONE
            MainActivity.leftIcon?.visibility = View.GONE
            MainActivity.rightIcon?.visibility = View.GONE
        }
    }

    fun onSetAnnouncementStatus(status: String) {
        LoadingIndicator.show(getContext())
        ProfileApi.setAnnouncementStatus(status).then { response: JSONObject? ->
            user.setAnnouncement(response?.optJSONObject("announcement"))
            invalidate()
        }
    }

    fun openUpgrade(openFromBigCard: Boolean) {
        startFragment(UpgradeAccountFragment(), UpgradeAccountFragment.isDebug, Bundle().apply {
            putBoolean("openFromBigCard", openFromBigCard)
        })
    }

    fun openStudio() {
        if (ServiceRegistry.getInstance(context).accountManager.hasLogin()) {
            LoginDialogs.build(context).show()
        } else {
            LocalBroadcast.send(context, Intent("ev.launchStudio").putExtra("open_gallery", true).putExtra("publish_from", "home"))
        }
    }

    fun canPreview(): Boolean {
        return previewEnabled
    }

    private fun onPreviewStateChanged(canPreview: Boolean) {
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun findViewCached(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!!.get(viewId)
        // A null lookup is stored but still reads back as null, so a missing view is searched for
        // again on every call.
        if (view == null) {
            // Without a view hierarchy it returns null and caches nothing.
            val rootView = getView() ?: return null
            view = rootView.findViewById(viewId)
            viewCache?.put(viewId, view)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the cached views when the hierarchy goes away, so a recreated view never gets the
        // old instances.
        clearViewCache()
    }

    interface PostsCallback {
        fun onPostsLoaded(posts: List<Post>)
    }

    companion object {
        private val TAG: String = ProfilePageNew::class.java.simpleName

        @JvmStatic
        fun start(host: LayerFragment, args: Bundle) {
            // The if guards only the next statement. With no network nothing is started.
            if (NetworkUtils.checkNetwork(host.getActivity()))
            host.getTopFragment()?.startFragmentWithOptions(ProfilePageNew(),args)
        }

        /**
         * Open the profile page with the specified user.
         *
         * @param host the parent layer fragment
         * @param user the user to display
         */
        @JvmOverloads
        @JvmStatic
        fun openUser(host: LayerFragment,
                     user: User = UserConfig.getUser(),
                     trackingSource: String? = "",
                     entryPageId: String? = "",
                     entryPageName: String? = "",
                     callback: Consumer<Boolean>? = null,
                     isFeedFollow: Boolean? = false,
                     isFromPost: Boolean? = null
        ) {
            open(host, null, user, trackingSource, entryPageId, entryPageName, callback, isFeedFollow, isFromPost)
        }

        /**
         * Open the profile page with the specified uid.
         *
         * @param host the parent layer fragment
         * @param uid the uid of the user to display
         */
        @JvmOverloads
        @JvmStatic
        fun openByUid(host: LayerFragment,
                      uid: String,
                      trackingSource: String?,
                      entryPageId: String?,
                      entryPageName: String?,
                      callback: Consumer<Boolean>? = null,
                      isFeedFollow: Boolean? = false
        ) {
            val currentUser = UserConfig.getUser()
            // A uid other than your own builds a User with only that uid set. Your own uid reuses
            // the signed-in User object, so user.isMe holds for it.
            openUser(host, if (currentUser.uid != uid) User("", "", uid) else currentUser, trackingSource, entryPageId, entryPageName, callback, isFeedFollow)
        }

        fun open(host: LayerFragment, profile: UserProfile?, user: User, trackingSource: String?, entryPageId: String?, entryPageName: String?, callback: Consumer<Boolean>?, isFeedFollow: Boolean?, isFromPost: Boolean?) {
            AppLogger.debug(tag(), "open: $user")
            // Without a network the call is silently dropped and no callback is invoked. start()
            // checks the network again before pushing the fragment.
            if (NetworkUtils.checkNetwork(host.getContext())) {
                host.runWhenAdded({
                    val args = Bundle()
                    // Exactly one of "data" or "user_data" is written. onCreate reads both keys,
                    // and "user_data" replaces only the user, not the profile.
                    if (profile != null) {
                        args.putParcelable("data", Parcels.wrap(profile))
                    } else {
                        args.putParcelable("user_data", Parcels.wrap(user))
                    }
                    args.putString("cmpId", trackingSource)
                    args.putString("adId", entryPageId)
                    args.putString("adPlacement", entryPageName)
                    // A nullable flag counts as true only when it is exactly true. Null and false
                    // are both stored as false.
                    args.putBoolean("isFeedFollow", isFeedFollow == true)
                    args.putBoolean("isFromPost", isFromPost == true)
                    start(host, args)
                })
            }
        }

        fun tag(): String {
            return ProfilePageNew.TAG
        }
    }
}
