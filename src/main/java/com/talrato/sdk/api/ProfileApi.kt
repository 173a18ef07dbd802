/*
 * Wraps the profile and account endpoints. Most reads go through the shared call helper and map
 * the whole answer, or each list item, onto a model with Gson. Writes go through ok and succeed
 * only on a success answer. Profile edits meet in update, which sends a partial profile JSON
 * together with an optional name. refresh and query instead go through DeviceManager, which
 * handles its own request and storage. Many public names are aliases that send the same request as
 * the method they forward to.
 */
package com.talrato.sdk.api

import com.talrato.placey.model.NotificationPreference
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.AccountDetail
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.UserRelation
import com.talrato.placey.model.user.UserStatus
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import org.json.JSONObject

/**
 * Profiles: a user's profile, status and relation to the viewer, profile and account updates,
 * per-user settings, suggestions, terms.
 */
object ProfileApi {

    /**
     * Goes through DeviceManager.fetchProfile, a different path from getUserProfile's
     * profile/query call.
     */
    @JvmStatic
    fun query(uid: String): ApiCallback<UserProfile> = DeviceManager.fetchProfile(uid)

    /**
     * Gson maps the whole answer object onto UserProfile.
     */
    @JvmStatic
    fun getUserProfile(userId: String): ApiCallback<UserProfile> = call("profile/query", params("user_id" to userId)) { gson<UserProfile>(it) }

    /** Re-reads the signed-in user's profile into UserConfig. */
    @JvmStatic fun refresh() = DeviceManager.fetchSelfProfile(UserConfig.getUser())
    /**
     * Does the same as refresh.
     */
    @JvmStatic fun prefetch() = refresh()

    /**
     * Maps the whole answer onto UserStatus with Gson.
     */
    @JvmStatic
    fun getUserStatus(): ApiCallback<UserStatus> = call("profile/get_user_status") { gson<UserStatus>(it) }

    /**
     * Describes the signed-in user's relation to userId; the whole answer is Gson-mapped.
     */
    @JvmStatic
    fun getRelation(userId: String): ApiCallback<UserRelation> = call("profile/get_relation", params("user_id" to userId)) { gson<UserRelation>(it) }

    /**
     * Maps the whole answer onto AccountDetail with Gson.
     */
    @JvmStatic
    fun getAccountDetail(userId: String): ApiCallback<AccountDetail> = call("profile/get_account_detail", params("user_id" to userId)) { gson<AccountDetail>(it) }

    @JvmStatic
    fun updateAccountDetail(phone: String? = null, countryCode: String? = null, birthday: String? = null, birthdayTimestamp: Long? = null,
                            timezone: String? = null, industry: String? = null, accountType: Any? = null, email: String? = null): ApiCallback<Boolean> =
            ok("profile/update_account_detail", params("phone" to phone, "country_code" to countryCode, "birthday" to birthday,
                    "birthday_timestamp" to birthdayTimestamp, "timezone" to timezone, "industry" to industry, "account_type" to accountType,
                    "email" to email))

    /**
     * Maps the whole answer onto VerificationInfo with Gson.
     */
    @JvmStatic
    fun getVerificationInfo(userId: String): ApiCallback<VerificationInfo> = call("profile/get_verification_info", params("user_id" to userId)) { gson<VerificationInfo>(it) }

    // ---- updates ----

    /** Merges the given profile fields into the stored profile (and the user's name, when given). */
    internal fun update(profile: JSONObject, name: String? = null): ApiCallback<Boolean> =
            ok("profile/update_profile", params("profile" to profile, "name" to name))

    /**
     * The Profile is turned into a JSONObject through Gson and sent with the User's name.
     */
    @JvmStatic
    fun updateProfile(user: User, profile: Profile): ApiCallback<Boolean> = update(JSONObject(com.google.gson.Gson().toJson(profile)), user.name)

    /**
     * uid is not sent; the name is taken from the explicit argument.
     */
    @JvmStatic
    fun updateProfile(uid: String, profile: Profile, name: String): ApiCallback<Boolean> = update(JSONObject(com.google.gson.Gson().toJson(profile)), name)

    /** The account's email. */
    @JvmStatic
    fun updateProfile(email: String): ApiCallback<Boolean> = updateAccountDetail(email = email)

    /**
     * An empty string becomes null through ifEmpty, and putOpt skips nulls. So timezone="" and
     * currency="USD" send {"private_info":{"currency":"USD"}}, and two empty values send an empty
     * private_info.
     */
    @JvmStatic
    fun updateProfile(timezone: String? = null, currency: String? = null): ApiCallback<Boolean> =
            update(JSONObject().put("private_info", JSONObject().putOpt("timezone", timezone?.ifEmpty { null }).putOpt("currency", currency?.ifEmpty { null })))

    /**
     * isPrivate is sent as 1 or 0, not as a boolean.
     */
    @JvmStatic
    fun updateUser(user: User): ApiCallback<Boolean> = ok("profile/update_user", params("name" to user.name, "uid" to user.uid, "is_private" to if (user.isPrivate) 1 else 0))

    /**
     * Sends only the uid, leaving name and privacy out.
     */
    @JvmStatic
    fun updateUser(uid: String): ApiCallback<Boolean> = ok("profile/update_user", params("uid" to uid))

    /**
     * Sends the same request as updateUser(uid).
     */
    @JvmStatic fun updateUserId(uid: String) = updateUser(uid)

    /**
     * Goes through ok, so only a success answer completes with true.
     */
    @JvmStatic
    fun updateLanguage(language: String): ApiCallback<Boolean> = ok("profile/update_language", params("language" to language))

