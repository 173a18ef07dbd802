/*
 * Keeps the signed-in session in memory: the user, the profile and the combined user profile, the
 * login details, the access token, rewards, badges and an older-form account copy. load() fills
 * this state from the "account" shared preferences and save() writes it back. clear() empties both
 * memory and that preferences file. Between those calls, the setters and syncUser() replace parts
 * of the state. Getters for the user and profile read under a shared lock and return fresh empty
 * objects when nothing is held, so callers never get null. The profile-dot checks combine this
 * state with event, message and follow-request data to drive a red dot and a local broadcast.
 */
package com.talrato.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.app.util.StringUtils
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.ServiceRegistry
import com.google.common.base.MoreObjects
import com.google.common.hash.Hashing
import com.google.gson.Gson
import org.json.JSONObject
import java.nio.charset.Charset

object UserConfig {
    private val TAG = UserConfig::class.java.simpleName

    /**
     * Guards the user, profile and user-profile trio so the getters read them together;
     * syncUser(), clear() and save() change or read them without taking it.
     */
    private val lock = Object()

    @Volatile
    private var currentUser: User? = null

    @Volatile
    private var currentProfile: Profile? = null

    @Volatile
    private var currentUserProfile: UserProfile? = null

    /**
     * Assigned in load(); reading it before any assignment throws
     * UninitializedPropertyAccessException, which is why clear() tests isInitialized and save()
     * needs load() to have run.
     */
    @Volatile
    @JvmStatic
    lateinit var loginInfo: LoginInfo

    /** The session's token; the API client sends it with every request. */
    @Volatile
    @JvmStatic
    var accessToken: String? = null
        set(v) {
            field = v
            // Every assignment goes on to ApiFactory, including the empty string that clear()
            // sets, so the client always holds the same token as this field.
            ApiFactory.setAccessToken(v)
        }

    @Volatile
    private var rewards = com.talrato.placey.model.reward.UserRewards()

    @Volatile
    private var badges: List<com.talrato.placey.model.Badge> = emptyList()

    @JvmStatic
    fun setBadges(value: List<com.talrato.placey.model.Badge>) {
        badges = value
    }

    /**
     * The user's badges (as last fetched by BadgeApi) whose level went up since last returned
     * here; each is remembered as shown (prefs "account", "badge_level:<id>").
     */
    @JvmStatic
    fun getLevelUpBadges(): List<com.talrato.placey.model.Badge> {
        // Stored levels default to 0, so a badge never seen before counts as levelled up at any
        // level above 0. For example, level 3 against a stored 2 is returned and 3 is written, so
        // the next call skips it until its level rises again.
        val pref = ApplicationLoader.context.getSharedPreferences("account", MODE_PRIVATE)
        val up = badges.filter { it.level > pref.getInt("badge_level:" + it.id, 0) }
        // Writes only when something went up; apply() saves in the background.
        if (up.isNotEmpty()) {
            val editor = pref.edit()
            up.forEach { editor.putInt("badge_level:" + it.id, it.level) }
            editor.apply()
        }
        return up
    }

    /** The user's points and subscriptions as last fetched (Points.getUserRewards). */
    @JvmStatic
    fun getRewards(): com.talrato.placey.model.reward.UserRewards = rewards

    @JvmStatic
    fun setRewards(value: com.talrato.placey.model.reward.UserRewards) {
        rewards = value
    }

    @JvmStatic
    fun setUserProfile(userProfile: UserProfile) {
        // All three fields change inside the lock, so getters never pair a new user with an old
        // profile.
        synchronized(lock) {
            Logger.verbose(TAG, "setUserProfile ...\n" + userProfile)
            this.currentUserProfile = userProfile
            currentUser = userProfile.user
            currentProfile = userProfile.profile
        }
    }

