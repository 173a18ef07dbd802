/*
 * MainActivity hosts the Flutter UI and connects native Android events to Dart.
 * configureFlutterEngine registers the method channels, the native ad factory, the motion-sensor
 * plugin and three event channels, and stores each event channel's sink in a field; volume keys,
 * shared videos and the progress flag then reach Dart through those sinks. Share intents from
 * onCreate and onNewIntent become a JSON array of file paths. A deep link is sent at once if
 * MethodChannelOthers is ready, or held and sent later by a coroutine started when the engine is
 * configured. A local broadcast receiver, active from onCreate to onDestroy, passes publish tasks
 * to the Publisher.
 */
package com.talrato.placey

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.talrato.placey.channel.MethodChannelAdMob
import com.talrato.placey.channel.MethodChannelConsent
import com.talrato.placey.channel.MethodChannelFFmpeg
import com.talrato.placey.channel.MethodChannelFileUtil
import com.talrato.placey.channel.MethodChannelInAppReviewUtil
import com.talrato.placey.channel.MethodChannelOthers
import com.talrato.placey.channel.MethodChannelPlugins
import com.talrato.placey.channel.MethodChannelSDK
import com.talrato.placey.channel.MethodChannelSecureStorage
import com.talrato.placey.channel.MethodChannelShare
import com.talrato.placey.channel.MethodChannelVideoUtil
import com.talrato.placey.googleads.NativeAdFactoryExample
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.util.GalleryUtils
import com.google.android.gms.common.GoogleApiAvailability
import finaldev.motion_sensors.MotionSensorsPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.system.exitProcess

class MainActivity : FlutterFragmentActivity() {
    /**
     * Each sink is set by the onListen of its EventChannel and cleared by onCancel, so it is null
     * whenever Dart is not listening; senders use ?. and the event is dropped.
     */
    var _volumeEventSink: EventSink? = null
    var _galleryShareEventSink: EventSink? = null
    var _progressDialogEventSink: EventSink? = null
    /**
     * True from onResume until onPause; onTrimMemory ends the process only while this is false.
     */
    var mResumed = true

    lateinit var nativeAdFactoryExample: NativeAdFactoryExample
    /**
     * A deep link waiting until MethodChannelOthers can deliver it; the coroutine in
     * configureFlutterEngine sends it and then clears it.
     */
    var deepLinkToSendTracker: String? = null
    /**
     * The last share payload as a JSON string. A push to a missing sink is lost, but this field
     * still holds the payload.
     */
    var initialGallerySharing: String? = null
    /**
     * Wall-clock milliseconds taken in onCreate. The engine coroutine sends it once and resets it
     * to 0, and its > 0 check stops a second send.
     */
    var launchStartTome: Long = 0
    /**
     * Read once by the engine coroutine: while false, a pending deep link is sent only after a 5
     * second delay.
     */
    var sentOnUnZipDone = false

    /** The Flutter UI draws the app's tabs: there is no native bottom bar, so this stays null. */
    var bottomNavigationView: AppBottomNavigationView? = null

    /** The suggested users that post lists mix in, and where the next suggestion goes. */
    var suggestUsers: List<UserPosts> = emptyList()
    var suggestPosition = 0

    override fun startActivity(intent: Intent?, options: Bundle?) {
        // Any exception from launching, such as no app handling the intent, is logged and
        // swallowed, so callers never get a crash from starting an activity.
        try {
            super.startActivity(intent, options)
        } catch (e: Exception) {
            Log.d(TAG, "startActivity1 e:$e")
        }
    }

