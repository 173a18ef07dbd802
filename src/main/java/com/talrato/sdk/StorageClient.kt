package com.talrato.sdk

import android.content.Context

/**
 * File storage: the URLs of files in the buckets "pst" (post videos and snapshots: vdo/, stk/),
 * "usr" (cover/, headshot/, face/) and "avr" (avatar packages), served by the API host under
 * files/<bucket>/<path>.
 */
class StorageClient private constructor(val context: Context) {

    class Resolver internal constructor() {
        fun resolve(bucket: String, path: String): String {
            val base = ApiFactory.baseUrl()
            return (if (base.endsWith("/")) base else "$base/") + "files/" + bucket + "/" + path.trimStart('/')
        }

        /** The bucket follows from the path's first folder. */
        fun resolve(path: String): String = resolve(bucketOf(path), path)
    }

    class Storage internal constructor(private val resolver: Resolver) {
        fun getUrl(path: String): String = resolver.resolve(path)
    }

    private val resolver = Resolver()
    private val storage = Storage(resolver)

    fun resolver(): Resolver = resolver

    fun getStorage(): Storage = storage

    /** Whether the app talks to the production service (setting talrato.production = true). */
    fun isProduction(): Boolean = (System.getProperty("talrato.production") ?: System.getenv("TALRATO_PRODUCTION")) == "true"

    companion object {
        @Volatile
        private var instance: StorageClient? = null

        @JvmStatic
        fun getInstance(context: Context?): StorageClient =
                instance ?: synchronized(this) {
                    instance ?: StorageClient((context ?: com.talrato.placey.ApplicationLoader.context).applicationContext).also { instance = it }
                }

        /** The client once made, else null. */
        @JvmStatic
        fun current(): StorageClient? = instance

        @JvmStatic
        fun bucketOf(path: String): String = when (path.trimStart('/').substringBefore('/')) {
            "cover", "headshot", "face" -> "usr"
            "vdo", "stk" -> "pst"
            else -> "avr"
        }
    }
}
