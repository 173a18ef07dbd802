package com.talrato.placey.service.file

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message

/**
 * A queue worker on its own thread: the subclass handles messages on [handler]; the task
 * outcomes are handed to each task's callback. A failure is posted as [WHAT_FAIL] (arg1 = the
 * reason) and a progress step as [WHAT_PROGRESS] (arg1 = percent), which the subclass handles.
 */
abstract class WorkerHandler<T>(protected val context: Context, name: String) : Handler.Callback {
    private val thread = HandlerThread(name).apply { start() }
    protected val handler = Handler(thread.looper, this)

    abstract override fun handleMessage(msg: Message): Boolean

    protected open fun onTaskCompleted(task: TransferTask) {
        task.callback()?.onComplete(task)
    }

    protected open fun onTaskAborted(task: TransferTask, code: Int) {
        task.callback()?.onFailed(task, code)
    }

    protected open fun onTaskProgress(task: TransferTask, progress: Int) {
        task.callback()?.onProgressChanged(task, progress)
    }

    protected fun onTaskError(task: TransferTask, code: Int) {
        handler.obtainMessage(WHAT_FAIL, code, 0, task).sendToTarget()
    }

    protected fun updateProgress(task: TransferTask, progress: Int) {
        task.progress = progress
        handler.obtainMessage(WHAT_PROGRESS, progress, 0, task).sendToTarget()
    }

    /** Ends the worker thread; queued messages are dropped. */
    fun quit() {
        thread.quitSafely()
    }

    companion object {
        const val WHAT_FAIL = 3
        const val WHAT_PROGRESS = 4
    }
}
