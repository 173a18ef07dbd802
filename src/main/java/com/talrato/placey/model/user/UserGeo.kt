/*
 * Ties a user to a place and a short post for map display, parsed by Gson from the "user", "poi"
 * and "post" keys. The weight property and copyFrom pass through to the held objects rather than
 * copying them. toPointOfInterest hands the same three references to a new marker flagged as an
 * avatar.
 */
package com.talrato.placey.model.user

import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.poi.Place
import com.talrato.placey.model.post.PostMin
import com.google.common.base.MoreObjects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class UserGeo(
        @SerializedName("user")
        @JvmField var user: User = User(),
        @SerializedName("poi")
        @JvmField var place: Place = Place(),
        @SerializedName("post")
        @JvmField var postMin: PostMin = PostMin()) {

    /**
     * Delegates to the place, so setting weight also changes any Place shared through copyFrom or
     * toPointOfInterest.
     */
    var weight: Float
        get() = place.weighting
        set(weighting) {
            place.weighting = weighting
        }

    /**
     * A description of only spaces counts as empty, so "  " shows the place name instead.
     */
    val captionOrPlace: String
        get() = if (postMin.description.trim().isEmpty()) place.name else postMin.description

    /**
     * Copies references, not contents, so afterwards this and source share the same user, place
     * and post objects.
     */
    fun copyFrom(source: UserGeo) {
        user = source.user
        place = source.place
        postMin = source.postMin
    }

    /**
     * The user part matches by id through User.equals, so two entries whose users differ only in
     * name still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is UserGeo &&
                user == other.user && postMin == other.postMin && place == other.place
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(user, postMin, place)
    }

    fun toPointOfInterest(): PointOfInterest {
        val poi = PointOfInterest()
        poi.place = place
        poi.post = postMin
        poi.user = user
        poi.isAvatar = true
        return poi
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("user", user)
                .add("post", postMin)
                .add("place", place)
                .toString()
    }

    companion object {
        @JvmStatic
        fun parse(source: JSONObject?): UserGeo {
            // A null source stringifies to "null", which Gson reads as null, so a default UserGeo
            // is returned.
            return Gson().fromJson(source.toString(), UserGeo::class.java) ?: UserGeo()
        }
    }
}
