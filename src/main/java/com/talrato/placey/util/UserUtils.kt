/*
 * Gathers helpers for user accounts: building storage URLs and local file paths for headshots and
 * covers, loading those images and looping videos into views, uploading new media, following,
 * unfollowing and reporting users, and checking login terms and official accounts. Local file
 * paths are derived from the URLs built by the get...Url methods, so loading, uploading and cache
 * deletion agree on where a user's media lives. Uploading a picked video copies it locally,
 * extracts a still frame with FFmpegWrapper, and sends both frame and video through
 * TransferManager; the headshotUploading and coverUploading flags guard these uploads. Follow and
 * unfollow change the local User before the request, while post-attention calls report through
 * BooleanCallback.complete; results are announced as LocalBroadcast intents such as
 * ev.FollowStatusChanged and ev.UserNotFound. The object's fields read ApplicationLoader.context
 * and UserConfig during initialization, so both must be ready before first use.
 */
package com.talrato.placey.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.core.os.bundleOf
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.util.BitmapUtils
import com.talrato.bitblast.Action
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.Target
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.user.User
import com.talrato.placey.service.file.FileDownloadCallback
import com.talrato.placey.service.file.TransferManager
import com.talrato.placey.service.file.TransferSettings
import com.talrato.placey.service.file.TransferTask
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.post.player.VideoPlayer
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.FollowApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.ReportApi
import com.talrato.sdk.callback.AckCallback
import com.talrato.sdk.callback.BooleanCallback
import com.talrato.sdk.StorageClient
import com.google.common.io.Files
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.parceler.Parcels

object UserUtils {
    private val TAG = UserUtils::class.java.simpleName
    /**
     * Set when uploadHeadshotMedia passes its check and cleared by a failed source copy or by the
     * video upload's onComplete or onFailed; while it is set, further calls return at once.
     */
    private var headshotUploading = false
    private var coverUploading = false
    /**
     * Read and written only through retryCountValue.
     */
    private var retryCount = 0
    /**
     * These are built when UserUtils is first used and read string resources, so
     * ApplicationLoader.context must already be set by then.
     */
    private val officialProductUser = User(ApplicationLoader.context.getString(R.string.talrato_official_id_product))
    private val officialStageUser = User(ApplicationLoader.context.getString(R.string.talrato_official_id_stage))
    private val creatorUser = User(ApplicationLoader.context.getString(R.string.talrato_creator_id))
    /**
     * Computed once, during object initialization, from whichever user UserConfig holds at that
     * moment. It must stay declared after the three User fields above, because Kotlin initializes
     * object properties in declaration order and isOfficialUserAccount reads them.
     */
    private val officialUser = isOfficialUserAccount(UserConfig.getUser())

    /**
     * True when the given id equals UserConfig's current user id by string content.
     */
    @JvmStatic
    fun isCurrentUser(userId: String): Boolean {
        return TextUtils.equals(userId, UserConfig.getUserId())
    }

    /**
     * Matches by substring, not by whole word: if the array held "admin", the input "MyAdmin1" is
     * lowered to "myadmin1", contains it, and returns true. A null context or an empty string
     * gives false without reading the array.
     */
    @JvmStatic
    fun containsReservedWord(context: Context?, s: String): Boolean {
        if (context == null) return false
        val target = s.toLowerCase()
        if (TextUtils.isEmpty(target)) return false

        val reservedWords = context.resources.getStringArray(R.array.reserved_words)
        for (word in reservedWords) {
            // Only the input is lowered, so an entry in the array that contains capitals can never
            // match.
            if (target.contains(word)) return true
        }
        return false
    }

    /**
     * Returns the value cached in officialUser, so it reflects the account that was current when
     * UserUtils was initialized.
     */
    @JvmStatic
    fun isOfficialUser(): Boolean {
        return officialUser
    }

