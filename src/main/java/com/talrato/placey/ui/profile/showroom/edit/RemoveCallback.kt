/*
 * Handles the reply to a request that removes posts from a showroom, on behalf of
 * ShowroomPostsRemovePage. Once the page is added, it dismisses the loading indicator, broadcasts
 * an ACTION_REMOVE change for the showroom locally and closes the page.
 */
package com.talrato.placey.ui.profile.showroom.edit

import android.content.Intent
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import org.parceler.Parcels

class RemoveCallback(private val page: ShowroomPostsRemovePage) : ApiCallback<Boolean>() {

    override fun onCompleted(removed: Boolean) {
        page.runWhenAdded {
            LoadingIndicator.dismiss()

            val actionRemove = Intent("ev.ShowroomPostChanged")
            actionRemove.putExtra("action", "ACTION_REMOVE")
            actionRemove.putExtra("srmId", page.showroomInfo!!.srmId)
            // The first remaining post is sent only if the adapter still has one. The page drops
            // the removed posts before it sends the request, so this reflects what is left.
            if (page.postsAdapter!!.itemCount > 0) {
                actionRemove.putExtra("firstPost", Parcels.wrap(page.postsAdapter!!.getPost(0)))
            }
            LocalBroadcast.send(page.context, actionRemove)

            page.finish()
        }
    }
}
