/*
 * Runs a periodic JobScheduler job, about every 20 minutes, that wakes the location singleton.
 * When fine-location permission is granted and the singleton is not in foreground mode, the job
 * starts it in background mode, or only logs its current position if it is already running.
 * scheduleJob and cancelJob both use job id 1. Scheduling again therefore replaces any pending job
 * with that id, and cancelling removes it. LocationService calls them when its mode switches.
 */
package com.talrato.placey.service.location

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.talrato.app.base.ConsoleLog
import com.talrato.app.log.Logger
import java.util.concurrent.TimeUnit

/**
 * Background location monitoring through [JobScheduler], scheduled every [INTERVAL_DURATION]
 */
class LocationMonitoringService : JobService() {

    override fun onCreate() {
        super.onCreate()
        ConsoleLog.d(TAG, Integer.toHexString(hashCode()), "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        ConsoleLog.d(TAG, Integer.toHexString(hashCode()), "onDestroy")
    }

    /**
     * Returning false marks the job finished on return. Any tracking it starts runs through
     * listeners the service registers, not inside the job.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val service = LocationService.getService(this)
        val isGranted = LocationService.hasFineLocationPermission(this)
        val isStarted = service.isStarted()
        val isForeground = service.isForeground()
        ConsoleLog.d(
            TAG,
            Integer.toHexString(hashCode()),
            "onStartJob { granted: $isGranted, started: $isStarted, foreground: $isForeground }"
        )

        // Resume the background service
        if (isGranted && !isForeground) {
            // If the service is already started, its listeners are still registered, so the run
            // only logs the position it holds.
            if (!isStarted) {
                service.start(LocationService.Mode.BACKGROUND)
            } else {
                ConsoleLog.d(TAG, Integer.toHexString(hashCode()), "onStartJob: " + service.getCurrentLatLng())
            }
        }
        return false
    }

    /**
     * Returning false asks the scheduler not to retry this interrupted run; later periodic runs
     * still come.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        ConsoleLog.d(TAG, Integer.toHexString(hashCode()), "onStopJob")
        return false
    }

    companion object {

        /** Add the ability to schedule tasks to the service  */
        fun scheduleJob(context: Context) {
            // Job id 1 must match the id cancelled in cancelJob.
            val builder = JobInfo.Builder(
                1,
                ComponentName(context, LocationMonitoringService::class.java)
            ).setBackoffCriteria(TimeUnit.MINUTES.toMillis(10), JobInfo.BACKOFF_POLICY_LINEAR).setPeriodic(INTERVAL_DURATION)
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so result <= 0 catches
            // the failure case.
            val result = jobScheduler.schedule(builder.build())
            if (result <= 0) {
                Logger.error(TAG, "Failed scheduling job ...")
            } else
                Logger.debug(TAG, "start: $result, $INTERVAL_DURATION ms")
        }

        fun cancelJob(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Cancelling an id that is not scheduled does nothing, so calling this twice is
            // harmless.
            jobScheduler.cancel(1)
            Logger.debug(TAG, "stop")
        }

        private val TAG = LocationMonitoringService::class.java.simpleName

        // 20 minutes
        private const val INTERVAL_DURATION = 1200000L
    }
}
