package com.talrato.placey.util

import android.os.Handler
import android.os.Looper

/**
 * The redial countdown of a claim call: 60 s, one tick a second, 0 at the end.
 */
class DialTimer private constructor() {

    fun interface Listener {
        fun onTick(remainingSeconds: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var remaining = 0
    private var listener: Listener? = null

    private val tick = object : Runnable {
        override fun run() {
            if (remaining <= 0) return
            remaining--
            listener?.onTick(remaining)
            if (remaining > 0) handler.postDelayed(this, 1000L)
        }
    }

    /** Starts counting down from 60; a running countdown goes on unless [reset]. */
    fun start(reset: Boolean) {
        if (remaining > 0 && !reset) return
        handler.removeCallbacks(tick)
        remaining = SECONDS
        listener?.onTick(remaining)
        handler.postDelayed(tick, 1000L)
    }

    fun getRemainingSeconds(): Int = remaining

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    companion object {
        const val SECONDS = 60

        private val shared by lazy { DialTimer() }

        @JvmStatic
        fun getInstance(): DialTimer = shared
    }
}