    override fun startActivity(intent: Intent?) {
        try {
            super.startActivity(intent)
        } catch (e: Exception) {
            Log.d(TAG, "startActivity2 e:$e")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listens for both publish actions until onDestroy unregisters the receiver.
        LocalBroadcast.register(this, publishReceiver, "ev.PrePublishPost", "ev.PublishPost")
        // Handles a share intent that launched the activity.
        receiveMediaData()

        launchStartTome = System.currentTimeMillis()

        // Errors here are caught so that a channel failure cannot stop onCreate.
        try {
            if (MethodChannelOthers.isInited()) {
                MethodChannelOthers.invokeMethod("sendDeepLinkTracker", intent.data?.toString())
            } else {
                deepLinkToSendTracker = intent.data?.toString()
            }
        } catch (e: Exception) {
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // receiveMediaData reads the activity's intent property, so the new intent must be set
        // first or the launch intent would be handled again.
        setIntent(intent)
        receiveMediaData()

        if (MethodChannelOthers.isInited()) {
            MethodChannelOthers.invokeMethod("sendDeepLinkTracker", intent.data?.toString())
        } else {
            deepLinkToSendTracker = intent.data?.toString()
        }
    }

    override fun onResume() {
        mResumed = true

        // Clears the self-pause flag on return, so a later background trim is again judged only by
        // mResumed.
        if ((application as ApplicationLoader).appPausedBySelf) {
            (application as ApplicationLoader).appPausedBySelf = false
        }
        super.onResume()
    }

    /**
     * Chooses a handler by action and MIME prefix. ACTION_SEND with "video/mp4" goes to
     * handleSendVideo, and "text/plain" shows the error toast. For ACTION_SEND_MULTIPLE, any type
     * that is not image/, including a null type, goes to the video handler. Other actions do
     * nothing.
     */
    private fun receiveMediaData() {
        val intent = intent
        val action = intent.action
        val type = intent.type

        if (Intent.ACTION_SEND == action) {
            if (type?.startsWith("image/") == true) {
                handleSendImage(intent)
            } else if (type?.startsWith("video/") == true) {
                handleSendVideo(intent)
            } else {
                Toast.makeText(this, "Sorry, something went wrong. Please try again.", Toast.LENGTH_SHORT).show()
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action) {
            if (type?.startsWith("image/") == true) {
                handleSendMultipleImages(intent)
            } else {
                handleSendMultipleVideos(intent)
            }
        }
    }

    private fun handleSendImage(intent: Intent) {
    }

    private fun handleSendMultipleImages(intent: Intent) {
    }

    private fun handleSendVideo(intent: Intent) {
        // Tells Dart to show its progress dialog before the path is resolved.
        _progressDialogEventSink?.success(true)
        val videoUri = intent.parcelable<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        // A missing or non-Uri stream extra gives a null path. org.json drops a key whose value is
        // null, so the payload is then [{}].
        val videoPath = videoUri?.let { GalleryUtils.getAbsolutePath(this, it) }

        val jsonArray = JSONArray()
        val videoMap = JSONObject().put("path", videoPath)
        jsonArray.put(videoMap)

        initialGallerySharing = jsonArray.toString()
        _galleryShareEventSink?.success(jsonArray.toString())
    }


    /**
     * Resolves each shared Uri to a path and sends [{"path": ...}, ...]. If the stream extra is
     * absent or is not a list, nothing is sent after the progress flag.
     */
    private fun handleSendMultipleVideos(intent: Intent) {
        _progressDialogEventSink?.success(true)
        (intent.parcelableArrayList<Parcelable>(Intent.EXTRA_STREAM) as? ArrayList<Uri?>)?.let { videoUris ->

            val videoPaths = videoUris.map { uri ->
                val path = uri?.let {uri1 -> GalleryUtils.getAbsolutePath(this, uri1) }
                // A null Uri or an unresolvable path becomes null, for example three Uris with one
                // unresolvable give two objects after the removal below.
                if (uri == null || path == null) {
                    null
                } else {
                    JSONObject().put("path", path)
                }
            }.toMutableList()

            // removeAll with listOf(null) removes every null entry, not just the first.
            videoPaths.removeAll(listOf(null));

            initialGallerySharing = JSONArray(videoPaths).toString()
            _galleryShareEventSink?.success(JSONArray(videoPaths).toString())
        }
    }

    override fun onPause() {
        mResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // Stops publish handling and releases the plugin channel's resources before the activity
        // is torn down.
        LocalBroadcast.unregister(this, publishReceiver)
        MethodChannelPlugins.cleanUp()
        super.onDestroy()
    }

    @SuppressLint(value = ["SuspiciousIndentation"])
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.d("stevenLaunch", "configureFlutterEngine")
        // Kept in the companion so other code can reach the engine; cleanUpFlutterEngine sets it
        // back to null.
        MainActivity.flutterEngine = flutterEngine
        MyGeneratedPluginRegistrant.registerWith(flutterEngine)
        // Must exist before registerNativeAdFactory below, since the field is lateinit.
        nativeAdFactoryExample = NativeAdFactoryExample(this.layoutInflater)

        // Every channel object gets this activity and the engine's messenger; MethodChannelOthers
        // must be set up here before onCreate or onNewIntent can send deep links directly.
        MethodChannelFFmpeg.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelFileUtil.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelSDK.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelShare.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelOthers.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelPlugins.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelAdMob.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelInAppReviewUtil.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelConsent.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)
        MethodChannelVideoUtil.initMethod(this, flutterEngine.dartExecutor.binaryMessenger)

        // A separate preferences channel whose calls MethodCallHandlerImpl answers with this
        // activity as context.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "plugins.flutter.io/shared_preferences_mine",
        ).setMethodCallHandler(MethodCallHandlerImpl(this))

        MethodChannelSecureStorage.initMethod(this, flutterEngine.dartExecutor.binaryMessenger);

        // The advertising id lookup runs on the IO dispatcher, off the main thread, and its errors
        // are ignored.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                AdvertisingIdClient.getGoogleAdId(this@MainActivity)
            } catch (e: Exception) {
            }
        }

        // Report the launch time and any pending deep link once the engine is up
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The flag is read once, before any delay, so a later change does not affect this
                // run.
                val _trigger = sentOnUnZipDone
                Log.d("stevenLaunch", "configureFlutterEngine sentOnUnZipDone:$sentOnUnZipDone")
                // Example: launchStartTome 1700 is sent and set to 0, so another run of this block
                // would skip it.
                if (launchStartTome > 0) {
                    MethodChannelOthers.invokeMethod("setLaunchStartTime", launchStartTome);
                    launchStartTome = 0;
                }
                // With no held deep link, nothing more is done. With a link and the flag false,
                // the link is sent after 5000 ms.
                if (deepLinkToSendTracker == null) return@launch
                if (!_trigger) {
                    delay(5_000);
                }

                MethodChannelOthers.invokeMethod("sendDeepLinkTracker", deepLinkToSendTracker)
                deepLinkToSendTracker = null
            } catch (e: Exception) {
                Log.d("stevenLaunch", "configureFlutterEngine e:$e")
            }
        }

        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext)
        Log.d("stevenLaunch", "isGooglePlayServicesAvailable result:$result")
        // For a resolvable Play services problem, the system dialog is shown with request code
        // 803; other results are only logged.
        if (googleApiAvailability.isUserResolvableError(result)) {
            googleApiAvailability.getErrorDialog(this, result, 803)?.show()
        }

        // Dart must ask for native ads under this same admobFactoryId; cleanUpFlutterEngine
        // unregisters it.
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, admobFactoryId, nativeAdFactoryExample)

        // Adds the plugin only if it is absent, so a reconfigured engine does not register it
        // twice.
        if (!flutterEngine.plugins.has(MotionSensorsPlugin::class.java)) {
            flutterEngine.plugins.add(MotionSensorsPlugin())
        }

        EventChannel(flutterEngine.dartExecutor, "com.talrato.placey/progress_dialog")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(listener: Any?, events: EventSink?) {
                    _progressDialogEventSink = events
                }

                override fun onCancel(listener: Any?) {
                    _progressDialogEventSink = null
                }
            })

        EventChannel(flutterEngine.dartExecutor, "com.talrato.placey/volume")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(listener: Any?, events: EventSink?) {
                    _volumeEventSink = events
                }

                override fun onCancel(listener: Any?) {
                    _volumeEventSink = null
                }
            })
        EventChannel(flutterEngine.dartExecutor, "com.talrato.placey/gallery_share")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(listener: Any?, events: EventSink?) {
                    _galleryShareEventSink = events
                }

                override fun onCancel(listener: Any?) {
                    _galleryShareEventSink = null
                }
            })

    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Undoes the ad factory registration and releases the static engine reference when the
        // engine detaches.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, admobFactoryId)
        MainActivity.flutterEngine = null
    }

    /** The number of unread messages last reported for the tab badges. */
    var unreadCount = 0

    /**
     * Only stores the list as the suggested users; nothing is drawn natively.
     */
    fun showUserPosts(list: List<UserPosts>) {
        updateSuggestUsers(list)
    }

    fun showUnreadCount(count: Int) {
        unreadCount = count
    }

    /** The home page tells the host it started; the Flutter host has nothing to set up for it. */
    fun onHomePageStarted() {
    }

    fun updateSuggestUsers(list: List<UserPosts>) {
        suggestUsers = list
    }

    fun updateSuggestPosition(position: Int) {
        suggestPosition = position
    }

    /** Leaves every native page layered over the Flutter UI, which is the app's main page. */
    fun showMainPage(animated: Boolean) {
        // With a null name and POP_BACK_STACK_INCLUSIVE, every back-stack entry is popped;
        // animated is not used.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Both volume keys send their key code to Dart and skip the superclass handler; all other
        // keys go to super.
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                _volumeEventSink?.success(keyCode)
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                _volumeEventSink?.success(keyCode)
            }

            else -> return super.onKeyDown(keyCode, event)
        }
        // Reached only for the two volume keys.
        return false
    }


    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d("memory warning", "onTrimMemory level:$level mResumed:$mResumed appPausedBySelf:${(application as ApplicationLoader).appPausedBySelf}")

        // The process ends only at TRIM_MEMORY_COMPLETE or above, while paused and not paused by
        // the app itself; in that case the Dart notice below is never sent.
        if (level >= TRIM_MEMORY_COMPLETE && !mResumed && !(application as ApplicationLoader).appPausedBySelf) {
            exitProcess(0)
        }
        // Example: level 60 (TRIM_MEMORY_MODERATE) while resumed only notifies Dart; level 80 in
        // the background exits first.
        if (level >= TRIM_MEMORY_MODERATE) {
            MethodChannelOthers.invokeMethod("onTrimMemory", level)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.d("memory warning", "onLowMemory")
    }

    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    private inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getParcelableExtra(key, T::class.java)
        else -> getParcelableExtra(key) as? T
    }

    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    private inline fun <reified T : Parcelable> Intent.parcelableArrayList(key: String) : ArrayList<T>? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getParcelableArrayListExtra(key, T::class.java)
        else -> getParcelableArrayListExtra(key)
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * The attached engine, or null before configureFlutterEngine and after
         * cleanUpFlutterEngine.
         */
        var flutterEngine: FlutterEngine? = null
        val admobFactoryId = "adFactoryExample"
        /**
         * The database file and zip names are this version name plus ".db" or ".zip".
         */
        val dbVersionName = "map_20230116174955_14"
        val dbFileName = "$dbVersionName.db"
        val dbZipName = "$dbVersionName.zip"

        /** The debug overlay of post pages: the Flutter-hosted activity has none, so these stay null. */
        var debugLayout: View? = null
        var debugText: TextView? = null

        var debugLabel: TextView? = null
        var debugIconLeft: View? = null
        var debugIconRight: View? = null
        var debugInfoLayout: View? = null
        var debugInfoText: TextView? = null

        /** The post the debug overlay last showed. */
        var currentPost: Post? = null
        var debugPost: Post? = null

        /** The ad post that the home page keeps between its pages. */
        private var adsPost: Post? = null

        @JvmStatic
        fun getAdsPost(): Post? = adsPost

        @JvmStatic
        fun setAdsPost(post: Post?) {
            adsPost = post
        }

        /**
         * The native header and map overlay that pages reach for: Flutter draws the app's header,
         * tabs and map overlay, so none of these views exists and each stays null.
         */
        @JvmStatic
        fun titleView(): TextView? = null

        @JvmStatic
        fun subtitleView(): TextView? = null

        @JvmStatic
        fun leftIcon(): View? = null

        @JvmStatic
        fun rightIcon(): View? = null

        @JvmStatic
        fun container(): View? = null

        @JvmStatic
        fun tabBar(): View? = null

        @JvmStatic
        fun bannerContainer(): View? = null

        @JvmStatic
        fun headerGroup(): View? = null

        @JvmStatic
        fun avatarView(): View? = null

        @JvmStatic
        fun coverView(): View? = null

        /** Flags the profile pages keep for the app session, in memory. */
        @JvmStatic var uploadTipDisabled = false
        @JvmStatic var upgradeCardPending = false
        @JvmStatic var upgradeTriggered = false
        @JvmStatic var showUpgradeCard = false
        @JvmStatic var profileCompleted = false
        @JvmStatic var createAdsHintShown = false
        @JvmStatic var hintBubbleShown = false
        @JvmStatic var pendingProfileRefresh = false

        var markerHashtag: TextView? = null
        var makeYourStory: View? = null
        var markerHashtagToIconImage: View? = null
        var feedback: View? = null
        var tagView: TextView? = null
        var selectedTag: String? = null
        var isNeedToUpdateMapStyle = false

        /** There is no native bottom bar to listen to (see bottomNavigationView). */
        @JvmStatic
        fun setBottomNavListener(listener: Any?) {
        }

        @JvmStatic
        fun showDebugPost(post: Post) {
            // Only records the post, since there is no overlay view to show it in.
            currentPost = post
        }

        @JvmStatic
        fun isDebugTextVisible(): Boolean = debugText?.visibility == View.VISIBLE

        @JvmStatic
        fun setDebugTextVisibility(visibility: Int) {
            debugText?.visibility = visibility
        }

        @JvmStatic
        fun appendDebugText(newLine: Boolean, text: String) {
            // Puts a line break before the text when newLine is set; does nothing while debugText
            // is null.
            debugText?.append(if (newLine) "\n" + text else text)
        }

        /** No Cronet provider can be had here, so there is no engine and the video cache fetches without it. */
        var cronetEngine: CronetEngine? = null
        /**
         * Created with the companion. A cached pool starts threads on demand and reuses idle ones.
         */
        val cronetCallbackExecutorService: ExecutorService = Executors.newCachedThreadPool()
    }

    /**
     * Hands the publish page's task to the Publisher: "ev.PrePublishPost" starts its pre-upload,
     * which waits at CHECK_UPLOAD_BUTTON while upload is not allowed; "ev.PublishPost" (upload
     * now allowed) moves a waiting task on, and a task not yet there goes on by itself.
     */
    private val publishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without a task in "data" are ignored.
            val task = Parcels.unwrap<PublishTask>(intent.getParcelableExtra("data")) ?: return
            val publisher = Publisher.getInstance(context)
            // Example: a "ev.PublishPost" for a task the Publisher holds at CHECK_UPLOAD_BUTTON
            // calls taskNextProcess; a "ev.PrePublishPost", or a task not held or in another
            // state, is passed to publish.
            if (intent.action == "ev.PublishPost" && publisher.hasTask(task.post.id) && task.state == Publisher.State.CHECK_UPLOAD_BUTTON) publisher.taskNextProcess(task)
            else publisher.publish(task)
        }
    }
}
