/*
 * Keeps an in-memory list of notification events fetched through EventApi, newest first, where
 * events that share a grouping key are merged into one entry whose users list gathers everyone
 * involved. refreshEvents replaces the list from a reset paging cursor and broadcasts the unread
 * count, while loadEvents appends further pages. Both share one AtomicBoolean so only one fetch
 * runs at a time, and each clears it in its second chained callback. The read and received
 * watermarks are millisecond timestamps kept in UserPrefs, and a multimap of folded createdAt
 * values lets dismissEvent report every merged event.
 */
package com.talrato.placey.service.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.Event
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.EventApi
import com.google.common.collect.ArrayListMultimap
import org.parceler.Parcels
import java.util.concurrent.atomic.AtomicBoolean

class EventManager(managers: ServiceRegistry) : BaseManager(managers) {

    companion object {
        private val TAG = EventManager::class.java.simpleName
        /**
         * Sorts descending by createdAt, so an event created at 200 comes before one at 100, and
         * equal timestamps compare as 0.
         */
        private val ORDER = Comparator<Event>{ m1, m2 -> when {
            m2.createdAt < m1.createdAt -> -1
            m2.createdAt == m1.createdAt -> 0
            else -> 1
        }}

        val comparator: Comparator<Event>
            get() = ORDER
    }

    /**
     * refreshEvents resets this cursor before each fetch, while loadEvents fetches with it as it
     * stands.
     */
    private val pagination = Pagination.create<Long>(30)
    /**
     * After a refresh this is newest first. loadEvents appends each page sorted on its own, so the
     * whole list stays ordered only while every page is older than the one before.
     */
    val events = ArrayList<Event>()
    /**
     * mergeEvents skips any incoming event equal to one in here, so a dismissed event stays hidden
     * on later fetches.
     */
    private val dismissedEvents = ArrayList<Event>()

    private val loading = AtomicBoolean()
    /**
     * The start time of the last refresh that got past both guards, used for the 3000 ms throttle.
     */
    private var lastRefreshTime: Long = 0

    /**
     * Keys are the surviving merged events and values are the createdAt of each event folded into
     * them. dismissEvent drains the entry.
     */
    private val createdAtByEvent = ArrayListMultimap.create<Event, Long>()

    /**
     * Seeding the read watermark with the current time on first use makes every event created
     * before then count as read.
     */
    init {
        val prefs = UserPrefs.getInstance(context)
        if (!prefs.contains("last_read_event")) {
            prefs.edit().putLong("last_read_event", System.currentTimeMillis()).apply()
        }
    }

    // groups similar events under one key and merges their users into the newest one
    private fun mergeEvents(es: List<Event>): List<Event> {
        val ret = ArrayList<Event>()
        val categorized = ArrayListMultimap.create<String, Event>()
        for (e in es) {
            Logger.d(TAG, "event: $e")
            if (this.dismissedEvents.contains(e)) continue

            // The key decides what merges. Keys containing createdAt only group events with
            // identical timestamps, while the default POST key (name plus post id) merges all
            // events of that category on one post whatever their time.
            when (e.category.type) {
                Event.ViewType.POST -> {
                    if (e.category.id == Event.Category.BIZ_HAS_SCHEDULED_POST.id || e.category.id == Event.Category.POST_BOOSTER_HAS_STARTED.id || e.category.id == Event.Category.POST_BOOSTER_HAS_ENDED.id)
                        categorized.put("${e.category.name}${e.createdAt}", e)
                    else if (e.category.id == Event.Category.POST_COMMENT.id || e.category.id == Event.Category.AD_POST_COMMENT.id)
                        // users[0] requires each comment event to carry at least one user.
                        categorized.put("${e.category.name}${e.postMin.id}${e.users[0].id}${e.createdAt}", e)
                    else if (e.category.id == Event.Category.COMMENT_REPLY.id || e.category.id == Event.Category.AD_COMMENT_REPLY.id)
                        categorized.put("${e.category.name}${e.postMin.id}${e.users[0].id}${e.createdAt}", e)
                    else if (e.category.id == Event.Category.SAVE_COLLECTION.id) {
                        // The second element of splitArgument must exist and be a String, or the
                        // cast fails.
                        val path = e.splitArgument()[1] as String
                        categorized.put("${e.category.name}${e.postMin.id}$path", e)
                    } else if (e.category.id == Event.Category.AD_COMMENT_UTAG.id) {
                        categorized.put("${e.category.name}${e.postMin.id}${e.createdAt}", e)
                    } else {
                        categorized.put("${e.category.name}${e.postMin.id}", e)
                    }
                }
                // Stackable categories share one key per category name, so all of them merge into
                // a single entry. Other categories merge per first user.
                Event.ViewType.USER -> categorized.put(if(e.category.stackable) e.category.name else "${e.category.name}${e.users[0].id}", e)
                Event.ViewType.POI -> categorized.put("${e.category.name}${e.placeId}", e)
                // The key is the category name alone, so all LOOKING events of one category become
                // one entry.
                Event.ViewType.LOOKING -> categorized.put("${e.category.name}", e)
                Event.ViewType.POPIN -> categorized.put("${e.category.name}${e.createdAt}", e)
                Event.ViewType.REFUND -> categorized.put("${e.category.name}${e.campaignId}", e)
                Event.ViewType.CAMPAIGN -> categorized.put("${e.category.name}${e.createdAt}", e)
                Event.ViewType.WARNING -> categorized.put("${e.category.name}${e.createdAt}", e)
                Event.ViewType.AD_REVIEW -> categorized.put("${e.category.name}${e.createdAt}", e)
                else -> ret.add(e) // other types are not merged
            }
        }

        for (key in categorized.keySet()) {
            val values = categorized.get(key)
            // sort by createdAt, newest first
            val sorted = values.sortedWith(ORDER)
            // sorted[0] is the newest event in the group. The group is never empty because its key
            // came from a put.
            val first = sorted[0]
            for (e in sorted) {
                if (e === first) continue

                val user = e.users[0]
                // The first user of each older event is added unless already present. For
                // POI_HAS_NEW_POST it is added even when present, so a user posting three times
                // appears three times.
                if (!first.users.contains(user) || e.category == Event.Category.POI_HAS_NEW_POST) {
                    first.users.add(user)
                }
                createdAtByEvent.put(first, e.createdAt) // remembered so merged events are dismissed together
            }
            // ret holds unmerged events in input order followed by group heads in key order, so
            // callers sort it afterwards.
            ret.add(first)
        }
        return ret
    }