    @JvmStatic
    fun syncUser(callback: Consumer<User>?) {
        Logger.debug(TAG, "sync: ")
        // With no current user, nothing is fetched and the callback is never called.
        currentUser?.let { user ->
            DeviceManager.fetchUserProfile(user).then(object : ApiCallback<UserProfile>() {
                override fun onCompleted(userProfile: UserProfile) {
                    Logger.debug(TAG, "sync: onCompleted")
                    // Replaces the trio as setUserProfile() does, but outside the lock and on
                    // whatever thread delivers the result; the callback then receives the freshly
                    // set user.
                    currentUserProfile = userProfile
                    currentUser = userProfile.user
                    currentProfile = userProfile.profile
                    callback?.accept(currentUser)
                }
            })
        }
    }

    /**
     * The result is true when the profile's uid was never modified or there are unread events.
     * With no user or profile held, the checks run against new empty objects.
     */
    private fun shouldShowProfileDot(context: Context) : Boolean {
        val user = getUser()
        val profile = getProfile()
        val needHighlightInsightFeature = user.isBiz && UserPrefs.getInstance(context).needHighlightInsight()
        val needHighlightEditProfile = !profile.privateInfo.uidModified
        val needHighlightSettings = !profile.privateInfo.passwordModified || user.isBiz && !user.isEmailVerified
        val hasUnReadEvent = ServiceRegistry.getInstance(context).eventManager.hasUnreadEvents()
        Logger.debug(TAG, "checkCurrentUserAndProfileDotVisible needHighlightInsightFeature " + needHighlightInsightFeature + " needHighlightEditProfile " + needHighlightEditProfile + " needHighlightSettings " + needHighlightSettings + " hasUnReadEvent " + hasUnReadEvent)
        return needHighlightEditProfile || hasUnReadEvent
    }

    @JvmStatic
    fun checkNewsFeedDotVisiable(context: Context, callback: (Boolean) -> Unit) {
        // Calls back at once, on the caller's thread, with the new-message flag.
        var hasNewMessages = ServiceRegistry.hasNewMessages(context)
        Logger.debug(TAG, "checkNewsFeedDotVisiable hasNewMessages " + hasNewMessages)
        callback(hasNewMessages)
    }

    @JvmStatic
    fun checkProfileDotVisible(context: Context, callback: (Boolean) -> Unit) {
        Logger.debug(TAG, "checkProfileDotVisible currentUser " + currentUser)
        // run is inline, so the return below leaves checkProfileDotVisible itself and the callback
        // fires only once. Non-private users, and the case with no user at all, fall through to
        // the synchronous check at the end.
        currentUser?.run {
            if (isPrivate) {
                // Private accounts also show the dot for follow requests newer than the last viewed one
                ServiceRegistry.getInstance(context).requestManager.fetchRequestStatus { followRequestStatus: FollowRequestStatus ->
                    val result = followRequestStatus.timestamp > UserPrefs.getInstance(context).getLong("notification_follow_request_view:timestamp", 0)
                    // For example, a request timestamp of 500 against a stored view time of 400
                    // shows the dot even when shouldShowProfileDot() is false; with the stored
                    // default of 0, any positive timestamp counts.
                    val showBadge = shouldShowProfileDot(context) || result
                    Logger.debug(TAG, "checkProfileDotVisible showBadge " + showBadge + " hasFollowRequest " + result)
                    callback(showBadge)
                }
                return
            }
        }

        callback(shouldShowProfileDot(context))
    }

    @JvmStatic
    @SuppressLint("ApplySharedPref")
    fun clear() {
        Logger.debug(TAG, "clear: ")
        currentUserProfile = null
        currentProfile = null
        currentUser = null
        // Goes through the setter, so ApiFactory also gets the empty token and hasAccessToken()
        // turns false.
        accessToken = ""
        // loginInfo is lateinit: before any login or load() there is nothing to clear.
        if (::loginInfo.isInitialized) loginInfo.clear()
        run {
            val spHost = ApplicationLoader.context
            // Wipes the whole "account" file, badge levels included, with commit(), so the data is
            // gone from disk before clear() returns.
            spHost.getSharedPreferences("account", MODE_PRIVATE).edit().clear().commit()
        }
    }

