package com.talrato.placey.ui.home

import com.talrato.app.util.Logger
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
  /**
   * Matches the off-center tap path without swapping the scroll callback: reset the provider,
   * point it at the item, show videos, then mark GoGlobal activated.
   */
  operator fun invoke() {
    Logger.log(HomeMapPage.TAG, "onGoGlobalItemScrolled $position")

    HomeMapPage.setGoGlobalEnabled(page, false)
    page.animateCamera(cameraUpdate.element) {
      HomeMapPage.getHomeMapLocationProvider(page).reset()
      val interest = PointOfInterest.from(goGlobal.geoInfo, true)
      HomeMapPage.getHomeMapLocationProvider(page).pointOfInterest = interest

      page.majorVideoViewManager?.show(interest)
      page.majorVideoViewManager?.setOnVideoShown {
        HomeMapPage.deactivateGoGlobal(page)
      }
      HomeMapPage.setGoGlobalActivated(page, true)
    }
  }
}
