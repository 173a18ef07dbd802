/*
 * Keeps the signed-in account's state in step with the server and with broadcasts from the rest of
 * the app. When the manager registers with a token already present, or when an "ev.Authorized"
 * broadcast arrives, handleAuthorization starts the SDK session and announces it. It then syncs
 * language and locale, restores the stored moderation status and loads the profile, followed by
 * the news feed. It also loads the user's own posts into the companion's shared feed and posts
 * fields. Broadcasts for deleted, modified and uploaded posts then patch that shared list,
 * refreshUserStatus replaces userStatus and queues report events, and onReset stops the session
 * and clears all of it.
 */
package com.talrato.placey.service.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.talrato.app.base.DataCache
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.app.util.LocalityUtils
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.newsfeed.NewsFeed
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.reward.Subscription
import com.talrato.placey.model.reward.SubscriptionResult
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserStatus
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.util.AppInfo
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.SdkSession
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.RecommendApi
import com.talrato.sdk.api.Subscriptions
import com.talrato.sdk.callback.AckCallback
import org.json.JSONObject
import org.parceler.Parcels
import java.util.ArrayDeque
import java.util.Queue

class AccountManager internal constructor(managers: ServiceRegistry) : BaseManager(managers) {

    /**
     * Filled from UserPrefs by loadUserStatus during authorization and replaced wholesale by
     * refreshUserStatus; onReset puts back a fresh default instance.
     */
    var userStatus: UserStatus = UserStatus()

    /**
     * FIFO of event names; only "profile_reported" and "post_reported" are offered here, and
     * nothing here removes entries except onReset's clear.
     */
    val pendingEvents: Queue<String> = ArrayDeque()

    /**
     * In milliseconds: 60 * 1000 = 60,000, one minute.
     */
    val refreshInterval: Int
        get() = 60 * 1000

    companion object {

        private val tag = AccountManager::class.java.simpleName

        /**
         * Companion state, so it is shared by every instance; set by fetchNewsFeed's callback,
         * possibly to null, and cleared by onReset.
         */
        var feed: NewsFeed? = null

        /**
         * The signed-in user's own posts. preloadProfileVideos refills it in place, successful
         * uploads go in at index 0, and broadcasts remove or swap entries by equality. Outside
         * code cannot reassign the list but can still mutate it.
         */
        var posts: MutableList<Post> = ArrayList()
            private set

        init {
            JSONObject() // result unused
        }

        /** A prefetched following-feed answer ("pageToken", "feedInfo"), shown by FollowingPage instead of asking; none by default. */
        var guestInfo: com.google.common.collect.Multimap<String, Any>? = null
    }

    /**
     * Compares epoch milliseconds; with the stored default of 0 the lock is never on, and a value
     * an hour ahead keeps it on for that hour.
     */
    val isRecordLocked: Boolean
        get() = System.currentTimeMillis() < userStatus.recordLockUntil

    init {
        Logger.info(tag, "init: ")


        // do not start sdk when UserConfig is not ready
        if (UserConfig.hasAccessToken()) {
            SdkSession.start()
        }
    }

    // load/save user status
    private fun loadUserStatus(status: UserStatus) {
        // Mutates the given object in place. Each missing key falls back to 0 or false, so a first
        // run reads as unlocked and unreported.
        UserPrefs.getInstance(context).apply {
            status.recordLockUntil = getLong("UserStatus:recordLockUntil", 0)
            status.isPostReported = getBoolean("UserStatus:postReported", false)
            status.isProfileReported = getBoolean("UserStatus:profileReported", false)
            status.isAccountBanned = getBoolean("UserStatus:accountBanned", false)
        }
    }

    private fun saveUserStatus(status: UserStatus) {
        // Writes the same four keys that loadUserStatus reads; renaming one on either side would
        // lose that value on the next load.
        UserPrefs.getInstance(context).edit()
            .putLong("UserStatus:recordLockUntil", status.recordLockUntil)
            .putBoolean("UserStatus:postReported", status.isPostReported)
            .putBoolean("UserStatus:profileReported", status.isProfileReported)
            .putBoolean("UserStatus:accountBanned", status.isAccountBanned)
            .apply()
    }

    /**
     * The order matters. The session starts before "ev.ApiReady" so listeners find it running.
     * userStatus comes from stored values until refreshUserStatus runs. The feed waits for the
     * profile callback, while the posts preload and the timestamp run at once without waiting.
     */
    private fun handleAuthorization() {
        Logger.info(tag, "onAuthorizationReceived ... ")

        SdkSession.start()
        sendBroadcast(Intent("ev.ApiReady"))
        syncUserSettings()
        loadUserStatus(userStatus)
        loadUserProfile {
            // update placey's user profile
            val profile = it.profile

            UserConfig.setUserProfile(it)
            UserConfig.save()

            // The server flag is an int and only 1 turns the preview on; for example, 0 or 2 both
            // turn it off.
            UserPrefs.getInstance(context).setPreviewOnWifiEnabled(profile.privateInfo.previewOnWifiEnabled == 1)

            // Runs only after the profile has been saved to UserConfig; without an access token
            // loadUserProfile returns early and no feed is fetched from here.
            fetchNewsFeed(context)
        }
        preloadProfileVideos()
        saveRefreshTimestamp(context)
    }
    /** Subscribes the user to the feature, paid with points (code 1: not enough points). */
    fun subscribe(subscription: Subscription): ApiCallback<SubscriptionResult> = Subscriptions.subscribe(subscription.type!!)