    /**
     * Takes element 0 as the newest, which holds because refreshEvents passes a newest-first list.
     */
    private fun saveLastReceived(es: List<Event>) {
        if (es.isNotEmpty()) {
            setLastReceivedTime(es[0].createdAt)
        }
    }

    val lastReadTime: Long
        get() = UserPrefs.getInstance(context).getLong("last_read_event", 0)

    val lastReceivedTime: Long
        get() = UserPrefs.getInstance(context).getLong("last_received_event", 0)

    /**
     * The comparison is strict: an event created exactly at the watermark counts as read.
     */
    val unreadEvents: List<Event>
        get() {
            val timestamp = lastReadTime
            Logger.d(TAG, "unreadEvents { timestamp: $lastReadTime }")
            val ret = ArrayList<Event>()
            for (e in events) {
                if (e.createdAt > timestamp) {
                    ret.add(e)
                }
            }
            return ret
        }

    /**
     * dismissedEvents and lastRefreshTime are left as they are.
     */
    override fun clearState() {
        createdAtByEvent.clear()
        loading.set(false)
        events.clear()
        pagination.reset()
    }

    override fun onStart() {
        // Polls every 180000 ms (3 minutes) with no callback. The ev.ApiReady broadcast starts the
        // task by id.
        managers.scheduleService.registerTask(ScheduleService.ScheduledTask("polling_events", 3 * 60 * 1000L) {
            refreshEvents(null)
        })

        registerReceiver(broadcastReceiver, "ev.ApiReady", "ev.FollowStatusChanged")
    }

    override fun onStop() {
        managers.scheduleService.clearTasks()

        unregisterReceiver(this.broadcastReceiver)
    }

    /**
     * Uses the same strict test as unreadEvents but stops at the first match.
     */
    fun hasUnreadEvents(): Boolean {
        val timestamp = lastReadTime
        Logger.d(TAG, "unreadEvents { timestamp: $lastReadTime }")

        for (e in events) {
            if (e.createdAt > timestamp) return true
        }
        return false
    }

    /**
     * The watermark only moves forward. For example, with the watermark at 500, marking an event
     * at 800 raises it to 800, while marking one at 300 leaves it at 500. The flags are recomputed
     * in both cases.
     */
    fun markAsRead(e: Event) {
        var timestamp = lastReadTime
        if (e.createdAt > timestamp) {
            timestamp = e.createdAt
            UserPrefs.getInstance(context).edit().putLong("last_read_event", timestamp).apply()
        }

        // update the unread flag of each event
        for (event in this.events) {
            event.unread = event.createdAt > timestamp
        }
    }

