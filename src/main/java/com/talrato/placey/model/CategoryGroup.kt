/*
 * Holds one category key and the LorvilioType items listed under it. Its values are read from a
 * JSONObject whose first key names the category and whose value is an array of item objects.
 */
package com.talrato.placey.model

import com.google.common.base.MoreObjects
import org.json.JSONException
import org.json.JSONObject

data class CategoryGroup(var categoryKey: String = "", var categoryList: MutableList<LorvilioType>? = null) {
  override fun toString() = MoreObjects.toStringHelper(this).apply {
    add("categoryKey", categoryKey)
    add("categoryList", categoryList)
  }.toString()

  @Throws(JSONException::class)
  fun fromJSONObject(jso: JSONObject?): CategoryGroup {
    jso?.run {
      // The method returns inside the first iteration, so only the first key the iterator yields
      // is read. A null or empty object leaves the group unchanged.
      keys().forEach {
        categoryKey = it
        this.optJSONArray(categoryKey)?.let { jsa ->
          categoryList = mutableListOf()
          for (i in 0 until jsa.length()) {
            // If an element is not a JSON object, getJSONObject throws JSONException. If the key's
            // value is not an array, categoryList keeps its previous value.
            categoryList?.add(LorvilioType.parse(jsa.getJSONObject(i)))
          }
        }
        return this@CategoryGroup
      }
    }
    return this@CategoryGroup
  }

  companion object {
    @JvmStatic
    @Throws(JSONException::class)
    fun parse(jso: JSONObject?): CategoryGroup {
      return CategoryGroup().fromJSONObject(jso)
    }
  }
}
