package com.talrato.placey.ui.share

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.talrato.app.base.HttpManager
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Sharing a post or a text to another app from a page (used by util/ShareDialogUtils
 * and SharePage): the post's video is taken from the video cache, or downloaded into it first; a
 * share page's card is drawn into a JPEG and sent with the page's text.
 */
object ShareUtils {
    private const val TAG = "ShareUtils"
    private const val AUTHORITY = "com.talrato.placey.fileprovider"

    /** The post's video file, from the cache or downloaded; onFile runs on the main thread (not on failure). */
    @JvmStatic
    fun shareVideo(fragment: LayerFragment, post: Post, onFile: (File) -> Unit) {
        val url = post.displayResources.video_url
        val file = FileSystem.getVideoUrlCacheFile(url)
        val main = Handler(Looper.getMainLooper())
        if (file.exists() && file.length() > 0) {
            main.post { onFile(file) }
            return
        }
        HttpManager.execute(Request.Builder().url(url).build(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.warn(TAG, "shareVideo download failed: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body
                    if (!it.isSuccessful || body == null) {
                        Logger.warn(TAG, "shareVideo download failed: ${it.code}")
                        return
                    }
                    file.parentFile?.mkdirs()
                    try {
                        file.outputStream().use { out -> body.byteStream().copyTo(out) }
                    } catch (e: IOException) {
                        file.delete()
                        Logger.warn(TAG, "shareVideo download failed: $e")
                        return
                    }
                }
                main.post { onFile(file) }
            }
        })
    }

    @JvmStatic
    fun shareToInstagram(fragment: LayerFragment, file: File) {
        val context = fragment.context ?: return
        try {
            val packageName = "com.instagram.android"
            val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
            val sendIntent = Intent(Intent.ACTION_SEND)
                .setPackage(packageName)
                .setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fragment.startActivity(Intent.createChooser(sendIntent, null))
        } catch (e: Exception) {
            Logger.warn(TAG, "shareToInstagram: $e")
        }
    }

    @JvmStatic
    fun shareToInstagramStories(fragment: LayerFragment, file: File) {
        val context = fragment.context ?: return
        try {
            val packageName = "com.instagram.android"
            val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
            val sendIntent = Intent("com.instagram.share.ADD_TO_STORY")
                .setPackage(packageName)
                .setDataAndType(uri, "video/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("source_application", context.getString(R.string.facebook_app_id))
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fragment.startActivity(Intent.createChooser(sendIntent, null))
        } catch (e: Exception) {
            Logger.warn(TAG, "shareToInstagramStories: $e")
        }
    }

    @JvmStatic
    fun shareToFacebookStories(fragment: LayerFragment, file: File) {
        val context = fragment.context ?: return
        try {
            val uri = FileProvider.getUriForFile(context.applicationContext, AUTHORITY, file)
            val intent = Intent("com.facebook.stories.ADD_TO_STORY")
                .setDataAndType(uri, "video/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("com.facebook.platform.extra.APPLICATION_ID", context.getString(R.string.facebook_app_id))
            // Only when something handles the story action.
            if (context.packageManager.resolveActivity(intent, 0) != null) {
                fragment.startActivityForResult(intent, 0)
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "shareToFacebookStories: $e")
        }
    }

    /** The text to that app through a chooser; nothing when the app is not installed. */
    @JvmStatic
    fun shareToApp(fragment: LayerFragment, packageName: String, text: String) {
        val context = fragment.context ?: return
        try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.debug(TAG, "shareToApp: $packageName not installed")
            return
        }
        val sendIntent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .setPackage(packageName)
            .putExtra(Intent.EXTRA_TEXT, text)
        fragment.startActivity(Intent.createChooser(sendIntent, null))
    }

    /** Draws the view as it is on screen into file (JPEG); nothing when the view has no size yet. */
    @JvmStatic
    fun captureView(file: File, view: View) {
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        bitmap.recycle()
    }

    /** Calls back on the main thread with whether the share image is in file (captured and not empty). */
    @JvmStatic
    fun prepareShareImage(context: Context, file: File, text: String, callback: (Boolean) -> Unit) {
        val saved = file.exists() && file.length() > 0
        Logger.debug(TAG, "prepareShareImage ${file.path} saved:$saved text:$text")
        Handler(Looper.getMainLooper()).post { callback(saved) }
    }

    /** The page's image and text to the item's app (a chooser over all apps when the item names none). */
    @JvmStatic
    fun share(page: SharePage, provider: SharePage.ShareContentProvider, item: SharePage.ShareItem) {
        val context = page.context ?: return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_SUBJECT, provider.getShareTitle())
            .putExtra(Intent.EXTRA_TEXT, page.getShareText())
        if (item.pkgName.isNotEmpty()) intent.setPackage(item.pkgName)
        try {
            page.shareImageFile?.takeIf { it.exists() }?.let {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, AUTHORITY, it))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            page.startActivity(if (item.pkgName.isEmpty()) Intent.createChooser(intent, item.title) else intent)
        } catch (e: Exception) {
            Logger.warn(TAG, "share to ${item.pkgName}: $e")
        }
    }
}
