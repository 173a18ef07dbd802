package com.talrato.placey.ui.notification

import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.Event
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostPage

/** Opens what a notification event points at: its post, with the event's campaign and place. */
object EventPages {
    fun open(fragment: LayerFragment, event: Event) {
        PostPage.openPost(fragment, Post(event.postMin.id), cmpId = event.campaignId, placeId = event.placeId)
    }
}