    /** Cancels the user's subscription to the feature. */
    fun unsubscribe(subscription: Subscription): ApiCallback<SubscriptionResult> = Subscriptions.unsubscribe(subscription.type!!)

    fun fetchNewsFeed(context: Context) {
        // On completion the result, which may be null, goes into the shared companion field, and a
        // local "ev.RefreshFollowing" broadcast tells listeners to read it again.
        RecommendApi.getNewsFeed("").then(object : ApiCallback<NewsFeed>() {

            override fun onCompleted(feed: NewsFeed?) {
                AccountManager.feed = feed

                LocalBroadcast.send(context, Intent("ev.RefreshFollowing"))
            }
        })
    }

    private fun preloadProfileVideos() {
        Logger.info(tag, "preloadProfileVideos")

        // Requests the user's posts with "time" ordering and ignores the second value of the pair.
        // Clearing and refilling the shared list keeps existing references to it pointing at the
        // new content.
        PostApi.getUserPosts(UserConfig.getUserId(), "time", "").then(object : ApiCallback<Pair<List<Post>, String>>() {

            override fun onCompleted(data: Pair<List<Post>, String>) {
                val posts = data.first

                AccountManager.posts.clear()
                AccountManager.posts.addAll(posts)
            }
        })
    }

    private fun saveRefreshTimestamp(context: Context) {
        // Stores the current epoch milliseconds under "picker_refresh_timestamp"; the context
        // argument is not used.
        DataCache.getInstance().put("picker_refresh_timestamp", System.currentTimeMillis())
    }

    private fun queryUserProfile(): ApiCallback<UserProfile> {
        val uid = UserConfig.getUserId()

        // Saves the user and profile into UserConfig before calling complete(userProfile), so the
        // callback that loadUserProfile chains on sees the saved config.
        return ProfileApi.getUserProfile(uid).then(object : ApiCallback<UserProfile>() {

            override fun onCompleted(userProfile: UserProfile) {
                UserConfig.setUser(userProfile.user)
                UserConfig.setProfile(userProfile.profile)
                UserConfig.save()

                complete(userProfile)
            }
        })
    }

    fun loadUserProfile(callback: ((UserProfile) -> Unit)? = null) {
        // With no access token nothing is requested and the callback never runs.
        if (!UserConfig.hasAccessToken()) return

        queryUserProfile().then(object : ApiCallback<UserProfile>() {
            override fun onCompleted(userProfile: UserProfile) { callback?.invoke(userProfile) }
        })
    }

    /** No signed-in account yet (a guest): the app asks to log in before posting. */
    fun isEmptyAccountCard(): Boolean = !UserConfig.hasAccessToken()

    fun refreshUserStatus() {
        ProfileApi.getUserStatus().then(object : ApiCallback<UserStatus>() {
            override fun onCompleted(status: UserStatus) {
                // Saved before the comparison, so the server's answer is persisted even when
                // nothing changed.
                saveUserStatus(status)

                // Relies on UserStatus equality; the old value is logged next to the new one.
                val changed = status != userStatus
                Logger.info(tag, "getUserStatus: $changed >\nold: $userStatus\ncurrent: $status")

                userStatus = status

                // update pending event list and broadcast change
                if (status.isProfileReported && pendingEvents.none { it == "profile_reported" }) {
                    pendingEvents.offer("profile_reported")
                }
                if (status.isPostReported && pendingEvents.none { it == "post_reported" }) {
                    pendingEvents.offer("post_reported")
                }
                // Only a real change is broadcast, through the global sendBroadcast rather than
                // LocalBroadcast.
                if (changed) {
                    sendBroadcast(Intent("user_status_changed"))
                }
            }
        })
    }

    /**
     * Reports true only after the server acknowledges, after saving UserConfig, and false on
     * failure; a null callback is allowed.
     */
    fun requestUserAction(uid: String, callback: Consumer<Boolean>?) {
        ProfileApi.updateUser(uid).then(object : AckCallback() {

            override fun onAcknowledged() {
                UserConfig.save()
                callback?.accept(true)
            }

            override fun onFailed() {
                callback?.accept(false)
            }
        })
    }

