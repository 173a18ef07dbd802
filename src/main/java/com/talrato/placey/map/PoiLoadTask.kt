/*
 * Turns the page's loaded result into post cubes for a focused point of interest, working on the
 * main thread. It starts from the posts the page holds for that place, adds posts from a list
 * result, and tags every post. It reports the outcome through resultConsumer as SOURCE_NULL, GEO,
 * FAIL or POST.
 */
package com.talrato.placey.map

import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.ads.Campaign
import com.google.common.collect.Lists

internal class PoiLoadTask(
    private val page: BaseMapPage,
    private val resultConsumer: Consumer<BaseMapPage.OnLoadPointOfInterestsResult>?,
    private val beforeCallback: Callback?,
    private val interest: PointOfInterest?,
    private val geoInfoCallback: Consumer<GeoInfo>?,
    private val failCallback: Callback?,
    private val postCubes: List<Post>
) : Callback {

    override fun call() {
        page.runOnMainThread {
            // Return if source is null.
            if (page.loadResult == null) {
                // On a null result, beforeCallback is skipped and nothing is shown.
                resultConsumer?.accept(BaseMapPage.OnLoadPointOfInterestsResult.SOURCE_NULL)
                return@runOnMainThread
            }

            beforeCallback?.call()

            // Posts of the focused place, if any.
            val feeds = Lists.newArrayList<Post>(page.getPostsForPlace(interest!!.place.id))

            Logger.log("[onLoadPointOfInterests] source-> " + page.loadResult)
            Logger.log("[onLoadPointOfInterests] source !is GeoInfo-> " + (page.loadResult !is GeoInfo))
            Logger.log("[onLoadPointOfInterests] feeds.isEmpty()-> " + feeds.isEmpty())
            Logger.log("[onLoadPointOfInterests] geoinfoCallback is null-> " + (geoInfoCallback == null))

            // A source other than GeoInfo holds posts to add; a GeoInfo without posts goes to the geo callback.
            if (page.loadResult !is GeoInfo) feeds.addAll(page.loadResult as List<Post>)
            else if (feeds.isEmpty()) {
                // Invoke the callback if any.
                if (geoInfoCallback != null) {
                    geoInfoCallback.accept(page.loadResult as GeoInfo)
                    resultConsumer?.accept(BaseMapPage.OnLoadPointOfInterestsResult.GEO)
                } else {
                    failCallback?.call()
                    resultConsumer?.accept(BaseMapPage.OnLoadPointOfInterestsResult.FAIL)
                }
                return@runOnMainThread
            }

            for (item in feeds) {
                // Every post gets entry 3; placement is set only for posts whose campaign is
                // active.
                item.entry = 3
                if (item.cmpStatus == Campaign.STATUS_ACTIVE) item.placement = page.getMapSource()
            }

            Logger.log("[onLoadPointOfInterests] focusedItem.post -> " + interest.post)

            // POST is reported before the cubes are shown.
            resultConsumer?.accept(BaseMapPage.OnLoadPointOfInterestsResult.POST)
            page.showPostCubes(postCubes, feeds)
        }
    }
}
