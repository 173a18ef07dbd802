/*
 * Stores per-user settings in the "user_prefs" preference file, created once through getInstance
 * on the application context. Plain values go through the read/write delegates intPref, longPref
 * and boolPref. Each access goes straight to the file, so there is no cache to go stale. Lists,
 * maps and the showroom are stored as JSON strings through read and write with one Gson. Recent
 * users form a capped, de-duplicated list, newest first. Every write uses apply, so a value is
 * visible to the next read at once, and the disk write follows later.
 */
package com.talrato.placey.base.prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.sdk.UserConfig
import java.util.TimeZone

/**
 * The signed-in user's preferences (file "user_prefs"): histories, recent users, tips shown,
 * showroom choices, the last position and plain flags. Any key can also be read and written
 * through the SharedPreferences members.
 */
class UserPrefs private constructor(private val prefs: SharedPreferences) : SharedPreferences by prefs {

    /**
     * One Gson instance per UserPrefs serves all JSON keys.
     */
    private val gson = Gson()

    /**
     * Returns null both when the key is absent and when its JSON no longer parses as the given
     * type, so a corrupt entry reads the same as an empty one.
     */
    private fun <T> read(key: String, type: java.lang.reflect.Type): T? =
        prefs.getString(key, null)?.let { try { gson.fromJson<T>(it, type) } catch (e: Exception) { null } }

    /**
     * A null value is stored as the JSON text null, which read turns back into null.
     */
    private fun write(key: String, value: Any?) {
        prefs.edit().putString(key, gson.toJson(value)).apply()
    }

    /**
     * Overloads the delegated getBoolean(key, default) with false as the default.
     */
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    /** Re-reads nothing: the values are always read from the preference file. */
    fun refresh() {}

    fun getUserId(): String = UserConfig.getUser().id

    val isDebugMode: Boolean get() = prefs.getBoolean("debug_mode", false)

    fun isEngineeringModeEnabled(): Boolean = prefs.getBoolean("engineering_mode", false)

    /**
     * Defaults to true: mobile data counts as allowed until it is turned off.
     */
    val isMobileDataAllowed: Boolean get() = prefs.getBoolean("mobile_data_allowed", true)

    /**
     * Defaults to true, unlike most flags here.
     */
    fun isAutoPlayEnabled(): Boolean = prefs.getBoolean("auto_play", true)

    /** Videos preview (auto-play) only on Wi-Fi; the server keeps it in the user's settings. */
    val isPreviewOnWifiOnly: Boolean get() = prefs.getBoolean("preview_on_wifi", false)

    /**
     * Reads the same key as isPreviewOnWifiOnly.
     */
    val isWifiOnlyAutoPlay: Boolean get() = isPreviewOnWifiOnly

    fun setPreviewOnWifiEnabled(enabled: Boolean) = putBoolean("preview_on_wifi", enabled)

    fun hasProfilePicture(): Boolean = prefs.getBoolean("headshot_exists", false)

    fun setHeadshotExists(exists: Boolean) = putBoolean("headshot_exists", exists)

    /**
     * Defaults to true until the key is written.
     */
    fun needHighlightInsight(): Boolean = prefs.getBoolean("highlight_insight", true)

    fun isOnboardingShown(): Boolean = prefs.getBoolean("onboarding_shown", false)

    /**
     * Prompt keys share the "prompt:" prefix with shouldShowTutorial and setTutorialShown, so a
     * name marked by either is seen by both.
     */
    fun hasShownPrompt(name: String): Boolean = prefs.getBoolean("prompt:$name", false)

    var pairedTipsShows: Int
        get() = prefs.getInt("paired_tips_shows", 0)
        set(value) = prefs.edit().putInt("paired_tips_shows", value).apply()

    var recyclerTipsShows: Int
        get() = prefs.getInt("recycler_tips_shows", 0)
        set(value) = prefs.edit().putInt("recycler_tips_shows", value).apply()

    fun isClaimTutorialDone(): Boolean = prefs.getBoolean("claim_tutorial_done", false)

