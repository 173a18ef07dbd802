package com.talrato.placey.base.prefs

import android.content.Context
import android.content.SharedPreferences
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.util.AppInfo
import com.talrato.sdk.UserConfig

/**
 * App-wide settings (file "app_config"): debug and developer switches, video quality, the
 * push registration token, the language/locale last sent, the purchase state. Any key can also
 * be read and written through the SharedPreferences members.
 */
class AppConfig private constructor(private val context: Context, private val prefs: SharedPreferences) : SharedPreferences by prefs {

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    // ---- debug / developer switches ----

    val isDebugEnabled: Boolean get() = prefs.getBoolean("debug_enabled", false)

    fun setDebugMode(enabled: Boolean) = putBoolean("debug_enabled", enabled)

    private fun flag(key: String) = object : kotlin.properties.ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = prefs.getBoolean(key, false)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Boolean) = putBoolean(key, value)
    }

    // engineering switches (test aids only: billing stays unpaid whatever iapTest says)
    var isShareLinkProduction by flag("share_link_production")
    var isApiDebug by flag("api_debug")
    var isInterestDebug by flag("interest_debug")
    var isDumpUserStats by flag("dump_user_stats")
    var isDumpMapViewport by flag("dump_map_viewport")
    var isIapTest by flag("iap_test")
    var isAdsTest by flag("ads_test")
    var isShareTest by flag("share_test")

    fun isDebugInfoEnabled(): Boolean = prefs.getBoolean("debug_info", false)

    fun isDeveloperMode(): Boolean = prefs.getBoolean("developer_mode", false)

    fun isPoolVisible(): Boolean = prefs.getBoolean("pool_visible", false)

    /** The test servers unless set otherwise. */
    fun isProduction(): Boolean = prefs.getBoolean("production", false)

    val isLoggedIn: Boolean get() = UserConfig.hasAccessToken()

    fun getMapSortType(): String = prefs.getString("map_sort_type", "") ?: ""

    fun setMapSortType(type: String) = prefs.edit().putString("map_sort_type", type).apply()

    // ---- video quality ----

    fun useHighResolution(): Boolean = prefs.getBoolean("high_resolution", false)

    /** Bandwidth (kbps) under which low-resolution videos are used. */
    val qualityThreshold: Int get() = prefs.getInt("quality_threshold", 1200)

    // ---- push registration ----

    fun registrationId(): String = prefs.getString("registration_id", "") ?: ""

    /** The version code the token was saved with. */
    fun appVersion(): Int = prefs.getInt("registration_version", Int.MIN_VALUE)

    /** Saves a new token for the running version; it is not uploaded yet. */
    fun setRegistrationId(token: String) {
        prefs.edit().putString("registration_id", token)
            .putInt("registration_version", AppInfo.getVersionCode(context))
            .putBoolean("token_updated", false).apply()
    }

    val isTokenUpdated: Boolean get() = prefs.getBoolean("token_updated", false)

    fun setTokenUploaded(uploaded: Boolean) = prefs.edit().putBoolean("token_updated", uploaded).apply()

    // ---- language, locale, prompts, purchases ----

    var language: String?
        get() = prefs.getString("language", null)
        set(value) = prefs.edit().putString("language", value).apply()

    var locale: String?
        get() = prefs.getString("locale", null)
        set(value) = prefs.edit().putString("locale", value).apply()

    fun isLocationPromptShown(): Boolean = prefs.getBoolean("location_prompt_shown", false)

    fun setLocationPromptShown(shown: Boolean) = putBoolean("location_prompt_shown", shown)

    /** Running average of the video launch time (ms) and how many launches it covers. */
    var avgLaunchTime: Long
        get() = prefs.getLong("avg_launch_time", 0L)
        set(value) = prefs.edit().putLong("avg_launch_time", value).apply()

    var launchCount: Int
        get() = prefs.getInt("launch_count", 0)
        set(value) = prefs.edit().putInt("launch_count", value).apply()

    /** The last trending list kept on the device (a JSON array), "" when none. */
    fun getCachedTrending(): String = prefs.getString("cached_trending", "") ?: ""

    fun setCachedTrending(json: String) = prefs.edit().putString("cached_trending", json).apply()

    var iapState: Int
        get() = prefs.getInt("iap_state", 0)
        set(value) = prefs.edit().putInt("iap_state", value).apply()

    companion object {
        const val NAME = "app_config"

        @Volatile
        private var instance: AppConfig? = null

        @JvmStatic
        @JvmOverloads
        fun getInstance(context: Context? = null): AppConfig {
            instance?.let { return it }
            synchronized(this) {
                val ctx = (context ?: ApplicationLoader.context).applicationContext
                return instance ?: AppConfig(ctx, ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)).also { instance = it }
            }
        }

        @JvmStatic
        fun reset() { instance = null }

        /** How many posts ahead of the shown one the post pager preloads (a stored setting). */
        @JvmStatic
        fun getPreloadLimit(): Int = getInstance().getInt("preload_limit", 3)
    }

    /** Whether the map pages show their visible area after each camera stop (a developer setting). */
    fun isMapInfoEnabled(): Boolean = prefs.getBoolean("map_info_enabled", false)
}