    fun setLastReceivedTime(t: Long) {
        UserPrefs.getInstance(context).edit().putLong("last_received_event", t).apply()
    }

    //
    // POLLING TASK

    fun loadEvents(callback: ((List<Event>) -> Unit)?) {
        // If a fetch is already running, the caller gets an empty list and no request is made.
        if(!loading.compareAndSet(false, true)) {
            callback?.invoke(ArrayList())
            return
        }

        // kick off fetching the event list
        EventApi.fetchEvents(pagination)
            // merge similar events into one, collecting their users
            .then(object : ApiCallback<List<Event>>() {
                override fun onCompleted(es: List<Event>) {
                    // Each page is merged on its own, so a group split across two pages stays as
                    // two entries.
                    val events = mergeEvents(es)
                    if (events.isNotEmpty()) {
                        this@EventManager.events.addAll(events.sortedWith(comparator))
                    }

                    complete(events)
                }
            })
            // release the loading flag and hand the events to the caller
            .then(object : ApiCallback<List<Event>>() {
                override fun onCompleted(t: List<Event>) {
                    loading.set(false)
                    callback?.invoke(t)
                }

                override fun onError(e: ResponseException) {
                    // On error the flag is cleared and callback gets an empty list.
                    super.onError(e)
                    loading.set(false)
                    callback?.invoke(ArrayList())
                }
            })
    }

    fun refreshEvents(callback: ((List<Event>) -> Unit)?) {
        val now = System.currentTimeMillis()
        // Throttle: a refresh at 10000 ms followed by another at 12500 ms returns the cached list
        // without fetching.
        if (now - lastRefreshTime < 3000) {
            callback?.invoke(this.events)
            return
        }

        if (!loading.compareAndSet(false, true)) {
            callback?.invoke(this.events)
            return
        }

        // The time is recorded before the request, so a failed refresh still blocks the next one
        // for 3 s.
        lastRefreshTime = now
        pagination.reset()

        // kick off fetching the event list
        EventApi.fetchEvents(pagination)
            // merge similar events into one, collecting their users
            .then(object : ApiCallback<List<Event>>() {
                override fun onCompleted(es: List<Event>) {
                    val events = mergeEvents(es).sortedWith(comparator)
                    // An empty result leaves the cached list, the unread flags and the broadcast
                    // untouched.
                    if (events.isNotEmpty()) {
                        this@EventManager.events.clear()
                        this@EventManager.events.addAll(events)

                        // remember the newest received event, if any
                        saveLastReceived(events.filter { it.createdAt > lastReceivedTime })

                        // update the unread flags
                        val timestamp = lastReadTime
                        // apply sets the unread flag on every event as a side effect, and filter
                        // keeps those flagged, giving the count for the broadcast.
                        val unread = events.filter { it.apply { unread = createdAt > timestamp }.unread}

                        // announce the unread count
                        this@EventManager.sendBroadcast(Intent("ev.EventAdded").putExtra("count", unread.size))
                    }
                    complete(events)
                }
            })
            // release the loading flag and hand the events to the caller
            .then(object : ApiCallback<List<Event>>() {
                override fun onCompleted(t: List<Event>) {
                    loading.set(false)
                    callback?.invoke(t)
                }

                override fun onError(e: ResponseException) {
                    super.onError(e)
                    loading.set(false)
                    // Unlike loadEvents, a failed refresh hands back the cached list rather than
                    // an empty one.
                    callback?.invoke(this@EventManager.events)
                }
            })
    }

    //
    // BROADCAST RECEIVER

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.ApiReady" -> managers.scheduleService.startTaskById("polling_events")

                // propagate the new follow status to the cached event users
                "ev.FollowStatusChanged" -> {
                    // Users are matched by equality. Only the first match in each event is
                    // updated, because of the break.
                    val user = Parcels.unwrap<User>(intent.getParcelableExtra("data"))
                    events.forEach {
                        for (u in it.users) {
                            if (u == user) {
                                u.followStatus = user.followStatus
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    //
    // UI UTILITY

    fun dismissEvent(event: Event) {
        // The ids sent are createdAt values: the event's own plus those of every event merged into
        // it.
        val eventIds = ArrayList<Long>()
        eventIds.add(event.createdAt)
        // removeAll also drops the entry, so dismissing the same event again sends only its own
        // timestamp.
        eventIds.addAll(this.createdAtByEvent.removeAll(event))

        EventApi.dismissEvents(eventIds)

        // Recording the event keeps it out of later merges. remove relies on Event equality.
        this.dismissedEvents.add(event)
        this.events.remove(event)
    }
}
