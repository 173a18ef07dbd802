/*
 * Loads the signed-in user's events one page at a time, dismisses events by id, and hands ad-event
 * logging on to EventApi2.log. The page callback parses the events and then moves the pagination
 * cursor to the oldest event it loaded.
 */
package com.talrato.sdk.api

import com.talrato.placey.model.Event
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination

/**
 * The signed-in user's events (likes, replies, follows of others on their things).
 */
object EventApi {

    /** Newest first; pagination holds the event_created_at of the oldest one loaded. */
    @JvmStatic
    fun fetchEvents(pagination: Pagination<Long>): ApiCallback<List<Event>> =
            call("event/fetch_events", params(), pagination) { msg ->
                val list = items(msg, "event_list") { Event.parse(it) }
                val array = msg.optJSONArray("event_list")
                // The last array element is the oldest event, so its event_created_at becomes the
                // cursor for the next page. An empty or missing list leaves the previous cursor in
                // place.
                if (array != null && array.length() > 0) pagination.set(array.optJSONObject(array.length() - 1).optLong("event_created_at"))
                // Reports the number of events parsed on this page to the pagination through
                // invalidateHasMore.
                pagination.invalidateHasMore(list.size)
                list
            }

    /**
     * Sends every id in a single event_ids list.
     */
    @JvmStatic
    fun dismissEvents(eventIds: List<Long>): ApiCallback<Boolean> = ok("event/dismiss_events", params("event_ids" to eventIds))

    /**
     * Passes no extras, so the logged extra is an empty JSON array.
     */
    @JvmStatic
    fun logAdEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?) =
            EventApi2.log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement)
}
