/*
 * Connects the Flutter method channel "com.talrato.placey/video" to the video cache library.
 * initMethod registers one handler that dispatches on the method name. initProxy makes sure the
 * shared proxy server exists. cacheUrl starts caching through FeedUtils. getCachedUrl looks up a
 * local path on an IO coroutine and replies on the UI thread with a map built by
 * getCallbackResult. The proxy is created lazily by getProxy and then kept in this object's state
 * for reuse.
 */
package com.talrato.placey.channel

import android.app.Activity
import android.content.Context
import com.talrato.placey.MainActivity
import com.google.common.io.Files
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import videocache.FeedUtils
import videocache.HttpProxyCacheServer
import videocache.ProxyCacheUtils

object MethodChannelVideoUtil {

    private const val METHOD_INIT_PROXY = "initProxy"
    private const val METHOD_CACHE_URL = "cacheUrl"
    private const val METHOD_GET_CACHED_URL = "getCachedUrl"

    private const val ARGUMENT_ORIGINAL_URL = "original_url"
    private const val ARGUMENT_CACHE_MODE = "cache_mode"
    private const val ARGUMENT_ROUTE_INDEX = "route_index"

    private const val CALLBACK_RESULT = "result"
    private const val CALLBACK_ARGUMENT = "argument"

    /**
     * This is null until the first getProxy call and is then reused for as long as this object
     * lives.
     */
    private var proxy: HttpProxyCacheServer? = null

    @JvmStatic
    fun getCallbackResult(isSuccess: Boolean = true, data: String): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        result[CALLBACK_RESULT] = isSuccess
        result[CALLBACK_ARGUMENT] = data
        return result
    }

    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) =
        MethodChannel(binaryMessenger, "com.talrato.placey/video")
            .setMethodCallHandler { call, methodResult ->
                when (call.method) {

                    METHOD_INIT_PROXY -> {
                        // The returned server is discarded, because this call only forces the
                        // shared instance to be created.
                        getProxy(activity)
                    }

                    METHOD_CACHE_URL -> {
                        val originalUrl: String? = call.argument(ARGUMENT_ORIGINAL_URL)
                        val cacheMode: String? = call.argument(ARGUMENT_CACHE_MODE)
                        val routeIndex: String? = call.argument(ARGUMENT_ROUTE_INDEX)
                        // If original_url is missing, nothing is cached. cacheMode and routeIndex
                        // may be passed on as null.
                        originalUrl?.let {
                            FeedUtils.newCacheUrl(activity, originalUrl, cacheMode, routeIndex)
                        }
                    }

                    METHOD_GET_CACHED_URL -> {
                        // The lookup runs on the IO dispatcher to stay off the main thread.
                        // Flutter expects method results on the platform main thread, so each
                        // reply is posted through runOnUiThread.
                        GlobalScope.launch(context = Dispatchers.IO) {
                            val originalUrl: String? = call.argument(ARGUMENT_ORIGINAL_URL)

                            if (originalUrl == null) {
                                // A missing URL is reported as a failed result with empty data
                                // rather than as a channel error.
                                activity.runOnUiThread { methodResult.success(getCallbackResult(false, "")) }
                                return@launch
                            }

                            val cachedUrl = FeedUtils.getVideoPathByUrl(activity, originalUrl)
                            activity.runOnUiThread { methodResult.success(getCallbackResult(true, cachedUrl)) }
                        }
                    }
                }
            }

    @JvmStatic
    fun getProxy(context: Context): HttpProxyCacheServer {
        // If an instance already exists, it is returned and the context argument is ignored.
        // Otherwise a server is built with the engine and executor from MainActivity, limited to
        // 100 cached files, and stored.
        return proxy ?: HttpProxyCacheServer.Builder(
            context,
            MainActivity.cronetEngine,
            MainActivity.cronetCallbackExecutorService
        )
            .maxCacheFilesCount(100)
            .fileNameGenerator { url: String? ->
                ProxyCacheUtils.computeMD5(Files.getNameWithoutExtension(url))
            }
            .build()
            .also { proxy = it }
    }

}
