/*
 * Groups the actions the post screens run on a single post: delete, like or unlike, report, open
 * the editor, save its video to the device album, and add or remove replies and sub-replies. Most
 * actions call a server API through a callback object and, on success, change the post's local
 * counters and send an "ev.FeedUpdated" local broadcast with the post wrapped by Parceler, so
 * other screens can refresh. Liking and removing a reply also broadcast "ev.PostNotFound" with the
 * post id when the server says the post is gone or off limits. Video scaling and watermarking run
 * in a GlobalScope IO coroutine behind a progress dialog the user cannot cancel, and report back
 * through a callback.
 */
package com.talrato.placey.ui.post.utils

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import androidx.core.os.bundleOf
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.FavoriteResult
import com.talrato.placey.model.Tags
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.ui.publish.EditPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AvatarDownloader
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.util.WatermarkUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.LikeUsersApi
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ReportApi
import com.talrato.sdk.callback.AckCallback
import com.talrato.sdk.callback.BooleanCallback
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.parceler.Parcels

object PostUtils {

    /**
     * Log tag used by the video methods.
     */
    private val TAG = PostUtils::class.java.simpleName

    /**
     * Shows a delete confirmation. On confirm, a post that still has a Publisher task is cancelled
     * locally; any other post is deleted on the server. Either path then reloads the account
     * profile after a 100 ms delay, and only when that load returns does it dismiss the loading
     * indicator and broadcast the "delete" action. The optional callback runs only when the user
     * picks "keep".
     */
    @JvmStatic
    fun showDeleteDialog(fragment: LayerFragment, post: Post, callback: (() -> Unit)?) {
        // Throws if the fragment is already detached when the dialog is built.
        val context = fragment.context!!
        val builder = ConfirmDialog.ConfirmDialogBuilder(context).apply {
            setTitle(R.string.delete_post)
            setPositiveText(R.string.delete)
            setPositiveListener(
                    object : ConfirmDialog.ConfirmDialogListener {
                        override fun onClick(dialog: ConfirmDialog?) {
                            Analytics.logEvent("Post_More_Deleted")
                            // The steps below post work to the fragment, so they are skipped once
                            // it is no longer added.
                            if (!fragment.isAdded) return

                            // Sent through the application context, so it does not depend on the
                            // fragment's context still being valid when the profile load returns.
                            val notifyEvent: () -> Unit = {
                                LocalBroadcast.send(ApplicationLoader.applicationContext(),
                                        Intent("ev.FeedUpdated")
                                                .putExtra("action", "delete")
                                                .putExtra("data", Parcels.wrap(post)))
                            }

                            // The broadcast is chained after the profile load, so listeners hear
                            // of the deletion only after the profile has been refreshed.
                            val queryProfile: () -> Unit = {
                                ServiceRegistry.getInstance(context).accountManager.loadUserProfile { _: UserProfile ->
                                    LoadingIndicator.dismiss()
                                    fragment.postAction(notifyEvent)
                                }
                            }

                            // A non-null task means the post is still held by the Publisher, so
                            // there is nothing to delete on the server.
                            val task = Publisher.getInstance(context).getTask(post.id)
                            if (task == null) {
                                LoadingIndicator.show(fragment.context)
                                PostApi.deletePost(post, UserPrefs.getInstance(context).getUserId()).then(
                                        object : BooleanCallback() {
                                            override fun onSuccess(accepted: Boolean) {
                                                // A false answer skips the profile reload and the
                                                // broadcast, and only closes the indicator with a
                                                // failure state.
                                                if (accepted) {
                                                    Analytics.logEvent("Post", "DeletePost")
                                                    if (fragment.isAdded) {
                                                        fragment.postDelayedAction(queryProfile, 100)
                                                    }
                                                } else if (fragment.isAdded) {
                                                    fragment.runWhenAdded { LoadingIndicator.dismiss(false) }
                                                }
                                            }
                                        }
                                )
                            } else {
                                Publisher.getInstance(context).cancel(task)
                                if (fragment.isAdded) {
                                    fragment.postDelayedAction(queryProfile, 100)
                                }
                            }
                            // The dialog closes right after the request starts, without waiting
                            // for its answer.
                            dialog?.dismiss()
                        }
                    }
            )
            setCancelable(true)
            setNegativeText(R.string.keep)
            setNegativeListener(
                    object : ConfirmDialog.ConfirmDialogListener {
                        override fun onClick(dialog: ConfirmDialog?) {
                            Analytics.logEvent("Post_More_DeleteNo")
                            callback?.invoke()
                            dialog?.dismiss()
                        }
                    }
            )
        }
        builder.show()
    }

