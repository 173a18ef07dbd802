package com.talrato.placey.ui.post

import com.talrato.app.util.Logger
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.profile.showroom.ShowroomPage
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ShowroomApi

class UncollectAction(private val page: PostPage) : () -> Unit {
    override operator fun invoke() {
        // page.post must be non-null here, or this throws before the request is made.
        Logger.logMessage("[MENU_ID_UNCOLLECT] mCurrentFeed!!.id -> ${page.post!!.id}")
        ShowroomApi.uncollect(page.post!!.id).then(object : ApiCallback<List<ShowroomInfo>>() {
            override fun onCompleted(source: List<ShowroomInfo>) {
                // The player is rebound as soon as the call completes, even if the page is
                // detached; the showroom page opens only once it is added.
                TalratoPlayers.getInstance().getPlayer().bindView(page.rootView)
                page.runWhenAdded {
                    // page.post is read when this runs, not when the menu was tapped.
                    ShowroomPage.startForResult(
                        page,
                        "Post_UnfeatureFrom",
                        4099,
                        UserConfig.getUser(),
                        source,
                        page.post,
                        false
                    )
                }
            }
        })
    }
}
