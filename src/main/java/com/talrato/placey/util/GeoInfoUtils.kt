/*
 * Wraps place actions: reporting a place, following or unfollowing it, and switching its
 * post-attention status, plus a cache of GeoInfo objects. Each action sends an asynchronous
 * request and handles the result in a BooleanCallback, showing LoadingIndicator first and
 * dismissing it in the callback. The follow toggle changes the GeoInfo before the server answers
 * and rolls back on failure, while the status toggle changes it only after success. Both follow
 * paths reload the user profile and then emit an "ev.GeoinfoCollected" intent carrying place id,
 * follow state and follower count.
 */
package com.talrato.placey.util

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.talrato.app.base.DataCache
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.poi.Place
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.api.FeedbackApi
import com.talrato.sdk.api.Geo
import com.talrato.sdk.api.Geo.GeoStatus
import com.talrato.sdk.callback.BooleanCallback
import java.util.EnumMap

object GeoInfoUtils {
    @JvmStatic
    fun reportGeoInfo(fragment: LayerFragment, info: Place) {
        val context = fragment.context
        // The typed text is sent against the place id; the event is logged whatever the result,
        // but the toast appears only when the server reports success.
        fragment.showDialog(LoginDialogs.createReportDialog(context, { text ->
            LoadingIndicator.show(context)
            val geoId = info.id
            FeedbackApi
                .send(geoId, text)
                .then(object : BooleanCallback() {
                    override fun onSuccess(success: Boolean) {
                        LoadingIndicator.dismiss(success)
                        Analytics.logEvent("Geoinfo_MoreFeedbackSent")
                        if (success) ToastUtils.show(context, R.string.report_successfully)
                    }
                })
        }))
    }

    /**
     * Entries are keyed as "geoinfo:" plus an id; returns null when nothing is stored under that
     * key.
     */
    @JvmStatic
    fun getGeoInfo(id: String): GeoInfo? {
        return DataCache.getInstance().get("geoinfo:$id") as GeoInfo?
    }

    /**
     * The key is built from the place id, so getGeoInfo must be given that same id to find this
     * entry.
     */
    @JvmStatic
    fun cacheGeoInfo(info: GeoInfo) {
        DataCache.getInstance().put("geoinfo:" + info.place.id, info)
    }

    /**
     * Optimistic toggle: isFollowing and followerCount change at once, e.g. 5 followers become 6
     * on follow, then the request runs; on failure both are restored, so 6 returns to 5. The
     * completion gets the new follow state right after the request is issued, before the server
     * answers.
     */
    @JvmStatic
    fun toggleCollect(fragment: LayerFragment, info: GeoInfo, reason: String?, completion: Consumer<Boolean?>?) {
        object : Callback {
            override fun call() {
                val follow = !info.relation.isFollowing
                info.relation.isFollowing = follow
                info.count.followerCount = info.count.followerCount + if (follow) 1 else -1
                LoadingIndicator.show(fragment.context)
                (if (follow) Geo.collect(info.place.id, reason) else Geo.uncollect(info.place.id))
                    .then(object : BooleanCallback() {
                        override fun onSuccess(success: Boolean) {
                            LoadingIndicator.dismiss()
                            if (!success) {
                                info.relation.isFollowing = !follow
                                info.count.followerCount = info.count.followerCount + if (follow) -1 else 1
                                ToastUtils.show(fragment.requireContext())
                                return
                            }
                            if (follow) {
                                Analytics.logEvent("User_follow", bundleOf("follow_type" to "location"))
                                val ctx = fragment.context
                                if (ctx != null) {
                                    val rater = AppRater.newInstance(ctx)
                                    rater.increaseActionCount("FOLLOW", info.id)
                                    rater.showRatingAlertForFragment(fragment, "FOLLOW")
                                }
                            }
                            // The intent is built inside the profile callback, so its extras
                            // reflect info's state at that later moment.
                            ServiceRegistry.getInstance(fragment.context).accountManager.loadUserProfile({ user ->
                                    val intent = Intent("ev.GeoinfoCollected")
                                        .putExtra("data", info.place.id)
                                        .putExtra("result", info.relation.isFollowing)
                                        .putExtra("count", info.count.followerCount)
                                    fragment.startActivitySafely(intent)
                                })

                            // update cache
                            val cached = getGeoInfo(info.id)
                            if (cached != null) {
                                val relation = cached.relation
                                relation.isFollowing = info.relation.isFollowing
                                cached.count.followerCount = info.count.followerCount
                                cacheGeoInfo(cached)
                            }
                        }
                    })
                if (completion != null) completion.accept(follow)
            }
        }.call()
    }

    /**
     * Nothing changes locally until the server confirms; a failed request only dismisses the
     * indicator.
     */
    @JvmStatic
    fun toggleStatus(context: Context, info: GeoInfo) {
        val attention = !info.relation.isAttention
        val param: MutableMap<GeoStatus?, Boolean?> = EnumMap<GeoStatus, Boolean?>(GeoStatus::class.java) as MutableMap<GeoStatus?, Boolean?>
        param.put(GeoStatus.POST_ATTENTION, attention)
        LoadingIndicator.show(context)
        Geo
            .updateGeoStatus(info.place.id, param)
            .then(object : BooleanCallback() {
                override fun onSuccess(success: Boolean) {
                    if (!success) {
                        LoadingIndicator.dismiss()
                        return
                    }
                    val relation = info.relation
                    relation.isAttention = attention
                    // Turning attention on implies following: an unfollowed place is marked
                    // followed, its count rises by one and a local broadcast goes out; turning
                    // attention off leaves following untouched.
                    if (attention && !relation.isFollowing) {
                        relation.isFollowing = true
                        info.count.followerCount = info.count.followerCount + 1
                        ServiceRegistry.getInstance(context).accountManager.loadUserProfile({ user ->
                                val intent = Intent("ev.GeoinfoCollected")
                                    .putExtra("data", info.place.id)
                                    .putExtra("result", info.relation.isFollowing)
                                    .putExtra("count", info.count.followerCount)
                                LocalBroadcast.send(context, intent)
                            })
                    }
                    LoadingIndicator.dismiss()
                }
            })
    }
}