    /**
     * Starts looping playback of the user's cover video from getCoverVideoUrl in a center-cropped
     * view. The view stays INVISIBLE until the prepared callback starts it, sets looping, clears
     * the preparing flag, shows the view and reports onSuccess.
     */
    @JvmStatic
    fun playCoverVideo(
        context: Context,
        userId: String,
        videoView: ScaleTypeVideoView,
        muted: Boolean,
        clip: Boolean,
        callback: Action.Callback?
    ) {
        // A call made while an earlier one is still preparing reports onError and leaves the
        // running preparation alone.
        if (videoView.isPreparing()) {
            callback?.onError()
            return
        }
        videoView.setPreparing(true)
        videoView.visibility = View.INVISIBLE
        videoView.scaleType = ScaleTypeVideoView.ScaleType.CENTER_CROP
        videoView.setMute(muted)
        videoView.setDataSourceFromPath(getCoverVideoUrl(context, userId), false) {
            videoView.start()
            videoView.isLooping = true
            videoView.setPreparing(false)
            videoView.visibility = View.VISIBLE
            callback?.onSuccess()
        }
        // With clip set, the video is cut to the view's own rectangle, from (0, 0) to its current
        // width and height.
        if (clip) {
            videoView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRect(Rect(0, 0, view.width, view.height))
                }
            }
            videoView.clipToOutline = true
        }
    }

    /**
     * Shows pic_no_photo for an empty id without starting any request; otherwise downloads the
     * small headshot from getHeadshotImageUrl into the local file from getHeadshotImageFile, with
     * pic_no_photo as both placeholder and error image.
     */
    @JvmStatic
    fun loadHeadshot(context: Context, user: User, view: ImageView) {
        Logger.debug(TAG, "loadHeadshot userId:" + user.id)

        if (user.id.isEmpty()) {
            view.setImageDrawable(context.getDrawable(R.drawable.pic_no_photo))
            return
        }

        val request = ImageLoader.with(context)
        request.from(getHeadshotImageUrl(context, user.id))
        request.to(getHeadshotImageFile(context, user.id).path)
        request.placeholder(R.drawable.pic_no_photo)
        request.error(R.drawable.pic_no_photo)

        // The current user's own headshot skips the memory cache; the upload methods below rewrite
        // the files behind that image.
        if (isSelf(user)) {
            request.skipMemoryCache()
        }
        request.into(view)
    }

    /**
     * Same steps as loadHeadshot, but reports the load result to callback. For an empty id the
     * placeholder is set and callback is never called.
     */
    @JvmStatic
    fun loadHeadshotWithCallback(
        context: Context,
        user: User,
        view: ImageView,
        callback: Action.Callback?
    ) {
        Logger.debug(TAG, "loadHeadshot userId:" + user.id)

        if (user.id.isEmpty()) {
            view.setImageDrawable(context.getDrawable(R.drawable.pic_no_photo))
            return
        }

        val request = ImageLoader.with(context)
        request.from(getHeadshotImageUrl(context, user.id))
        request.to(getHeadshotImageFile(context, user.id).path)
        request.placeholder(R.drawable.pic_no_photo)
        request.error(R.drawable.pic_no_photo)

        if (isSelf(user)) {
            request.skipMemoryCache()
        }
        request.into(view, callback)
    }

    /**
     * Loads the small headshot as a Bitmap instead of binding it straight to a view. With
     * saveBitmap false the bitmap goes to imageView; with it true the large headshot is fetched
     * next, using the small bitmap as its placeholder. imageView may be null.
     */
    @JvmStatic
    fun loadHeadshotBitmap(
        context: Context,
        userId: String,
        saveBitmap: Boolean,
        imageView: ImageView?
    ) {
        if (userId.isEmpty()) {
            imageView?.setImageDrawable(context.getDrawable(R.drawable.pic_no_photo))
            return
        }

        val request = ImageLoader.with(context)
        request.from(getHeadshotImageUrl(context, userId))
        request.to(getHeadshotImageFile(context, userId).path)
        request.error(R.drawable.pic_no_photo)
        request.into(object : Target<Bitmap> {
            override fun onLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom) {
                if (saveBitmap) {
                    saveHeadshotBitmap(context, userId, bitmap, imageView)
                } else {
                    imageView?.setImageBitmap(bitmap)
                }
            }

            // No placeholder is set while loading, so the view keeps whatever it showed before.
            override fun onPrepareLoad(placeholderDrawable: Drawable) {}

            override fun onFailed(errorDrawable: Drawable) {
                imageView?.setImageDrawable(errorDrawable)
            }
        })
    }

    /**
     * Unlike loadHeadshot there is no empty-id check and no placeholder; on failure the view shows
     * profile_button. loadHeadshotWithRetry and the retry runnable call this with a
     * RetryingHeadshotCallback.
     */
    @JvmStatic
    fun loadProfileHeadshot(
        context: Context,
        user: User,
        view: ImageView,
        callback: Action.Callback?
    ) {
        val request = ImageLoader.with(context)
        request.from(getHeadshotImageUrl(context, user.id))
        request.to(getHeadshotImageFile(context, user.id).path)
        request.error(R.drawable.profile_button)

        if (isSelf(user)) {
            request.skipMemoryCache()
        }
        request.into(view, callback)
    }

    @JvmOverloads
    @JvmStatic
    fun playUserVideo(
        context: Context,
        user: User,
        videoView: ScaleTypeVideoView,
        muted: Boolean,
        callback: Action.Callback? = null
    ) {
        playUserVideoById(context, user.id, videoView, muted, callback)
    }

    @JvmStatic
    fun playUserVideoById(
        context: Context,
        userId: String,
        videoView: ScaleTypeVideoView,
        muted: Boolean,
        callback: Action.Callback?
    ) {
        playCircularUserVideo(context, userId, videoView, muted, true, callback)
    }

    /**
     * Plays the user's headshot video from getHeadshotVideoUrl, looping and center-cropped, with
     * the same hide-until-prepared steps as playCoverVideo.
     */
    @JvmStatic
    fun playCircularUserVideo(
        context: Context,
        userId: String,
        videoView: ScaleTypeVideoView,
        muted: Boolean,
        circular: Boolean,
        callback: Action.Callback?
    ) {
        // Unlike playCoverVideo, a call made while preparing returns silently, without calling
        // callback.
        if (videoView.isPreparing()) return

        videoView.setPreparing(true)
        videoView.visibility = View.INVISIBLE
        // A player is created only when the view has none, so a reused view keeps its existing
        // player.
        if (videoView.player == null) {
            videoView.setPlayer(VideoPlayer(context, 4097))
        }
        videoView.scaleType = ScaleTypeVideoView.ScaleType.CENTER_CROP
        videoView.setMute(muted)
        videoView.setDataSourceFromPath(getHeadshotVideoUrl(context, userId), false) {
            videoView.start()
            videoView.isLooping = true
            videoView.setPreparing(false)
            videoView.visibility = View.VISIBLE
            callback?.onSuccess()
        }
        // setOval inside the full bounds gives a circle when the view is square and an ellipse
        // otherwise.
        if (circular) {
            videoView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(Rect(0, 0, view.width, view.height))
                }
            }
            videoView.clipToOutline = true
        }
    }

    /**
     * Wraps callback so that failed profile headshot loads are retried, as described in
     * RetryingHeadshotCallback, before the caller sees onError.
     */
    @JvmStatic
    fun loadHeadshotWithRetry(
        context: Context, user: User, view: ImageView, callback: Action.Callback?
    ) {
        val retryingCallback = RetryingHeadshotCallback(callback, view, context, user)
        loadProfileHeadshot(context, user, view, retryingCallback)
    }

    /**
     * Downloads the large headshot into the file from getHeadshotLargeImageFile while showing the
     * already loaded small bitmap as placeholder.
     */
    private fun saveHeadshotBitmap(
        context: Context,
        userId: String,
        bitmap: Bitmap,
        view: ImageView?
    ) {
        val request = ImageLoader.with(context)
        request.from(getHeadshotLargeImageUrl(context, userId))
        request.to(getHeadshotLargeImageFile(context, userId).path)
        request.placeholder(BitmapDrawable(context.resources, bitmap))
        // Without a view, a new ImageView serves as the target so that the request still has
        // somewhere to deliver the large image.
        request.into(view ?: ImageView(context))
    }

    /**
     * Sends ev.UserNotFound with the user wrapped by Parceler under the "data" extra; followUser's
     * error path builds the same intent inline.
     */
    private fun broadcastUserNotFound(context: Context?, user: User) {
        val intent = Intent("ev.UserNotFound").putExtra("data", Parcels.wrap(user))
        LocalBroadcast.send(context, intent)
    }

    /**
     * Shows the report dialog; the text the user enters is sent with the user's id through
     * ReportApi while a loading indicator is shown. The indicator is dismissed with the result,
     * and the success toast appears only when the result is true.
     */
    @JvmStatic
    fun reportUser(fragment: LayerFragment, user: User) {
        val context: Context? = fragment.context
        fragment.showDialog(LoginDialogs.createReportDialog(context, Consumer<String> { text ->
            LoadingIndicator.show(context)
            ReportApi.reportUser(
                user.id, text
            ).then(object : BooleanCallback() {
                public override fun onSuccess(result: Boolean) {
                    LoadingIndicator.dismiss(result)
                    if (result) ToastUtils.show(
                        context, R.string.report_successfully
                    )
                }
            })
        }))
    }

    /**
     * Storage paths follow one scheme: for id "u1" these give cover/u1.jpg, cover/u1.mp4,
     * headshot/u1.jpg, headshot/u1.mp4 and headshot/u1_l.jpg, each turned into a full URL by the
     * StorageClient storage.
     */
    @JvmStatic
    fun getCoverImageUrl(context: Context, id: String): String {
        return StorageClient.getInstance(context).getStorage().getUrl("cover/" + id + ".jpg")
    }

    @JvmStatic
    fun getCoverVideoUrl(context: Context, id: String): String {
        return StorageClient.getInstance(context).getStorage().getUrl("cover/" + id + ".mp4")
    }

    @JvmStatic
    fun getHeadshotImageUrl(context: Context, id: String): String {
        return StorageClient.getInstance(context).getStorage().getUrl("headshot/" + id + ".jpg")
    }

    @JvmStatic
    fun getHeadshotVideoUrl(context: Context, id: String): String {
        return StorageClient.getInstance(context).getStorage().getUrl("headshot/" + id + ".mp4")
    }

    @JvmStatic
    fun getHeadshotLargeImageUrl(context: Context, id: String): String {
        return StorageClient.getInstance(context).getStorage().getUrl("headshot/" + id + "_l.jpg")
    }

    /**
     * Turns the "post_attention" action status for the user on or off on the server. The returned
     * ApiCallback lets the caller chain on it; its value is whatever PostAttentionOnCallback or
     * PostAttentionOffCallback completes with, which is false on any error.
     */
    @JvmStatic
    fun setPostAttention(
        context: Context, user: User, enable: Boolean
    ): ApiCallback<Boolean> {
        Logger.debug(
            TAG, "setPostAttention { id: " + user.id + ", enabled: " + enable + " }"
        )
        return if (enable) {
            enablePostAttention(context, user)
        } else {
            clearPostAttention(context, user)
        }
    }

    /**
     * Same as toggleFollow with broadcast set to true.
     */
    @JvmStatic
    fun followUserFromFragment(
        fragment: LayerFragment, user: User, callback: Consumer<Boolean>?
    ) {
        toggleFollow(fragment, user, true, callback)
    }

    /**
     * The follow argument is true when the user's current status is NONE; the call is then handed
     * to FollowHelper.toggle through sendFollowRequest.
     */
    @JvmStatic
    fun toggleFollow(
        fragment: LayerFragment,
        user: User,
        broadcast: Boolean,
        callback: Consumer<Boolean>?
    ) {
        sendFollowRequest(fragment, user, user.followStatus == User.FollowStatus.NONE, broadcast, callback)
    }

    /**
     * Updates local state first: decrements the current profile's followingCount if the user was
     * being followed, sets the status to NONE and calls callback, all before the server answers.
     * After the acknowledgement, with notify set, ev.FollowStatusChanged carries the updated user.
     */
    @JvmStatic
    fun unfollowUser(
        context: Context?,
        user: User,
        notify: Boolean,
        callback: Callback?
    ) {
        // This check must come before the status is set to NONE below, or the count would never be
        // decremented.
        if (user.isFollowing) {
            UserConfig.getUserProfile().count.followingCount--
        }
        user.followStatus = User.FollowStatus.NONE
        callback?.call()
        FollowApi.unfollow(user.id).then(object : AckCallback() {
            override fun onAcknowledged() {
                if (notify) {
                    val intent = Intent(
                        "ev.FollowStatusChanged"
                    ).putExtra("data", Parcels.wrap(user))
                    LocalBroadcast.send(
                        context, intent
                    )
                }
            }

            override fun onFailed() {
            }

            override fun onError(error: ResponseException?) {
                Logger.error(error)
                val apiError = error!!.getEvent<ApiError?>()
                // Only a USER_NOT_FOUND error leads anywhere: with notify it sends
                // ev.UserNotFound, otherwise it calls the empty onFailed.
                if (apiError != null && apiError.code == ApiError.USER_NOT_FOUND) {
                    if (notify) {
                        broadcastUserNotFound(context, user)
                    } else {
                        onFailed()
                    }
                }
            }
        })
    }

    private fun sendFollowRequest(
        fragment: LayerFragment,
        user: User,
        follow: Boolean,
        broadcast: Boolean,
        callback: Consumer<Boolean>?
    ) {
        FollowHelper.toggle(fragment, user, null, broadcast, callback)
    }

    /**
     * Uploads the cover image already on disk at getCoverImageFile to cover/<id>.jpg, forwarding
     * completion, failure and progress to callback. Unlike uploadCoverMedia it sets no flag and
     * extracts no frame.
     */
    @JvmStatic
    fun uploadCoverImage(
        context: Context,
        userId: String,
        callback: FileDownloadCallback<TransferTask>?
    ) {
        TransferManager.getInstance(context)
            .upload(
                "usr",
                "cover/$userId.jpg",
                getCoverImageFile(context, userId),
                TransferSettings.DEFAULT,
                object : FileDownloadCallback<TransferTask>() {
                    override fun onComplete(task: TransferTask) {
                        callback?.onComplete(task)
                    }

                    override fun onFailed(task: TransferTask, reason: Int) {
                        callback?.onFailed(task, reason)
                    }

                    override fun onProgressChanged(task: TransferTask, progress: Int) {
                        super.onProgressChanged(task, progress)
                        callback?.onProgressChanged(task, progress)
                    }
                })
    }

    /**
     * Synchronized on the UserUtils object, so two callers cannot both pass the flag check and
     * start an upload.
     */
    @JvmStatic
    @Synchronized
    fun uploadCoverMedia(
        context: Context, uri: Uri, userId: String, callback: FileDownloadCallback<TransferTask>?
    ) {
        // If an upload is already running, the call returns without touching the callback. The
        // flag is cleared by a failed copy of the source or by the video upload's onComplete or
        // onFailed below, not by the frame extraction or the image upload.
        if (coverUploading) {
            return
        }
        coverUploading = true
        try {
            // The picked file is copied twice: the first copy is the video that gets uploaded, the
            // second sits at the video-cache path, from which the frame is extracted below. Both
            // targets are named after the cover video URL.
            Files.copy(File(uri.path), getCoverVideoFile(context, userId))
            Files.copy(File(uri.path), getCoverVideoCacheFile(context, userId))
        } catch (e: Exception) {
            coverUploading = false
            throw e
        }
        val videoPath = getCoverVideoCacheFile(
            context, userId
        ).path
        val imageFile = getCoverImageFile(context, userId)
        val imagePath = imageFile.path
        // Removes the old cover image, and a copy with an extra .jpg suffix if there is one, so
        // that the extracted frame replaces it.
        FileSystem.delete(imagePath)
        FileSystem.delete(
            "$imagePath.jpg"
        )
        // Clearing and purging ImageLoader keeps an older cover already held in memory from being
        // shown after the new frame is written.
        ImageLoader.getCache(context).clear()
        ImageLoader.purge()
        // The frame is extracted at time 0 at the video's full resolution.
        val dimension = VideoUtils.getResolution(videoPath)
        // Extracts a still frame from the video as the cover image
        FFmpegWrapper.instance.extractFrame(videoPath, imagePath, 0L, dimension.width, dimension.height, object : FFmpegWrapper.FFmpegCallback<String>() {
                // The frame from result is decoded, saved as JPEG over imageFile, dropped from the
                // image cache under both paths and uploaded to cover/<id>.jpg with no callback, so
                // the caller learns nothing about the image upload. Only IOException is caught.
                override fun onFinish(success: Boolean, result: String?) {
                    try {
                        BitmapUtils.save(
                            BitmapFactory.decodeFile(result), imageFile, Bitmap.CompressFormat.JPEG
                        )
                        ImageLoader.getCache(context).invalidate(imagePath)
                        ImageLoader.getCache(context).invalidate(result)
                        TransferManager.getInstance(context)
                            .upload(
                                "usr",
                                "cover/$userId.jpg",
                                imageFile,
                                TransferSettings.DEFAULT,
                                null
                            )
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onCancelled() {}
            })
        // The video upload starts right after the extraction is requested, without waiting for it;
        // callback and the coverUploading flag follow only this upload.
        TransferManager.getInstance(context)
            .upload(
                "usr",
                "cover/$userId.mp4",
                getCoverVideoFile(context, userId),
                TransferSettings.DEFAULT,
                object : FileDownloadCallback<TransferTask>() {
                    override fun onComplete(task: TransferTask) {
                        coverUploading = false
                        callback?.onComplete(task)
                    }

                    override fun onFailed(task: TransferTask, reason: Int) {
                        coverUploading = false
                        callback?.onFailed(task, reason)
                    }

                    override fun onProgressChanged(task: TransferTask, progress: Int) {
                        super.onProgressChanged(task, progress)
                        callback?.onProgressChanged(task, progress)
                    }
                })
    }

    // Uploads the regular and the large headshot; completion is reported once both are done.
    @JvmStatic
    fun uploadHeadshotImages(
        context: Context,
        userId: String,
        callback: FileDownloadCallback<TransferTask>?
    ) {
        // Counts finished uploads; onComplete reaches the caller only on the second completion,
        // with the task that finished last. Failures and progress of either upload are forwarded
        // one by one.
        val count = AtomicInteger()
        for (pair in listOf(
            Pair(userId, getHeadshotImageFile(context, userId).path),
            Pair("${userId}_l", getHeadshotLargeImageFile(context, userId).path)
        )) {
            TransferManager.getInstance(context)
                .upload(
                    "usr",
                    "headshot/${pair.first}.jpg",
                    File(pair.second),
                    TransferSettings.DEFAULT,
                    object : FileDownloadCallback<TransferTask>() {
                        override fun onFailed(task: TransferTask, reason: Int) {
                            callback?.onFailed(task, reason)
                        }

                        override fun onComplete(task: TransferTask) {
                            if (count.incrementAndGet() == 2) {
                                callback?.onComplete(task)
                            }
                        }

                        override fun onProgressChanged(task: TransferTask, progress: Int) {
                            super.onProgressChanged(task, progress)
                            callback?.onProgressChanged(task, progress)
                        }
                    }
                )
        }
    }

    /**
     * On a background coroutine, sends a HEAD request to the user's headshot URL and stores
     * whether it answered 200 in UserPrefs.setHeadshotExists, then sends ev.CheckProfileHeadshot
     * once the fragment is added. If the fragment has no context, nothing is checked or sent.
     */
    @JvmStatic
    fun checkHeadshotExist(fragment: LayerFragment, userId: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // setFollowRedirects is a static setting of HttpURLConnection, so it also applies
                // to other connections the process opens later.
                HttpURLConnection.setFollowRedirects(false)
                fragment.context?.let {
                    val fileUrl: String = getHeadshotImageUrl(it, userId)
                    val con: HttpURLConnection =
                        FirebasePerfUrlConnection.instrument(URL(fileUrl).openConnection()) as HttpURLConnection
                    try {
                        con.requestMethod = "HEAD"
                        // Only HTTP 200 counts as existing; since redirects are not followed, a
                        // 302 or a 404 both store false.
                        if (con.responseCode == HttpURLConnection.HTTP_OK) {
                            UserPrefs.getInstance(it).setHeadshotExists(true)
                        } else {
                            Logger.debug(
                                "[checkHeadshotExist] FILE_EXISTS", "false"
                            )
                            UserPrefs.getInstance(it).setHeadshotExists(false)
                        }
                    } finally {
                        con.disconnect()
                    }
                    fragment.runWhenAdded {
                        LocalBroadcast.send(
                            it, Intent(
                                "ev.CheckProfileHeadshot"
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a failed connection, leaves the stored value unchanged
                // and skips the broadcast.
                e.printStackTrace()
            }
        }
    }

    /**
     * Follows the same steps as uploadCoverMedia, but for the headshot: the video goes to
     * headshot/<id>.mp4 and the extracted frame to headshot/<id>.jpg, guarded by
     * headshotUploading. Synchronized for the same reason.
     */
    @JvmStatic
    @Synchronized
    fun uploadHeadshotMedia(
        context: Context,
        uri: Uri,
        userId: String,
        callback: FileDownloadCallback<TransferTask>?
    ) {
        if (headshotUploading) {
            return
        }
        headshotUploading = true
        try {
            Files.copy(File(uri.path), getHeadshotVideoFile(context, userId))
            Files.copy(File(uri.path), getHeadshotVideoCacheFile(context, userId))
        } catch (e: Exception) {
            headshotUploading = false
            // The flag is cleared before the copy error is rethrown, so a later call can try
            // again.
            throw e
        }
        val videoPath = getHeadshotVideoCacheFile(
            context, userId
        ).path
        val imageFile = getHeadshotImageFile(context, userId)
        val imagePath = imageFile.path
        FileSystem.delete(imagePath)
        FileSystem.delete(
            "$imagePath.jpg"
        )
        ImageLoader.getCache(context).clear()
        ImageLoader.purge()
        val dimension = VideoUtils.getResolution(videoPath)
        // Extracts a still frame from the video as the headshot image
        FFmpegWrapper.instance.extractFrame(videoPath, imagePath, 0L, dimension.width, dimension.height, object : FFmpegWrapper.FFmpegCallback<String>() {
                override fun onFinish(success: Boolean, result: String?) {
                    try {
                        BitmapUtils.save(
                            BitmapFactory.decodeFile(result), imageFile, Bitmap.CompressFormat.JPEG
                        )
                        // Only the image path is invalidated here, unlike the cover flow, which
                        // also invalidates the extraction result.
                        ImageLoader.getCache(context).invalidate(imagePath)
                        TransferManager.getInstance(context)
                            .upload(
                                "usr",
                                "headshot/$userId.jpg",
                                imageFile,
                                TransferSettings.DEFAULT,
                                null
                            )
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onCancelled() {}
            })
        // Started without waiting for the frame; only this upload clears headshotUploading and
        // reaches callback.
        TransferManager.getInstance(context)
            .upload(
                "usr",
                "headshot/$userId.mp4",
                getHeadshotVideoFile(context, userId),
                TransferSettings.DEFAULT,
                object : FileDownloadCallback<TransferTask>() {
                    override fun onComplete(task: TransferTask) {
                        headshotUploading = false
                        callback?.onComplete(task)
                    }

                    override fun onFailed(task: TransferTask, reason: Int) {
                        headshotUploading = false
                        callback?.onFailed(task, reason)
                    }

                    override fun onProgressChanged(task: TransferTask, progress: Int) {
                        super.onProgressChanged(task, progress)
                        callback?.onProgressChanged(task, progress)
                    }
                })
    }

    /**
     * Returns true at once when the login terms were already accepted; dismissCallback is then not
     * called. Otherwise it shows the welcome dialog and returns false; when the dialog's consumer
     * runs, it stores acceptance first and then calls dismissCallback, so callers should stop and
     * continue from dismissCallback.
     */
    @JvmStatic
    fun checkLoginTermsOk(
        context: Context,
        fragment: LayerFragment,
        dismissCallback: Callback
    ): Boolean {
        val isLoginTermsOk = UserConfig.loginInfo.isLoginTermsOk
        if (!isLoginTermsOk) {
            fragment.showMessageDialog(fragment.createWelcomeDialog(context,
                    Consumer<Void> {
                        UserConfig.loginInfo.isLoginTermsOk =
                            true
                        dismissCallback.call()
                    }))
            return false
        }
        return true
    }

    @JvmOverloads
    @JvmStatic
    fun checkLoginTermsOkWithAction(
        context: Context,
        fragment: LayerFragment,
        dismissCallback: () -> Unit = {}
    ): Boolean {
        val isLoginTermsOk = UserConfig.loginInfo.isLoginTermsOk
        if (!isLoginTermsOk) {
            fragment.showMessageDialog(fragment.createWelcomeDialog(context,
                    Consumer<Void> {
                        UserConfig.loginInfo.isLoginTermsOk =
                            true
                        dismissCallback()
                    }))
            return false
        }
        return true
    }

    /**
     * Deletes the cover's video-cache copy and its local image, but leaves the video file from
     * getCoverVideoFile in place.
     */
    @JvmStatic
    fun deleteCoverCache(context: Context, userId: String) {
        val videoFile = getCoverVideoCacheFile(context, userId)
        if (videoFile.exists()) {
            videoFile.delete()
        }
        val imageFile = getCoverImageFile(context, userId)
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    /**
     * Deletes the headshot's video-cache copy and small image; the large image and the video file
     * from getHeadshotVideoFile stay.
     */
    @JvmStatic
    fun deleteHeadshotCache(context: Context, userId: String) {
        val videoFile = getHeadshotVideoCacheFile(context, userId)
        if (videoFile.exists()) {
            videoFile.delete()
        }
        val imageFile = getHeadshotImageFile(context, userId)
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    private fun clearPostAttention(context: Context, user: User): ApiCallback<Boolean> {
        return ProfileApi.setActionStatus(user.id, "post_attention", false).then(
            PostAttentionOffCallback(
                context, user
            )
        )
    }

    private fun enablePostAttention(context: Context, user: User): ApiCallback<Boolean> {
        return ProfileApi.setActionStatus(user.id, "post_attention", true).then(
            PostAttentionOnCallback(
                context, user
            )
        )
    }

    /**
     * Same as the four-argument followUser with notify set to true.
     */
    @JvmStatic
    fun followUser(context: Context?, user: User, callback: Callback?) {
        followUser(context, user, true, callback)
    }

    /**
     * Sets the status before the request and calls callback right away, so the view can update
     * before the server answers. A private user becomes REQUESTED, any other FOLLOWED.
     */
    @JvmStatic
    fun followUser(
        context: Context?,
        user: User,
        notify: Boolean,
        callback: Callback?
    ) {
        // Private accounts get a pending request instead of an immediate follow
        user.followStatus = if (user.isPrivate) User.FollowStatus.REQUESTED else User.FollowStatus.FOLLOWED
        // followingCount is raised only when the new status counts as following for
        // User.isFollowing.
        if (user.isFollowing) {
            UserConfig.getUserProfile().count.followingCount++
        }
        callback?.call()
        // On success the follow is logged, counted as a FOLLOW action for the rating prompt and,
        // with notify, broadcast as ev.FollowStatusChanged carrying the User the server returned
        // rather than the local one.
        FollowApi.follow(user.id).then(object : ApiCallback<User>() {
            override fun onCompleted(result: User) {
                Analytics.logEvent("User_follow", bundleOf("follow_type" to "user"))
                val rater = AppRater.newInstance(context!!)
                rater.increaseActionCount("FOLLOW", user.id)
                rater.showRatingAlertForContext(context, "FOLLOW")
                if (notify) {
                    val intent = Intent("ev.FollowStatusChanged").putExtra("data", Parcels.wrap(result))
                    LocalBroadcast.send(context, intent)
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                val apiError = e.getEvent<ApiError?>()
                // USER_NOT_FOUND sends ev.UserNotFound whatever notify says.
                if (apiError != null && apiError.code == ApiError.USER_NOT_FOUND) {
                    val intent = Intent("ev.UserNotFound").putExtra("data", Parcels.wrap(user))
                    LocalBroadcast.send(context, intent)
                }
            }
        })
    }

    /**
     * The local image paths come from FileSystem.getCover applied to the matching URL, so a file
     * is tied to both the user id and the storage the URL points at.
     */
    @JvmStatic
    fun getCoverImageFile(context: Context, id: String): File {
        return FileSystem.getCover(getCoverImageUrl(context, id))
    }

    @JvmStatic
    fun getCoverVideoCacheFile(context: Context, userId: String): File {
        // The cache name is the URL's String.hashCode, so the same URL always maps to the same
        // file; a negative hash gives a name such as -12345.mp4.
        val hashCode = getCoverVideoUrl(context, userId).hashCode()
        return File(FileSystem.videoCacheDir, "$hashCode.mp4")
    }

    @JvmStatic
    fun getCoverVideoFile(context: Context, id: String): File {
        return FileSystem.getVideo(getCoverVideoUrl(context, id))
    }

    @JvmStatic
    fun getHeadshotImageFile(context: Context, id: String): File {
        return FileSystem.getCover(getHeadshotImageUrl(context, id))
    }

    @JvmStatic
    fun getHeadshotVideoCacheFile(context: Context, userId: String): File {
        val hashCode = getHeadshotVideoUrl(context, userId).hashCode()
        return File(FileSystem.videoCacheDir, "$hashCode.mp4")
    }

    @JvmStatic
    fun getHeadshotVideoFile(context: Context, id: String): File {
        return FileSystem.getVideo(getHeadshotVideoUrl(context, id))
    }

    @JvmStatic
    fun getHeadshotLargeImageFile(context: Context, id: String): File {
        return FileSystem.getCover(getHeadshotLargeImageUrl(context, id))
    }

    /**
     * Reads and writes the private retryCount field.
     */
    var retryCountValue: Int
        get() = retryCount
        set(retryCount) {
            this.retryCount = retryCount
        }

    /**
     * Compares with a User built from the creator id resource, using User's equals; a null user
     * compares with it the same way.
     */
    @JvmStatic
    fun isCreatorUser(user: User?): Boolean {
        return creatorUser == user
    }

    @JvmStatic
    fun isOfficialUserAccount(user: User?): Boolean {
        // StorageClient.isProduction picks which official id applies; the creator account counts
        // as official in both cases.
        return if (StorageClient.getInstance(ApplicationLoader.context).isProduction()) {
            officialProductUser == user || isCreatorUser(user)
        } else {
            officialStageUser == user || isCreatorUser(user)
        }
    }

    /**
     * False for null and for an empty id, the case in which the headshot loaders fall back to
     * pic_no_photo.
     */
    @JvmStatic
    fun isValidUser(user: User?): Boolean {
        return user != null && !TextUtils.isEmpty(user.id)
    }

    /**
     * False for null; otherwise the id is compared with UserConfig's current id through
     * isCurrentUser.
     */
    @JvmStatic
    fun isSelf(user: User?): Boolean {
        return if (user != null) isCurrentUser(user.id) else false
    }

    /**
     * Completes with the server's result on success and with false on any error; a USER_NOT_FOUND
     * error also sends ev.UserNotFound.
     */
    private class PostAttentionOffCallback(
        private val context: Context, private val user: User
    ) : BooleanCallback() {
        public override fun onSuccess(result: Boolean) {
            complete(result)
        }

        public override fun onError(error: ResponseException) {
            super.onError(error)
            complete(false)
            val apiError = error.getEvent<ApiError?>()
            if (apiError != null && apiError.code == ApiError.USER_NOT_FOUND) {
                broadcastUserNotFound(context, user)
            }
        }
    }

    /**
     * Identical handling to PostAttentionOffCallback; it is used for the request that turns post
     * attention on.
     */
    private class PostAttentionOnCallback(
        private val context: Context, private val user: User
    ) : BooleanCallback() {
        public override fun onSuccess(result: Boolean) {
            complete(result)
        }

        public override fun onError(error: ResponseException) {
            super.onError(error)
            complete(false)
            val apiError = error.getEvent<ApiError?>()
            if (apiError != null && apiError.code == ApiError.USER_NOT_FOUND) {
                broadcastUserNotFound(context, user)
            }
        }
    }

    // Retries loading the profile headshot with a growing delay while the view is attached.
    class RetryingHeadshotCallback(
        private val callback: Action.Callback?,
        private val view: ImageView,
        private val context: Context,
        private val user: User
    ) : Action.Callback {
        /**
         * The same instance is passed back as the load callback on each retry, so this count
         * carries over between attempts.
         */
        private var retryAttempts = 0
        private val maxRetries = 2
        private var retryDelayMillis = 1000L

        /**
         * Allows two retries, delayed by retryDelayMillis times the attempt number: 1000 ms after
         * the first failure and 2000 ms after the second; a third failure reaches the caller's
         * onError.
         */
        override fun onError() {
            retryAttempts++
            if (retryAttempts <= maxRetries) {
                val runnable = RetryHeadshotRunnable(this)
                view.postDelayed(runnable, retryDelayMillis * retryAttempts)
            } else {
                callback?.onError()
            }
        }

        override fun onSuccess() {
            callback?.onSuccess()
        }

        /**
         * Reloads the profile headshot only while the view is still attached; a detached view ends
         * the retries with the caller's onError.
         */
        class RetryHeadshotRunnable(private val outer: RetryingHeadshotCallback) :
            Runnable {
            override fun run() {
                if (outer.view.isAttachedToWindow) {
                    loadProfileHeadshot(
                        outer.context, outer.user, outer.view, outer
                    )
                } else {
                    outer.callback?.onError()
                }
            }
        }
    }

    /** Drops the profile of that user kept in memory, so the next query reads the server. */
    @JvmStatic
    fun clearProfileCache(context: Context, userId: String) {
        com.talrato.app.base.DataCache.getInstance().removeWithPrefix("profile:$userId")
    }

    /** Drops the post list of that user kept in memory, so the next query reads the server. */
    @JvmStatic
    fun clearPostsCache(context: Context, userId: String) {
        com.talrato.app.base.DataCache.getInstance().removeWithPrefix("posts:$userId")
    }

    /** The home headshot's on-screen top (px), kept for the profile-opening animation. */
    private var headshotTop = 0

    @JvmStatic
    fun setHeadshotTop(top: Int) { headshotTop = top }

    @JvmStatic
    fun getHeadshotTop(): Int = headshotTop

    /** Asks the server whether the account's email is verified and keeps the answer in UserPrefs.isAccountVerified. */
    @JvmStatic
    fun checkAccountStatus(fragment: LayerFragment, userId: String) {
        // Only onCompleted is overridden here, so this callback writes the preference only when
        // the request succeeds, using the fragment's context at that moment.
        ProfileApi.getVerificationInfo(userId).then(object : ApiCallback<com.talrato.placey.model.user.VerificationInfo>() {
            override fun onCompleted(info: com.talrato.placey.model.user.VerificationInfo) {
                UserPrefs.getInstance(fragment.context).isAccountVerified = info.accountDetailCard.hasEmailVerified
            }
        })
    }
}
