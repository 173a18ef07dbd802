package com.talrato.placey.ui.post

import com.talrato.app.util.RequestCode

/**
 * A PostPage over a list of posts handed in by the page that opens it (a profile grid, a place's
 * videos, a notification); viewSource names that list ("poi", "profile_all_videos", ...).
 */
open class PostListPage<PageType> : PostPage<PageType>() {

    var viewSource: String? = null

    companion object {
        @JvmField
        val TAG: String = PostListPage::class.java.simpleName

        @JvmField
        val REQUEST_CODE: Int = RequestCode.generate()
    }
}