    /**
     * Only the user's name is sent along with the profile; the other fields of user are not read
     * here.
     */
    fun updateUserProfile(user: User, profile: Profile, uid: String, callback: Consumer<Boolean>?) {
        ProfileApi.updateProfile(uid, profile, user.name).then(object : AckCallback() {

            override fun onAcknowledged() {
                UserConfig.save()
                callback?.accept(true)
            }

            override fun onFailed() {
                callback?.accept(false)
            }
        })
    }

    /**
     * Also clears the companion's feed and posts, which are shared by every instance.
     */
    override fun onReset() {
        SdkSession.stop()

        pendingEvents.clear()

        feed = null
        posts.clear()

        userStatus = UserStatus()
    }

    /**
     * A user who is already signed in is handled at once instead of waiting for "ev.Authorized";
     * the receiver is registered afterwards for the three actions.
     */
    override fun register() {
        if (UserConfig.hasAccessToken()) {
            handleAuthorization()
        }
        registerReceiver(broadcastReceiver, "ev.FeedUpdated", "ev.FeedUploading", "ev.Authorized")
    }

    override fun unregister() = unregisterReceiver(broadcastReceiver)

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.Authorized" -> handleAuthorization()
                "ev.FeedUpdated" -> when (intent.getStringExtra("action")) {
                    "delete" -> {
                        val data = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))
                        // Matching uses Post equality; if no equal post is in the list, nothing
                        // changes.
                        AccountManager.posts.remove(data)
                    }
                    "modify" -> {
                        val origin = Parcels.unwrap<Post>(intent.getParcelableExtra("origin"))
                        // The replacement keeps the original's position; if the origin is not
                        // found, the new data is dropped.
                        val index = AccountManager.posts.indexOf(origin)
                        if (index >= 0) {
                            val data = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))
                            AccountManager.posts[index] = data
                        }
                    }
                    else -> { }
                }
                "ev.FeedUploading" -> {
                    val status = intent.getSerializableExtra("status") as Publisher.UploadStatus
                    // Only a successful upload is added, at index 0; for example, with three posts
                    // listed, the new one becomes first and the others move to indexes 1 to 3.
                    if (status == Publisher.UploadStatus.SUCCESS) {
                        val task = Parcels.unwrap<PublishTask>(intent.getParcelableExtra("data"))
                        AccountManager.posts.add(0, task.post)
                    }
                }
                else -> { }
            }
        }
    }

    fun syncUserSettings() {
        if (!UserConfig.hasAccessToken()) return

        val appConfig = AppConfig.getInstance(context)

        // language
        val language = LocalityUtils.getLocaleLanguage()
        // TextUtils.equals treats two nulls as equal. The stored language changes only on
        // acknowledgement, so after a failed call the next sync sees the difference again and
        // retries.
        if (!TextUtils.equals(language, appConfig.language)) {
            ProfileApi.updateLanguage(language).then(object : AckCallback() {

                override fun onAcknowledged() {
                    appConfig.language = language
                }

                override fun onFailed() {}
            })
        }

        // locale
        val locale = AppInfo.getLocale(context)
        // The locale follows the same rule: the server is called only on a difference, and the
        // stored value is updated only after an acknowledgement.
        if (!TextUtils.equals(locale, appConfig.locale)) {
            ProfileApi.updateLocale(locale).then(object : AckCallback() {

                override fun onAcknowledged() {
                    appConfig.locale = locale
                }

                override fun onFailed() {}
            })
        }
    }

    /** The last trending results kept for the news feed's trending tab (null: fetch them). */
    var cachedDiscover: com.google.common.collect.Multimap<String, Any>? = null

    /**
     * The signed-in account in the older model.User form (the settings form's), fresh from the
     * server and kept as UserConfig's account; null when it can't be had.
     */
    fun fetchUser(callback: (com.talrato.placey.model.User?) -> Unit) {
        // Fetches with the account stored in UserConfig. On success the result replaces that
        // account before the callback gets it. On a ResponseException the base handling runs first
        // and the callback then gets null.
        com.talrato.sdk.api.AccountApi.fetch(UserConfig.getAccount()).then(object : ApiCallback<com.talrato.placey.model.User>() {
            override fun onCompleted(user: com.talrato.placey.model.User) {
                UserConfig.setAccount(user)
                callback(user)
            }

            override fun onError(e: com.talrato.sdk.ResponseException) {
                super.onError(e)
                callback(null)
            }
        })
    }

    /** Saves the older form's name and profile; the session user takes the name once the server has it. */
    fun updateUser(user: com.talrato.placey.model.User, callback: Consumer<Boolean>?) {
        com.talrato.sdk.api.AccountApi.updateAccount(user).then(object : AckCallback() {
            override fun onAcknowledged() {
                UserConfig.getUser().name = user.name
                callback?.accept(true)
            }

            override fun onFailed() {
                callback?.accept(false)
            }
        })
    }
}
