/*
 * A map page that shows one place taken from its arguments, puts the place name in the action bar,
 * and adds a swipeable bottom list once the first map position is found. The camera target, zoom
 * and visible bounds are sent out as an intent when the map resumes and when that first position
 * is located. When the bottom view moves from state 1 to state 2, recommendations for the visible
 * bounds are fetched, shuffled and handed to the list, unless a result has already arrived since
 * the last map clear. Bottom navigation visibility is recorded when the page goes invisible and
 * restored when it comes back. Subclasses supply the bottom view and the item click handling.
 */
package com.talrato.placey.ui.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.app.util.RequestCode
import com.talrato.app.log.Logger
import com.talrato.placey.map.BaseMapPage2
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.ui.geoinfo.GeoinfoView
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.search.bottom.SearchBottomSwipeView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.RecommendApi
import com.google.common.collect.ListMultimap
import org.parceler.Parcels

open class SearchMapPage : BaseMapPage2(), SearchBottomSwipeView.BottomItemClickListener<Any>, PostCubePresenter.OnPostActionListener {

  /**
   * Set in onCreate from the "data" argument; because it is lateinit, reading it before then
   * throws.
   */
  lateinit var mInfo: GeoInfo
  var bottomSwipeView: SearchBottomSwipeView<Any>? = null
    private set

  /**
   * Becomes true only when a recommendation query completes, and onMapCleared resets it, so
   * further state changes do not refetch the same area.
   */
  var recommendsQueried = false

  /**
   * 是否要載入熱門推薦地點 (預設是要的)
   */
  private var recommendEnabled = true

  /**
   * Nullable because it copies bottomNavigationView?.isShown, which is null when there is no
   * navigation view; onFragmentVisible treats null like false.
   */
  private var wasLayoutShown: Boolean? = false
  private var bottomSheetExpanded = true

  /**
   * Reading this has a side effect: when the bottom sheet is not expanded, the location marker is
   * updated before false is returned.
   */
  override var isLocationOnScreen: Boolean
    get() {
      if (!bottomSheetExpanded) updateLocationMarker()
      return bottomSheetExpanded
    }
    set(b) {
      bottomSheetExpanded = b
    }

  private fun broadcastCameraChange() {
    val intent = Intent("ev.ChangeMapCamera")
        .putExtra("position", getMap()!!.cameraPosition.target)
        .putExtra("zoom", getMap()!!.cameraPosition.zoom)
        .putExtra("bounds", getMap()!!.projection.visibleRegion.latLngBounds)
    startActivitySafely(intent)
  }

  override fun onMapResumed() {
    super.onMapResumed()
    broadcastCameraChange()
  }

  /**
   * 產生底部 view, 要 override
   */
  open fun createBottomSwipeView(): SearchBottomSwipeView<Any>? = null

  /**
   * Returns true, consuming back, when an open bottom view was collapsed; only otherwise does the
   * base class handle it, and with no bottom view the base class always decides.
   */
  override fun onBackPressed(): Boolean {
    // 這邊要等底部的收好, 再收地圖
    return bottomSwipeView?.collapseIfOpen() == true || super.onBackPressed()

  }

