/*
 * Handles the posts fetched after a click on an avatar's minor marker. On success it lifts touch
 * suppression, then on the main thread logs the posts and opens a post cube presenter with the
 * user's posts, anchored at the marker's screen point. One second later it refreshes that marker.
 * On error it lifts suppression and refreshes the marker right away.
 */
package com.talrato.placey.map

import android.graphics.Rect
import com.talrato.app.function.Callback
import com.talrato.app.stream.Stream
import com.talrato.app.log.Logger
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.renderer.MinorMarkerRenderer
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import kotlin.jvm.internal.Ref

internal class MinorMarkerClickCallback(internal val handler: AvatarMinorMarkerClick) : ApiCallback<Any?>() {

    /**
     * The untyped result is cast to a list of posts and passed on, so any other result type fails
     * the cast.
     */
    override fun onCompleted(list: Any?) {
        @Suppress("UNCHECKED_CAST")
        onCompleted(list as List<Post>)
    }

    fun onCompleted(list: List<Post>) {
        handler.page.setSuppressTouchDelayed(false)

        handler.page.runOnMainThread {
            Logger.log("[onAvatarMinorMarkerClick] current feed -> " + handler.post.id)
            Stream.of(list).forEach(PostLogConsumer.LOG_CONSUMER)

            val point = handler.page.getMap()!!.getProjection().toScreenLocation(handler.geo.place.position)
            // The rect is a 2dp square centred on the marker; with point (100, 200) and 1dp equal
            // to 3px, it is (97, 197, 103, 203).
            val rect = Rect()
            rect.left = point.x - DisplayUtils.dpToPx(1f)
            rect.top = point.y - DisplayUtils.dpToPx(1f)
            rect.right = point.x + DisplayUtils.dpToPx(1f)
            rect.bottom = point.y + DisplayUtils.dpToPx(1f)

            val presenter = PostCubePresenters.openWithUserPosts(handler.page, handler.user, list, handler.post)

            Logger.log("presenter is null ? " + (presenter == null))

            presenter.arguments!!.putString("view_source", "poi_user")
            presenter.arguments!!.putParcelable("view_rect", rect)

            FeedUtils.openPresenter(handler.page.topFragment!!, presenter, null, null, null, null)

            // The marker is refreshed 1000 ms after the presenter opens.
            handler.page.postDelayedAction({ (handler.page.minorClusterManager!!.getRenderer() as MinorMarkerRenderer).refreshMarker(handler.geo.toPointOfInterest()) }, 1000L)
        }
    }

    override fun onError(e: ResponseException) {
        handler.page.setSuppressTouchDelayed(false)
        // Suppression is lifted before the base error handling runs, just as on the success path.
        super.onError(e)

        handler.page.runOnMainThread { (handler.page.minorClusterManager!!.getRenderer() as MinorMarkerRenderer).refreshMarker(handler.geo.toPointOfInterest()) }
    }

    /**
     * The other minor-marker callback: resets the page's
     * focus, then highlights the marker of ref's point.
     */
    internal class Highlight(private val page: BaseMapPage, private val ref: Ref.ObjectRef<PointOfInterest?>) : Callback {
        override fun call() {
            page.resetFocus()
            // ref.element is read when the delayed action runs, so any value assigned to ref in
            // the meantime is the one highlighted.
            page.postDelayedAction({
                (page.minorClusterManager!!.getRenderer() as MinorMarkerRenderer).highlight(ref.element)
            }, 1000)
        }
    }
}
