package com.talrato.placey.ui.biz.campaign

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import com.talrato.app.function.Consumer
import com.talrato.placey.model.biz.campaign.CampaignArea
import android.location.Location
import com.talrato.placey.model.biz.campaign.Campaign
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.location.LocationService
import java.util.concurrent.TimeUnit

/**
 * Area and schedule checks of business campaigns: whether the device stands in a place's pop-in
 * area, and how many days a campaign's schedule runs.
 */
object AreaScreenshotter {

    /** The device's last known position lies within the place's pop-in radius. */
    @JvmStatic
    fun isInArea(context: Context, geoInfo: GeoInfo): Boolean {
        val last = LocationService.getService(context).getLastLatLng() ?: return false
        val position = geoInfo.position
        val distance = FloatArray(1)
        Location.distanceBetween(last.latitude, last.longitude, position.latitude, position.longitude, distance)
        return geoInfo.popIn.area.contains(distance[0].toDouble())
    }

    /**
     * Days from the start day to the end day, both included. The gap is rounded to whole days, so
     * a daylight-saving change between them (a 23 or 25 hour day) still counts as one day.
     */
    @JvmStatic
    fun daysBetween(startDate: Long, endDate: Long): Int =
        (Math.round((endDate - startDate).toDouble() / TimeUnit.DAYS.toMillis(1)) + 1).toInt()

    /** How many calendar days the campaign's schedule spans. */
    @JvmStatic
    fun countScheduleDays(campaign: Campaign): Int = daysBetween(campaign.schedule.startDate, campaign.schedule.endDate)

    /**
     * The picture of [view] (the map showing [area]) within [rect], handed to [callback] once the
     * view has been drawn.
     */
    @JvmStatic
    fun capture(view: View, rect: Rect, area: CampaignArea, callback: Consumer<Bitmap>) {
        view.post {
            val bitmap = Bitmap.createBitmap(maxOf(rect.width(), 1), maxOf(rect.height(), 1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.translate(-rect.left.toFloat(), -rect.top.toFloat())
            view.draw(canvas)
            callback.accept(bitmap)
        }
    }
}
