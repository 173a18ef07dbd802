/*
 * Polls the server for nearby places and keeps those still usable as bonus campaigns. onStart
 * schedules queryNearbyBonus every three minutes and registers a receiver that also runs it on
 * "ev.ApiReady". onStop calls clearTasks and unregisters that receiver. Each answer replaces
 * nearbyPlaces, which is then narrowed to places that are available, not pending publish, and in
 * the screenshot area. "nearby_bonus_updated" is broadcast only when that narrowed list holds a
 * place not already in bonusPlaces.
 */
package com.talrato.placey.service.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.talrato.app.log.Logger
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.ui.biz.campaign.AreaScreenshotter
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo

class BonusManager(managers: ServiceRegistry) : BaseManager(managers) {

    private val nearbyPlaces = ArrayList<GeoInfo>()
    private val bonusPlaces = ArrayList<GeoInfo>()
    private var lastQueryTime: Long = 0

    override fun onStart() {
        val job = ScheduleService.ScheduledTask("polling_nearby_poi", 3 * 60000L /* 3 mins. */) {
            queryNearbyBonus()
        }
        managers.scheduleService.scheduleTask(job)
        registerReceiver(broadcastReceiver, "ev.ApiReady", "ev.FollowStatusChanged")
    }

    override fun onDestroy() {
    }

    override fun onStop() {
        managers.scheduleService.clearTasks()
        unregisterReceiver(broadcastReceiver)
    }

    // Nearby places whose point is not already used by a pending or queued publish
    val newNearbyPlaces: List<GeoInfo>
        get() {
            // Read the pending ids once, so the publisher's task list is not rebuilt for every
            // place checked.
            val publishPendingIds = publishPendingIds
            // Keep places whose popIn is available, then drop any whose popIn id is already used
            // by a publish task.
            val wantedIdsWithoutFilterFollowedStatus = nearbyPlaces.filter { it.popIn.isAvailable(context) }
            val wantedIdsWithoutAlreadyPublished = wantedIdsWithoutFilterFollowedStatus.filter {
                !publishPendingIds.contains(it.popIn.id)
            }
            return wantedIdsWithoutAlreadyPublished
        }

    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.ApiReady" -> {
                    queryNearbyBonus()
                }
            }
        }
    }

    private fun queryNearbyBonus() {
        val now = System.currentTimeMillis()
        Logger.log(TAG, "queryNearbyBonus... ${now - lastQueryTime}")
        // Skip while a location fetch is running or querying is not allowed. lastQueryTime changes
        // only when a query actually starts, so the logged gap is the time since the last real
        // query.
        if (LocationService.getService(context).isFetching || !LocationService.canQuery(context)) return
        lastQueryTime = System.currentTimeMillis()
        queryNearbyPlaces()
    }

    fun queryNearbyPlaces(callback: ((List<GeoInfo>) -> Unit)? = null) {
        Geo.getNearbyPlaces(context).then(object : ApiCallback<List<GeoInfo>>() {
            override fun onCompleted(source: List<GeoInfo>) {
                Logger.log(TAG, "queryNearbyPlaces: ${source.size}")
                nearbyPlaces.clear()
                nearbyPlaces.addAll(source)

                val campaigns = newNearbyPlaces
                val filteredCampaigns = campaigns.filter { AreaScreenshotter.isInArea(context, it) }
                // For example, if bonusPlaces is {A,B} and the filtered list is {B,C}, then C is
                // new: the broadcast is sent and bonusPlaces becomes {B,C}. If the filtered list
                // is {A}, nothing is new, so no broadcast is sent and bonusPlaces stays {A,B}. The
                // removal uses GeoInfo equality.
                val newCampaignsCompareToCached = filteredCampaigns
                        .toMutableList()
                        .apply { this.removeAll(bonusPlaces) }
                if (newCampaignsCompareToCached.isNotEmpty()) {
                    sendBroadcast(Intent("nearby_bonus_updated"))
                    bonusPlaces.clear()
                    bonusPlaces.addAll(filteredCampaigns)
                } else {
                    Logger.log(TAG, "queryNearbyPlaces", "there is no new nearby campaigns.")
                }
                // The callback gets a freshly computed list that is not filtered by area, whether
                // or not the broadcast was sent.
                callback?.invoke(newNearbyPlaces)
            }
        })
    }

    private val publishPendingIds: List<String>
        get() {
            val list = Publisher.getInstance(context).listTasks()
            val feedPoiIds = list.map { it.post.geo.popIn.id }
            // Empty ids are dropped, so a place whose popIn id is empty never matches a task.
            return feedPoiIds.filterNot { TextUtils.isEmpty(it) }
        }

    companion object {
        private val TAG = BonusManager::class.java.simpleName
    }
}
