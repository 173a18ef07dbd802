package co.lorvilio.video_player

import io.flutter.plugin.common.EventChannel

/**
 * An event sink that holds events (and errors, and the end of the stream) sent while no delegate
 * is set, and hands them over in order when one is.
 */
internal class QueuingEventSink : EventChannel.EventSink {
    private var delegate: EventChannel.EventSink? = null
    private val queue = ArrayList<(EventChannel.EventSink) -> Unit>()
    private var done = false

    fun setDelegate(delegate: EventChannel.EventSink?) {
        this.delegate = delegate
        maybeFlush()
    }

    override fun success(event: Any?) = enqueue { it.success(event) }

    override fun error(code: String?, message: String?, details: Any?) = enqueue { it.error(code, message, details) }

    override fun endOfStream() {
        enqueue { it.endOfStream() }
        done = true
    }

    private fun enqueue(event: (EventChannel.EventSink) -> Unit) {
        if (done) return
        queue.add(event)
        maybeFlush()
    }

    private fun maybeFlush() {
        val sink = delegate ?: return
        queue.forEach { it(sink) }
        queue.clear()
    }
}
