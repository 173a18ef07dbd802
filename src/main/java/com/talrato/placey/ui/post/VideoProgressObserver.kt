/*
 * Polls the playback position of the player from TalratoPlayers.getInstance() every 30 ms through
 * Handler messages. It uses each reading to drive the page's progress indicator, an optional
 * listener and a completion intent. start resets all state and posts the first tick. Each tick
 * reads the position on an IO coroutine and applies it on Dispatchers.Main, where it also records
 * a launch-time sample, looks up the real duration and detects stalls. pause and stop bump a
 * generation counter and clear the message queue, so pending ticks and late coroutine results are
 * dropped.
 */
package com.talrato.placey.ui.post

import android.content.Intent
import android.os.Handler
import android.os.Message
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.widget.VideoProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoProgressObserver(private val page: PostPage<*>) : Handler() {
    companion object {
        private val TAG = VideoProgressObserver::class.java.simpleName
    }

    private val pageId = page.pageIndex

    private var playing = false
    private var reported = false
    var progress = 0L
    var duration = 0L
        private set
    private var observing = false
    private var stallTicks = 0
    private var retryCount = 0
    private var currentId: String? = null
    /**
     * Incremented by start, pause and stop; a tick captures it before launching its coroutine and
     * discards the result if it has changed by then.
     */
    private var generation = 0

    /**
     * Set only when start receives a countingStartTime. The first position above 100 for the same
     * id turns the elapsed time into a launch-time sample, and then both fields are cleared.
     */
    private var countingId: String? = null
    private var countingStartTime: Long? = null

    private var listener: Consumer<Long>? = null

    override fun dispatchMessage(msg: Message) {
        when (msg.what) {
            1 -> {
                if (playing) {
                    progress = (progress + 30).coerceAtMost(duration)
                } else {
                    // The player position is read off the main thread, and everything after it is
                    // applied inside withContext(Dispatchers.Main).
                    val player = TalratoPlayers.getInstance().player
                    val gen = generation
                    GlobalScope.launch(Dispatchers.IO) {
                        var value = player.position.toInt()
                        withContext(Dispatchers.Main) {
                            if (gen != generation) return@withContext
                            if (value > 0) {
                                Logger.i(TAG, "testResolution mCountingStartTime:$countingStartTime position:$value mCountingId:$countingId mCurrentId:${currentId}")

                                if (countingStartTime != null && value > 100 && countingId == currentId) {
                                    val context = page.context
                                    if (context != null) {
                                        val launchTime = System.currentTimeMillis() - countingStartTime!!

                                        Logger.i(TAG, "testResolution launchTime:$launchTime")

                                        // running average of the launch time
                                        AppConfig.getInstance(context).let {
                                            // Folds the new sample into the stored average, e.g.
                                            // average 400 over 4 launches plus a 900 sample gives
                                            // (1600 + 900) / 5 = 500.
                                            it.avgLaunchTime = (it.avgLaunchTime * it.launchCount + launchTime) / (it.launchCount + 1)
                                        }
                                    }
                                    countingStartTime = null

                                    countingId = null
                                    reported = false
                                }


                                // Int.MAX_VALUE is the unknown-duration marker set by start.
                                // Because retryCount is compared before it is incremented, at most
                                // 10 lookups are made, and a positive result replaces the marker
                                // so no further lookups happen.
                                if (duration == Int.MAX_VALUE.toLong() && retryCount++ < 10) {
                                    duration = player.duration
                                    if (duration > 0) {
                                        Logger.i(TAG, "setCurrentPostRealDuration $duration")
                                        page.view?.findViewById<VideoProgressIndicator>(R.id.progressIndicator)?.setCurrentPostRealDuration(duration)

                                        Logger.i(TAG, "setMax2 $duration")
                                        page.view?.findViewById<VideoProgressIndicator>(R.id.progressIndicator)?.setMax(duration.toInt())
                                        Logger.d(TAG, Integer.toHexString(hashCode()), "  -> id: $currentId get max duration: $duration")
                                    } else {
                                        Logger.w(TAG, Integer.toHexString(hashCode()), "  -> id: $currentId cannot get max duration. retry: $retryCount")
                                    }
                                }

                                // The first positive reading after start seeds progress directly,
                                // so the stall check below sees that same reading as unchanged.
                                if (!observing) {
                                    observing = true
                                    progress = value.toLong()
                                }
                            }

                            // stall check
                            if (value.toLong() == progress) {
                                // stallTicks grows by 30 per unchanged reading, so this warning
                                // fires once, on the second consecutive unchanged tick (0 becomes
                                // 30, then 30 logs and becomes 60).
                                if (stallTicks == 30) {
                                    Logger.w(TAG, "0x${Integer.toHexString(hashCode())}", " -> id: $currentId, position $value didn't proceed after 30 ticks.")
                                }
                                stallTicks += 30
                            } else {
                                stallTicks = 0
                            }

                            if (duration > 0) {
                                // Clamps the reading to the known duration, so the indicator never
                                // shows a position past the end.
                                value = duration.coerceAtMost(value.toLong()).toInt()
                            }

                            // Progress never moves backwards; a reading of 1200 after progress
                            // 1500 leaves progress at 1500.
                            if (value > progress) {
                                progress = value.toLong()
                            }
                            Logger.i(TAG, "setProgress $progress")
                            page.view?.findViewById<VideoProgressIndicator>(R.id.progressIndicator)?.setProgress(currentId, progress.toInt())
                            listener?.accept(progress)

                            // Beyond 95% of the duration the page stops opening new pages; start
                            // turns this back on.
                            if (progress * 1f / duration > 0.95f) {
                                page.setOpenNewPagesEnabled(false)
                            }

                            // The stall count approximates milliseconds because ticks are 30 ms
                            // apart. Exceeding 15000 takes 501 consecutive unchanged readings
                            // (15030), and then polling ends without scheduling another tick.
                            if (stallTicks > 15 * 1000 /* 15s */) {
                                Logger.w(TAG, "0x${Integer.toHexString(hashCode())}", " -> id: $currentId, position $progress stop observing due to timeout=${15 * 1000}")
                            } else if (progress < duration) {
                                // Message 1 is posted only here and in start, so any branch that
                                // skips this leaves polling stopped until start is called again.
                                sendEmptyMessageDelayed(1, 30)
                            } else {
                                Logger.i(TAG, "0x${Integer.toHexString(hashCode())}", " -> hit_max_duration { id: $currentId, position: $progress, duration: $duration }")
                                // Reached once progress has reached the duration; the intent
                                // carries the id that finished.
                                page.startActivitySafely(Intent("video_progress_completed").putExtra("data", currentId))
                            }
                        }
                    }
                }
            }
            // Sent by pause and stop after clearing the queue; it does nothing here.
            2 -> {

            }
        }
    }

    /**
     * Read-only views of progress, duration and listener.
     */
    val progress0 get() = progress

    val duration0 get() = duration

    val listener0 get() = listener

    fun pause() {
        Logger.d(TAG, "0x${Integer.toHexString(hashCode())}", "pause { page: $pageId }")
        // Invalidates any in-flight reading and drops the next tick. Progress and ids are kept,
        // but start resets them before polling resumes.
        generation++
        removeCallbacksAndMessages(null)
        sendEmptyMessage(2)
    }

    fun setDuration(d: Long) {
        duration = d
    }

    fun setListener(l: Consumer<Long>?) {
        listener = l
    }

    fun start(id: String, countingStartTime: Long? = null,restart:Boolean = false) {
        Logger.d(TAG, "0x${Integer.toHexString(hashCode())}", "start { page: $pageId, id: $id countingStartTime:$countingStartTime }")
        // A new id without a start time drops any earlier measurement, and a given start time
        // begins a measurement for this id. The same id with no start time keeps the pending
        // measurement.
        if (currentId != id && countingStartTime == null) {
            countingId = null
            this.countingStartTime = null
        } else if (countingStartTime != null) {
            countingId = id
            this.countingStartTime = countingStartTime
        }
        currentId = id
        progress = 0L
        // The unknown-duration marker, which makes ticks query player.duration.
        duration = Int.MAX_VALUE.toLong()
        stallTicks = 0
        retryCount = 0
        observing = false
        playing = false
        page.requireView().findViewById<VideoProgressIndicator>(R.id.progressIndicator).setMax(duration.toInt())
        // Re-enables page opening, which ticks turn off near the end of playback.
        page.setOpenNewPagesEnabled(true)

        generation++
        removeCallbacksAndMessages(null)
        sendEmptyMessage(1)
    }

    fun stop() {
        Logger.d(TAG, "0x${Integer.toHexString(hashCode())}", "stop { page: $pageId }")
        // Unlike pause, this clears the current id and sets duration to 0; the launch-time fields
        // are left as they are.
        generation++
        currentId = ""
        progress = 0L
        duration = 0L
        stallTicks = 0
        retryCount = 0
        playing = false
        observing = false

        removeCallbacksAndMessages(null)
        sendEmptyMessage(2)
    }
}
