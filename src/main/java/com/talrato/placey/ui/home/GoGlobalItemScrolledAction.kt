/*
 * Runs for a scroll to a GoGlobal item. It clears goGlobalEnabled and animates to cameraUpdate's
 * current element. After the animation, it resets the location provider, points it at the item's
 * PointOfInterest, shows that POI through majorVideoViewManager and marks the view activated.
 */
package com.talrato.placey.ui.home

import com.talrato.app.log.Logger
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.goglobal.GoGlobal
import com.google.android.gms.maps.CameraUpdate
import kotlin.jvm.internal.Ref

class GoGlobalItemScrolledAction(
    private val page: HomeMapPage,
    private val position: Int,
    private val cameraUpdate: Ref.ObjectRef<CameraUpdate>,
    private val goGlobal: GoGlobal
) {
  operator fun invoke() {
    Logger.log(HomeMapPage.TAG, "onGoGlobalItemScrolled $position")

    page.goGlobalEnabled = false
    page.animateCamera(cameraUpdate.element) {
      page.homeMapLocationProvider.reset()
      val interest = PointOfInterest.from(goGlobal.geoInfo, true)
      page.homeMapLocationProvider.pointOfInterest = interest

      page.majorVideoViewManager?.showGoGlobalPoi(interest, true) {
        page.deactivateGoGlobal()
      }
      page.setGoGlobalActivatedState(true)
    }
  }
}
