package com.talrato.placey

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process

/**
 * The app's Application: holds the application context and the main-thread handler that the
 * rest of the app reads statically.
 */
class ApplicationLoader : Application() {

    /** Set while the app sends itself to the background (a picker, a share sheet). */
    var appPausedBySelf = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
    }

    companion object {
        @JvmStatic
        lateinit var instance: ApplicationLoader
            private set

        @JvmStatic
        lateinit var context: Context
            private set

        @JvmStatic
        val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun applicationContext(): Context = context

        /** Ends the app's process. */
        @JvmStatic
        fun terminate() {
            Process.killProcess(Process.myPid())
        }
    }
}