    /**
     * The post is passed to EditPage under the "data" argument, wrapped by Parceler.
     */
    @JvmStatic
    fun openEditPage(fragment: LayerFragment, post: Post) {
        fragment.startFragment(EditPage(), bundleOf("data" to Parcels.wrap(post)))
    }

    /**
     * isDoubleLikeGesture picks the call: true adds a favorite (sending cmpId and pool), false
     * removes it. The callback gets the post on success and null on error. With notifyChange set,
     * the broadcast action comes from post.isFavorite as it stands when the response arrives, not
     * from result.isFavorite; for example, a post already marked favorite yields "like".
     * needNotify is forwarded as an extra and may be null.
     */
    @JvmStatic
    fun toggleFavorite(context: Context, post: Post, isDoubleLikeGesture: Boolean, needNotify: Boolean?, callback: ((post: Post?) -> Unit)?, notifyChange: Boolean) {
        val updateFavoriteCallback = object : ApiCallback<FavoriteResult>() {
            override fun onCompleted(result: FavoriteResult) {
                // Like analytics fire only when the server reports the post as favorited.
                if (result.isFavorite) {
                    Analytics.logEvent("Engag", "Like")
                    Analytics.logEvent("like", bundleOf("location_type" to post.geo.place.lorvilioType.name))
                }

                callback?.invoke(post)

                if (notifyChange) {
                    LocalBroadcast.send(
                            context,
                            Intent("ev.FeedUpdated").putExtra("action", if (!post.isFavorite) "unlike" else "like").putExtra("data", Parcels.wrap(post)).putExtra("needNotify", needNotify)
                    )
                }
            }

            override fun onError(error: ResponseException) {
                Logger.error(error)
                // A missing or forbidden post is announced so screens can drop it; other errors
                // are only logged before the callback gets null.
                if (isPostNotFound(error)) {
                    LocalBroadcast.send(
                            context,
                            Intent("ev.PostNotFound").putExtra("data", post.id)
                    )
                }
                callback?.invoke(null)
            }
        }

        if (isDoubleLikeGesture) {
            LikeUsersApi.addFavorite(post.id, post.cmpId, post.pool).then(updateFavoriteCallback)
        } else {
            LikeUsersApi.removeFavorite(post.id).then(updateFavoriteCallback)
        }
    }

    /**
     * An empty choice from the report dialog opens the free-text dialog. Any other text is sent as
     * the report type with an empty comment.
     */
    @JvmStatic
    fun showReportDialog(fragment: LayerFragment, post: Post, callback: () -> Unit) {
        val reportDialog = LoginDialogs.createReportDialog(fragment.context, Consumer { text ->
            if (TextUtils.isEmpty(text)) showCustomReportDialog(fragment, post, callback)
            else {
                sendReportRequest(fragment.context, post.id, text, "", callback)
            }
        })
        fragment.showDialog(reportDialog)
    }

