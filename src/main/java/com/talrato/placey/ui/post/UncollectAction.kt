/*
 * Sends an uncollect request for the page's current post. On completion, it rebinds the shared
 * player to the page's root view and, once the page is added, opens the showroom page with the
 * returned showroom list.
 */
package com.talrato.placey.ui.post

import com.talrato.app.log.Logger
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.profile.showroom.ShowroomPage
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ShowroomApi

class UncollectAction(private val page: PostPage<*>) : () -> Unit {
    override operator fun invoke() {
        // page.currentPost must be non-null here, or this throws before the request is made.
        Logger.debug("[MENU_ID_UNCOLLECT] mCurrentFeed!!.id -> ${page.currentPost!!.id}")
        // Only onCompleted is overridden, so nothing here reacts to a failed request.
        ShowroomApi.uncollect(page.currentPost!!.id).then(object : ApiCallback<List<ShowroomInfo>>() {
            override fun onCompleted(source: List<ShowroomInfo>) {
                // Rebinding runs straight away in the callback, without waiting for the page to be
                // added.
                TalratoPlayers.getInstance().getPlayer().bindView(page.rootView)
                page.runWhenAdded {
                    // page.currentPost is read when this runs, not when the menu was tapped.
                    ShowroomPage.showWithPost(
                        page,
                        "Post_UnfeatureFrom",
                        4099,
                        UserConfig.getUser(),
                        source,
                        page.currentPost,
                        false
                    )
                }
            }
        })
    }
}
