package com.talrato.placey

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.work.Configuration
import com.talrato.app.base.DispatchQueue
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.service.location.LocationService
import com.talrato.sdk.UserConfig
import java.lang.ref.WeakReference

/**
 * The app's Application: holds the application context and the main-thread handler that the
 * rest of the app reads statically. It also configures WorkManager, which starts on first use
 * (the build merges no library manifest, so WorkManager's own start-up provider isn't declared).
 */
class ApplicationLoader : Application(), Configuration.Provider {

    /** Set while the app sends itself to the background (a picker, a share sheet). */
    var appPausedBySelf = false

    /** Set by sign-up for the account just made. */
    var isNewAccount = false

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
        FileSystem.initialize(this)  // else its folders fall back to one beside the JVM temp dir, outside the app's storage
        UserPrefs.getInstance(this).updateSessionCount()
        UserConfig.load()  // the saved session (token, user, login info), before any manager reads it
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) LocationService.instance?.start(LocationService.Mode.FOREGROUND)
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) LocationService.instance?.start(LocationService.Mode.BACKGROUND)
            }

            override fun onActivityPaused(activity: Activity) {
                if (resumedActivity?.get() === activity) resumedActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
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

        /** Set when the server asks the user to pick a new user id; the prompt clears it. */
        @JvmStatic
        var isUidChangeRequired = false

        /** Analytics events are sent unless this is set. */
        @JvmStatic
        var analyticsDisabled = false

        @JvmStatic
        fun isAnalyticsDisabled(): Boolean = analyticsDisabled

        /** Whether the comment panel may still offer the change-uid dialog in this process. */
        private var showChangeUidDialog = true

        @JvmStatic
        fun isShowChangeUidDialog(): Boolean = showChangeUidDialog

        @JvmStatic
        fun setShowChangeUidDialog(show: Boolean) {
            showChangeUidDialog = show
        }

        private var resumedActivity: WeakReference<Activity>? = null
        private var startedActivities = 0

        /** Whether an activity of the app is started, i.e. the app is in the foreground. */
        @JvmStatic
        val isAppVisible: Boolean
            get() = startedActivities > 0

        /** The activity now in front, if any. */
        @JvmStatic
        fun currentActivity(): Activity? = resumedActivity?.get()

        @JvmStatic
        fun applicationContext(): Context = context

        private val worker by lazy { DispatchQueue("worker") }

        /** The one shared background queue, started on first use. */
        @JvmStatic
        fun getWorkerQueue(): DispatchQueue = worker

        /** Ends the app's process. */
        @JvmStatic
        fun terminate() {
            Process.killProcess(Process.myPid())
        }

        /** Starts the app's launch activity again in a new task, closing the activities open now. */
        @JvmStatic
        fun restart() {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                context.startActivity(it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }
}
