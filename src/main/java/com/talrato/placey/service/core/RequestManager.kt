/*
 * Polls the follow-request endpoint every 30 s while the account is private, and broadcasts
 * "ev.FollowRequestReceived" when the request status timestamp differs before and after a fetch.
 * The shared requestStatus object is passed to FollowApi.fetchFollowRequests, and the change test
 * reads its timestamp afterwards. The receiver starts polling on "ev.ApiReady" for private
 * accounts, and starts or stops it on "ev.AccountStatusChanged" according to its boolean extra.
 */
package com.talrato.placey.service.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.FollowApi
import java.util.concurrent.atomic.AtomicBoolean

class RequestManager internal constructor(managers: ServiceRegistry) :
    BaseManager(managers) {

    companion object {
        private val TAG = RequestManager::class.java.simpleName
    }

    val requestStatus = FollowRequestStatus()

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.ApiReady" ->
                    if (UserConfig.isPrivate()) {
                        managers.scheduleService.startTaskById("poll_follow_requests");
                    }
                "ev.AccountStatusChanged" ->
                    if (intent.getBooleanExtra("data", false)) {
                        managers.scheduleService.startTaskById("poll_follow_requests");
                    } else {
                        managers.scheduleService.stopTaskById("poll_follow_requests");
                    }
            }
        }
    }

    override fun onStart() {
        managers.scheduleService.registerTask(
            ScheduleService.ScheduledTask("poll_follow_requests", 30 * 1000L) {
                // Privacy is checked again on every tick, so a running task fetches nothing while
                // the account is public.
                if (UserConfig.isPrivate())
                    fetchRequestStatus()
            }
        )
        registerReceiver(broadcastReceiver, "ev.ApiReady", "ev.AccountStatusChanged")
    }

    override fun onStop() {
        managers.scheduleService.clearTasks()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Nothing is reset here: requestStatus and the loading flag keep their values.
     */
    override fun clearState() {
    }

    /**
     * Guards against overlapping fetches, and is cleared in both the success and the error
     * handler.
     */
    private val loading = AtomicBoolean()

    fun fetchRequestStatus(
        callback: ((FollowRequestStatus) -> Unit)? = null
    ) {

        // currently it's already running
        if (!loading.compareAndSet(false, true)) {
            // A call made while a fetch is running returns without ever invoking its callback.
            return
        }

        // This snapshot is compared after the fetch to decide whether to broadcast.
        val timestamp = requestStatus.timestamp

        // retrieve the pending follow requests
        Logger.i(TAG, "RequestManager getRequestStatus")
        val status = this@RequestManager.requestStatus
        // A new single-page cursor is created on each call, so every poll asks for the first page.
        val pagination: Pagination<Int> = Pagination.create(1)

        FollowApi.fetchFollowRequests(status, "", pagination).then(object : ApiCallback<List<User>>() {
            override fun onCompleted(users: List<User>) {
                loading.set(false)

                if (timestamp != requestStatus.timestamp) {
                    // we only notify if the last request timestamp is different
                    this@RequestManager.sendBroadcast(Intent("ev.FollowRequestReceived"))
                }

                callback?.invoke(this@RequestManager.requestStatus)
            }

            // Errors never broadcast. The callback still receives the status as it currently
            // stands.
            override fun onError(ex: com.talrato.sdk.ResponseException) {
                loading.set(false)
                callback?.invoke(this@RequestManager.requestStatus)
            }
        })
    }
}
