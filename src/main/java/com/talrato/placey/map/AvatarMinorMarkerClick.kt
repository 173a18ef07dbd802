package com.talrato.placey.map

import com.talrato.app.function.Callback
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserGeo
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.Geo

internal class AvatarMinorMarkerClick(
        internal val page: BaseMapPage,
        internal val user: User,
        internal val post: Post,
        internal val geo: UserGeo
) : Callback {
    override fun call() {
        // Queries this user's posts inside the currently visible map bounds for this post;
        // MinorMarkerClickCallback gets the result and this click.
        Geo.getUserPosts(page.getVisibleBounds(), user.id, post.id, Pagination.create<Int>(20))
                .then(MinorMarkerClickCallback(this))
    }
}
