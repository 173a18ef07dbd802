/*
 * Fills this result in place from a positional JSON array: index 0 is the id, 1 the count, and 2 a
 * flag where any nonzero value means true.
 */
package com.talrato.placey.model

import org.json.JSONArray

data class FavoriteResult (
		var id : String = "",
		var count : Int = 0,
		var isFavorite : Boolean = false
	) {

	fun fromJSONArray(favObj: JSONArray?): FavoriteResult {

		favObj?.let {
			id = favObj.optString(0)
			count = favObj.optInt(1)
			isFavorite = favObj.optInt(2) != 0
		}

		return this
	}
}
