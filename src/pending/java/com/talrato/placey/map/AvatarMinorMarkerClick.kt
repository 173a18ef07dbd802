package com.talrato.placey.map

import com.talrato.app.function.Callback
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserGeo
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.Geo

internal class AvatarMinorMarkerClick(
        private val page: BaseMapPage,
        private val user: User,
        private val post: Post,
        private val geo: UserGeo
) : Callback {
    override fun call() {
        // Queries this user's posts inside the currently visible map bounds for this post;
        // AvatarMinorMarkerResponse gets the result and this click.
        Geo.queryUserPostsInBounds(page.visibleBounds, user.id, post.id, page.placementKey, page.pendingTags, Pagination.create<Int>(20))
                .then(AvatarMinorMarkerResponse(this))
    }
}