    /**
     * A free-text report is always sent with type "0". Cancelling the dialog still runs onEnded,
     * so the caller hears the end whether the user reports or backs out.
     */
    @JvmStatic
    private fun showCustomReportDialog(fragment: LayerFragment, post: Post, onEnded: (() -> Unit)?) {
        val reportCustomDialog = LoginDialogs.createReportCommentDialog(fragment.context, Consumer { text ->
            sendReportRequest(fragment.context, post.id, "0", text, onEnded)
        })
        reportCustomDialog.setOnCancelListener { onEnded?.invoke() }
        fragment.showDialog(reportCustomDialog)
    }

    /**
     * Returns true only when the error's event is an ApiError with code POST_NOT_FOUND or
     * NO_ACTION_PERMISSION. A null error, an event of any other type, or any other code gives
     * false.
     */
    @JvmStatic
    fun isPostNotFound(error: ResponseException?): Boolean {
        if (error == null) return false

        val apiError = error.getEvent<Any?>() as? ApiError
        return apiError != null && (apiError.code == ApiError.POST_NOT_FOUND || apiError.code == ApiError.NO_ACTION_PERMISSION)
    }

    /**
     * onEnded runs on every server answer, before the indicator closes. The success toast appears
     * only when the server accepts the report.
     */
    @JvmStatic
    private fun sendReportRequest(context: Context?, post: String, type: String, comment: String, onEnded: (() -> Unit)?) {
        LoadingIndicator.show(context)
        ReportApi.report(post, type, comment).then(
                object : BooleanCallback() {
                    override fun onSuccess(success: Boolean) {
                        onEnded?.invoke()
                        LoadingIndicator.dismiss(success)
                        if (success) {
                            ToastUtils.show(context, R.string.report_successfully)
                        }
                    }
                }
        )
    }

    /**
     * Reads the source video's width and height on an IO coroutine, downloads the user's avatar,
     * and merges it into target as a watermark. The callback receives target only when the merge
     * succeeds. If either dimension is missing, the dialog closes and the callback is never
     * called.
     */
    fun prepareWatermark(context: Context, source: File, target: File, user: User, postId: String, callback: (File) -> Unit) {
        Logger.info(TAG, "prepareWatermark { source: $source, user: $user, post: $postId }")

        val progress = ProgressDialog(context, R.style.Widget_Dialog)
        progress.setCancelable(false)
        progress.setIndeterminate(true)
        progress.setMessage(context.getString(R.string.prepare_video))
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // The dialog stays up until the merge finishes or the metadata read fails.
        progress.show()

        GlobalScope.launch(Dispatchers.IO) {
            // Read the video dimensions
            val rotateRetriever = MediaMetadataRetriever()
            rotateRetriever.setDataSource(source.path)

            val height = rotateRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val width = rotateRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            if (width == null || height == null) {
                rotateRetriever.release()
                progress.dismiss()
            } else {
                val videoHeight = Integer.parseInt(height)
                val videoWidth = Integer.parseInt(width)
                // The retriever is released on both branches once the dimensions have been read.
                rotateRetriever.release()

                val renderWatermark = { avatarPath: String ->
                    // Render the user's avatar as a watermark into the video
                    WatermarkUtils.mergeWatermark(context, source.path, target.path, videoWidth, videoHeight, user.uid, null) { success ->
                        progress.dismiss()
                        Logger.debug(TAG, "  > prepareWatermark: $success")
                        if (success) {
                            callback.invoke(target)
                        }
                    }
                }
                // A null avatar is passed on as an empty path, so the merge still runs with the
                // user's uid.
                AvatarDownloader.download(
                        context, user.id, postId,
                        Consumer { avatar -> renderWatermark(avatar?.path ?: "") }
                )
            }
        }
    }

