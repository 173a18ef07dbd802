package com.talrato.placey.base

import android.os.Bundle
import android.view.Menu
import com.talrato.placey.model.post.Post

/**
 * A page that lists posts: opens the post pager on a click and adds the in-stream user
 * suggestions.
 */
interface FeedHost {
    fun onPostClicked(post: Post, postList: MutableList<Post>, position: Int, viewSource: String, args: Bundle,
                      flagComment: Boolean?, flagGeoInfo: Boolean?, forceRefresh: Boolean?)

    fun queryInstreamSuggest(isDoNext: Boolean, request_code: Int)

    fun onMenuCreated(menu: Menu)
}
