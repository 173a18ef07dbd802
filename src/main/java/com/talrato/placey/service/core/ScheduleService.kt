/*
 * Runs named periodic callbacks on one shared single-thread scheduler and keeps them in a map
 * keyed by id. Tasks enter through scheduleTask, or registerTask followed by startTask. Stop,
 * restart, setPeriod and remove cancel the current future and schedule a new one where needed. The
 * running and paused flags on each task decide which transitions go ahead: start needs neither
 * flag set, pause needs running, and resume needs paused. A receiver registered in onStart pauses
 * every task on the suspend action and resumes them on the resume action, while onStop shuts the
 * scheduler down for good.
 */
package com.talrato.placey.service.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.sdk.UserConfig
import com.google.common.base.MoreObjects
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ScheduleService(managers: ServiceRegistry) : BaseManager(managers) {
    /**
     * Holds one periodic job whose period is in milliseconds; period is read only when schedule is
     * called, so changing it affects nothing until the task is scheduled again.
     */
    class ScheduledTask(val id: String, var period: Long, private val callback: () -> Unit) {
        /**
         * Replaced by each call to schedule; the service cancels it to stop or pause, and the
         * cancelled future is never reused.
         */
        var future: Future<*>? = null
            private set

        /**
         * Wall-clock time of the last pause in milliseconds; 0 means no pause was recorded, which
         * resumeTask treats as a full period elapsed.
         */
        var pausedAt = 0L
        var running = false
        var paused = false

        /**
         * The first run comes delay ms from now and later runs every period ms after it; every
         * callback shares one thread, so a slow callback delays the others.
         */
        fun schedule(scheduler: ScheduledExecutorService, delay: Long) {
            future = scheduler.scheduleAtFixedRate(callback, delay, period, TimeUnit.MILLISECONDS)
        }

        override fun toString(): String = MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("period", period)
            .add("paused_at", pausedAt)
            .add("running", running)
            .add("paused", paused)
            .toString()
    }

    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Keyed by task id; registering a second task under the same id replaces the entry without
     * cancelling the earlier task's future.
     */
    private val tasks = HashMap<String, ScheduledTask>()

    override fun onReset() {
        stopAllTasks()
    }

    override fun onStart() {
        registerReceiver(receiver, "ev.SuspendNetworkActivity", "ev.ResumeNetworkActivity")
    }

    override fun onStop() {
        unregisterReceiver(receiver)

        // After shutdown the executor rejects new work, so starting, resuming or restarting a task
        // after onStop throws RejectedExecutionException.
        scheduler.shutdown()
    }

    companion object {
        private val TAG = ScheduleService::class.java.simpleName
    }

    fun getTask(id: String) = tasks[id]

    fun pauseAllTasks() {
        Logger.warn(TAG, "- pause tasks [${ScheduleService::class.java.simpleName}] $tasks")
        tasks.values.toList().forEach { pauseTask(it) }
    }

    private fun pauseTask(task: ScheduledTask?) {
        if (task?.running == true && !task.paused) {
            // cancel(false) lets a run already in progress finish and drops only the later runs.
            task.future!!.cancel(false)

            task.pausedAt = System.currentTimeMillis()

            task.running = false
            task.paused = true
            Logger.debug(TAG, "pause task: $task")
        } else {
            Logger.warn(TAG, "failed to pause task: ${task!!}")
        }
    }

    fun resumeAllTasks() {
        Logger.warn(TAG, "- resume tasks [${ScheduleService::class.java.simpleName}] $tasks")
        tasks.values.toList().forEach { resumeTask(it) }
    }

    private fun resumeTask(task: ScheduledTask?) {
        // The rest of the period after the time since pausing becomes the first delay. With period
        // 60000 and a pause 20000 ms ago, the next run is in 40000 ms. A pause longer than one
        // period, or pausedAt of 0, runs at once.
        if (task?.running == false && task.paused) {
            var elapsed = task.period
            if (task.pausedAt > 0) {
                elapsed = System.currentTimeMillis() - task.pausedAt
                if (elapsed > task.period) {
                    elapsed = task.period
                }
            }

            task.schedule(scheduler, task.period - elapsed)

            task.running = true
            task.paused = false
            Logger.debug(TAG, "resume task { elapsed: $elapsed, $task }")
        } else {
            Logger.warn(TAG, "failed to resume task { elapsed: 0, $task }")
        }
    }

    fun scheduleTask(task: ScheduledTask) {
        registerTask(task)
        startTask(task)
    }

    fun registerTask(task: ScheduledTask) {
        if (tasks.containsKey(task.id)) {
            Logger.warn(TAG, "task ${task.id} is registered already.")
        }
        tasks[task.id] = task
    }

    /**
     * With immediate true the first run is at once, and with false it comes after one full period;
     * a paused task is refused here and has to go through resumeTask.
     */
    fun startTask(task: ScheduledTask?, immediate: Boolean = true) {
        if (task?.running == false && !task.paused) {
            task.schedule(scheduler, if (immediate) 0 else task.period)

            task.running = true
            Logger.debug(TAG, "start task { immediate: $immediate, $task }")
        } else {
            Logger.warn(TAG, "failed to start task { immediate: $immediate, $task }")
        }
    }

    fun startTaskById(id: String) {
        if (!tasks.containsKey(id)) {
            Logger.warn(TAG, "no task to start: $id")
        }

        // An unknown id passes null, which startTask logs as a failed start.
        startTask(tasks[id], true)
    }

    fun stopTask(task: ScheduledTask?) {
        // Only a running task has a live future to cancel. The paused flag is left alone, so a
        // task stopped while paused can still be resumed but not started.
        if (task?.running == true) {
            task.future!!.cancel(false)

            task.running = false
        }
        Logger.warn(TAG, "stop task: $task")
    }

    fun stopTaskById(id: String) {
        if (!tasks.containsKey(id)) {
            Logger.warn(TAG, "no task to stop: $id")
        }
        stopTask(tasks[id])
    }

    fun stopAllTasks() {
        Logger.warn(TAG, "- stop tasks [${ScheduleService::class.java.simpleName}] $tasks")
        tasks.values.toList().forEach { stopTask(it) }
    }

    /**
     * The new first run comes one period from now; a paused task is refused by startTask and stays
     * paused.
     */
    fun restartTask(task: ScheduledTask?) {
        Logger.warn(TAG, "restart task: $task")
        task?.let {
            if (it.running) {
                stopTask(it)
            }
            startTask(it, false)
        }
    }

    fun restartTaskById(id: String) {
        if (!tasks.containsKey(id)) {
            Logger.warn(TAG, "no task to restart: $id")
        }
        restartTask(tasks[id])
    }

    /**
     * The new period takes effect through a restart, so the next run is one full period after this
     * call, and a stopped task that is not paused gets started too.
     */
    fun setPeriod(id: String, period: Long) {
        getTask(id)?.let {
            if (it.period != period) {
                it.period = period
                restartTask(it)
            }
        } ?: Logger.warn(TAG, "no task to set period: $id")
    }

    fun removeTask(task: ScheduledTask) {
        // Stopping before removal cancels the future while the task object is still at hand.
        stopTask(task)
        tasks.remove(task.id)
    }

    fun removeTaskById(id: String) {
        tasks.remove(id)?.let { stopTask(it) }
    }

    fun clearTasks() {
        stopAllTasks()
        tasks.clear()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.ResumeNetworkActivity" -> {
                    // Without an access token, resume is skipped and the tasks stay paused.
                    if (UserConfig.hasAccessToken()) {
                        resumeAllTasks()
                    }
                }
                "ev.SuspendNetworkActivity" -> {
                    pauseAllTasks()
                }
            }
        }
    }
}
