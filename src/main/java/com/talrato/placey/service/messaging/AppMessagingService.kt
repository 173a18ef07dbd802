/*
 * Receives push messages, turns them into grouped system notifications, and keeps the device's
 * push token registered with the server. onMessageReceived works out the message text and may load
 * a post thumbnail, then calls showNotification. showNotification builds a tap intent and posts
 * through the channel path on Android O and later, or the legacy path before that. Both posting
 * paths share process-wide companion state: a cached group summary per group key, that summary's
 * id, and a running id counter for individual notifications. Token changes arrive through
 * onNewToken and go to sendRegistrationToServer, which compares them with saved preferences before
 * uploading.
 */
package com.talrato.placey.service.messaging

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.talrato.app.log.Logger
import com.talrato.bitblast.Action
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.util.AppInfo
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.google.common.collect.Maps
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class AppMessagingService : FirebaseMessagingService() {

    /**
     * Shrinks the bitmap so neither side exceeds 240 dp in pixels, keeping the aspect ratio;
     * smaller bitmaps are returned unchanged. Example: with a 480 px limit, 960x600 gives scale
     * min(0.5, 0.8) = 0.5 and a 480x300 result; ceil keeps a side from rounding down to zero.
     */
    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        var outputBitmap = bitmap

        val maxSize = DisplayUtils.dpToPx(240)
        if (bitmap.width > maxSize || bitmap.height > maxSize) {
            // max(1, ...) keeps the division defined when a side is zero.
            val scale = min(maxSize.toDouble() / max(1, bitmap.width),
                    maxSize.toDouble() / max(1, bitmap.height))

            outputBitmap = Bitmap.createScaledBitmap(bitmap, (ceil(bitmap.width * scale)).toInt(), (ceil(bitmap.height * scale)).toInt(), true)
        }

        return outputBitmap
    }

    /**
     * Pre-O path: appName is used only as the NotificationCompat channel argument, which older
     * systems ignore.
     */
    @Suppress("DEPRECATION")
    private fun postLegacyNotification(mgr: NotificationManager, appName: String,
                                       message: CharSequence, group: String, pendingIntent: PendingIntent,
                                       bitmap: Bitmap?) {
        // The summary for a group is built once and cached in the companion map, with an id from
        // groupIdCounter (0, 1, 2, ...). Later messages in the same group reuse that summary and
        // its id, so the summary is updated rather than duplicated.
        var groupNotification = notificationsByGroup[group]
        if (groupNotification == null) {
            val builder = Notification.Builder(this).setContentText("summary: $group")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.accent))
                    .setGroupSummary(true)
                    .setGroup(group)
            groupNotification = builder.build()

            notificationsByGroup[group] = groupNotification
            groupIds[group] = groupIdCounter.andIncrement
            Logger.i(tag, "Create group notification: " + groupIds[group] + ":" + group)
        }
        // The cached summary's tap target is replaced on every message, so tapping the summary
        // follows the most recent message's deep link.
        groupNotification?.contentIntent = pendingIntent

        val builder = NotificationCompat.Builder(this, appName)
                .setContentTitle(message)
                .setColor(ContextCompat.getColor(this, R.color.accent))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setAutoCancel(true)
                .setGroup(group)
                .setContentIntent(pendingIntent)

        // With an image, the expanded view shows the scaled picture; otherwise it shows the full
        // message text.
        if (bitmap != null) {
            val imageStyle = NotificationCompat.BigPictureStyle()
            imageStyle.bigPicture(scaleBitmap(bitmap))
            builder.setStyle(imageStyle)
        }
        else {
            val textStyle = NotificationCompat.BigTextStyle()
            textStyle.bigText(message)
            builder.setStyle(textStyle)
        }

        // The summary is re-posted under its fixed group id. Each child then gets a new id from
        // notificationIdCounter, starting at 100, so messages do not replace one another.
        mgr.notify(groupIds[group]!!, groupNotification)
        mgr.notify(notificationIdCounter.andIncrement, builder.build())
    }

    /**
     * Android O and later: the channel is ensured first, because a notification posted to a
     * channel that does not exist is not shown.
     */
    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.O)
    private fun postChannelNotification(mgr: NotificationManager, channelName: String, channelId: String,
                             message: CharSequence, group: String, pendingIntent: PendingIntent,
                             bitmap: Bitmap?) {
        ensureChannel(mgr, channelName, channelId)

        // Same summary caching as the legacy path, but the summary is also bound to the channel.
        var groupNotification = notificationsByGroup[group]
        if (groupNotification == null) {
            val builder = Notification.Builder(this).setContentText("summary: $group")
                                                    .setSmallIcon(R.drawable.ic_notification_icon)
                                                    .setColor(getColor(R.color.accent))
                                                    .setGroupSummary(true)
                                                    .setGroup(group)
                                                    .setChannelId(channelId)
            groupNotification = builder.build()

            notificationsByGroup[group] = groupNotification
            groupIds[group] = groupIdCounter.andIncrement
            Logger.i(tag, "Create group notification: " + groupIds[group] + ":" + group)
        }
        groupNotification?.contentIntent = pendingIntent

        // Unlike the legacy path, the text style is always used, and an image, if any, appears
        // only as the scaled large icon. When called from showNotification, channelName and
        // channelId hold the same value.
        val builder = NotificationCompat.Builder(this, channelName)
                .setContentTitle(message)
                .setColor(getColor(R.color.accent))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setGroup(group)
                .setContentIntent(pendingIntent)
                .setChannelId(channelId)

        if (bitmap != null) {
            builder.setLargeIcon(scaleBitmap(bitmap))
        }

        // Summary id comes from groupIds and the child id from the shared counter, as in the
        // legacy path.
        mgr.notify(groupIds[group]!!, groupNotification)
        mgr.notify(notificationIdCounter.andIncrement, builder.build())
    }

    /**
     * Builds the tap intent from the message data and hands off to the posting path that matches
     * the OS version; the app name serves as both channel id and channel name.
     */
    fun showNotification(message: CharSequence, group: String, data: Map<String, String>, bitmap: Bitmap?) {
        Logger.d(tag, "notify { group=$group, message=$message }")

        val appName = getString(R.string.app_name)

        //Click goes somewhere
        val resultIntent = DeepLinkIntents.buildIntent(this, data)

        // The request code is the current time masked to its low 28 bits, so it fits a
        // non-negative Int and usually differs between calls. This keeps each notification's
        // PendingIntent distinct instead of reusing an earlier one with its old extras.
        val pendingIntent = PendingIntent.getActivity(this, (System.currentTimeMillis() and 0xfffffffL).toInt(),
                resultIntent,0)

        val mgr = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            postChannelNotification(mgr, appName, appName, message, group, pendingIntent, bitmap)
        }
        else {
            postLegacyNotification(mgr, appName, message, group, pendingIntent, bitmap)
        }
    }

    /**
     * Drops the message when an activity exists but the app is in the background, works out the
     * body text, then picks one of three branches by the type field. Every branch passes the same
     * fixed app-name string as the group, so all pushes share one summary.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val from = remoteMessage.from // The topic or deviceId of message
        val data = remoteMessage.data
        Logger.d(tag,"onMessageReceived { from: $from, data: $data }")

        //Skip notifying while an activity exists but the app is not visible
        if (ApplicationLoader.currentActivity() != null && !ApplicationLoader.isAppVisible) {
            return
        }

        // An empty body means the text must be built from the loc-key string resource, formatted
        // with the loc-args JSON array when present; a null body skips this step.
        var body = data["body"]
        val type = data["type"]
        val postId = data["post_id"]

        if (body != null && body.isEmpty()) {
            try {
                var locKey = data["loc-key"]
                val stringId: Int = resources.getIdentifier(locKey, "string", packageName)
                // If no resource matches, body becomes the raw loc-key value. Example: loc-args
                // ["a","3"] fills %1$s and %2$s of the resource string.
                if (stringId != 0) {
                    locKey = if (data.containsKey("loc-args")) {
                        val args = JSONArray(data["loc-args"])
                        val argArray = Array<String>(args.length()) { args.getString(it) }
                        getString(stringId, *argArray)
                    }
                    else {
                        getString(stringId)
                    }
                }
                body = locKey
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val appName = "Lorvilio"

        //for notifications with cover photo
        if ((type.equals("9998") || type.equals("41")) && (postId != null && postId.isNotEmpty())){
            val imageView = ImageView(applicationContext)
            FeedUtils.loadStickerThumbnail(applicationContext, postId, imageView, object : Action.Callback{
                override fun onError() {
                    Logger.e(tag, "type:9998 loadVideoCover failed!!")
                }

                override fun onSuccess() {
                    showNotification(body ?: "", appName, data, (imageView.drawable as BitmapDrawable).bitmap)
                }
            })
        }
        else if (type.equals("2001") || type.equals("2002")) {
            if (postId != null && postId.isNotEmpty()) {
                val imageView = ImageView(applicationContext)
                FeedUtils.loadStickerThumbnail(applicationContext, postId, imageView, object : Action.Callback{
                    override fun onError() {
                        Logger.e(tag, "type:$type loadVideoCover failed!!")
                    }

                    override fun onSuccess() {
                        showNotification(body ?: "", appName, data, (imageView.drawable as BitmapDrawable).bitmap)
                    }
                })
            }
            else {
                showNotification(body ?: "", appName, data, null)
            }
        }
        else if (body != null && body.isNotEmpty()) {
            val notificationCount = data["notificationCount"]
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(this, notificationCount?.toInt() ?: 0)
            showNotification(body, appName, data, null)
        }
    }

    /**
     * Each new token goes straight to the registration check, which decides whether an upload is
     * needed.
     */
    override fun onNewToken(token: String) {
        Logger.d(tag,"onNewToken: $token")

        sendRegistrationToServer(this, token)
    }

    companion object {
        val tag: String = AppMessagingService::class.java.simpleName

        /**
         * Process-wide state shared by both posting paths: summary ids count up from 0 and child
         * ids from 100. The two maps are filled together, so groupIds has an entry for every group
         * with a cached summary.
         */
        private val groupIdCounter = AtomicInteger(0)
        private val notificationIdCounter = AtomicInteger(100)
        private val notificationsByGroup = Maps.newHashMap<String, Notification>()
        private val groupIds = Maps.newHashMap<String, Int>()

        @RequiresApi(Build.VERSION_CODES.O)
        private fun ensureChannel(mgr:NotificationManager, name: String, channelId:String): NotificationChannel {
            var channel = mgr.getNotificationChannel(channelId)
            if (channel == null) {
                channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH)
                channel.lightColor = Color.GREEN
                channel.enableVibration(true)
                mgr.createNotificationChannel(channel)
            }
            return channel
        }

        /**
         * Returns the saved token, or "" if none is saved or it was saved under a different app
         * version code, so an app update forces a fresh registration.
         */
        fun getRegistrationId(context: Context, prefs: AppConfig): String {
            val regId = prefs.registrationId()
            if (regId.isEmpty()) {
                return ""
            }

            val registeredVersion = prefs.appVersion()
            val currentVersion = AppInfo.getVersionCode(context)
            if (registeredVersion != currentVersion) {
                return ""
            }

            return regId
        }

        /**
         * On O and later, notifications count as enabled only if they are allowed app-wide and the
         * app channel is not IMPORTANCE_NONE; the channel is created here if missing.
         */
        fun areNotificationsEnabled(context: Context): Boolean {
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channelId = context.getString(R.string.app_name)

                val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                enabled && ensureChannel(mgr, channelId, channelId).importance != NotificationManager.IMPORTANCE_NONE
            }
            else {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        }

        /**
         * Stores a changed token and uploads the device record unless this same token is already
         * marked as updated. Example: saved "" (none, or from an older app version) against a new
         * token means the token is saved, updated becomes false, and an upload is attempted.
         */
        fun sendRegistrationToServer(context: Context, token: String) {
            val prefs = AppConfig.getInstance(context)
            val savedRegId = getRegistrationId(context, prefs)
            var updated = prefs.isTokenUpdated

            Logger.d(tag, "sendRegistrationToServer> \ntoken: $token\nregId: $savedRegId\nupdated: $updated")

            if (savedRegId != token) {
                prefs.setRegistrationId(token)
                updated = false
            }

            // Same token and already updated: nothing more to do.
            if (updated) return

            //update registration id
            val device = DeviceManager.getDevice(context)
            device.token = token

            // Upload happens only when a user id exists; the callback records the outcome through
            // setTokenUploaded.
            if (UserConfig.hasUserId()) {
                Logger.d(tag, "sendRegistrationToServer (update): $token")
                AccountApi.updateDevice(device).then(RegistrationUpdateCallback(prefs))
            }
        }
    }
}
