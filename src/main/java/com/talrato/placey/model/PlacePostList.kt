/*
 * One page of place posts, plus the token Gson reads from "page_token".
 */
package com.talrato.placey.model

import com.google.gson.annotations.SerializedName

data class PlacePostList(
    @SerializedName("place_post_list")
    var items: MutableList<PlacePost> = mutableListOf(),
    @SerializedName("page_token")
    var pageToken: String = ""
)
