/*
 * Handles a tap on the GoGlobal carousel item at position. Tapping the item already at
 * currentPosition either refreshes the major video POIs (when the view is already activated) or
 * animates the camera and shows that item's POI. Tapping another item first scrolls it into place
 * with the scroll callback muted, then does the same camera and POI work, and only then installs a
 * real scroll callback. cameraUpdate is a Ref, so its element is read at the moment invoke runs.
 * goGlobalEnabled is set to false in both paths.
 */
package com.talrato.placey.ui.home

import com.talrato.app.log.Logger
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.goglobal.GoGlobal
import com.talrato.placey.util.Analytics
import com.google.android.gms.maps.CameraUpdate
import kotlin.jvm.internal.Ref

class GoGlobalItemClickAction(
    private val page: HomeMapPage,
    private val position: Int,
    private val cameraUpdate: Ref.ObjectRef<CameraUpdate>,
    private val goGlobal: GoGlobal
) {
  operator fun invoke() {
    if (page.getGoGlobalView().currentPosition == position) {
      Logger.log(
          HomeMapPage.TAG,
          "onGoGlobalItemClick click center $position ${page.getGoGlobalView().activate}"
      )

      // The default-click event is logged only while goGlobalEnabled is still true, because it is
      // cleared on the next line.
      if (page.goGlobalEnabled) {
        Analytics.logEvent("HomeMap_GoGlobalClick_Default")
      }
      page.goGlobalEnabled = false

      if (page.getGoGlobalView().activate) {
        Analytics.logEvent("HomeMap_GoGlobalClick_Video")
        Analytics.logScreen(page.activity, "Post_GoGlobalBall_View")

        // mapLoadPending is raised before the refresh; AvatarMarkerCallback is one place that sets
        // it back to false.
        page.mapLoadPending = true
        page.refreshMajorVideoPois()
      } else {
        Analytics.logEvent("HomeMap_GoGlobalClick_Activate")

        page.animateCamera(cameraUpdate.element) {
          val interest = PointOfInterest.from(goGlobal.geoInfo, true)
          page.homeMapLocationProvider.reset()
          page.homeMapLocationProvider.pointOfInterest = interest

          page.majorVideoViewManager?.showGoGlobalPoi(interest, true) {
            page.deactivateGoGlobal()
          }
          page.setGoGlobalActivatedState(true)
        }
      }
    } else {
      Logger.log(HomeMapPage.TAG, "onGoGlobalItemClick click $position")
      Analytics.logEvent("HomeMap_GoGlobalClick_Activate")
      page.goGlobalEnabled = false
      // The no-op callback keeps scroll events from smoothScrollToPosition from reaching
      // onGoGlobalItemScrolled. A real callback is set again only inside the animateCamera
      // completion block.
      page.getGoGlobalView().setItemScrolledCallback(GoGlobalScrollNoOp.noOpCallback)
      page.getGoGlobalView().smoothScrollToPosition(position)

      // The activated state is cleared while the camera moves and set to true again once the
      // animation completes.
      page.setGoGlobalActivatedState(false)
      page.animateCamera(cameraUpdate.element) {
        page.homeMapLocationProvider.reset()
        val interest = PointOfInterest.from(goGlobal.geoInfo, true)
        page.homeMapLocationProvider.pointOfInterest = interest

        page.majorVideoViewManager?.showGoGlobalPoi(interest, true) {
          page.deactivateGoGlobal()
        }
        page.setGoGlobalActivatedState(true)
        page.getGoGlobalView().setItemScrolledCallback { position: Int ->
          try {
            // The bounds check ignores positions outside 0 until size. The catch prints and
            // swallows any exception from the scroll handler, so it does not escape the callback.
            if (position >= 0 && position < page.getGoGlobalView().size) {
              page.onGoGlobalItemScrolled(position, page.getGoGlobalView().getItem(position)!!)
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }
    }
  }
}
