package com.talrato.placey.ui.profile

import android.os.Handler
import android.os.Looper

/**
 * Runs user-interaction tasks one after another on the main thread. A non-sticky task whose uid is
 * already waiting is dropped, so a repeated tap (e.g. on the follow button) acts once.
 */
object InteractionTaskQueue {

    interface InteractionTask {
        val isSticky: Boolean
        val uid: String
        fun doTask()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val pending = ArrayList<InteractionTask>()

    @JvmStatic
    fun postTask(task: InteractionTask) {
        if (!task.isSticky && pending.any { it.uid == task.uid }) return
        pending.add(task)
        handler.post {
            pending.remove(task)
            task.doTask()
        }
    }
}