    @JvmStatic
    fun generateSecretKey(): String {
        Logger.debug(TAG, "generateSecretKey: ")
        // Hashes the current user's id with SHA-256 in the platform default charset and
        // hex-encodes the digest, so the same id always gives the same key. A current user is
        // required; with none, the !! throws.
        return StringUtils.bytesToHex(Hashing.sha256().hashString(currentUser!!.id, Charset.defaultCharset()).asBytes(), true)
    }

    @JvmStatic
    fun getProfile(): Profile {
        synchronized(lock) {
            // With no profile held, each call returns a new empty Profile, so changes made to it
            // are not kept.
            return currentProfile ?: Profile()
        }
    }

    @JvmStatic
    fun getUser(): User {
        synchronized(lock) {
            return currentUser ?: User()
        }
    }

    @JvmStatic
    fun getUserProfile(): UserProfile {
        synchronized(lock) {
            return currentUserProfile ?: UserProfile()
        }
    }

    @JvmStatic
    fun getUserId(): String {
        val userId: String
        synchronized(lock) {
            // Returns an empty string when no user is held; hasUserId() answers the same question
            // as a Boolean.
            userId = currentUser?.id ?: ""
            Logger.debug(TAG, "getUserId: $userId")
            return userId
        }
    }

    @JvmStatic
    fun hasAccessToken(): Boolean {
        synchronized(lock) {
            // True only for a non-null, non-empty token, so the "" set by clear() counts as no
            // token.
            return !TextUtils.isEmpty(accessToken)
        }
    }

    @JvmStatic
    fun hasUserId(): Boolean {
        synchronized(lock) {
            // A user rebuilt by load() from an empty stored id counts as no user.
            return currentUser?.id?.isNotEmpty() == true
        }
    }

    @JvmStatic
    fun invalidateProfileDot(context: Context, headshotRedPoint: View) {
        checkProfileDotVisible(context) { show ->
            run {
                // The view is removed from layout with GONE, and the same answer is broadcast
                // locally as "show_badge" on "ev.ShowHomeBadge".
                headshotRedPoint.visibility = if (show)  View.VISIBLE else View.GONE
                val intent = Intent("ev.ShowHomeBadge").putExtra("show_badge", show)
                LocalBroadcast.send(context, intent)
            }
        }
    }

    @JvmStatic
    fun isPrivate(): Boolean {
        synchronized(lock) {
            return currentUser?.isPrivate ?: false
        }
    }

    @JvmStatic
    fun load() {
        synchronized(lock) {
            Logger.debug(TAG, "load: ")
            val host = ApplicationLoader.context
            val pref = host.getSharedPreferences("account", MODE_PRIVATE)
            val userProfileString = pref.getString("user_profile", "")
            Logger.log("userProfileString -> $userProfileString")

            if (!TextUtils.isEmpty(userProfileString)) {
                // A stored user_profile JSON takes priority; the user and profile are taken from
                // it so the three fields agree.
                currentUserProfile = Gson().fromJson<UserProfile>(userProfileString!!, UserProfile::class.java)
                currentUser = currentUserProfile?.user
                currentProfile = currentUserProfile?.profile
            } else {
                // Rebuild the user profile from the individually stored fields
                val user = User()
                // Without that JSON, the user is rebuilt from three separate keys and the profile
                // from the "profile" JSON, or left empty when that is absent; missing values
                // become empty strings, never null.
                user.id = pref.getString("user_id", "") ?: ""
                user.name = pref.getString("user_name", "") ?: ""
                user.uid = pref.getString("user_uid", "") ?: ""
                currentUser = user

                currentProfile = Profile()
                val profileString = pref.getString("profile", "")
                if (!TextUtils.isEmpty(profileString)) {
                    currentProfile = Profile.parse(JSONObject(profileString!!))
                }
                val userProfile = UserProfile()
                // These !! cannot fail, since both fields were assigned just above.
                userProfile.user = currentUser!!
                userProfile.profile = currentProfile!!
                currentUserProfile = userProfile
            }

            // Assigning through the setter also hands the stored token to ApiFactory.
            accessToken = pref.getString("access_token", "")
            val accountType = pref.getString("account_type", "") ?: ""
            val loginId = pref.getString("login_id", "") ?: ""
            var password = pref.getString("password", "")
            val displayName = pref.getString("display_name", "") ?: ""
            // getString can still return null, so the password is forced to empty; LoginInfo takes
            // only non-null strings.
            if (password == null) {
                password = ""
            }
            loginInfo = LoginInfo(accountType, loginId, password, displayName)
            loginInfo.isLoginTermsOk = pref.getBoolean("login_terms_ok", false)

            Logger.verbose(TAG, "[UserConfig] load ...\n" + pref.all.keys)
            // Logs only whether a token exists, printing *** in place of its value.
            Logger.verbose(TAG, "[UserConfig] load ... accessToken -> " + (if (TextUtils.isEmpty(accessToken)) "" else "***"))
            Logger.verbose(TAG, "[UserConfig] load ... loginInfo -> $loginInfo")
            Logger.verbose(TAG, "[UserConfig] load ... currentUser -> $currentUser")
            Logger.verbose(TAG, "[UserConfig] load ... currentProfile -> $currentProfile")
            Logger.verbose(TAG, "[UserConfig] load ... currentUserProfile -> $currentUserProfile")
        }
    }

