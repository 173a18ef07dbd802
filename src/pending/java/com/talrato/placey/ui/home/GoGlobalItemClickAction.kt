package com.talrato.placey.ui.home

import com.talrato.app.util.Logger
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
    // Tapping the centered item refreshes or activates it; tapping another item selects it and
    // moves the camera there.
    if (page.goGlobalView.getCurrentPosition() == position) {
      Logger.log(
          HomeMapPage.TAG,
          "onGoGlobalItemClick click center $position ${page.goGlobalView.activate}"
      )

      if (HomeMapPage.isGoGlobalEnabled(page)) {
        Analytics.logEvent("HomeMap_GoGlobalClick_Default")
      }
      HomeMapPage.setGoGlobalEnabled(page, false)

      // When already active, the tap reloads major video POIs instead of moving the camera.
      if (page.goGlobalView.getActivate()) {
        Analytics.logEvent("HomeMap_GoGlobalClick_Video")
        Analytics.logActivityEvent(page.activity, "Post_GoGlobalBall_View")

        HomeMapPage.setMapLoadPending(page, true)
        page.refreshMajorVideoPois()
      } else {
        Analytics.logEvent("HomeMap_GoGlobalClick_Activate")

        page.animateCamera(cameraUpdate.element) {
          val interest = PointOfInterest.from(goGlobal.geoInfo, true)
          HomeMapPage.getHomeMapLocationProvider(page).reset()
          HomeMapPage.getHomeMapLocationProvider(page).pointOfInterest = interest

          page.majorVideoViewManager?.show(interest)
          page.majorVideoViewManager?.setOnVideoShown {
            HomeMapPage.deactivateGoGlobal(page)
          }
          HomeMapPage.setGoGlobalActivated(page, true)
        }
      }
    } else {
      Logger.log(HomeMapPage.TAG, "onGoGlobalItemClick click $position")
      Analytics.logEvent("HomeMap_GoGlobalClick_Activate")
      HomeMapPage.setGoGlobalEnabled(page, false)
      // Swapped in before selectItem so the programmatic scroll skips onGoGlobalItemScrolled; the
      // real callback returns only after the camera animation ends.
      page.goGlobalView.setItemScrolledCallback(GoGlobalScrollNoOp.noOpCallback)
      page.goGlobalView.selectItem(position)

      // Stays false while the camera moves and becomes true in the animation's completion block.
      HomeMapPage.setGoGlobalActivated(page, false)
      page.animateCamera(cameraUpdate.element) {
        HomeMapPage.getHomeMapLocationProvider(page).reset()
        val interest = PointOfInterest.from(goGlobal.geoInfo, true)
        HomeMapPage.getHomeMapLocationProvider(page).pointOfInterest = interest

        page.majorVideoViewManager?.show(interest)
        page.majorVideoViewManager?.setOnVideoShown {
          HomeMapPage.deactivateGoGlobal(page)
        }
        HomeMapPage.setGoGlobalActivated(page, true)
        page.goGlobalView.setItemScrolledCallback { position: Int ->
          try {
            // Ignores positions outside 0 until getSize(); exceptions from the handler are
            // printed, not rethrown.
            if (position >= 0 && position < page.goGlobalView.getSize()) {
              page.onGoGlobalItemScrolled(position, page.goGlobalView.getItem(position))
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }
    }
  }
}
