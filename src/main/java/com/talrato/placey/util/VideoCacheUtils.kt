/*
 * Preloads post videos through a local caching proxy in background coroutines, and later stops
 * those preloads. Each public method finds a post's display resources by its runtime type, picks
 * the high or low quality URL from app config and turns it into a proxy URL. URLs handed off for
 * preloading are recorded per caller key in one shared map, guarded by synchronizing on the map
 * itself. The two shutdown methods read that map to stop downloads that are still running. Every
 * call returns at once and its work runs later on Dispatchers.IO, with no ordering between
 * separate calls.
 */
package com.talrato.placey.util

import com.talrato.placey.channel.MethodChannelVideoUtil
import android.content.Context
import com.danikula.videocache.m
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.user.UserPost
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object VideoCacheUtils {
    private val TAG = VideoCacheUtils::class.java.simpleName

    // urls handed to the proxy for preloading, grouped by the caller's key
    private val cachedUrlsByKey = ConcurrentHashMap<String, ArrayList<String>>()

    @JvmStatic
    fun cachePosts(context: Context, postList: List<Any>, key: String?) {
        // The whole list is covered, from 0 up to but not including postList.size.
        cachePostsInRange(context, postList, key, 0, postList.size)
    }

    @JvmStatic
    fun cachePostsInRange(context: Context, postList: List<Any>, key: String?, startIndex: Int, endIndex: Int) {
        // The copy is taken on the caller's thread, so later changes to the caller's list do not
        // affect the loop. startIndex and endIndex must lie within its bounds, or the indexing
        // throws inside the coroutine.
        val newList = ArrayList(postList)
        val persist = AppConfig.getInstance(context)
        GlobalScope.launch(Dispatchers.IO) {
            // Collects only this call's URLs; they are merged into the shared map once the loop
            // ends.
            val cachedUrls = ArrayList<String>(30)
            for (index in startIndex until endIndex) {
                // Posts of any other type resolve to null and are skipped.
                val post = newList[index]
                ((when (post) {
                    is PlacePost -> post.posts?.getOrNull(0)?.displayResources
                    is Post -> post.displayResources
                    is AdsPost -> post.post?.displayResources
                    is PostMin -> post.displayResources
                    is UserPost -> post.post?.displayResources
                    else -> null
                })?.apply {
                    // High quality is used when config asks for it, or when m.i() is false and the
                    // threshold is below 1200. For example, a threshold of 800 with m.i() false
                    // gives high, while 1500 gives low unless useHighResolution() is true.
                    val useHigh = persist.useHighResolution() || (!m.i() && persist.qualityThreshold < 1200)
                    val finalUrl = if (useHigh) {
                        FeedUtils.getProxyUrl2(context, video_url)
                    } else {
                        FeedUtils.getProxyUrl2(context, low_video_url ?: "")
                    }
                    Logger.log(TAG, "cachePosts: useHighResolutionUrl:$useHigh useHighResolution:${persist.useHighResolution()} isFast():${m.i()}")


                    val proxy = MethodChannelVideoUtil.getProxy(context)
                    // if url is already cached/caching , ignore it
                    if (proxy.isCached(finalUrl) || proxy.isCaching(finalUrl)) {
                        Logger.log(TAG, "cachePosts: proxy.isCaching||isCached url:$finalUrl key:$key")
                    } else {
                        Logger.log(TAG, "cachePosts: proxy.isCaching(url):false url:$finalUrl key:$key")
                        // A string with no known protocol makes URL throw MalformedURLException,
                        // which ends this coroutine and drops the rest of the range.
                        val url = URL(finalUrl)
                        val protocol = url.protocol
                        // Only http URLs, compared ignoring case, are passed to m.c and recorded;
                        // any other protocol is skipped.
                        if (protocol != null && protocol.equals("http", ignoreCase = true)) {
                            m.c(url)
                            // The check runs before the add, so a list holding 31 URLs is emptied
                            // and then holds 1. URLs dropped this way can no longer be reached by
                            // shutdownCaching.
                            if (cachedUrls.size > 30) {
                                cachedUrls.clear()
                            }
                            try {
                                cachedUrls.add(finalUrl)
                            } catch (e: ArrayIndexOutOfBoundsException) {
                            }
                        }
                    }
                })
            }
            // URLs are added to any earlier list under this key, so shutdownCaching still reaches
            // them.
            if (key != null && cachedUrls.isNotEmpty())
                synchronized(cachedUrlsByKey) { cachedUrlsByKey.getOrPut(key) { ArrayList(30) }.addAll(cachedUrls) }
        }
    }

    @JvmStatic
    fun cachePost(context: Context, post: Any, key: String?) {
        GlobalScope.launch(Dispatchers.IO) {
            val cachedUrls = (if (key != null) cachedUrlsByKey[key] else null)
                ?: ArrayList(30)
            val config = AppConfig.getInstance(context)
            val displayResources = when(post) {
                is PlacePost -> post.posts?.getOrNull(0)?.displayResources
                is Post -> post.displayResources
                is AdsPost -> post.post?.displayResources
                is PostMin -> post.displayResources
                is UserPost -> post.post?.displayResources
                else -> null
            }
            displayResources?.apply {
                // This is the negated form of the condition in cachePostsInRange, so both pick the
                // same URL for the same config.
                val finalUrl = if (!config.useHighResolution() && (m.i() || !(config.qualityThreshold < 1200))) { // use_low_bandwidth
                    FeedUtils.getProxyUrl2(context, low_video_url ?: "")
                } else {
                    FeedUtils.getProxyUrl2(context, video_url)
                }
                val proxy = MethodChannelVideoUtil.getProxy(context)
                // Same skip rule as in cachePostsInRange.
                if (proxy.isCached(finalUrl) || proxy.isCaching(finalUrl)) {
                    Logger.log(TAG, "cachePosts: proxy.isCaching||isCached url:$finalUrl key:$key")
                } else {
                    Logger.log(TAG, "cachePosts: proxy.isCaching(url):false url:$finalUrl key:$key")
                    val url = URL(finalUrl)
                    val protocol = url.protocol
                    if (protocol != null && protocol.equals("http", ignoreCase = true)) {
                        m.c(url)
                        synchronized(cachedUrlsByKey) {
                            // The map is read again under the lock, since another coroutine may
                            // have stored a list for this key after the earlier read.
                            val urls = (if (key != null) cachedUrlsByKey[key] else null) ?: cachedUrls
                            // Same limit as in cachePostsInRange: a list holding 31 URLs is
                            // emptied before the add.
                            if (urls.size > 30) {
                                urls.clear()
                            }
                            try {
                                urls.add(finalUrl)
                            } catch (e: ArrayIndexOutOfBoundsException) {
                            }
                            // With a null key the URL goes only into the local list and is not
                            // recorded anywhere.
                            if (key != null) cachedUrlsByKey[key] = urls
                        }
                    }
                }
                synchronized(cachedUrlsByKey) {
                    if (key != null && cachedUrls.isNotEmpty()) {
                        // putIfAbsent keeps any list already stored, including the one just
                        // written above.
                        cachedUrlsByKey.putIfAbsent(key, cachedUrls)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun cancelCachePost(context: Context, post: Any) {
        Logger.log(TAG, "cancelCachePost: post:$post")
        GlobalScope.launch(Dispatchers.IO) {
            val config = AppConfig.getInstance(context)
            val displayResources = when(post) {
                is PlacePost -> post.posts?.getOrNull(0)?.displayResources
                is Post -> post.displayResources
                is AdsPost -> post.post?.displayResources
                is PostMin -> post.displayResources
                is UserPost -> post.post?.displayResources
                else -> null
            }
            displayResources?.apply {
                val finalUrl = if (!config.useHighResolution() && (m.i() || !(config.qualityThreshold < 1200))) { // use_low_bandwidth
                    FeedUtils.getProxyUrl2(context, low_video_url ?: "")
                } else {
                    FeedUtils.getProxyUrl2(context, video_url)
                }
                val proxy = MethodChannelVideoUtil.getProxy(context)
                // Downloads that have finished are left in the cache; only running ones are
                // stopped.
                if (!proxy.isCached(finalUrl) && proxy.isCaching(finalUrl)) {
                    Logger.log(TAG, "cancelCachePost: url:$finalUrl")
                    proxy.stopCaching(finalUrl)
                }
            }
        }
    }

    @JvmStatic
    fun shutdownCaching(context: Context, key: String) {
        GlobalScope.launch(Dispatchers.IO) {
            if (cachedUrlsByKey.containsKey(key)) {
                // The list is copied and removed under the lock, and stopping then happens outside
                // it. URLs added for this key afterwards start a fresh list that this call does
                // not see.
                val list = synchronized(cachedUrlsByKey) {
                    val copy = cachedUrlsByKey[key]?.toList()
                    cachedUrlsByKey.remove(key)
                    copy
                }
                list?.apply {
                    val proxy = MethodChannelVideoUtil.getProxy(context)
                    forEach {
                        val url = it
                        // Each URL is stopped only while it is still downloading and not yet fully
                        // cached.
                        if (url != null && !proxy.isCached(url) && proxy.isCaching(url)) {
                            Logger.log(TAG, "shutdownCaching: proxy.isCaching(url):true url:$url key:$key")
                            proxy.stopCaching(url)
                        }
                    }
                }
            }
        }
    }

    /** Stops every preload handed to the proxy, whatever its key. */
    @JvmStatic
    fun shutdownAllCaching(context: Context) {
        // The keys are copied first because each shutdownCaching call removes its key later from
        // its own coroutine.
        cachedUrlsByKey.keys.toList().forEach { shutdownCaching(context, it) }
    }

}