    /**
     * Re-encodes source into target at the size given by the video_width and video_height integer
     * resources, muting the audio when isMute is true. The callback gets true on success, and
     * false on failure or cancellation. A successful file is refreshed as "video/mp4" so the media
     * store sees it.
     */
    fun scaleVideo(context: Context, source: File, target: File, isMute: Boolean, callback: ((Boolean) -> Unit)?) {
        val progress = ProgressDialog(context, R.style.Widget_Dialog)
        progress.setCancelable(false)
        progress.setIndeterminate(false)
        progress.setMessage(context.getString(R.string.prepare_video))
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progress.show()

        GlobalScope.launch(Dispatchers.IO) {
            Logger.info(TAG, " - Start scaling video: $source > $target")
            val wrapper = FFmpegWrapper.instance
            wrapper.scaleVideoNoRestrictionOnDirection(
                    source.path, target.path,
                    context.resources.getInteger(R.integer.video_width), context.resources.getInteger(R.integer.video_height), 2500000, isMute,
                    object : FFmpegWrapper.FFmpegCallback<Any>() {
                        override fun onProgress(percentDone: Int) {
                            Logger.debug(TAG, " - scaling video: $percentDone")
                            // Updates are launched on Main as children of the IO coroutine,
                            // because the dialog is a view.
                            this@launch.launch(Dispatchers.Main) {
                                progress.setProgress(percentDone)
                            }
                        }

                        override fun onFinish(success: Boolean, o: Any?) {
                            Logger.debug(TAG, " - Scaled video: $target, result: $success")
                            progress.dismiss()
                            if (success) {
                                FileSystem.FileRefresher.refresh(context, target.path, "video/mp4")
                            }
                            callback?.invoke(success)
                        }

                        override fun onCancelled() {
                            progress.dismiss()
                            callback?.invoke(false)
                        }
                    }
            )
        }
    }

    /**
     * Asks for storage permission, then copies the post's video to the album by one of three
     * routes. For a post still held by the Publisher, the scaled file is copied if it exists;
     * otherwise the original is scaled and the caller's callback receives the scaling result. For
     * any other post, a video already in local storage is copied, or else it is downloaded first
     * and copied on success. The two arguments of the request callback are ignored.
     */
    @JvmStatic
    fun saveToAlbum(fragment: LayerFragment, post: Post, callback: (Boolean) -> Unit) {
        val activity = fragment.requireActivity()
        val request = PermissionRequest2.Builder(activity)
        request.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_rationale)

