/*
 * Runs the video publish screen: it launches the capture, trim or share activity, takes the
 * returned video, and prepares a publish task, cover images and a place before the post goes out.
 * Each activity result goes through handleActivityResult into MetadataLoader. MetadataLoader
 * copies the video into a new PublishTask in doInBackground and starts a timer that keeps calling
 * startPreUpload; its callback then works out the rotation, extracts covers with FFmpeg and
 * resolves the place. Publishing has two stages: publish2 reserves a post id and queues a
 * pre-publish on the worker queue, then the post action polls every 100 ms until that pre-upload
 * is running and queues the final publish. Both timers live in the companion object, so every
 * instance shares them, and resetTask tears down and rebuilds the task when mute, location or
 * privacy changes or the caption editor is closed.
 */
package com.talrato.placey.ui.publish

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.talrato.app.log.Logger
import com.talrato.app.util.BackgroundTask
import com.talrato.app.function.Consumer
import com.talrato.app.util.StringUtils
import com.talrato.placey.util.GalleryUtils
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.ImageRequestCreator
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.app.util.RequestCode
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.model.Tags
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.capture.MediaMetadata
import com.talrato.placey.ui.gallery.MediaRotationReader
import com.talrato.placey.ui.gallery.model.GalleryItem.GalleryVideo
import com.talrato.placey.ui.publish.service.PublishService
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.util.VideoUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.videocoverbar.VideoCoverBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ProfileApi
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.checkbox.MaterialCheckBox
import com.ksyun.media.player.KSYTextureView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.parceler.Parcels
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class PublishPage : BasePublishPage() {
    /**
     * Cover-bar position saved on the last Done; it is put back into the bar when the cover picker
     * is left with back, so an abandoned pick reverts.
     */
    private var indicatorPosition: Int = 0
    /**
     * Set when the page opened for a shared video; back then finishes the page instead of
     * relaunching capture.
     */
    private var fromShare = false

    /**
     * Task and post recorded once a pre-publish got its id; the 100 ms poll in publishPost2
     * compares them with the current ones before submitting.
     */
    private var prePublishTask: PublishTask? = null
    private var prePublishPost: Post? = null

    /**
     * Last activity result intent; resetTask reloads metadata from it and createCovers reads its
     * data extra, so it has to stay set while a video is loaded.
     */
    private var launchIntent: Intent? = null
    /**
     * Created by MetadataLoader for each loaded video; the code that runs after a non-null
     * metadata relies on it being set.
     */
    private var publishTask: PublishTask? = null

    /**
     * These stay null until FFmpeg or the cover bar has written them; prePublish2 does nothing
     * unless all three are set.
     */
    private var thumbnailFile: File? = null
    private var coverFile: File? = null
    private var smallCoverFile: File? = null

    /**
     * Metadata of the returned video and of its untrimmed source; rotation probes prefer the
     * original path, frame extraction uses the new one.
     */
    private var newMetadata: MediaMetadata? = null
    private var originalMetadata: MediaMetadata? = null

    /**
     * Hashtag from the launch arguments or the activity result; it prefixes the caption and makes
     * recordHashtagClick store 1 instead of 0.
     */
    private var hashtag: String? = null
    /**
     * Trim range from the last result, handed back to the trim activity so it reopens on the same
     * frames.
     */
    private var startFrame: Int = 0
    private var endFrame: Int = 0
    /**
     * Its size is stored on the task, and when it is not empty its users are wrapped into the
     * publish broadcasts.
     */
    private val popInSquad = ArrayList<User>()

    /**
     * Extracts a full-size cover and a small cover from the video with two FFmpeg calls; when the
     * first succeeds it also writes the thumbnail and shows it. It returns at once if all three
     * files are set, so callers that want new covers clear them first with deleteCoverFiles, as
     * handleActivityResult and onDoneClick do; resetTask does not, so it only redoes missing ones.
     */
    private fun createCovers(task: PublishTask) {
        if (coverFile != null && smallCoverFile != null && thumbnailFile != null) {
            return
        }
        if (context == null) return

        // Fallback source when no new metadata was parsed; it comes from the same data extra that
        // handleActivityResult reads.
        val metadata = Parcels.unwrap<MediaMetadata>(launchIntent?.getParcelableExtra<Parcelable>("data"))

        // Rotation handed to the frame extractor, in quarter turns
        var rotated: Int = 0
        // The display rotation becomes quarter turns only when a player rotation exists; e.g. 90
        // gives (4 - 1) % 4 = 3, 270 gives 1 and 0 gives 0.
        if (newMetadata?.playerRotation != null)
            rotated = (4 - computeDisplayRotation(task) / 90) % 4

        // The orientation of the untrimmed source picks the branch below, and the orientation of
        // the cropped file refines it.
        val originalInputPath = originalMetadata?.path ?: newMetadata?.path ?: metadata.path
        val ffmpegExtractVideoType = MediaRotationReader.getOrientationType(originalInputPath)
        val croppedInputPath = newMetadata?.path ?: metadata.path
        val mediaRotationType = MediaRotationReader.getOrientationType(croppedInputPath)
        val coverFileLocal = getCoverFile()
        val smallCoverFile = getSmallCoverFile()

        val videoWidth: Int
        val videoHeight: Int
        val smallCoverWidth: Int
        val smallCoverHeight: Int
        // The dimensions are the configured width and height pair, either as is or swapped; type 1
        // sources swap unless a player rotation exists and the cropped file is also type 1.
        if (ffmpegExtractVideoType == 1) {
            if (newMetadata?.playerRotation == null) {
                videoWidth = resources.getInteger(R.integer.video_height)
                videoHeight = resources.getInteger(R.integer.video_width)
                smallCoverWidth = resources.getInteger(R.integer.small_cover_height)
                smallCoverHeight = resources.getInteger(R.integer.small_cover_width)
            } else if (mediaRotationType == 1) {
                videoWidth = resources.getInteger(R.integer.video_width)
                videoHeight = resources.getInteger(R.integer.video_height)
                smallCoverWidth = resources.getInteger(R.integer.small_cover_width)
                smallCoverHeight = resources.getInteger(R.integer.small_cover_height)
            } else {
                videoWidth = resources.getInteger(R.integer.video_height)
                videoHeight = resources.getInteger(R.integer.video_width)
                smallCoverWidth = resources.getInteger(R.integer.small_cover_height)
                smallCoverHeight = resources.getInteger(R.integer.small_cover_width)
            }
        } else if (mediaRotationType == 2 || mediaRotationType == 0) {
            videoWidth = resources.getInteger(R.integer.video_width)
            videoHeight = resources.getInteger(R.integer.video_height)
            smallCoverWidth = resources.getInteger(R.integer.small_cover_width)
            smallCoverHeight = resources.getInteger(R.integer.small_cover_height)
        } else {
            videoWidth = resources.getInteger(R.integer.video_height)
            videoHeight = resources.getInteger(R.integer.video_width)
            smallCoverWidth = resources.getInteger(R.integer.small_cover_height)
            smallCoverHeight = resources.getInteger(R.integer.small_cover_width)
        }

        // Both extractions start back to back and each callback stores only its own file, so the
        // covers can finish in either order; a failed run leaves its field null, which blocks
        // prePublish2.
        FFmpegWrapper.instance.extractFrame(
                newMetadata?.path ?: metadata.path, coverFileLocal.path,
                Size(videoWidth, videoHeight), rotated,
                object : FFmpegWrapper.FFmpegCallback<String>() {
                    override fun onFinish(success: Boolean, message: String?) {
                        if (success) {
                            // The thumbnail is made from the full cover, so it exists only after
                            // this extraction succeeds.
                            this@PublishPage.coverFile = coverFileLocal
                            this@PublishPage.thumbnailFile = getThumbnailFile()
                            Publisher.makeThumbnail(context, this@PublishPage.coverFile!!,
                                    this@PublishPage.thumbnailFile!!)
                            setThumbnail(this@PublishPage.thumbnailFile!!.path)
                        }
                    }

                    override fun onCancelled() {}
                }
        )

        FFmpegWrapper.instance.extractFrame(
                newMetadata?.path ?: metadata.path, smallCoverFile.path,
                Size(smallCoverWidth, smallCoverHeight), rotated,
                object : FFmpegWrapper.FFmpegCallback<String>() {
                    override fun onFinish(success: Boolean, message: String?) {
                        if (success)
                            this@PublishPage.smallCoverFile = smallCoverFile
                    }

                    override fun onCancelled() {}
                }
        )
    }

    /**
     * Runs publish3 with the application context instead of the fragment's; both callers pass
     * isNew as true.
     */
    private fun createPublishRunnable(task: PublishTask, post: Post, isNew: Boolean, isPrePublish: Boolean): Runnable {
        return Runnable { publish3(ApplicationLoader.context, task, post, isNew, isPrePublish) }
    }

    /**
     * MetadataLoader creates the task and copies the video, then hands the metadata, or null on
     * any failure, to callback.
     */
    private fun loadMetadata(intent: Intent?, callback: (MediaMetadata?) -> Unit) {
        MetadataLoader(this, callback).execute(intent)
    }

    /**
     * Deletes each cover file and nulls its field; the null fields are what let createCovers
     * regenerate instead of returning early.
     */
    private fun deleteCoverFiles() {
        if (coverFile != null) {
            FileSystem.delete(coverFile!!)
            coverFile = null
        }
        if (smallCoverFile != null) {
            FileSystem.delete(smallCoverFile!!)
            smallCoverFile = null
        }
        if (thumbnailFile != null) {
            FileSystem.delete(thumbnailFile!!)
            thumbnailFile = null
        }
    }

    /**
     * Asks the server for a post id, then stamps the post with it and prepares the files keyed by
     * that id before queueing the pre-publish run.
     */
    private fun executePrePublish2(info: ShowroomInfo?, task: PublishTask, post: Post) {
        Logger.info("PublishLog", "[PublishPage].executePrePublish()")
        PostApi.getId().then(object : ApiCallback<String>() {
            override fun onCompleted(result: String) {
                ApiErrorReporter.report("Posts.getId onCompleted id:" + result)
                post.id = result
                // The rotation is worked out again here, so it follows any rotate value that the
                // latest result set on the task.
                post.rotation = computeDisplayRotation(task).toString()
                context?.let { post.displayResources.video_url = VideoDownloader.getVideoUrl(it, result) }

                recordHashtagClick()

                // Copies the task's covers, which prePublish2 filled, to files named after the new
                // id.
                com.google.common.io.Files.copy(task.cover, FileSystem.getVideoCoverById(result))
                com.google.common.io.Files.copy(task.smallCover, FileSystem.getVideoSmallCoverById(result))

                com.google.common.io.Files.copy(task.thumbnail, FileSystem.getVideoThumbnailById(result))

                Logger.info(logTag, "publish showroomInfo " + info.toString())
                if (info != null)
                    post.showroomId = info.srmId

                // These are set before the status so that, once the poll in publishPost2 sees
                // UPLOADING, it compares against this task and post.
                prePublishTask = task
                prePublishPost = post
                preUploadStatus = PreUploadStatus.UPLOADING

                ApplicationLoader.getWorkerQueue().postRunnable(createPublishRunnable(task, post, true, true))
            }

            // Only an ApiError with code 500 puts the loading indicator into its error state;
            // other failures leave the indicator as it is.
            override fun onError(ex: ResponseException) {
                Logger.logException(ex)
                val apiError = ex.getEvent<Any>() as ApiError?
                LoadingIndicator.setErrorState(apiError != null && apiError.code == 500)
            }
        })
    }

    /**
     * Final stage: marks the task uploadable, saves it, stores the hashtag and place history, then
     * queues the final, non-pre-publish run of publish3.
     */
    private fun executePublish2(task: PublishTask, post: Post) {
        Logger.info("PublishLog", "[PublishPage].executePublish()")
        Analytics.startTimer("Publish")
        // MetadataLoader creates tasks with canUpload false; this line is the only one here that
        // sets it to true.
        task.canUpload = true

        if (context != null) Publisher.getInstance(requireContext()).saveTask(task)

        saveHashtagHistory()
        saveGeoHistory()

        ApplicationLoader.getWorkerQueue().postRunnable(createPublishRunnable(task, post, true, false))
    }

    /**
     * Each call makes a new, randomly named cache file, so old covers must be deleted separately;
     * requireContext throws if the fragment is detached.
     */
    private fun getCoverFile(): File {
        return FileSystem.getCacheFile(requireContext(), "cover" + StringUtils.random() + ".png")
    }

    /**
     * Orientation type of the untrimmed source, falling back to the new video and then to 2 when
     * neither metadata has a path.
     */
    private fun getMediaType(): Int {
        val originalInputPath = originalMetadata?.path ?: newMetadata?.path

        return if (originalInputPath != null) {
            MediaRotationReader.getOrientationType(originalInputPath)
        } else {
            2
        }
    }

    /**
     * Combines orientation type, container rotation and player rotation into a display rotation in
     * degrees. The player rotation is the new metadata's value if there is one, else the task's
     * rotate plus 180, so a rotate of 270 set by handleActivityResult gives back 90. Combinations
     * not listed, and type 0 or 2 at rotation 0 with no player rotation, return 0.
     */
    private fun computeDisplayRotation(task: PublishTask): Int {
        val mediaType = getMediaType()
        val mediaRotation = getMediaRotation()
        val playerRotation: Int?
        if (newMetadata?.playerRotation != null)
            playerRotation = newMetadata?.playerRotation
        else playerRotation = if (task.rotate != null) (task.rotate!! + 180) % 360 else null

        when (mediaType) {
            2 ->
                when (mediaRotation) {
                    // For type 2 at rotation 90 with no player rotation: (270 + 90) % 360 = 0.
                    90  -> return ((playerRotation ?: 270 ) +  90) % 360
                    270 -> return ((playerRotation ?: 270 ) + 270) % 360
                    0   -> if (playerRotation != null) return playerRotation
                }
            1 ->
                when (mediaRotation) {
                    // Type 1 at rotation 0 uses the player rotation directly and defaults to 270
                    // when none is known.
                    0   -> return playerRotation ?: 270
                    180 -> return((playerRotation ?: 270) + 180) % 360
                }
            0 ->
                when (mediaRotation) {
                    0   -> if (playerRotation != null)
                        return playerRotation
                    90  -> return((playerRotation ?: 270) +  90) % 360
                    180 -> return((playerRotation ?: 270) + 180) % 360
                    270 -> return((playerRotation ?: 270) + 270) % 360
                }
        }
        return 0
    }

    /**
     * Rotation degrees of the untrimmed source, or 0 when no metadata path is known.
     */
    private fun getMediaRotation(): Int {
        val originalInputPath = originalMetadata?.path ?: newMetadata?.path

        return if (originalInputPath != null) {
            MediaRotationReader.getRotationDegrees(originalInputPath)
        } else {
            0
        }

    }

    private fun getSmallCoverFile(): File {
        return FileSystem.getCacheFile(requireContext(), "small_cover" + StringUtils.random() + ".png")
    }

    /**
     * Same naming scheme as the covers, but the thumbnail is a JPEG while both covers are PNG.
     */
    private fun getThumbnailFile(): File {
        return FileSystem.getCacheFile(requireContext(), "thumbnail" + StringUtils.random() + ".jpg")
    }

    /**
     * Single handler for results of the capture, trim and share launches, whether they come
     * through onActivityResult or are rebuilt by deliverResult. On success it resets state, reads
     * metadata, location and hashtag from data, reloads the task through loadMetadata and finishes
     * setup in its callback. A cancelled trim resumes the old upload, while any other cancel drops
     * the task and closes the page; other request codes are ignored.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, fromBundle: Boolean) {
        if (requestCode == publishRequestCode || requestCode == CaptureActivity.REQUEST_CODE_TRIM || requestCode == CaptureActivity.REQUEST_CODE_SHARE) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == publishRequestCode) {
                    // A fresh capture clears the previous place and pending rotation and hides the
                    // player, so nothing carries over from an earlier video.
                    requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).setAlpha(0f)
                    isWaitingHashtags = false

                    pendingId = null
                    isPlaceFound = false
                    setLocation(null)
                    post.geo = GeoInfo()
                }

                // Stored even when null; resetTask later reloads from it.
                launchIntent = data
                if (data != null) {
                    newMetadata = Parcels.unwrap<MediaMetadata>(data.getParcelableExtra<Parcelable>("data"))
                    originalMetadata = Parcels.unwrap<MediaMetadata>(data.getParcelableExtra<Parcelable>("originalData"))
                    startFrame = data.getIntExtra("startFrame", 0)
                    endFrame = data.getIntExtra("endFrame", 0)

                    // A location passed in the arguments wins over one in the result, and only the
                    // result's location is swapped for a nearby resolved place.
                    if (arguments != null && requireArguments().containsKey("location")) {
                        val locationGeoInfo = Parcels.unwrap<GeoInfo>(requireArguments().getParcelable<Parcelable>("location"))
                        if (locationGeoInfo != null) {
                            post.geo = locationGeoInfo
                            setLocation(post.geo)
                        }
                    } else {
                        val resultGeoInfo = Parcels.unwrap<GeoInfo>(data.getParcelableExtra<Parcelable>("location"))
                        if (resultGeoInfo != null) {
                            post.geo = resultGeoInfo
                            val backendResolveResult = findGeoInfoNear(post.geo.position)
                            if (backendResolveResult != null) post.geo = backendResolveResult
                            setLocation(post.geo)
                        }
                    }

                    val hashtag = data.getStringExtra("hashtag")
                    // Only a non-empty hashtag replaces the current one and rewrites the caption
                    // as # followed by it.
                    if (!TextUtils.isEmpty(hashtag)) {
                        this.hashtag = hashtag
                        setCaption("#" + this.hashtag)
                    }
                }

                // After a trim the old task, running FFmpeg jobs and queued worker runnables are
                // dropped and the post id is cleared, so the untrimmed upload cannot finish under
                // the new video.
                if (requestCode == CaptureActivity.REQUEST_CODE_TRIM) {
                    val task = publishTask
                    if (task != null) Publisher.getInstance(requireContext()).cancel(task)
                    FFmpegWrapper.instance.cancel(true, ClearCallback)
                    ApplicationLoader.getWorkerQueue().cleanupQueue()
                    post.id = ""
                    resetPreUploadStatus()
                } else {
                    // Other results reset the mute and private boxes to unchecked without firing
                    // their real listeners.
                    setupCheckBoxes()
                }

                LoadingIndicator.show(context)

                // Old covers are removed so that createCovers in the callback extracts new ones
                // from this video.
                deleteCoverFiles()
                setThumbnail(null)

                loadMetadata(data) { metadata: MediaMetadata? ->
                    if (metadata == null) {
                        LoadingIndicator.hide()
                        removeStudioMask()
                        return@loadMetadata
                    }
                    // A non-null metadata means MetadataLoader already set publishTask.
                    val task = publishTask!!
                    Logger.debug("[ExportTrimmedVideo] mTask!!.originalVideo.path -> " + task.originalVideo.path)
                    Logger.debug("[ExportTrimmedVideo] mNewMetadata.path -> " + newMetadata?.path)
                    Logger.debug("[ExportTrimmedVideo] mOriginalMetadata.path -> " + originalMetadata?.path)

                    // When the result carries no player rotation, it is read from the source, and
                    // the task's rotate is set so computeDisplayRotation can recover it: type 0 at
                    // 0 or 180 keeps it, type 2 at 0 leaves rotate untouched, and every other case
                    // adds 180, e.g. 90 becomes 270.
                    var playerRotation: Int? = null
                    if (newMetadata?.playerRotation != null) {
                        playerRotation = newMetadata?.playerRotation
                    } else {
                        val originalInputPath =
                                originalMetadata?.path ?: newMetadata?.path ?: metadata.path
                        val rotation =
                                MediaRotationReader.getPlayerRotation(originalInputPath) ?: 0
                        val mediaRotation =
                                MediaRotationReader.getRotationDegrees(originalInputPath)
                        val mediaType =
                                MediaRotationReader.getOrientationType(originalInputPath)
                        if (mediaType == 0 && (mediaRotation == 0 || mediaRotation == 180)) {
                            publishTask!!.rotate = rotation
                        } else if (!(mediaType == 2 && mediaRotation == 0)) {
                            publishTask!!.rotate = (rotation + 180) % 360
                        }
                        playerRotation = rotation
                    }

                    // Kept as pendingId and passed to the trim activity as video_rotation.
                    pendingId = playerRotation
                    createCovers(publishTask!!)
                    prepareVideo(publishTask!!.originalVideo.path)
                    // the cover picker takes its frames from the video the covers are made from
                    val videoPath = newMetadata?.path ?: metadata.path
                    requireView().findViewById<VideoCoverBar>(R.id.videoCoverBar).run {
                        setSelectedCoverCallback { bitmap -> post { requireView().findViewById<ImageView>(R.id.coverSelectedImageView).setImageBitmap(bitmap) } }
                        setThumbnailCreateCallback { _, _ -> }
                        setFirstThumbnailCreateCallback { _, _ -> }
                        // The cover bar's frame count comes from the video's frame rate and
                        // duration through VideoUtils.positionToFrame.
                        setDataSource(videoPath, VideoUtils.positionToFrame(VideoUtils.getFrameRate(videoPath), VideoUtils.getDuration(videoPath).toLong()))
                    }

                    Logger.verbose(logTag, "RC_VIDEO_CAPTURE (metadata) > $metadata")
                    Logger.verbose(logTag, "RC_VIDEO_CAPTURE (geo) > " + post.geo)
                    // Only a fresh capture without a location argument resolves its place here: a
                    // stored place with non-zero coordinates and a name is used, otherwise the
                    // media's own location is queried.
                    if (requestCode == publishRequestCode && !(arguments != null && requireArguments().containsKey("location"))) {
                        val geoPosition = post.geo.place.position
                        val geoName = post.geo.place.name

                        if (geoPosition.latitude != 0.0 && geoPosition.longitude != 0.0 && geoName.length > 0) {
                            isPlaceFound = true
                            val backendResolveResult = findGeoInfoNear(post.geo.position)
                            if (backendResolveResult != null) post.geo = backendResolveResult
                            setLocation(post.geo)
                        } else {
                            post.geo.place.position = metadata.location
                            queryLocation(metadata.location)
                        }
                    }
                    // Any FFmpeg job still running is cancelled once setup is done, with a
                    // do-nothing callback.
                    FFmpegWrapper.instance.cancel(true, TrimDoneCallback)
                    LoadingIndicator.hide()
                    removeStudioMask()
                    Analytics.endTimer("Trim_process")
                }
                // Users whose login terms are not accepted get the Guest event; the combined event
                // below is logged for every user.
                if (!ServiceRegistry.getInstance(context).userConfig.loginInfo.isLoginTermsOk)
                    Analytics.logEvent("Studio_Publish_MainGuest")
                else
                    Analytics.logEvent("Studio_Publish_Main")
                Analytics.logEvent("Studio_Publish_MainAll")

                Analytics.logScreen(screenName = "StudioPublishView")
                // The GPS event is logged only when fine location is granted and location services
                // are on; the coroutine is launched in GlobalScope, so it is not cancelled with
                // the fragment.
                GlobalScope.launch(Dispatchers.Main) {
                    if (PermissionRequest2.isGranted(requireActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                        if (LocationService.isLocationEnabled(requireActivity())) {
                            Analytics.logEvent("Studio_Publish_GPS")
                        }
                    }
                }
            } else {
                // A cancelled trim keeps the previous video: the pre-upload timer restarts and
                // playback resumes.
                if (requestCode == CaptureActivity.REQUEST_CODE_TRIM) {
                    resumeUpload()
                } else {
                    // Any other cancel removes the task and closes the page through
                    // dismissPublish(null).
                    Publisher.getInstance(requireContext()).remove(publishTask)
                    dismissPublish(null)
                }
                Analytics.endTimer("Trim_process")
            }
        }
    }

    /**
     * Each box first gets a do-nothing listener so that setChecked(false) triggers nothing, then
     * its real listener. After that, changing the mute box also rebuilds the task through
     * resetTask, while the private box only calls onPrivateToggled.
     */
    private fun setupCheckBoxes() {
        requireView().findViewById<MaterialCheckBox>(R.id.muteCheckBox)
                .setOnCheckedChangeListener( MuteCheckListener )

        requireView().findViewById<MaterialCheckBox>(R.id.muteCheckBox).setChecked(false)

        requireView().findViewById<MaterialCheckBox>(R.id.muteCheckBox)
                .setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                    onMuteToggled(isChecked)
                    resetTask()
                }

        requireView().findViewById<AppCompatCheckBox>(R.id.privateCheckBox)
                .setOnCheckedChangeListener( PrivateCheckListener)

        requireView().findViewById<AppCompatCheckBox>(R.id.privateCheckBox).setChecked(false)

        requireView().findViewById<AppCompatCheckBox>(R.id.privateCheckBox)
                .setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                    onPrivateToggled(isChecked)
                }
    }

    /**
     * Starts the capture activity for a new video with the configured duration and size limits;
     * its result comes back under publishRequestCode.
     */
    private fun launchCaptureActivity() {
        val intent = Intent(getActivity(), CaptureActivity::class.java)
                .putExtra("video_min_duration", resources.getInteger(R.integer.video_min_duration))
                .putExtra("video_max_duration", resources.getInteger(R.integer.video_max_duration))
                .putExtra("video_width", resources.getInteger(R.integer.video_width))
                .putExtra("video_height", resources.getInteger(R.integer.video_height))
                .putExtra("video_trimming_title", getString(R.string.modify_background))
                .putExtra("launch_from", arguments?.getString("publish_from"))

        Logger.info(logTag, "launchCaptureActivity:: " + arguments?.getString("publish_from"))

        // A location argument is passed on to capture and shown right away; open_gallery only
        // changes the request code handed to the activity.
        if (arguments != null && requireArguments().containsKey("location")) {
            val geoInfo = arguments?.getParcelable<Parcelable>("location")
            val geoinfo = Parcels.unwrap<GeoInfo>(geoInfo)
            intent.putExtra("geoinfo_data", geoInfo)
                    .putExtra("place_position", post.geo.place.position)

            setLocation(geoinfo, false)
        }

        // Passes the hashtag field, which onCreate filled from this same argument.
        if (arguments != null && requireArguments().containsKey("hashtag"))
            intent.putExtra("hashtag", hashtag)

        if (arguments != null && requireArguments().containsKey("open_gallery"))
            intent.putExtra("request_code", CaptureActivity.REQUEST_CODE_GALLERY)

        setCaption("")

        startActivityForResult(intent, publishRequestCode)
    }

    /**
     * Reopens capture in trim mode on the untrimmed source, with the last frame range and the
     * pending rotation; handleActivityResult handles its result as REQUEST_CODE_TRIM.
     */
    private fun launchTrimActivity(originalData: MediaMetadata, startFrame: Int, endFrame: Int) {
        val intent = Intent(getActivity(), CaptureActivity::class.java)
                .putExtra("video_min_duration", resources.getInteger(R.integer.video_min_duration))
                .putExtra("video_max_duration", resources.getInteger(R.integer.video_max_duration))
                .putExtra("video_width", resources.getInteger(R.integer.video_width))
                .putExtra("video_height", resources.getInteger(R.integer.video_height))
                .putExtra("video_trimming_title", getString(R.string.modify_background))
                .putExtra("launch_from", arguments?.getString("publish_from"))
                .putExtra("original_video_metadata", Parcels.wrap(originalData))
                .putExtra("trim_start_frame", startFrame)
                .putExtra("trim_end_frame", endFrame)
                .putExtra("video_rotation", pendingId)
                .putExtra("request_code", CaptureActivity.REQUEST_CODE_TRIM)

        Logger.info(logTag, "launchCaptureActivity:: " + arguments?.getString("publish_from"))

        startActivityForResult(intent, CaptureActivity.REQUEST_CODE_TRIM)
    }

    /**
     * Opens capture on a shared gallery video; the result comes back under REQUEST_CODE_SHARE.
     */
    private fun launchShareActivity(video: GalleryVideo) {
        val intent = Intent(getActivity(), CaptureActivity::class.java)
                .putExtra("video_min_duration", resources.getInteger(R.integer.video_min_duration))
                .putExtra("video_max_duration", resources.getInteger(R.integer.video_max_duration))
                .putExtra("video_width", resources.getInteger(R.integer.video_width))
                .putExtra("video_height", resources.getInteger(R.integer.video_height))
                .putExtra("video_trimming_title", getString(R.string.modify_background))
                .putExtra("original_video_share", Parcels.wrap(video))
                .putExtra("request_code", CaptureActivity.REQUEST_CODE_SHARE)
                .putExtra("launch_from", arguments?.getString("publish_from"))

        Logger.info(logTag, "launchCaptureActivity:: " + arguments?.getString("publish_from") + " file=" + video)

        setCaption("")

        startActivityForResult(intent, CaptureActivity.REQUEST_CODE_SHARE)
    }

    /**
     * Fills the post from the current screen and starts the id request. It gives up and sets the
     * status back to IDLE when the task or any cover is missing, the duration is not positive, or
     * copying the covers into the task fails.
     */
    private fun prePublish2(info: ShowroomInfo?) {
        Logger.info("PublishLog", "[PublishPage].prePublish(), mTask.id: "
                + publishTask?.id + ", mCover.exists(): " + coverFile?.exists()
                + ", mSmallCover.exists(): " + smallCoverFile?.exists()
                + ", mThumbnail.exists(): " + thumbnailFile?.exists())
        val task = publishTask
        if (task == null || coverFile == null || smallCoverFile == null || thumbnailFile == null) {
            preUploadStatus = PreUploadStatus.IDLE
            return
        }
        val post = this.post
        // A duration of 0 or less is treated as a video that could not be read.
        val duration: Long = VideoUtils.getDuration(task.originalVideo.path).toLong()
        if (duration <= 0) {
            Logger.error("[prePublish] get video duration error { path: " + task.originalVideo.path + " }")
            preUploadStatus = PreUploadStatus.IDLE
            return
        }
        try {
            // The task gets its own copies, so deleting the cache covers later does not touch it.
            com.google.common.io.Files.copy(coverFile!!, task.cover)
            com.google.common.io.Files.copy(smallCoverFile!!, task.smallCover)
            com.google.common.io.Files.copy(thumbnailFile!!, task.thumbnail)
        } catch (ex: Exception) {
            ex.printStackTrace()
            preUploadStatus = PreUploadStatus.IDLE
            return
        }
        // A missing view counts as unchecked.
        val muteCheckBox = view?.findViewById<MaterialCheckBox>(R.id.muteCheckBox)
        post._isMute = muteCheckBox != null && muteCheckBox.isChecked()
        val privateCheckBox = view?.findViewById<AppCompatCheckBox>(R.id.privateCheckBox)
        post.isPrivate = privateCheckBox != null && privateCheckBox.isChecked()
        post.owner = UserConfig.getUser()
        post.description = getCaptionText()
        // Hashtags and user tags are parsed out of the caption text.
        post.hashtags = Tags.getHashTags(post.description)
        post.usertags = Tags.getUserTags(post.description)
        post.duration = duration
        executePrePublish2(info, task, post)
    }

    /**
     * Runs on the worker queue. Binding happens for a pre-publish or an edit; the final publish of
     * a new post skips it and relies on the earlier pre-publish of the same task. A new
     * pre-publish announces ev.PrePublishPost, a new final publish closes the page and logs
     * analytics, and an edit closes the page and sends ev.EditPost.
     */
    private fun publish3(context: Context, task: PublishTask, post: Post, isNew: Boolean, isPrePublish: Boolean) {
        Logger.info("PublishLog", "[PublishPage].publish() => isNew: $isNew, isPreUpload: $isPrePublish")
        try {
            if (!isNew || isPrePublish) {
                val publisher = Publisher.getInstance(context)
                // Tasks cancelled earlier are submitted again before the current one is bound.
                for (oldTask in publisher.getCancelledTasks()) publisher.publish(oldTask)
                task.popInSquadCount = popInSquad.size
                task.setPosition(LocationService.getService(context).getCurrentLatLng())
                publisher.bindTask(task, post)
                publisher.cacheNecessaryFiles(task)
            }
            if (isNew) {
                if (isPrePublish) {
                    // Sent through runWhenAdded because the intent reads the fragment's arguments.
                    runWhenAdded {
                        val intent = Intent("ev.PrePublishPost")
                                .putExtra("data", Parcels.wrap(task))
                                .putExtra("publish_from", arguments?.getString("publish_from"))

                        if (popInSquad.isNotEmpty()) {
                            val users: ArrayList<Parcelable> = ArrayList()

                            popInSquad.forEach { user ->
                                users.add(Parcels.wrap(user))
                            }

                            intent.putParcelableArrayListExtra("popin_squad", ArrayList(users))
                        }

                        startActivitySafely(intent)
                    }
                } else {
                    dismissPublish(task)
                    BaseMapPage.restoreFlag = false

                    Analytics.logEvent("Studio", "Publish")
                    // Only the home and geoinfo sources log a source event; a camera provider maps
                    // to Camera, any other provider to Album.
                    when (arguments?.getString("publish_from")) {
                        "home" -> {
                            val videoSource: String =
                                    if ("camera" == publishTask?.provider) "Camera"
                                    else "Album"
                            Analytics.logEvent("Studio", "Publish", videoSource)
                        }
                        "geoinfo" -> {
                            val videoSource: String =
                                    if ("camera" == publishTask?.provider) "Camera"
                                    else "Album"
                            Analytics.logEvent("Geoinfo", "Publish", videoSource)
                        }
                        else -> {
                        }
                    }

                    Analytics.logEvent("post_video", bundleOf("special_type" to "none"))
                }
            } else {
                dismissPublish(task)
                LocalBroadcast.send(context, Intent("ev.EditPost"))
            }
        } catch (ex: IOException) {
            ApiErrorReporter.report(ex.toString())
            ex.printStackTrace()
            ToastUtils.show(context)
        } catch (ex: IllegalStateException) {
            Logger.error(ex.message)
            ex.printStackTrace()
        } catch (ex: Exception) {
            Logger.error(ex.message)
            ex.printStackTrace()
        }
    }

    /**
     * Final publish request: shows the loader and polls every 100 ms, starting at once, until the
     * pre-upload reaches UPLOADING. It then publishes through executePublish2, unless both the
     * task and the post differ from the pre-published ones. The poll also stops itself as soon as
     * the loading indicator is hidden, for example after dismissPublish.
     */
    private fun publishPost2() {
        Logger.info("PublishLog", "[PublishPage].publishPost()")
        val post = this.post
        if (post._isMute) {
            Analytics.logEvent("Studio_Publish_MuteVideo")
        }
        Analytics.logEvent(if (post.isBooster) "Studio_Publish_PB_TurnOn" else "Studio_Publish_PB_TurnOff")

        LoadingIndicator.show(context)

        // Only one poll runs at a time; the companion object shares this timer across all
        // instances.
        if (preUploadTimer != null) {
            preUploadTimer?.cancel()
            preUploadTimer = null
        }

        val timer = Timer("Check_Pre_Upload_Timer")
        preUploadTimer = timer
        preUploadTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (preUploadStatus == PreUploadStatus.UPLOADING) {
                    if (publishTask != prePublishTask && this@PublishPage.post != prePublishPost) {
                        Logger.error("The pre-publish task and the publish task are not the same")
                        timer.cancel()
                        preUploadTimer = null
                    } else {
                        timer.cancel()
                        preUploadTimer = null

                        executePublish2(publishTask!!, this@PublishPage.post)
                    }
                }

                if (!LoadingIndicator.isShowing()) {
                    timer.cancel()
                    preUploadTimer = null
                }
            }
        }, 0, 100)

    }

    /**
     * Finds a place for a position. Offline it only hides the loader; a valid position is matched
     * against known places and otherwise searched nearby; an invalid one falls back to the
     * device's last location after the permission check.
     */
    private fun queryLocation(position: LatLng) {
        if (!NetworkUtils.isConnected(context)) {
            LoadingIndicator.hide()
        } else if (GeoUtils.isValid(position)) {
            Logger.info(logTag, " - query by media location: $position")
            val info = findGeoInfoNear(position)
            if (info != null) {
                isPlaceFound = true
                setLocation(info)
            } else searchNearbyPlaces(position)

        } else {
            LocationService.checkPermissionAndStart(requireActivity(), object : Consumer<LocationService> {
                override fun accept(locationService: LocationService) {
                    LoadingIndicator.show(context)
                    LocationService.getService(requireContext()).getLastLocationAsync(object : Consumer<LatLng> {
                        override fun accept(device: LatLng) {
                            Logger.info(logTag, " - query by device position: $device")
                            LoadingIndicator.hide()
                            val info = findGeoInfoNear(device)
                            if (info != null) {
                                isPlaceFound = true
                                setLocation(info)
                            } else searchNearbyPlaces(device)
                        }
                    })
                }
            })
        }
    }

    /**
     * Removes the black view added by addStudioMask; does nothing when the host is not a
     * MainActivity or the view is already gone.
     */
    private fun removeStudioMask() {
        val activity: MainActivity? = getActivity() as? MainActivity
        val layout: FrameLayout? = activity?.findViewById(android.R.id.content)
        val view: View? = layout?.findViewById(R.id.studio_view_mask)
        Logger.debug(logTag, "MY_STUDIO", "removeStudioMaskView ... $view")

        if (view != null && layout != null) layout.removeView(view)
    }

    /**
     * Rebuilds the task only when dirty is set, and clears the flag first, so repeated calls do
     * nothing until the flag is set again. It cancels the task, FFmpeg work and queued worker
     * runnables, and clears the post id and pre-upload status. It then reloads from launchIntent,
     * which creates a new task and restarts the pre-upload timer; covers are redone only if one is
     * missing.
     */
    private fun resetTask(isPlayVideo: Boolean = false) {
        if (!dirty) return

        dirty = false
        val task = publishTask
        if (task != null) Publisher.getInstance(requireContext()).cancel(task)

        FFmpegWrapper.instance.cancel(true, ResetCallback)

        ApplicationLoader.getWorkerQueue().cleanupQueue()
        post.id = ""
        resetPreUploadStatus()

        loadMetadata(launchIntent) { metadata: MediaMetadata? ->
            if (metadata == null) return@loadMetadata
            val task = publishTask
            task?.let {
                createCovers(it)
                if (isPlayVideo)
                    prepareVideo(task.originalVideo.path)
            }
        }
    }

    /**
     * Puts a full-screen opaque black view over the activity content; the fixed id keeps it to a
     * single view and lets removeStudioMask find it. The host must be a MainActivity, or the cast
     * fails.
     */
    private fun addStudioMask() {
        val activity: MainActivity = getActivity() as MainActivity
        val layout: FrameLayout = activity.findViewById(android.R.id.content)

        var view: View? = layout.findViewById(R.id.studio_view_mask)
        if (view == null) {
            view = View(context)
            view.setId(R.id.studio_view_mask)
            view.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            view.setBackgroundColor(0xFF000000.toInt())
            layout.addView(view)
        }
        Logger.debug(logTag, "MY_STUDIO", "addStudioMaskView ... $view")
    }

    /**
     * Cancels and clears both shared timers, which stops the pre-upload poll and the periodic
     * startPreUpload calls.
     */
    private fun stopTimers() {
        if (preUploadTimer != null) {
            preUploadTimer?.cancel()
            preUploadTimer = null
        }

        if (resumeUploadTimer != null) {
            resumeUploadTimer?.cancel()
            resumeUploadTimer = null
        }

    }

    override fun startPlacePicker(keyword: String, addedGeoInfos: ArrayList<GeoInfo>) {
        super.startPlacePicker(keyword, addedGeoInfos)
        Analytics.logEvent("Studio_Publish_EditLocation")
    }

    /**
     * Back unwinds one layer at a time: first the caption editor, then the cover picker, then, for
     * shared videos, the page itself; otherwise it drops the current video and relaunches capture.
     * It always consumes the event.
     */
    override fun onBackPressed(): Boolean {
        if (requireView().findViewById<ConstraintLayout>(R.id.captionInputLayout).getVisibility() == View.VISIBLE) {
            Analytics.logEvent("Studio_Publish_EditCaptionBack")
            resetTask()
            requireView().findViewById<ConstraintLayout>(R.id.captionInputLayout).setVisibility(View.GONE)
            requireView().findViewById<ConstraintLayout>(R.id.baseLayout).setVisibility(View.VISIBLE)

            this.turnUpVolumeGradually()
        } else if (requireView().findViewById<ConstraintLayout>(R.id.selectCoverLayout).getVisibility() == View.VISIBLE) {
            Analytics.logEvent("Studio_SelectCover_Back")
            requireView().findViewById<VideoCoverBar>(R.id.videoCoverBar).indicatorPosition = this.indicatorPosition
            requireView().findViewById<ConstraintLayout>(R.id.selectCoverLayout).setVisibility(View.GONE)
        } else if (fromShare) finish()
        else {
            Analytics.logEvent("Studio", "Back", "Publish")
            Analytics.logEvent("Studio_Publish_Back")
            requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).stop()
            requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).reset()

            requireView().findViewById<VideoCoverBar>(R.id.videoCoverBar).reset()
            stopTimers()

            val task = publishTask
            if (task != null) {
                Publisher.getInstance(requireContext()).cancel(task)
                PublishService.stopIfIdle(requireContext())
            }

            // A new Post and a null launchIntent make the next capture start from scratch.
            post = Post()
            resetPreUploadStatus()
            launchIntent = null
            launchCaptureActivity()
            System.gc()
        }
        return true
    }

    override fun onCoverClick() {
        requireView().findViewById<ConstraintLayout>(R.id.selectCoverLayout).setVisibility(View.VISIBLE)
        Analytics.logEvent("Studio_Publish_EditCover")
    }

    /**
     * Saves the frame picked in the cover bar as a new small cover and a new full cover. The full
     * cover's callback also makes the thumbnail, hides the loader, saves the bar position and
     * closes the picker. The two callbacks may finish in either order, and publishing waits until
     * both fields are set.
     */
    override fun onDoneClick() {
        Analytics.logEvent("Studio_SelectCover_Done")

        LoadingIndicator.show(context)

        val smallCoverWidth: Int = resources.getInteger(R.integer.small_cover_width)
        val smallCoverHeight: Int = resources.getInteger(R.integer.small_cover_height)
        val videoWidth: Int = resources.getInteger(R.integer.video_width)
        val videoHeight: Int = resources.getInteger(R.integer.video_height)
        // Deleting first nulls the fields, so prePublish2 cannot use stale covers while the new
        // ones are written.
        deleteCoverFiles()

        val smallCoverFile: File = getSmallCoverFile()
        requireView().findViewById<VideoCoverBar>(R.id.videoCoverBar).createCover(smallCoverFile.path, smallCoverWidth, smallCoverHeight) {
            Logger.info(logTag, "onDoneClick createSmallCover ${smallCoverFile.path} $smallCoverWidth $smallCoverHeight")
            this.smallCoverFile = smallCoverFile
        }

        val coverFileLocal: File = getCoverFile()
        requireView().findViewById<VideoCoverBar>(R.id.videoCoverBar).createCover(coverFileLocal.path, videoWidth, videoHeight) {
            Logger.info(logTag, "onDoneClick createCover ${coverFileLocal.path} $videoWidth $videoHeight")
            LoadingIndicator.hide()
            coverFile = coverFileLocal
            thumbnailFile = getThumbnailFile()

            Publisher.makeThumbnail(context, coverFile!!, thumbnailFile!!)
            setThumbnail(thumbnailFile!!.path)
            indicatorPosition = requireView().findViewById<VideoCoverBar>(R.id.videoCoverBar).indicatorPosition
            requireView().findViewById<ConstraintLayout>(R.id.selectCoverLayout).setVisibility(View.GONE)
        }
    }

    /**
     * The mask goes up before the base setup and stays until the first video's metadata has
     * loaded. A shared video opens the share flow; every other launch opens capture.
     */
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        addStudioMask()
        super.onFragmentCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.postButton).setSelected(true)
        requireView().findViewById<ConstraintLayout>(R.id.selectCoverLayout).setVisibility(View.GONE)
        if (hashtag != null && !hashtag!!.isEmpty()) {
            setCaption("#" + hashtag!!)
        }
        if (arguments != null && requireArguments().containsKey("publish_from")) {
            if (arguments?.getString("publish_from") == "share") {
                fromShare = true
                val galleryVideo = Parcels.unwrap<GalleryVideo>(arguments?.getParcelable<Parcelable>("share"))
                launchShareActivity(galleryVideo)
                return
            }
        }
        launchCaptureActivity()
    }

    /**
     * Download is offered only once the task's original video file exists.
     */
    override fun onDownloadClick() {
        if (publishTask != null && publishTask!!.originalVideo.exists()) {
            Analytics.logEvent("Studio_Publish_DownloadVideo")
            downloadVideo(publishTask!!)
        }
    }

    /**
     * A result delivered as a bundle is rebuilt into an intent with the same extras and passed to
     * the common handler; bundles without originalData are ignored here.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, bundle: Bundle?) {
        super.deliverResult(requestCode, resultCode, bundle)

        if (bundle != null && bundle["originalData"] != null) {
            val intent = Intent()
            intent.setData(Parcels.unwrap<Uri>(bundle.getParcelable<Parcelable>("uri")))
            intent.putExtra("data", bundle["data"] as Parcelable)
            intent.putExtra("originalData", bundle["originalData"] as Parcelable)
            intent.putExtra("startFrame", bundle.getInt("startFrame"))
            intent.putExtra("endFrame", bundle.getInt("endFrame"))
            handleActivityResult(requestCode, resultCode, intent, true)
        }
    }

    /**
     * A null url clears the image instead of loading one.
     */
    override fun loadCoverImage(coverImage: ImageView?, url: String?) {
        if (url != null) {
            val request: ImageRequestCreator = ImageLoader.with(context)
            request.from(url)
            request.into(coverImage)
        } else {
            if (coverImage != null) {
                coverImage.setImageDrawable(null)
            }
        }
    }

    /**
     * Rebuilds the task, which resetTask does only when it is marked dirty.
     */
    override fun onLocationChanged() {
        resetTask()
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        activity?.invalidateOptionsMenu()
    }

    /**
     * Accepts the login terms and refreshes the profile for users who had not accepted them, then
     * starts the pre-publish.
     */
    override fun publish2(info: ShowroomInfo?) {
        Logger.info("PublishLog", "[PublishPage].onPrePublish()")

        ApiErrorReporter.report("Studio_PublishClick")

        if (!ServiceRegistry.getInstance(context).userConfig.loginInfo.isLoginTermsOk) {
            ServiceRegistry.getInstance(context).userConfig.loginInfo.isLoginTermsOk = true
            ProfileApi.refresh()
        }

        prePublish2(info)
    }

    override fun onPrivacyChanged() {
        resetTask()
    }

    /**
     * Stops and releases the player after the base finish.
     */
    override fun finish() {
        super.finish()

        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).stop()
        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).release()
    }

    /**
     * Logs the publish click events, accepts the login terms if needed and starts the final
     * publish through publishPost2.
     */
    override fun onCaptionChanged() {
        if (!ServiceRegistry.getInstance(context).userConfig.loginInfo.isLoginTermsOk) {
            Analytics.logEvent("Studio_PublishClick_Guest")
        } else {
            Analytics.logEvent("Studio_PublishClick")
        }
        Analytics.logEvent("Studio_PublishClickAll")

        ApiErrorReporter.report("Studio_PublishClick")

        if (isPrivacyChanged()) {
            Analytics.logEvent("Studio_Publish_PrivateClick")
        }

        if (!ServiceRegistry.getInstance(context).userConfig.loginInfo.isLoginTermsOk) {
            ServiceRegistry.getInstance(context).userConfig.loginInfo.isLoginTermsOk = true
            ProfileApi.refresh()
        }
        publishPost2()
    }

    /**
     * Trimming needs the untrimmed source's metadata. The player and the pre-upload timers stop
     * before the trim activity opens, and a cancelled trim restarts them in resumeUpload.
     */
    override fun onTrimClick() {
        val metadata = originalMetadata
        if (metadata != null) {
            requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).stop()
            requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).reset()
            Analytics.logEvent("Studio_Publish_TrimVideo")

            stopTimers()
            launchTrimActivity(metadata, startFrame, endFrame)
        }
    }

    override fun onPostDone() {
        resetTask()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data, false)
    }

    /**
     * Reads the launch arguments before the view exists: a location becomes the post's place,
     * swapped for a nearby known place when one matches; the geoinfo source locks the place
     * picker; a hashtag is kept for the caption.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        post.owner = UserConfig.getUser()
        indicatorPosition = 0

        if (arguments != null && requireArguments().containsKey("location")) {
            val locationGeoInfo = Parcels.unwrap<GeoInfo>(arguments?.getParcelable<Parcelable>("location"))
            post.geo = locationGeoInfo
            val backendResolveResult = findGeoInfoNear(post.geo.position)
            if (backendResolveResult != null) post.geo = backendResolveResult
        }

        if (arguments?.getString("publish_from") == "geoinfo") {
            setPlacePickerDisabled(true)
        }

        if (arguments != null && requireArguments().containsKey("hashtag")) {
            hashtag = arguments?.getString("hashtag")
        }

        Logger.info(logTag, "default geoinfo: " + post.geo)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the mask in case no metadata load removed it.
        removeStudioMask()
    }

    /**
     * With a task, it broadcasts ev.PublishPost once the fragment is attached, then clears the
     * player, timers, post and launch intent while the page stays open. Without a task, it deletes
     * the covers and finishes the page. In both cases chat display is allowed again.
     */
    fun dismissPublish(task: PublishTask?) {
        Logger.info(logTag, "dismiss: $task")
        if (task != null) {
            runWhenAdded {
                val intent = Intent("ev.PublishPost")
                        .putExtra("data", Parcels.wrap(task))
                        .putExtra("publish_from", arguments?.getString("publish_from"))

                if (popInSquad.isNotEmpty()) {
                    val users: ArrayList<Parcelable> = ArrayList()
                    popInSquad.forEach { user ->
                        users.add(Parcels.wrap(user))
                    }
                    intent.putParcelableArrayListExtra("popin_squad", ArrayList(users))
                }

                startActivitySafely(intent)
                LoadingIndicator.hide()
                requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).stop()
                requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).release()
                stopTimers()
                post = Post()
                resetPreUploadStatus()
                launchIntent = null
                ChatManager.getInstance().setCanShow(true)
            }
        } else {
            LoadingIndicator.hide()
            deleteCoverFiles()
            ChatManager.getInstance().setCanShow(true)
            finish()
        }
    }

    /**
     * Restarts the once-per-second startPreUpload timer, resubmits the task only if it was
     * cancelled, and reloads the player; publishTask must be set.
     */
    private fun resumeUpload() {
        resumeUploadTimer = Timer("Pre_Upload_Timer_Resume")
        resumeUploadTimer?.schedule(object : TimerTask() {
            override fun run() {
                startPreUpload()
            }
        }, 0, 1000)

        val task = publishTask
        if (task != null && task.isCancelled) {
            Publisher.getInstance(requireContext()).publish(task)
        }

        prepareVideo(publishTask!!.originalVideo.path)
    }

    /**
     * Moves the current place name to the end of the history and keeps only the last 10, deleting
     * the stored geo info of each dropped name; with 12 names the first 2 are removed.
     */
    private fun saveGeoHistory() {
        val place = post.geo.place.name
        val currentGeoInfoFile = FileSystem.getGeoInfo(place)
        if (placeNameHistory.contains(place)) placeNameHistory.remove(place)
        placeNameHistory.add(place)
        val deleteList: MutableList<String> = ArrayList()
        for (i in 0 until (placeNameHistory.size - 10)) deleteList.add(placeNameHistory[i])
        for (s in deleteList) {
            placeNameHistory.remove(s)
            val file = FileSystem.getGeoInfo(s)
            if (file.exists()) file.delete()
        }

        UserPrefs.getInstance(requireContext()).savePlaceNameHistory(placeNameHistory)
        // The current place's geo info is written to its file on every publish.
        Dumps.writeGeoInfo(currentGeoInfoFile, post.geo)
        Logger.debug("write geoInfoFile: " + currentGeoInfoFile.absolutePath + ", file.exists: " + currentGeoInfoFile.exists())
        Logger.debug("save placeNameHistoryList: " + Dumps.dumpList(placeNameHistory))
    }

    /**
     * Re-inserts each hashtag of the post with its post count from hashtagList, or 0 when it is
     * not listed, then keeps only the last 10 entries in the map's iteration order; with 13
     * entries the first 3 are removed. Removal happens after the loop, so the map is not changed
     * while it is being iterated.
     */
    private fun saveHashtagHistory() {
        val arrayList = post.hashtags
        if (arrayList.size == 0) return
        for (s in arrayList) {
            var postCount = 0
            for (hashtag in hashtagList) {
                // If a tag appears more than once in hashtagList, the last match wins.
                if (hashtag.text == s) postCount = hashtag.hashtagCount.postCount
            }
            if (hashtagHistory.containsKey(s)) hashtagHistory.remove(s)
            hashtagHistory[s] = postCount.toString()
        }
        var i = 0
        val deleteList: MutableList<String> = ArrayList()
        for ((postId, postCount) in hashtagHistory) {
            if (i >= hashtagHistory.size - 10) break
            deleteList.add(postId)
            i++
        }
        for (s in deleteList) hashtagHistory.remove(s)
        UserPrefs.getInstance(requireContext()).saveHashtagHistory(hashtagHistory)
        Logger.debug("save hashtagHistoryList: " + Dumps.dumpMap(hashtagHistory))
    }

    /**
     * Stores 1 or 0 under the post id, in the same map that saveHashtagHistory uses, depending on
     * whether a hashtag is set; it is skipped while the post has no id.
     */
    private fun recordHashtagClick() {
        if (TextUtils.isEmpty(post.id)) return
        val userPrefs: UserPrefs = UserPrefs.getInstance(requireContext())
        val hashtagMap = userPrefs.getHashtagHistory()
        if (hashtag != null) {
            Analytics.logEvent("Studio_PublishClickHashtag")
            hashtagMap[post.id] = "1"
        } else {
            hashtagMap[post.id] = "0"
        }
        userPrefs.saveHashtagHistory(hashtagMap)
    }

    /**
     * Background half of loadMetadata: it builds the publish task for the returned video and
     * passes the metadata, or null, to the page's callback.
     */
    internal class MetadataLoader(
            page: PublishPage,
            private val callback: (MediaMetadata?) -> Unit
    ) : BackgroundTask<Intent?, Void?, MediaMetadata?, PublishPage>(page) {

        override fun doInBackground(page: PublishPage, vararg params: Intent?): MediaMetadata? {
            // A detached page, or an intent without data, yields null.
            if (!page.isAdded) return null

            val intent: Intent? = params[0]
            if (intent == null || intent.getData() == null) return null

            val sourcePath: String = GalleryUtils.getAbsolutePath(page.requireContext(), intent.getData()!!)!!
            Logger.info(logTag, "- handle source: $sourcePath")
            try {
                val metadata = Parcels.unwrap<MediaMetadata>(intent.getParcelableExtra<Parcelable>("data"))
                val task = Publisher.createTask(metadata)
                // The task starts with canUpload false; only executePublish2 turns it on.
                task.canUpload = false
                page.publishTask = task
                // Earlier pre-upload timers are stopped before the new one is scheduled below.
                page.stopTimers()

                // The source is copied twice, once as the original video and once as the
                // pre-publish video.
                com.google.common.io.Files.copy(File(sourcePath), task.originalVideo)
                com.google.common.io.Files.copy(File(sourcePath), task.prePublishVideo)
                metadata.save(task.originalVideo.path)

                Logger.info(logTag, "- found media metadata: $metadata")

                val resolution = VideoUtils.getResolution(sourcePath)
                Logger.info(logTag, "- resolution: $resolution")

                // Calls startPreUpload right away and then every second until stopTimers cancels
                // it.
                setResumeTimer(Timer("Pre_Upload_Timer"))
                getResumeTimer()!!.schedule(object : TimerTask() {
                    override fun run() {
                        page.startPreUpload()
                    }
                }, 0, 1000)

                return metadata
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return null
        }

        override fun onCancelled(page: PublishPage) {
        }

        override fun onPostExecute(page: PublishPage, metadata: MediaMetadata?) {
            callback(metadata)
        }
    }

    /**
     * Holds state shared by all instances: the request code and both timers.
     */
    companion object {
        private val logTag: String = PublishPage::class.java.getSimpleName()

        private val publishRequestCode: Int

        /**
         * Poll started by publishPost2.
         */
        private var preUploadTimer: Timer? = null

        /**
         * Periodic startPreUpload timer set by MetadataLoader or resumeUpload.
         */
        private var resumeUploadTimer: Timer? = null

        init {
            // A failed native library load is only logged.
            try {
                System.loadLibrary("ffmpegwrapper")
            } catch (ex: Throwable) {
                Logger.logException(ex)
            }
            // The first code drawn is not used; the page launches with the second one
            RequestCode.generate()
            publishRequestCode = RequestCode.generate()
        }

        fun getResumeTimer(): Timer? {
            return resumeUploadTimer
        }

        fun setResumeTimer(timer: Timer?) {
            resumeUploadTimer = timer
        }

        fun setPreUploadTimer(timer: Timer?) {
            preUploadTimer = timer
        }

        fun getPublishRequestCode(): Int {
            return publishRequestCode
        }

        fun getTag(): String {
            return logTag
        }

        /**
         * Opens a new page inside host, with args as its arguments.
         */
        fun launch(host: LayerFragment, args: Bundle) {
            host.startFragment(PublishPage(), args)
        }
    }
}