    @JvmStatic
    fun save() {
        Logger.debug(TAG, "save: ")
        val editor = ApplicationLoader.context.getSharedPreferences("account", MODE_PRIVATE).edit()
        // Needs a current user and an assigned loginInfo: currentUser!! throws when no user is
        // held, and reading loginInfo before load() throws. Runs without the lock.
        editor.putString("user_id", currentUser!!.id).putString("user_name", currentUser!!.name).putString("user_uid", currentUser!!.uid).putString("access_token", accessToken).putString("login_id", loginInfo.id).putString("password", loginInfo.password).putString("account_type", loginInfo.type).putString("display_name", loginInfo.displayName).putBoolean("login_terms_ok", loginInfo.isLoginTermsOk).putBoolean("is_avatar", false)

        // The profile and user profile are written only when present; otherwise keys from an
        // earlier save stay as they were. load() prefers user_profile over the separate fields.
        currentProfile?.let {
            val profile = Gson().toJson(it)
            editor.putString("profile", profile)
            Logger.verbose(TAG, "save profile ..." + profile)
        }
        currentUserProfile?.let {
            val userProfile = Gson().toJson(it)
            editor.putString("user_profile", userProfile)
            Logger.verbose(TAG, "save user_profile ..." + userProfile)
        }

        // apply() commits in memory at once and writes to disk in the background.
        editor.apply()

        Logger.verbose(TAG, "[UserConfig] save ...currentUser -> $currentUser")
        Logger.verbose(TAG, "[UserConfig] save ...currentProfile -> $currentProfile")
        Logger.verbose(TAG, "[UserConfig] save ...currentUserProfile -> $currentUserProfile")
    }

    @JvmStatic
    fun setProfile(profile: Profile) {
        synchronized(lock) {
            Logger.verbose(TAG, "setProfile ...\n" + profile)

            currentProfile = profile
            // Keeps the chat manager's settings switch in step with the profile's isChitChatOn
            // flag.
            ChatManager.getInstance().setSettingsOn(profile.privateInfo.isChitChatOn)
        }
    }

    fun setUser(user: User) {
        synchronized(lock) {
            Logger.verbose(TAG, "setUser ...\n" + user)

            currentUser = user
            // Replace the cached user profile when it has no valid user
            if (currentUserProfile?.user?.isValid != true) {
                Logger.verbose(TAG, "setCurrentUser currentUserProfile")
                val userProfile = UserProfile()
                userProfile.user = user
                currentUserProfile = userProfile
            }
        }
    }