    /**
     * Sends the locale as given; only a success answer counts.
     */
    @JvmStatic
    fun updateLocale(locale: String): ApiCallback<Boolean> = ok("profile/update_locale", params("locale" to locale))

    /** A setting the viewer keeps on another user: "user_block", "post_attention", "msg_off_notice". */
    @JvmStatic
    fun updateSetting(userId: String, key: String, value: Boolean): ApiCallback<Boolean> =
            ok("profile/update_setting", params("user_id" to userId, "key" to key, "value" to value))

    /**
     * Sends the same request as updateSetting.
     */
    @JvmStatic fun setActionStatus(userId: String, key: String, value: Boolean) = updateSetting(userId, key, value)
    /**
     * Sends the same request as updateSetting.
     */
    @JvmStatic fun changeUserState(userId: String, key: String, value: Boolean) = updateSetting(userId, key, value)

    /**
     * Maps the whole answer onto NotificationPreference with Gson.
     */
    @JvmStatic
    fun fetchNotificationPreference(): ApiCallback<NotificationPreference> = call("profile/get_notification_preference") { gson<NotificationPreference>(it) }

    /**
     * The preference is sent as its Gson JSON through json().
     */
    @JvmStatic
    fun updateNotificationPreference(preference: NotificationPreference): ApiCallback<Boolean> =
            ok("profile/update_notification_preference", params("preference" to preference))

    /** {announcement: {...}} after the announcement status is stored. */
    @JvmStatic
    fun setAnnouncementStatus(status: Any?): ApiCallback<JSONObject> = call("profile/set_announcement_status", params("status" to status)) { it }

    /**
     * Each prompt_list item is Gson-mapped; a missing list gives an empty result.
     */
    @JvmStatic
    fun getOfficialPromptStatus(userId: String): ApiCallback<List<com.talrato.placey.model.user.AnnouncementStatus>> =
            call("profile/get_official_prompt_status", params("user_id" to userId)) { msg -> items(msg, "prompt_list") { gson<com.talrato.placey.model.user.AnnouncementStatus>(it) } }

    /**
     * Both calls share the endpoint; only acceptLoginTerms adds login=true.
     */
    @JvmStatic fun acceptTerms() = ok("profile/accept_terms")
    @JvmStatic fun acceptLoginTerms() = ok("profile/accept_terms", params("login" to true))

    /**
     * Binds the Facebook id to the account under type "fb_id".
     */
    @JvmStatic
    fun linkFacebook(id: String) = ok("account/bind_account", params("type" to "fb_id", "id" to id))

    // ---- suggestions and lists ----

    @JvmStatic
    fun fetchSuggestions(): ApiCallback<List<UserPosts>> = call("profile/get_suggestions") { msg -> items(msg, "user_post_list") { UserPosts.parse(it) } }

    /**
     * Sends the same request as fetchSuggestions.
     */
    @JvmStatic fun fetchSuggestUsers() = fetchSuggestions()
    /**
     * Sends the same request as fetchSuggestions.
     */
    @JvmStatic fun fetchUserPosts() = fetchSuggestions()
    /**
     * Unlike PostApi's getUserPosts, this overload takes no arguments and returns suggestions.
     */
    @JvmStatic fun getUserPosts() = fetchSuggestions()

    /** How many suggestions there are. */
    @JvmStatic
    fun getSuggestCount(): ApiCallback<Int> = call("profile/get_suggestions") { it.optJSONArray("user_post_list")?.length() ?: 0 }

    /**
     * Sends the same request as getSuggestCount.
     */
    @JvmStatic fun fetchSuggestUsersIndex() = getSuggestCount()

    /** Unread events of the signed-in user. */
    @JvmStatic
    fun fetchUnreadCount(): ApiCallback<Int> = call("event/count_unread") { it.optInt("count") }

    /**
     * Uses the same endpoint as fetchSuggestions, but adds user_id and maps each item to a
     * UserStory with Gson.
     */
    @JvmStatic
    fun querySuggestUsers(userId: String): ApiCallback<List<UserStory>> =
            call("profile/get_suggestions", params("user_id" to userId)) { msg -> items(msg, "user_post_list") { gson<UserStory>(it) } }

    /**
     * Shares post/get_user_posts with PostApi but sends post_id and no pagination, so no paging
     * state moves.
     */
    @JvmStatic
    fun getJourneyPosts(userId: String, postId: String): ApiCallback<List<Post>> =
            call("post/get_user_posts", params("user_id" to userId, "post_id" to postId)) { msg -> items(msg, "post_list") { Post.parse(it) } }

    /**
     * Keyed by user_id; items() advances the pagination from the edge place.
     */
    @JvmStatic
    fun getFollowingLocations(userId: String, pagination: Pagination<*>): ApiCallback<List<GeoInfo>> =
            call("profile/get_following_locations", params("user_id" to userId), pagination) { msg -> items(msg, "geo_list", pagination) { GeoInfo.parse(it) } }

    /**
     * Sends keyword and no user_id to the same endpoint as getFollowingLocations.
     */
    @JvmStatic
    fun searchFollowingLocations(query: String, pagination: Pagination<*>): ApiCallback<List<GeoInfo>> =
            call("profile/get_following_locations", params("keyword" to query), pagination) { msg -> items(msg, "geo_list", pagination) { GeoInfo.parse(it) } }

    /** The users of these ids, each with their posts. */
    @JvmStatic
    fun wrap(userIds: List<String>): ApiCallback<List<UserStory>> =
            call("profile/get_users", params("user_ids" to userIds)) { msg -> items(msg, "user_post_list") { gson<UserStory>(it) } }
}
