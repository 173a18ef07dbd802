/*
 * Holds a circular area as a centre latitude/longitude and an integer radius, filled from the keys
 * "r", "y" and "x" on the campaign's top-level JSON. Parsing mutates the object in place. It
 * checks a distance against the radius and defines value equality over its three fields.
 */
package com.talrato.placey.model.biz.campaign

import com.talrato.app.util.json.JSONDeserializer
import com.talrato.placey.util.GeoUtils
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONObject

class CampaignArea(var latitude: Double = 0.0,
                   var longitude: Double = 0.0,
                   var radius: Int = 0) : JSONDeserializer<CampaignArea>, Serializable, Cloneable {

    /**
     * Recomputed on every access from the current coordinates, so it follows later changes to
     * latitude or longitude.
     */
    val isPositionValid: Boolean

        get() = GeoUtils.isValid(LatLng(latitude, longitude))

    fun toLatLng(): LatLng {
        return LatLng(latitude, longitude)
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("position", "lat/lng: ($latitude,$longitude)")
                .add("radius", radius)
                .toString()
    }

    /**
     * The shallow Object.clone is enough here because all three fields are primitives, so the copy
     * shares no state with the original.
     */
    public override fun clone(): CampaignArea {
        return super.clone() as CampaignArea
    }

    override fun fromJSONObject(json: JSONObject?): CampaignArea {

        if (json != null) {
            // A missing "r" gives 0.
            radius = json.optInt("r")
            try {
                // Latitude is assigned before longitude is parsed, so a good "y" with a bad "x"
                // updates latitude alone. The exception is swallowed.
                latitude = java.lang.Double.parseDouble(json.optString("y"))
                longitude = java.lang.Double.parseDouble(json.optString("x"))
            } catch (e: Exception) {
            }

        }

        return this
    }

    /**
     * Inclusive test: with a radius of 100, a distance of 100.0 is inside and 100.5 is not. The
     * caller must give d in the same unit as the radius.
     */
    fun isWithinRadius(d: Double): Boolean {
        return d <= radius.toDouble()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CampaignArea) return false

        return latitude.compareTo(other.latitude) == 0 &&
                longitude.compareTo(other.longitude) == 0 &&
                radius == other.radius
    }

    override fun hashCode(): Int {
        var result: Int
        var temp: Long
        temp = java.lang.Double.doubleToLongBits(latitude)
        result = (temp xor temp.ushr(32)).toInt()
        temp = java.lang.Double.doubleToLongBits(longitude)
        result = 31 * result + (temp xor temp.ushr(32)).toInt()
        result = 31 * result + radius
        return result
    }

    companion object CampaignAreaCompanion {
        private val serialVersionUID = 1L
    }
}
