/*
 * Reacts to broadcasts aimed at the home map page by switching on the intent action and calling
 * into the page, its location provider, cluster manager and video manager. Most branches move the
 * camera, restore map state or toggle the go-global view. The feed-uploading branch runs a timed
 * sequence that zooms to the new post, animates its progress with a ProgressHandler and later
 * leaves journey mode. Actions not listed fall through without effect.
 */
package com.talrato.placey.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.ViewGroup
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.CircleImageView
import com.talrato.sdk.UserConfig
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.parceler.Parcels
import java.text.DecimalFormat

class HomeMapReceiver(val page: HomeMapPage) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "close_nested_pages" -> {
                // The camera move, map restore and search container cleanup run only inside the
                // callback handed to closeNestedPages.
                page.closeNestedPages {
                    if (intent.hasExtra("position")) {
                        val target = intent.getParcelableExtra<LatLng>("position")

                        // Without a zoom extra the camera uses 14.5.
                        target?.let { page.moveCamera(CameraUpdateFactory.newLatLngZoom(it, intent.getFloatExtra("zoom", 14.5f))) }
                    }

                    page.restoreMap()
                    page.view?.findViewById<ViewGroup>(R.id.search_page_container)?.removeAllViews()
                    page.showGoGlobalView(true)
                }
            }
            "deactivate_go_global" -> {
                val pos = page.getGoGlobalView().currentPosition
                // The bounds check keeps getItem from being called with -1 or a stale index; any
                // exception while reading the item's post id is printed and swallowed.
                if (pos >= 0 && pos < page.getGoGlobalView().size) {
                    try {
                        val activeId = page.getGoGlobalView().getItem(pos)!!.geoInfo.postMin.id
                        val postId = intent.getStringExtra("postId")
                        // The player is hidden only when the broadcast names the post that is
                        // currently active in the go-global view.
                        if (activeId == postId) {
                            page.majorVideoViewManager?.hideGoGlobalPlayer()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            "ev.ReleaseGoGlobalPoi" -> {
                page.homeMapLocationProvider.reset()
            }
            "ev.ShowGoGlobal" -> {
                // A missing isShow extra counts as false and hides the view.
                val isShow = intent.getBooleanExtra("isShow", false)
                page.showGoGlobalView(isShow)
            }
            "ev.ChangeMapCamera" -> {
                // Bounds win over position: they are fitted with zero padding, and position is
                // then ignored.
                if (intent.hasExtra("bounds")) {
                    val bounds = intent.getParcelableExtra<LatLngBounds>("bounds")
                    bounds?.let { page.moveCamera(CameraUpdateFactory.newLatLngBounds(it, 0)) }
                } else {
                    val target = intent.getParcelableExtra<LatLng>("position")
                    if (intent.hasExtra("zoom")) {
                        target?.let { page.moveCamera(CameraUpdateFactory.newLatLngZoom(it, intent.getFloatExtra("zoom", 14.5f))) }
                    } else {
                        // With neither bounds nor zoom, the target goes to moveCameraTo as read,
                        // even when it is null.
                        page.moveCameraTo(target)
                    }
                }
            }
            "ev.InvalidateProfileHeadshot" -> {
                page.runWhenAdded {
                    UserUtils.loadHeadshot(page.requireContext(), UserConfig.getUser(), page.requireView().findViewById<CircleImageView>(R.id.headshotImageView))
                }
            }
            "ev_location_changed" -> {
                // A missing speed reads as 0f; a speed of 12.3 is shown as "12.3 km/hr", with at
                // most two decimals.
                page.view?.findViewById<TextView>(R.id.gpsVelocityTextView)?.text = DecimalFormat("#.## km/hr").format(intent.getFloatExtra("speed", 0f))
            }
            "ev.NetworkStateChanged" -> {
                // A missing connected extra counts as disconnected, so nothing is rebuilt.
                val isNetworkConnected = intent.getBooleanExtra("connected", false)
                page.clusterManager.let {
                    if (isNetworkConnected) {
                        // The map state is rebuilt only on reconnect and only when the clusters
                        // hold no items.
                        if (it.getItems().isEmpty()) {
                            page.restoreMap()
                            page.refreshPois()
                        }
                    }
                }
            }
            "ev.FeedUploading" -> {
                val task = Parcels.unwrap<PublishTask>(intent.getParcelableExtra<Parcelable>("data"))
                val status = intent.getSerializableExtra("status") as Publisher.UploadStatus

                // Only the PREPARE status of a post with a valid position starts the sequence;
                // every other case is ignored.
                if (task.post.geo.hasValidPosition() && Publisher.UploadStatus.PREPARE == status) {
                    val interest = FeedUtils.toPointOfInterest(task.post)
                    // ProgressHandler() binds to the looper of the thread running onReceive.
                    val handler = ProgressHandler(this)

                    page.setJourneyMode(true)
                    page.majorVideoViewManager?.removeUploadingMarker()
                    // Steps run in order: zoom to 16.5 on the post, then 1000 ms after the
                    // animation show it as the primary point and start the progress ticks, then
                    // 6000 ms later leave journey mode and hide the tutorial.
                    page.animateCamera(CameraUpdateFactory.newLatLngZoom(interest.position, 16.5f)) {
                        page.postDelayedAction({
                            page.homeMapLocationProvider.reset()
                            page.majorVideoViewManager?.clearSelection()
                            page.toggleAvatarTutorial(true)

                            page.majorVideoViewManager?.showPrimaryPoi(interest)
                            handler.sendEmptyMessage(0)
                            page.postDelayedAction({
                                page.setJourneyMode(false)
                                page.homeMapLocationProvider.reset()
                                page.majorVideoViewManager?.clearSelection()
                                page.toggleAvatarTutorial(false)
                            }, 6000)
                        }, 1000)
                    }
                    // This log is written right away, before the animation and the delayed steps
                    // run.
                    Logger.d(HomeMapPage.TAG, "feed_uploading", "- add uploading task: $task")
                }
            }
            "remove_poi" -> {
            }
        }
    }
}
