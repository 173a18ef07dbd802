/*
 * Builds a matched user from JSON: parse creates a default instance and fromJSONObject fills it.
 * Only user and posts are read. Profile, provider and raw keep their defaults (an empty Profile,
 * PHONE and ""). Equality and hashing cover all five properties, and toString emits the whole
 * object as Gson JSON.
 */
package com.talrato.placey.model

import com.talrato.app.log.Logger
import com.talrato.app.util.json.JSONs
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.google.gson.Gson
import org.json.JSONObject

data class MatchedUser(var user: User = User(),
                       var profile: Profile = Profile(),
                       var provider: Provider = Provider.PHONE,
                       var raw: String = "",
                       var posts: List<Post> = arrayListOf()) {

	fun fromJSONObject(json: JSONObject?): MatchedUser {
		Logger.debug("MatchedUser", "fromJSONObject: $json")
		// With null json the call still logs and returns the defaults unchanged.
		if (json != null) {
			user = User.parse(json.optJSONObject("user"))
			// Each post_list element becomes a Post built from its post_id alone. The lambda
			// yields null for a null element.
			posts = JSONs.toList<JSONObject, Post>(json.optJSONArray("post_list")) { js -> if (js != null) Post(js.optString("post_id")) else null }
		}
		return this
	}

    override fun equals(other: Any?): Boolean {
        return this === other
                || (other is MatchedUser
                && this.user == other.user
                && this.profile == other.profile
                && this.provider == other.provider
                && this.raw == other.raw
		            && this.posts == other.posts)
	}

	override fun hashCode(): Int {
		var result = user.hashCode()
		result = 31 * result + profile.hashCode()
		result = 31 * result + provider.hashCode()
		result = 31 * result + raw.hashCode()
		result = 31 * result + posts.hashCode()
		return result
	}

	override fun toString(): String =
			Gson().toJson(this)


	/**
	 * alias is the lowercase string form of each provider.
	 */
	enum class Provider(val alias: String) {
		PHONE("phone"),
		EMAIL("email"),
		FACEBOOK("facebook")
	}

	companion object {

		@JvmStatic
		fun parse(json: JSONObject?): MatchedUser {
			return MatchedUser().fromJSONObject(json)
		}
	}
}
