/*
 * Gson-mapped container for the lists of geo entries, the comparison entries, the browse-data
 * string and the debug entries, compared by value over all four.
 */
package com.talrato.placey.model

import com.talrato.placey.model.poi.GeoInfo
import com.google.gson.annotations.SerializedName

data class MapData(
		@SerializedName("geo_list")
		@JvmField var geoList: List<GeoInfo> = mutableListOf(),
		@SerializedName("cmp_list")
		@JvmField var cmpList: List<GeoInfo> = arrayListOf(),
		@SerializedName("user_browse_data")
		@JvmField var user_browse_data: String? = "",
		@SerializedName("geo_list_debug")
		@JvmField var geoListDebug: List<GeoDebug> = mutableListOf()) {

    override fun equals(other: Any?): Boolean {
			return this === other || (other is MapData
					&& this.geoList == other.geoList
					&& this.cmpList == other.cmpList
					&& this.user_browse_data == other.user_browse_data
					&& this.geoListDebug == other.geoListDebug)
    }

	override fun hashCode(): Int {
		var result = geoList.hashCode()
		result = 31 * result + cmpList.hashCode()
		// A null browse-data string adds 0, so null and a string whose hash is 0 mix in the same
		// way.
		result = 31 * result + (user_browse_data?.hashCode() ?: 0)
		result = 31 * result + geoListDebug.hashCode()
		return result
	}

}