        request.request { _, _ ->
            val id = post.id
            val context = fragment.context

            // The local path comes from the video URL, so an earlier download of the same URL is
            // reused.
            val destination = FileSystem.getVideo(post.displayResources.video_url)
            val task = Publisher.getInstance(context!!).getTask(id)

            if (task != null) {
                val scaledPath = task.scaledVideo
                if (FileSystem.exists(scaledPath)) {
                    // Copy to gallery
                    FileSystem.copyVideoToAlbum(context, scaledPath, callback)
                } else {
                    scaleVideo(context, task.originalVideo, scaledPath, task.post._isMute, callback)
                }
            } else {
                // File already exists
                if (destination.exists()) {
                    FileSystem.copyVideoToAlbum(context, destination, callback)
                } else {
                    // The indicator stays up while the download runs and closes with its result.
                    LoadingIndicator.show(context, R.string.preparing, 60, null)

                    VideoDownloader.instance.downloadVideo(
                            context, id, post.displayResources.video_url, destination,
                            object : VideoDownloader.VideoDownloadListener {
                                override fun onResult(fileId: String?, result: Boolean) {
                                    // The downloader can report other files, so only results for
                                    // this post's id are handled. A failed download closes the
                                    // indicator without calling the callback.
                                    if (id == fileId) {
                                        LoadingIndicator.dismiss(result)

                                        if (result) {
                                            // Copy to gallery
                                            FileSystem.copyVideoToAlbum(context, destination, callback)
                                        }
                                    }
                                }
                            }
                    )
                }
            }
        }
    }

    /**
     * Builds a reply from the current user and the text, extracts its hashtags and user tags, and
     * returns the chained callback so the caller can attach its own handling. On success it bumps
     * the post's reply count, broadcasts "add_reply", and passes the server's reply on through
     * complete. Errors fall through to ApiCallback's default handling.
     */
    @JvmStatic
    fun addReply(context: Context, post: Post, comment: String): ApiCallback<Reply> {
        val reply = Reply(UserConfig.getUser(), comment)
        val hashTags = Tags.getHashTags(comment)
        val userTags = Tags.getUserTags(comment)
        return PostApi.addReply(post.id, post.cmpId, reply, hashTags, userTags).then(
                object : ApiCallback<Reply>() {
                    override fun onCompleted(result: Reply) {
                        Analytics.logEvent("Engag", "Comment")
                        Analytics.logEvent("comment", bundleOf("location_type" to post.geo.place.lorvilioType.name))
                        post.count.replies += 1
                        LocalBroadcast.send(
                                context,
                                Intent("ev.FeedUpdated").putExtra("action", "add_reply").putExtra("data", Parcels.wrap(post))
                        )
                        complete(result)
                    }
                }
        )
    }

    /**
     * Tags are taken from the reply's own text, so the server can remove the same tags it
     * recorded. into turns the server's Boolean answer into the removed Reply for the caller.
     */
    @JvmStatic
    fun removeReply(context: Context, post: Post, reply: Reply): ApiCallback<Reply> {
        val hashTags = Tags.getHashTags(reply.comment)
        val userTags = Tags.getUserTags(reply.comment)
        return PostApi.removeReply(post, reply, hashTags, userTags).into(
                object : ApiCallback<Boolean>() {
                    override fun onCompleted(acknowledged: Boolean) {
                        // The count drops on any completed answer, whatever acknowledged holds.
                        post.count.replies -= 1
                        LocalBroadcast.send(context, Intent("ev.FeedUpdated").putExtra("action", "remove_reply").putExtra("data", Parcels.wrap(post)))
                        complete(reply)
                    }

                    override fun onError(error: ResponseException) {
                        Logger.error(error)
                        if (isPostNotFound(error)) {
                            LocalBroadcast.send(
                                    context,
                                    Intent("ev.PostNotFound").putExtra("data", post.id)
                            )
                        }
                        // After the not-found broadcast, the error is still passed on so the
                        // caller sees it.
                        super.onError(error)
                    }
                }
        )
    }

    /**
     * Sub-replies carry only user tags, and are placed in the thread given by threadId. They count
     * toward the same replies counter as top-level replies.
     */
    @JvmStatic
    fun addSubReply(context: Context, post: Post, comment: String, threadId: Long): ApiCallback<SubReply> {
        val reply = SubReply(UserConfig.getUser(), comment)
        val userTags = Tags.getUserTags(comment)
        return PostApi.addSubReply(post.id, post.cmpId, threadId, reply, userTags).then(
                object : ApiCallback<SubReply>() {
                    override fun onCompleted(result: SubReply) {
                        post.count.replies += 1
                        LocalBroadcast.send(
                                context,
                                Intent("ev.FeedUpdated").putExtra("action", "add_reply").putExtra("data", Parcels.wrap(post))
                        )
                        complete(result)
                    }
                }
        )
    }

    /**
     * The sub-reply is identified by the createdAt values of its parent reply and of itself. On
     * success only the local count drops; no broadcast is sent. Errors are logged and then passed
     * on to the caller.
     */
    @JvmStatic
    fun removeSubReply(context: Context, post: Post, reply: Reply, subReply: SubReply): ApiCallback<SubReply> {
        return PostApi.removeSubReply(post.id, reply.createdAt, subReply.createdAt).into(
                object : ApiCallback<Boolean>() {
                    override fun onCompleted(acknowledged: Boolean) {
                        post.count.replies -= 1
                        complete(subReply)
                    }

                    override fun onError(error: ResponseException) {
                        Logger.error(error)
                        super.onError(error)
                    }
                }
        )
    }

}