  override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
    super.onFragmentCreated(view, savedInstanceState)
    actionBar?.setTitle(mInfo.place.name)
    // A tap collapses an open bottom view; if it was already collapsed, the page finishes with
    // RESULT_OK and the place name under "data". With no bottom view, the tap does nothing.
    actionBar?.setOnClickListener {
      val swipe = bottomSwipeView
      if (swipe != null && !swipe.collapseIfOpen()) {
        // 若 swipe 已經關閉, 點 action bar 就關閉頁面
        finishFragment(Activity.RESULT_OK, bundleOf("data" to mInfo.place.name))
      }
    }
  }

  override fun onScrolled(dx: Int, dy: Int) {
    super.onScrolled(dx, dy)
    showMyLocationButton(true)
  }

  override fun onFragmentInvisible() {
    super.onFragmentInvisible()
    // Recorded so that onFragmentVisible can put the navigation bar back the way it was when the
    // page was left.
    wasLayoutShown = bottomNavigationView?.isShown
  }

  override fun onFragmentVisible() {
    super.onFragmentVisible()
    // Only a recorded true shows the bar again; false or null hides it.
    if (wasLayoutShown == true) {
      showBottomNavigationView(true)
    } else {
      hideBottomNavigationView(false)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    hideBottomNavigationView(false)
  }

  override fun onMapCleared() {
    super.onMapCleared()
    bottomSwipeView?.updateState()
    // Dropping the flag lets the next 1 to 2 transition query recommendations for the new area.
    recommendsQueried = false
    if (!isLocationFixed) {
      showMyLocationButton(true)
    }
  }

  fun queryRecommends() {
    // Queries for the current visible bounds, with the other filters passed as null and the last
    // flag as false.
    RecommendApi.queryRecommends(getVisibleBounds(), null, null, null, null, false).then(object : ApiCallback<ListMultimap<String, Any>>() {
      override fun onCompleted(source: ListMultimap<String, Any>) {
        recommendsQueried = true

        // The paging token entry is removed so that it does not end up as an item in the list.
        source.removeAll("pageToken")

        // The values under all remaining keys are flattened into one list and shuffled, so both
        // the grouping by key and the order are lost.
        val shuffled = mutableListOf<Any>().apply {
          addAll(source.values())
          shuffle()
        }

        runWhenAdded {
          bottomSwipeView?.items = shuffled
        }
      }
    })
  }

  override fun onInitialPositionLocated() {
    super.onInitialPositionLocated()
    broadcastCameraChange()

    // The bottom view is created only once the initial position is known, and it is null unless a
    // subclass overrides createBottomSwipeView.
    val swipe = createBottomSwipeView()
    swipe?.apply {
      onItemClickListener = this@SearchMapPage

      onViewStateChangeListener = { view, oldState, newState ->
        Logger.verbose("SearchMapPage", "onViewStateChanged: $oldState -> $newState")
        when (newState) {
          // In states 1 and 2, the my-location button is offset by the bottom view's current
          // height.
          1 -> {
            setMyLocationButtonMargin(currentHeight)
          }
          2 -> {
            // 加象熱門推薦
            setMyLocationButtonMargin(currentHeight)

            // Only the move from 1 into 2 triggers the query, and only if no result has arrived
            // and recommendations are enabled; SearchMultipleMapPage, for example, turns them off.
            if (oldState == 1 && !recommendsQueried && recommendEnabled) {
              queryRecommends()
            }
          }
        }
      }
      show()
    }

    bottomSwipeView = swipe
  }

  /**
   * Does nothing here; subclasses decide what a click opens.
   */
  override fun onItemClick(position: Int, item: Any, items: List<Any>) {
  }

  /** A post cube opened from the place panel over the map reports back to that panel. */
  override fun onPostAction(presenter: PostCubePresenter<*, *>, viewSource: String, data: Bundle) {
    GeoinfoView.findView(this)?.onPostAction(presenter, viewSource, data)
  }

  /**
   * Unwraps the place passed under "data"; a missing bundle or key reaches Parcels.unwrap as null.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 這是外面給的搜尋結果
    mInfo = Parcels.unwrap<GeoInfo>(arguments?.getParcelable<Parcelable>("data"))
  }

  companion object {

    private val TAG = SearchMapPage::class.java.simpleName

    /**
     * The request code that callers use to start this page for a result, as
     * SearchMultipleMapPage.start does.
     */
    @JvmField
    val REQUEST_CODE = RequestCode.generate()

  }

  /**
   * 要不要加載熱門推薦
   */
  fun isRecommendEnabled(): Boolean {
    return recommendEnabled
  }

  /**
   * 要不要加載熱門推薦
   */
  fun setRecommendEnabled(recommendEnabled: Boolean) {
    this.recommendEnabled = recommendEnabled
  }

  /**
   * Follows the place panel: state 2 shows the bottom navigation and state 3 hides it, and
   * wasLayoutShown is updated so that a later onFragmentVisible restores the same choice.
   */
  override fun onGeoinfoViewStatePreChanged(view: GeoinfoView, newState: Int) {
    super.onGeoinfoViewStatePreChanged(view, newState)
    Logger.debug(TAG, "onGeoinfoViewStatePreChanged: $newState")
    when (newState) {
      2 -> {
        showBottomNavigationView(true)
        wasLayoutShown = true
      }
      3 -> {
        hideBottomNavigationView(false)
        wasLayoutShown = false
      }
    }
  }

}
