/*
 * Runs a foreground service that shows publishing progress in a notification. The broadcast
 * receiver, registered in onCreate, writes the progress and the uploading flag from upload events.
 * onStartCommand builds the notification, calls startForeground and starts a background thread.
 * That thread wakes every second and posts a notification refresh to the main thread, and its loop
 * ends once progress reaches 100 or uploading turns false. onDestroy unregisters the receiver and
 * removes the notification, and the companion object starts the service with an encoded task or
 * stops it.
 */
package com.talrato.placey.ui.publish.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import java.lang.ref.WeakReference
import org.parceler.Parcels

class PublishService : Service() {

    /**
     * Built anew on each onStartCommand and rebuilt by every refresh runnable, so it stays null
     * until the first start.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Volatile because the receiver writes it on the main thread while the refresh thread reads it
     * in its loop condition.
     */
    @Volatile
    private var progress: Int = 0
    private var percent: Int = 0
    /**
     * Set true in onStartCommand; a CANCELLED or FAIL event, or onDestroy, sets it false, which
     * ends the refresh loop.
     */
    @Volatile
    private var uploading: Boolean = false

    /**
     * Held weakly; broadcastReceiver stays reachable through its own field for the service's
     * lifetime, so onDestroy can still find it here.
     */
    private val receivers: ArrayList<WeakReference<BroadcastReceiver>> = ArrayList()
    private fun subscribe(receiver: BroadcastReceiver, vararg filters: String) {
        LocalBroadcast.register(applicationContext, receiver, *filters)
        receivers.add(WeakReference(receiver))
    }

    private fun unsubscribe(receiver: BroadcastReceiver) {
        LocalBroadcast.unregister(applicationContext, receiver)
    }

    /**
     * Only "ev.FeedUploading" changes state; any other action, including the subscribed
     * "ev.FeedUpdated", falls into the empty branch.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.FeedUploading" -> {
                    val task = Parcels.unwrap<PublishTask>(intent.getParcelableExtra("data"))
                    val status = intent.getSerializableExtra("status") as Publisher.UploadStatus
                    when (status) {
                        Publisher.UploadStatus.UPLOADING -> {
                            // Defaults to 0 when the extra is missing; an UPLOADING event carrying
                            // 42 makes the next refresh show 42%.
                            this@PublishService.progress = intent.getIntExtra("progress", 0)

                        }
                        // Clearing the flag makes the next refresh show the cancel text and ends
                        // the loop; other statuses leave the state unchanged.
                        Publisher.UploadStatus.CANCELLED, Publisher.UploadStatus.FAIL -> {
                            uploading = false
                        }
                        else -> {
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    private val CHANNEL_ID = "Upload_Post"
    private val NOTIFICATION_ID = 0x9001
    private val MaxProgress = 100

    override fun onCreate() {
        super.onCreate()

        // onCreate runs before the first onStartCommand, so progress events are received from the
        // start of the first upload.
        subscribe(broadcastReceiver, "ev.FeedUploading", "ev.FeedUpdated")
    }

    override fun onDestroy() {
        super.onDestroy()

        receivers.forEach { it.get()?.let { unsubscribe(it) } }
        receivers.clear()
        // The refresh loop checks this flag, so its thread stops after its current sleep.
        uploading = false

        stopForeground(true)
        stopService(Intent(applicationContext, PublishService::class.java))
    }

    /**
     * Each call resets progress to 0, rebuilds the builder and starts another refresh thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        createChannel()

        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), 0)

        notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setDefaults(4)
                .setVibrate(longArrayOf(0L))
                .setContentTitle(applicationContext.resources.getString(R.string.uploading))
                .setSmallIcon(R.drawable.ic_notification_icon).also { it.setContentIntent(pendingIntent) }
        // Created on the main thread that runs onStartCommand, so posted runnables update the
        // notification there rather than on the refresh thread.
        val handler = Handler()
        val notificationManager = NotificationManagerCompat.from(this)

        progress = 0
        uploading = true
        // The bar stays indeterminate until the first refresh, one second later.
        notificationBuilder?.setProgress(MaxProgress, this.progress, true)
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder!!.build())
        Thread(Runnable {
            // The flag is tested again inside the posted runnable, so a cancel that arrives during
            // the sleep still gets one final notification with the cancel text before the loop
            // exits.
            while (this@PublishService.progress < MaxProgress && uploading) {
                // Refresh the notification once a second.
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                handler.post(Runnable {
                    if (!uploading) {
                        notificationBuilder?.setContentText(applicationContext.resources.getString(R.string.cancel))
                        notificationBuilder?.setProgress(0, 0, false)
                    } else if (this@PublishService.progress == MaxProgress) {
                        notificationBuilder?.setContentText(applicationContext.resources.getString(R.string.done))
                        notificationBuilder?.setProgress(0, 0, false)
                    } else {
                        // Because MaxProgress is 100, percent equals progress, e.g. 42*100/100 =
                        // 42.
                        percent = this@PublishService.progress*100 / MaxProgress
                        // Shows the raw progress with a percent sign, followed by the done string,
                        // e.g. "42% " plus that text, with a determinate bar at 42 of 100.
                        notificationBuilder?.setContentText("${this@PublishService.progress}% " + applicationContext.resources.getString(R.string.done))
                        notificationBuilder?.setProgress(MaxProgress, this@PublishService.progress, false)
                    }
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder!!.build())
                })
            }
        }).start()


        // A service launched with startForegroundService must call startForeground soon after it
        // starts. Using the same id as the notify calls lets the refreshes update this
        // notification.
        startForeground(NOTIFICATION_ID, notificationBuilder?.build())

        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY
    }

    private fun createChannel() {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            val name = "My Channel"

            // The user-visible description of the channel.
            val description = "Channel Description"

            // Low importance posts the notification without sound.
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)

            // Configure the notification channel.
            mChannel.description = description

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every start keeps a single channel.
            notificationManager.createNotificationChannel(mChannel)

        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind; the service is only started.
        return null
    }

    companion object ServiceLauncher {
        fun start2(context: Context, publishTask: PublishTask) {
            Logger.log("PublishLog", "[PublishService].startPublishProcess() => postId = ${publishTask.post.id}")
            val intent = Intent(context, PublishService::class.java)
            // The task travels in its encoded form under "publishTask".
            intent.putExtra("publishTask", publishTask.encode())

            // Uses startForegroundService on Android O and later and plain startService before
            // that; either way onStartCommand runs next.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopIfIdle(context: Context) {
            // A null Publisher or a null task list yields false, so the service keeps running; it
            // stops only when the list exists and is empty.
            if (Publisher.instance?.listTasks()?.isEmpty()?:false) {
                // => stop service
                context.stopService(Intent(context, PublishService::class.java))
            }
        }

        /** Stops the service whatever is queued (logout, switching account). */
        fun stopAll(context: Context) {
            context.stopService(Intent(context, PublishService::class.java))
        }
    }

}