    /**
     * Login details for the session. From outside, only password and isLoginTermsOk can be set
     * directly; clear() blanks every field in place, so anyone holding this instance sees the
     * reset.
     */
    class LoginInfo(type: String, id: String, password: String, displayName: String) {
        var id: String
            private set
        var displayName: String
            private set
        var password: String
        var type: String
            private set

        /** The user accepted the login terms (UserStatus.is_login_terms_ok); saved with the rest. */
        var isLoginTermsOk: Boolean = false

        init {
            this.type = type
            this.id = id
            this.password = password
            this.displayName = displayName
        }

        fun clear() {
            isLoginTermsOk = false
            type = ""
            displayName = ""
            password = ""
            id = ""
        }

        override fun toString(): String {
            // The password is left out of the string form, which load() writes to the log.
            val helper = MoreObjects.toStringHelper(this)
            helper.add("type", this.type)
            helper.add("id", this.id)
            helper.add("display_name", this.displayName)
            return helper.toString()
        }

        /**
         * Equality covers type, id, password and displayName but not isLoginTermsOk, matching
         * hashCode().
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }
            if (!(obj is LoginInfo)) {
                return false
            }
            val loginInfo = obj
            if (this.type == loginInfo.type && this.id == loginInfo.id && this.password == loginInfo.password && this.displayName == loginInfo.displayName) {
                return true
            }
            return false
        }

        override fun hashCode(): Int {
            // Combines the same four fields that equals() compares with the usual multiplier of
            // 31, so equal objects hash alike.
            return (((((this.type.hashCode() * 31) + this.id.hashCode()) * 31) + this.password.hashCode()) * 31) + this.displayName.hashCode()
        }
    }

    /** The account the server sent last in the older model.User form (setAccount). */
    private var account: com.talrato.placey.model.User? = null

    /**
     * The signed-in account in the older model.User form the settings form edits: the copy the
     * server sent last, else one made from the session user and profile. Its id, uid and name are the session
     * user's; a login flag (uid or password changed, Facebook or Google bound) counts once either
     * side has it.
     */
    @JvmStatic
    fun getAccount(): com.talrato.placey.model.User {
        val user = getUser()
        // The cached account is reused only when it belongs to the session user. For example, a
        // cached id "a" with session id "b" is replaced by a new account built from the session
        // user and profile, which then becomes the cache.
        val a = account?.takeIf { it.id == user.id } ?: com.talrato.placey.model.User(user.id, user.name, user.uid).also {
            val p = getProfile()
            it.isBiz = user.isBiz
            it.profile.about = p.publicInfo.about
            it.profile.phone = p.publicInfo.phone
            // A leading plus is dropped from the country code, so "+44" becomes "44".
            it.profile.countryCode = p.publicInfo.countryCode?.removePrefix("+")
            it.profile.email = p.privateInfo.email
            it.profile.birthday = p.privateInfo.birthday
            it.profile.biz.web = p.bizInfo.web
            it.profile.biz.email = p.bizInfo.email
            account = it
        }
        // uid and name are copied on every call, so later changes to the session user also reach a
        // cached account.
        a.uid = user.uid
        a.name = user.name
        val info = getProfile().privateInfo
        with(a.profile.account) {
            // Each flag is OR-ed, so once it is true on either side it stays true in the returned
            // account.
            uidModified = uidModified || info.uidModified
            passwordModified = passwordModified || info.passwordModified
            facebookBinding = facebookBinding || info.isFacebookBinding
            googleBinding = googleBinding || info.isGoogleBinding
        }
        return a
    }

    /** Keeps the account the server sent; the session user takes its uid and name. */
    @JvmStatic
    fun setAccount(a: com.talrato.placey.model.User) {
        // Replaces the cache whatever its id; getAccount() drops it later if the ids differ.
        account = a
        val user = getUser()
        // Copies uid and name onto the held User itself. When no user is held, getUser() returns a
        // new empty User, so the copy is not kept.
        if (user.id == a.id) {
            user.uid = a.uid
            user.name = a.name
        }
    }
}