    fun setClaimTutorialDone(done: Boolean) = putBoolean("claim_tutorial_done", done)

    var tipShownCount: Int
        get() = prefs.getInt("tip_shown_count", 0)
        set(value) = prefs.edit().putInt("tip_shown_count", value).apply()

    var profileOpenCount: Int
        get() = prefs.getInt("profile_open_count", 0)
        set(value) = prefs.edit().putInt("profile_open_count", value).apply()

    fun getMovingTipsShownCount(): Int = prefs.getInt("moving_tips_shown", 0)

    fun setMovingTipsShownCount(count: Int) = prefs.edit().putInt("moving_tips_shown", count).apply()

    /**
     * Falls back to the device's zone when none is saved; Java's TimeZone.getTimeZone gives GMT
     * for an id it does not know.
     */
    fun getTimeZone(): TimeZone = TimeZone.getTimeZone(prefs.getString("time_zone", null) ?: TimeZone.getDefault().id)

    /**
     * Only the zone's id is stored, and getTimeZone rebuilds the zone from it.
     */
    fun setTimeZone(timeZone: TimeZone) = prefs.edit().putString("time_zone", timeZone.id).apply()

    // ---- stored counters and flags the pages keep ----

    private fun intPref(key: String, default: Int = 0) = object : kotlin.properties.ReadWriteProperty<Any?, Int> {
        // Each delegated read goes to the file, with the default given to intPref (0 unless set).
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = prefs.getInt(key, default)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Int) = prefs.edit().putInt(key, value).apply()
    }

    /**
     * Long counterpart of intPref, always defaulting to 0.
     */
    private fun longPref(key: String) = object : kotlin.properties.ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = prefs.getLong(key, 0L)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Long) = prefs.edit().putLong(key, value).apply()
    }

    /**
     * Boolean counterpart, default false unless passed, as for isPromptNeeded.
     */
    private fun boolPref(key: String, default: Boolean = false) = object : kotlin.properties.ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = prefs.getBoolean(key, default)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    }

    /** App sessions so far (also the launch count). */
    var sessionCount by intPref("session_count")
    /**
     * Reads the stored count and writes it back plus one, e.g. 4 becomes 5.
     */
    fun updateSessionCount() { sessionCount += 1 }
    var viewVideoOver2SecCount by intPref("view_video_over_2sec_count")
    var upgradeLevel by intPref("upgrade_level")
    var hintCount by intPref("hint_count")
    var upgradeCardShowCount by intPref("upgrade_card_show_count")
    var upgradeCardDismissCount by intPref("upgrade_card_dismiss_count")
    var createAdsHintCount by intPref("create_ads_hint_count")
    /**
     * Same read-then-add-one step as updateSessionCount, on its own key.
     */
    fun updateCreateAdsHintCount() { createAdsHintCount += 1 }
    var promptCount by intPref("prompt_count")
    var emailPromptCount by intPref("email_prompt_count")
    var emailVerifyCount by intPref("email_verify_count")
    var haveUpdateType by intPref("have_update_type")
    var step by intPref("step")
    /**
     * A time in a long key, 0 when never set.
     */
    var nextEmailPromptTime by longPref("next_email_prompt_time")
    var emailVerifyTime by longPref("email_verify_time")
    var isHeadshotUploading by boolPref("headshot_uploading")
    var headshotUpdated by boolPref("headshot_updated")
    var isProfileComplete by boolPref("profile_complete")
    var isAccountDetailComplete by boolPref("account_detail_complete")
    var isAccountDetailsHintShown by boolPref("account_details_hint_shown")
    var isEditProfileHintShown by boolPref("edit_profile_hint_shown")
    var isSetupDone by boolPref("setup_done")
    /**
     * The only boolPref here that defaults to true.
     */
    var isPromptNeeded by boolPref("prompt_needed", true)
    var isAccountVerified by boolPref("account_verified")

    // engineering (debug) settings and the tips seen
    var isCurrencySelectorEnabled by boolPref("currency_selector_enabled")
    var isGodMode by boolPref("god_mode")
    var isAvatarControllerEnabled by boolPref("avatar_controller_enabled")
    var seenWelcome by boolPref("seen_welcome")
    var seenPostTip by boolPref("seen_post_tip")
    var seenMapTip by boolPref("seen_map_tip")
    var seenFeedTip by boolPref("seen_feed_tip")
    var seenProfileTip by boolPref("seen_profile_tip")
    var seenSearchTip by boolPref("seen_search_tip")
    var seenInterestTip by boolPref("seen_interest_tip")
    var seenShareTip by boolPref("seen_share_tip")
    var seenCurrencyTip by boolPref("seen_currency_tip")
    var seenAvatarTip by boolPref("seen_avatar_tip")
    /**
     * Empty string when never set, never null.
     */
    var lastTutorialSource: String
        get() = prefs.getString("last_tutorial_source", "") ?: ""
        set(value) = prefs.edit().putString("last_tutorial_source", value).apply()

    /** Whether the primary payment card may be deleted (a stored flag). */
    fun canDeletePrimaryCard(): Boolean = prefs.getBoolean("can_delete_primary_card", false)
    /**
     * Empty string when no place id was saved.
     */
    var goGlobalPlaceId: String
        get() = prefs.getString("go_global_place_id", "") ?: ""
        set(value) = prefs.edit().putString("go_global_place_id", value).apply()
    var goGlobalActivateCount by intPref("go_global_activate_count")
    var checkinGuideStep by intPref("checkin_guide_step")
    /**
     * Read-only here, default false; no setter for this key is in this class.
     */
    val isGpsVelocityVisible: Boolean get() = prefs.getBoolean("gps_velocity_visible", false)

    fun shouldRefreshBadges(): Boolean = prefs.getBoolean("refresh_badges", false)
    fun setRefreshBadges(refresh: Boolean) = putBoolean("refresh_badges", refresh)

    /** Once-only tutorials, on the prompt keys. */
    fun shouldShowTutorial(name: String): Boolean = !hasShownPrompt(name)
    /**
     * After this, shouldShowTutorial with the same name returns false.
     */
    fun setTutorialShown(name: String) = putBoolean("prompt:$name", true)

    // ---- histories and recent users ----

    fun getHashtagHistory(): LinkedHashMap<String, String> =
        read(KEY_HASHTAGS, object : TypeToken<LinkedHashMap<String, String>>() {}.type) ?: LinkedHashMap()

    /**
     * Stored as a JSON object; getHashtagHistory reads it back into a LinkedHashMap, which keeps
     * the object's key order.
     */
    fun saveHashtagHistory(history: Map<String, String>) = write(KEY_HASHTAGS, history)

    /**
     * Returns an empty list when nothing is stored or the JSON does not parse.
     */
    fun getPlaceNameHistory(): List<String> =
        read(KEY_PLACES, object : TypeToken<ArrayList<String>>() {}.type) ?: ArrayList()

    fun savePlaceNameHistory(history: List<String>) = write(KEY_PLACES, history)

    /** Users mentioned lately, newest first, at most [MAX_RECENT_USERS]. */
    fun getRecentUsers(): ArrayList<User> =
        read(KEY_RECENT_USERS, object : TypeToken<ArrayList<User>>() {}.type) ?: ArrayList()

    /**
     * Reads, edits and writes the whole list. Example: with [A, B, C] stored, adding B gives [B,
     * A, C]. With 10 users stored, adding a new one drops the last, so the list stays at
     * MAX_RECENT_USERS.
     */
    fun addRecentUser(user: User) {
        val list = getRecentUsers()
        // Matching is by id, so an updated copy of a user replaces the old entry instead of adding
        // a second one.
        list.removeAll { it.id == user.id }
        list.add(0, user)
        while (list.size > MAX_RECENT_USERS) list.removeAt(list.size - 1)
        write(KEY_RECENT_USERS, list)
    }

    /** The recent users to suggest for a mention, without [exclude] (it is put first by the caller). */
    fun getRecommendUsers(exclude: User?): ArrayList<User> {
        // A fresh list is parsed on each call, so the caller may change it without touching the
        // stored one.
        val list = getRecentUsers()
        if (exclude != null) list.removeAll { it.id == exclude.id }
        return list
    }

    /** The hashtags and place names last used in a post ("hashtag" -> text). */
    fun postTags(): HashMap<String, String> = HashMap(getHashtagHistory())

    // ---- showrooms ----

    var showroomInfo: ShowroomInfo?
        get() = read(KEY_SHOWROOM, ShowroomInfo::class.java)
        set(value) = write(KEY_SHOWROOM, value)

    /**
     * This setter, saveSelectedShowroom and setLastShowroom all write the same key, so the last
     * call wins whichever was used.
     */
    fun saveShowroomInfo(info: ShowroomInfo?) { showroomInfo = info }

    fun saveSelectedShowroom(info: ShowroomInfo?) { showroomInfo = info }

    fun setLastShowroom(info: ShowroomInfo?) { showroomInfo = info }

    /**
     * One key per showroom id holds the wall-clock time in ms; lastSeenAt reads it back.
     */
    fun markShowroomSeen(info: ShowroomInfo) = prefs.edit().putLong("showroom_seen:${info.srmId}", System.currentTimeMillis()).apply()

    /** When the showroom was last seen (ms), 0 if never. */
    fun lastSeenAt(srmId: String): Long = prefs.getLong("showroom_seen:$srmId", 0)

    // ---- position ----

    fun setLastPosition(latitude: Double, longitude: Double) =
        prefs.edit().putString("last_position", "$latitude,$longitude").apply()

    /** The last position saved, or null. */
    fun getLastPosition(): com.google.android.gms.maps.model.LatLng? {
        // Any missing or non-numeric part returns null rather than a partial position, e.g.
        // "25.03" alone gives null.
        val parts = prefs.getString("last_position", null)?.split(',') ?: return null
        val lat = parts.getOrNull(0)?.toDoubleOrNull() ?: return null
        val lng = parts.getOrNull(1)?.toDoubleOrNull() ?: return null
        return com.google.android.gms.maps.model.LatLng(lat, lng)
    }

    companion object {
        /**
         * The preference file name, also used by code that opens the file directly.
         */
        const val NAME = "user_prefs"
        private const val KEY_HASHTAGS = "hashtag_history"
        private const val KEY_PLACES = "place_name_history"
        private const val KEY_RECENT_USERS = "recent_users"
        private const val KEY_SHOWROOM = "showroom_info"
        const val MAX_RECENT_USERS = 10

        @Volatile
        private var instance: UserPrefs? = null

        /**
         * Double-checked locking: the volatile field is read without the lock, then checked again
         * inside it, so only one instance is built. The context is used only on that first build,
         * and only its application context is kept.
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance(context: Context? = null): UserPrefs {
            instance?.let { return it }
            synchronized(this) {
                val ctx = (context ?: ApplicationLoader.context).applicationContext
                return instance ?: UserPrefs(ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)).also { instance = it }
            }
        }

        /** Drops the held instance (the file stays): the next getInstance reads it again. */
        @JvmStatic
        fun reset() { instance = null }
    }

    /** Raised from 0 to 1 by the first avatar save that exported (ui/avatar/SaveCallback). */
    var count by intPref("count")

    /** Whether the settings form's tip on the public contact section was shown (it shows once). */
    fun isContactTipShown(): Boolean = prefs.getBoolean("contact_tip_shown", false)

    /**
     * Pairs with isContactTipShown on the same key.
     */
    fun setContactTipShown(shown: Boolean) = putBoolean("contact_tip_shown", shown)

    /**
     * Pairs with isEngineeringModeEnabled on the same key.
     */
    fun setEngineeringMode(enabled: Boolean) = putBoolean("engineering_mode", enabled)
}
