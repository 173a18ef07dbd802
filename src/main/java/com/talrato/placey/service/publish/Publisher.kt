/*
 * Drives a video post through a staged publishing pipeline on its own background thread: optional
 * rotation, scaling, frame capture, file uploads, a wait for an upload go-ahead, and the post
 * upload. Each task is saved in its own folder and re-posted to the internal Handler as a message
 * whose what is its next State ordinal, so handleMessage dispatches every step. The head of
 * pendingTasks is the task in progress, and busy lets only one task run at a time. Started uploads
 * report through listeners in uploadTaskListenerList. A task leaves WAIT_UPLOAD only when all of
 * its listeners have completed.
 */
package com.talrato.placey.service.publish

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils
import androidx.core.os.bundleOf
import com.talrato.app.base.ConsoleLog
import com.talrato.app.log.Logger
import com.talrato.placey.util.BitmapUtils
import com.talrato.app.util.StringUtils
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.file.FileDownloadCallback
import com.talrato.placey.service.file.TransferManager
import com.talrato.placey.service.file.TransferTask
import com.talrato.placey.ui.capture.MediaMetadata
import com.talrato.placey.ui.publish.service.PublishService
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.TimeEstimator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.EventApi2
import com.talrato.sdk.api.PostApi
import com.google.android.gms.maps.model.LatLng
import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Queues
import com.google.common.io.Files
import org.parceler.Parcels
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A process-wide singleton. The HandlerThread is the worker thread, and the class itself is the
 * Handler.Callback that receives every state message.
 */
class Publisher private constructor(private val context: Context) : HandlerThread(Publisher::class.java.simpleName), Handler.Callback {
  companion object {
    internal val TAG = Publisher::class.java.simpleName

    /**
     * Passed as the bit rate to the FFmpeg scaling step.
     */
    const val DEFAULT_BIT_RATE = 2500000

    /**
     * Progress value reported past the last State; getCompletePercentage returns it for
     * UPLOAD_POST.
     */
    const val SUCCESS = 100
    /**
     * Progress value that notifyProcessFail reports in place of a percentage.
     */
    const val FAIL = -1

    /**
     * getInstance stores only context.applicationContext here, so the static reference does not
     * keep an Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    var instance: Publisher? = null

    @JvmStatic
    fun clear() {
      FileSystem.deleteContents(FileSystem.getPublishFolder())
      Publisher.instance?.apply {
        completedTasks.clear()
        pendingTasks.clear()
        taskById.clear()
        tasksByType.clear()
        busy.set(false)
      }
    }

    @JvmStatic
    fun copyCover(source: File, target: File) {
      // Any IOException from the copy goes to the caller.
      Logger.i(TAG, "copyCover { $source => $target }")
      Files.copy(source, target)
    }

    @JvmStatic
    fun createTask(metadata: MediaMetadata): PublishTask {
      val calendar = Calendar.getInstance()
      calendar.add(Calendar.YEAR, 100)

      val id = StringUtils.random()
      return PublishTask(id).apply {
        provider = metadata.provider
        Logger.v(TAG, "createTask : $this")
        FileSystem.createFolder(FileSystem.getPublishFolder(), this.id)
      }
    }

    @JvmStatic
    fun getInstance(context: Context): Publisher {
      // Double-checked locking on the companion object, so concurrent first calls build one
      // Publisher.
      if (Publisher.instance == null) synchronized(this) {
        if (Publisher.instance == null) {
          Publisher.instance = Publisher(context.applicationContext)
        }
      }
      return Publisher.instance!!
    }

    @JvmStatic
    fun makeLowQualitySnapshot(context: Context, sourceImage: String?, target: File): Boolean {
      // Returns false when the file cannot be decoded, because decodeFile then yields null and the
      // Bitmap overload rejects null.
      Logger.v(TAG, "makeLowQualitySnapshot { $sourceImage => $target }")
      val bitmap = BitmapFactory.decodeFile(sourceImage)
      return makeLowQualitySnapshot(context, bitmap, target)
    }

    @JvmStatic
    fun makeThumbnail(context: Context? = null, source: File, target: File) {
      Logger.i(TAG, "makeThumbnail { $source => $target }")
      val bitmap = BitmapFactory.decodeFile(source.path)
      if (bitmap != null) {
        Logger.v(TAG, "  source: ${bitmap.width}x${bitmap.height}")
        val thumb = ThumbnailUtils.extractThumbnail(bitmap, 176, 176)
        if (thumb != null) {
          Logger.v(TAG, "  thumbnail: ${thumb.width}x${thumb.height}")
          BitmapUtils.save(thumb, target, Bitmap.CompressFormat.JPEG, 100)
          thumb.recycle()
        }
        bitmap.recycle()
      }
    }

    @JvmStatic
    fun makeLowQualitySnapshot(context: Context, sourceImage: Bitmap?, target: File): Boolean {
      Logger.v(TAG, "makeLowQualitySnapshot { $sourceImage => $target }")
      var result = false
      if (sourceImage != null) {
        try {
          BitmapUtils.save(sourceImage, target, Bitmap.CompressFormat.JPEG, 90)
          sourceImage.recycle()
          result = true
        } catch (e: IOException) {
          e.printStackTrace()
        }
      }
      return result
    }
  }

  /**
   * Stages in ordinal order. Messages carry ordinals and next() takes the following constant, so
   * reordering or inserting constants changes the pipeline. percentage is the progress shown when
   * a stage starts.
   */
  enum class State(internal var percentage: Int) {
    // deprecated states.
    ROTATE_VIDEO(5),
    SCALE_VIDEO(5),
    MAKE_SNAPSHOT(5),
    CONVERT_VIDEO(5),
    UPLOAD_VIDEO(5),
    UPLOAD_SNAPSHOT(5),
    UPLOAD_COVER(5),
    UPLOAD_SMALL_COVER(5),
    UPLOAD_THUMBNAIL(5),

    NEW_ROTATE_VIDEO(5),
    NEW_SCALE_VIDEO(30),
    NEW_MAKE_SNAPSHOT(30),
    WAIT_UPLOAD(30),
    CHECK_UPLOAD_BUTTON(94),
    UPLOAD_POST(95);

    companion object {
      /**
       * A stage's progress ends where the next stage starts, or at SUCCESS after the last one. For
       * example, NEW_ROTATE_VIDEO spans 5 to 30, WAIT_UPLOAD spans 30 to 94, and UPLOAD_POST spans
       * 95 to 100.
       */
      internal fun getCompletePercentage(state: State): Int {
        val values = values()
        val nextIndex = state.ordinal + 1
        return if (nextIndex >= values.size) Publisher.SUCCESS else values[nextIndex].percentage
      }

      /**
       * ROTATE_VIDEO, at ordinal 0, starts at 0 rather than its declared 5.
       */
      internal fun getInitialPercentage(state: State): Int {
        return if (state.ordinal > 0) state.percentage else 0
      }

      /**
       * Precondition: state is not UPLOAD_POST, because values()[ordinal + 1] would then be out of
       * range.
       */
      internal fun next(state: State): State {
        val values = State.values()
        return values[state.ordinal + 1]
      }
    }
  }

  /**
   * Sent as the "status" extra of ev.FeedUploading broadcasts, or stored in task.uploadStatus when
   * the task's canUpload is false.
   */
  enum class UploadStatus {
    PREPARE,
    UPLOADING,
    SUCCESS,
    FAIL,
    CANCELLED
  }

  /**
   * The head is the task being worked on. It is peeked rather than polled, so it stays until
   * remove, notifyProcessFail or processNextTask takes it out.
   */
  private val pendingTasks = Queues.newArrayDeque<PublishTask>()
  /**
   * Keyed by post id, not task id; publish relies on this to reject a second task object for the
   * same post.
   */
  private val taskById = Maps.newLinkedHashMap<String, PublishTask>()
  private val tasksByType = LinkedHashMultimap.create<String, PublishTask>()
  private val completedTasks = Lists.newArrayList<PublishTask>()
  /**
   * True while one task is being driven through the states. processNextTask starts the head task
   * only if it can switch this from false to true.
   */
  private val busy = AtomicBoolean()
  /**
   * Shared by the rotate and scale steps to time their FFmpeg call.
   */
  private val timeEstimator = TimeEstimator()
  /**
   * Upload listeners of every task, each tagged with its owner; every access locks on the list
   * itself.
   */
  private val uploadTaskListenerList = ArrayList<AsyncTaskListener>()

  /**
   * The thread must be started before handler is built below, because looper is only available
   * once the thread runs. Initialisers and init blocks run in declaration order.
   */
  init {
    this.start()
  }
  private val handler = Handler(looper, this)

  /**
   * advanceIfUploaded reads completed and matches owner to the task; progress keeps the last
   * upload percentage seen.
   */
  private abstract class AsyncTaskListener : FileDownloadCallback<TransferTask>() {
    var completed = false
    var progress = 0
    var owner: PublishTask? = null
  }

  /**
   * Registers the listener before returning it, so WAIT_UPLOAD counts the upload even if it
   * finishes at once. With updateProgress, upload progress maps onto whatever state the task is in
   * when progress arrives: during WAIT_UPLOAD, 50 becomes 30 + (94 - 30) * 50 / 100 = 62.
   */
  private fun createAsyncTaskListener(task: PublishTask, updateProgress: Boolean = false): FileDownloadCallback<TransferTask> {
    val listener = object : AsyncTaskListener() {
      override fun onComplete(transferTask: TransferTask) {
        // A completion before the task reaches WAIT_UPLOAD is only recorded here; the WAIT_UPLOAD
        // handler checks this flag later.
        completed = true
        if (task.state == State.WAIT_UPLOAD) {
          // The task advances only when every listener of this task has completed, so whichever
          // upload finishes last while the task is in WAIT_UPLOAD moves it on.
          advanceIfUploaded(task)
        }
      }

      override fun onFailed(transferTask: TransferTask, retry: Int) {
        // The transfer's retry count is passed on as the failure reason.
        notifyProcessFail(task, retry)
      }

      override fun onProgressChanged(transferTask: TransferTask, progress: Int) {
        if (updateProgress) {
          val percentage = getSteppingProgress(task.state.percentage, State.getCompletePercentage(task.state), progress)
          Logger.d(TAG, "onProgressChanged : ${Integer.toHexString(hashCode())} : $percentage")
          notifyProgressChanged(task, percentage)
          this.progress = progress
        }
      }
    }

    listener.owner = task
    synchronized(uploadTaskListenerList) { uploadTaskListenerList.add(listener) }
    return listener
  }

  /**
   * Returns without effect if the task has failed, has no registered listeners, or any listener is
   * still pending. Otherwise the listeners are dropped under the lock, and the task advances once,
   * outside the lock.
   */
  private fun advanceIfUploaded(task: PublishTask) {
    synchronized(uploadTaskListenerList) {
      val listeners = uploadTaskListenerList.filter { it.owner === task }
      if (task.isFailed || listeners.isEmpty() || listeners.any { !it.completed }) return
      uploadTaskListenerList.removeAll(listeners)
    }
    notifyAndProcessNextState(task)
  }

  /**
   * Unlike createAsyncTaskListener, this listener is not put in uploadTaskListenerList, and it
   * advances the task on its own completion without waiting for other uploads.
   */
  private fun createTransferListener(task: PublishTask) =
      object : FileDownloadCallback<TransferTask>() {
        var completed = false
        var progress = 0

        override fun onComplete(transferTask: TransferTask) {
          completed = true
          notifyAndProcessNextState(task)
        }

        override fun onFailed(transferTask: TransferTask, retry: Int) {
          notifyProcessFail(task, retry)
        }

        override fun onProgressChanged(transferTask: TransferTask, progress: Int) {
          val percentage = getSteppingProgress(task.state.percentage, State.getCompletePercentage(task.state), progress)
          notifyProgressChanged(task, percentage)
          this.progress = progress
        }
      }

  /**
   * Expects the task to be in pendingTasks already. It only resets progress and leaves it to
   * processNextTask whether the task starts now.
   */
  private fun enqueue(task: PublishTask) {
    task.progress = State.getInitialPercentage(task.state)
    Logger.d(TAG, "enqueue: ${task.id}/${task.post.id}")
    processNextTask()
  }

  // Maps a 0..100 step progress into the range [from, to].
  private fun getSteppingProgress(from: Int, to: Int, progress: Int): Int {
    // Integer arithmetic truncates: from 5, to 30 and progress 50 give 5 + 25 * 50 / 100 = 17.
    return from + (to - from) * progress / 100
  }

  /**
   * Thrown inside loadTask and caught there, which deletes the task folder.
   */
  class LoadTaskException(message: String) : Exception("* Failed loading task: " + message)

  /**
   * Rebuilds one saved task from its folder, returning null when the folder was discarded. A
   * restored task with a retry count below 3 has the count raised and is published again, which
   * saves it. Loads with retry 0, 1 and 2 restart the task; at 3 it only stays registered as
   * failed.
   */
  private fun loadTask(folder: File): PublishTask? {
    Logger.d(TAG, "- loading task in $folder")
    val infoFile = File(folder, "${StringUtils.obfuscate("info")}.data")
    /**
     * A folder without its info file is deleted outright.
     */
    if (!infoFile.exists()) {
      if (ConsoleLog.ENABLED) {
        Logger.w("Northwind", "info file not found: $infoFile")
      }
      FileSystem.deleteContents(folder)
      folder.delete()
      return null
    }

    return try {
      val task = PublishTask.read(infoFile)

      Logger.d(
        "PublishLog",
        "[Publisher].loadTask() => " +
        "postId: ${task.post.id}, " +
        "canUpload: ${task.canUpload}, " +
        "originalVideo.exists: ${task.originalVideo.exists()}"
      )

      if (!task.canUpload) {
        // The task can no longer be uploaded; drop its cached files.
        val videoCacheFile = FileSystem.getVideoCacheFile(task.post.id)
        Logger.d(TAG, "Delete task file: $infoFile, videoCacheFile: $videoCacheFile")
        if (videoCacheFile.exists()) {
          videoCacheFile.delete()
        }
        infoFile.delete()
        FileSystem.deleteContents(folder)
        folder.delete()
        return null
      }

      ApiErrorReporter.report("Publisher loadTask task.feed.id:${task.post.id} task.feed.geo.place.type:${task.post.geo.place.type} task.retry:${task.retry}")

      // Thrown here, so the catch below deletes the whole folder.
      if (!task.originalVideo.exists()) {
        throw LoadTaskException("original video not found: $infoFile")
      }

      val thumbnail = FileSystem.getVideoThumbnailById(task.post.id)
      // Rebuilds a missing thumbnail from the cover when present, else from the snapshot.
      if (!thumbnail.exists()) {
        if (task.cover.exists()) {
          makeThumbnail(context, task.cover, thumbnail)
        } else {
          makeThumbnail(context, task.snapshot, thumbnail)
        }
      }
      // A failed cache copy does not stop the restore.
      try {
        cacheNecessaryFiles(task)
      } catch (e: IOException) {
        e.printStackTrace()
      }

      // A task saved while waiting on uploads restarts at NEW_MAKE_SNAPSHOT, which starts the
      // image uploads again.
      if (task.state == State.WAIT_UPLOAD) {
        task.state = State.NEW_MAKE_SNAPSHOT
      }
      // Marked failed and not uploading until publish below, or a later publish call, clears the
      // flag.
      task.isFailed = true
      task.isUploading = false
      task.isTerminated = false

      taskById[task.post.id] = task
      tasksByType.put(task.post.geo.place.type, task)
      Logger.d(TAG, " > $task")

      if (task.retry < 3) {
        task.retry += 1
        PublishService.start2(context, task)
        publish(task)
      }

      task
    } catch (e: Exception) {
      // Any exception here, including LoadTaskException and a failed read, removes the info file
      // and the folder.
      e.printStackTrace()
      infoFile.delete()
      FileSystem.deleteContents(folder)
      folder.delete()
      Logger.w(TAG, "cannot deserialized task: $infoFile")
      null
    }
  }

  private fun notifyAndProcessNextState(task: PublishTask) {
    // Goes through State.next, so it must not be reached while the task is in UPLOAD_POST.
    notifyAndProcessState(task, State.next(task.state))
  }

  /**
   * The state is set and saved before the message is posted, so a reload resumes at the new state.
   * Listener callbacks also see the new state before handleMessage runs on the publisher thread.
   */
  private fun notifyAndProcessState(task: PublishTask, state: State) {
    Logger.i(TAG, "notifyAndProcessState : ${task.id}, $state")
    task.state = state
    saveTask(task)
    notifyProgressChanged(task, State.getInitialPercentage(task.state))
    handler.obtainMessage(state.ordinal, task).sendToTarget()
  }

  /**
   * Only the first failure has effect; later ones, such as another upload of the same task
   * failing, stop at the isFailed check. Dropping the listeners keeps running uploads from
   * advancing the task, and releasing busy lets a later processNextTask call start another task.
   */
  private fun notifyProcessFail(task: PublishTask, reason: Int) {
    Logger.i(TAG, "notifyProcessFail : ${task.id}, reason: $reason")
    if (task.isFailed) return
    task.isFailed = true
    synchronized(uploadTaskListenerList) { uploadTaskListenerList.removeAll { it.owner === task } }
    task.isUploading = false
    notifyProgressChanged(task, Publisher.FAIL)
    saveTask(task)
    pendingTasks.remove(task)
    busy.set(false)
    if (task.canUpload) {
      LocalBroadcast.send(
          context,
          Intent("ev.FeedUploading")
              .putExtra("status", UploadStatus.FAIL)
              .putExtra("data", Parcels.wrap(task))
      )
    } else {
      task.uploadStatus = UploadStatus.FAIL
    }
  }

  private fun notifyProgressChanged(task: PublishTask, progress: Int) {
    // A repeated value is ignored, so the same percentage is not broadcast twice in a row.
    // notifyProcessFail passes FAIL through here, so an UPLOADING broadcast with progress -1 comes
    // before its FAIL broadcast.
    if (task.progress == progress) return
    task.progress = progress
    if (task.canUpload) {
      LocalBroadcast.send(
          context,
          Intent("ev.FeedUploading")
              .putExtra("status", UploadStatus.UPLOADING)
              .putExtra("data", Parcels.wrap(task))
              .putExtra("progress", progress)
      )
    } else {
      task.uploadStatus = UploadStatus.UPLOADING
    }
  }

  /**
   * Only the head of pendingTasks is ever started. A terminated or failed head is dropped instead
   * of started.
   */
  private fun processNextTask() {
    Logger.d(TAG, "processNextTask { busy: ${busy.get()}, size: ${pendingTasks.size} }")
    if (pendingTasks.isEmpty()) {
      return
    }
    if (busy.compareAndSet(false, true)) {
      Logger.d(TAG, "processNextTask $pendingTasks")
      if (pendingTasks.isNotEmpty()) {
        val task = pendingTasks.peek()
        if (!task.isTerminated && !task.isFailed) {
          // A task starting over at WAIT_UPLOAD has no running uploads, so the image uploads are
          // started again from NEW_MAKE_SNAPSHOT.
          if (task.state == State.WAIT_UPLOAD) {
            synchronized(uploadTaskListenerList) { uploadTaskListenerList.removeAll { it.owner === task } }
            task.state = State.NEW_MAKE_SNAPSHOT
          }
          // Dispatches the task's current state, so a restored or retried task resumes where it
          // stopped.
          handler.obtainMessage(task.state.ordinal, task).sendToTarget()
        } else {
          pendingTasks.remove(task)
        }
      }
    }
  }

  /**
   * Must run before preparePrerequisiteImages, which requires the post id. Sets the post's
   * provider and creation time and saves the task.
   */
  fun bindTask(task: PublishTask, post: Post) {
    post.provider = "repost"
    post.createdAt = System.currentTimeMillis()
    task.post = post
    saveTask(task)
    Logger.d(TAG, "bind task : $task")
  }

  /**
   * Fills the per-post cache with the snapshot and a video when they are missing; the video is the
   * scaled one if it exists, else the original. An IOException from either copy goes to the
   * caller, possibly after the snapshot was already copied.
   */
  fun cacheNecessaryFiles(task: PublishTask) {
    val snapshot = task.snapshot
    val thumbnail = FileSystem.getSnapshotCacheFile(task.post.id)
    if (!FileSystem.exists(thumbnail)) {
      if (snapshot.exists()) {
        Logger.v(TAG, " - copy snapshot $snapshot to $thumbnail")
        Files.copy(snapshot, thumbnail)
      } else {
        Logger.v(TAG, "* failed to copy.")
      }
    }

    val videoCacheFile = FileSystem.getVideoCacheFile(task.post.id)
    // An existing cached video is kept as is.
    if (FileSystem.exists(videoCacheFile)) {
      Logger.v(TAG, " - cached video $videoCacheFile exists.")
      return
    }

    var video = task.scaledVideo
    if (!FileSystem.exists(video)) {
      Logger.v(TAG, " - scaled video $video doesn't exist. Use original video instead.")
      video = task.originalVideo
    }
    if (FileSystem.exists(video)) {
      Logger.v(TAG, " - copy video $video to cache $videoCacheFile")
      Files.copy(video, videoCacheFile)
    }
  }

  fun cancel(task: PublishTask) {
    Logger.d(TAG, "cancel: ${task.id}/${task.post.id}")
    // Read before the flags change and before remove takes the task out of pendingTasks, because
    // afterwards the head check can no longer match. It is true only for the head task parked in
    // CHECK_UPLOAD_BUTTON without canUpload.
    val waiting = busy.get() && pendingTasks.peek() === task && task.state == State.CHECK_UPLOAD_BUTTON && !task.canUpload
    task.isTerminated = true
    task.isUploading = false
    // Drops the task from the maps and the queue and deletes its folder.
    remove(task)
    if (task.canUpload) {
      LocalBroadcast.send(
          context,
          Intent("ev.FeedUploading")
              .putExtra("status", UploadStatus.CANCELLED)
              .putExtra("data", Parcels.wrap(task))
      )
    } else {
      task.uploadStatus = UploadStatus.CANCELLED
    }
    // busy is released once no tasks remain, or when the cancelled task was waiting in
    // CHECK_UPLOAD_BUTTON.
    if (listTasks().isEmpty() || waiting) {
      busy.set(false)
    }
    if (waiting) {
      processNextTask()
    }
  }

  fun cancelAll() {
    // Iterates over a copy, because cancel removes entries from taskById.
    val tasks = Lists.newArrayList(taskById.values)
    tasks.forEach { cancel(it) }
  }

  /**
   * isCancelled is set when an FFmpeg step reports cancellation and cleared by publish; cancel
   * itself sets only isTerminated.
   */
  fun getCancelledTasks(): List<PublishTask> = taskById.values.filter { it.isCancelled }

  fun getTask(id: String) = taskById[id]

  fun getTaskByType(type: String): Collection<PublishTask> = tasksByType[type]

  /**
   * msg.what is a State ordinal and msg.obj the task, as posted by notifyAndProcessState and
   * processNextTask. Always returns false.
   */
  override fun handleMessage(msg: Message): Boolean {
    val state = State.values()[msg.what]
    val task = msg.obj as PublishTask

    // A terminated task gives up busy and lets the next pending task start.
    if (task.isTerminated) {
      Logger.d(TAG, "- terminated $task")
      busy.set(false)
      processNextTask()
      return false
    }
    // A downloading task releases busy without being re-posted and without starting another task.
    if (task.isDownloading) {
      busy.set(false)
      return false
    }

    task.state = state
    // Set directly, with no broadcast.
    task.progress = State.getInitialPercentage(state)

    Logger.d(TAG, "process <$state> ${task.id}/${task.post.id}")
    when (state) {
      // deprecated states.
      State.ROTATE_VIDEO,
      State.SCALE_VIDEO,
      State.MAKE_SNAPSHOT,
      State.CONVERT_VIDEO,
      State.UPLOAD_VIDEO,
      State.UPLOAD_SNAPSHOT,
      State.UPLOAD_COVER,
      State.UPLOAD_SMALL_COVER,
      State.UPLOAD_THUMBNAIL -> {
        Logger.d(
          "PublishLog",
          "[Publisher].State.DEPRECATED_STATES => " +
          "postId: ${task.post.id}, " +
          "canUpload: ${task.canUpload}"
        )

        notifyAndProcessNextState(task)
      }
      State.NEW_ROTATE_VIDEO -> {
        Logger.d(
          "PublishLog",
          "[Publisher].State.NEW_ROTATE_VIDEO => " +
          "postId: ${task.post.id}, " +
          "canUpload: ${task.canUpload}, " +
          "rotate: ${task.rotate}"
        )

        val rotateVideo: File = task.rotateVideo
        // A null rotate skips the step, and a rotated file left by an earlier run is reused.
        if (task.rotate != null) {
          if (FileSystem.exists(rotateVideo)) {
            Logger.d(TAG, " - Rotate video exists: $rotateVideo")
            ApiErrorReporter.report(" - Rotate video exists: $rotateVideo")
            notifyAndProcessNextState(task)
            return false
          }
          timeEstimator.start()

          val originalVideo = task.prePublishVideo
          // FFmpeg writes to a temp file that is copied to rotateVideo only on success, so the
          // existence check above never takes a partial output as done.
          val scaledVideo = FileSystem.createTempFile("mp4")
          Logger.d(TAG, " - Start rotate video: $originalVideo > $rotateVideo")
          ApiErrorReporter.report(" - Start rotate video: $originalVideo > $rotateVideo")
          FFmpegWrapper.instance
                  .rotateVideo(
                          originalVideo.path, scaledVideo.path, task.rotate!!,
                          object : FFmpegWrapper.FFmpegCallback<Any?>() {
                            override fun onCancelled() {
                              Logger.d(TAG, "Rotate video is cancelled: $originalVideo")
                              ApiErrorReporter.report("Rotate video is cancelled: $originalVideo")
                              task.isCancelled = true
                              // Cancellation reports -105 and other failures -104, here and in the
                              // later FFmpeg steps.
                              notifyProcessFail(task, -105)
                            }

                            override fun onFinish(success: Boolean, v: Any?) {
                              Logger.i(TAG, " - Rotate video: $rotateVideo, result: $success, ${timeEstimator.elapsed()} (ms)")
                              ApiErrorReporter.report(" - Rotate video: $rotateVideo, result: $success, ${timeEstimator.elapsed()} (ms)")
                              if (!success) {
                                Logger.d(TAG, "Failed to rotate video : $originalVideo")
                                ApiErrorReporter.report("Failed to rotate video : $originalVideo")
                                notifyProcessFail(task, -104)
                                return
                              }
                              try {
                                Files.copy(if (success) scaledVideo else originalVideo, rotateVideo)
                                notifyAndProcessNextState(task)
                              } catch (e: IOException) {
                                e.printStackTrace()
                                notifyProcessFail(task, -104)
                              }
                            }

                            override fun onProgress(percent: Int) {
                              val percentage = getSteppingProgress(task.state.percentage, State.getCompletePercentage(task.state), percent)
                              notifyProgressChanged(task, percentage)
                            }
                          }
                  )
        } else {
          notifyAndProcessNextState(task)
          return false
        }
      }
      State.NEW_SCALE_VIDEO -> {
        Logger.d(
          "PublishLog",
          "[Publisher].State.NEW_SCALE_VIDEO => " +
          "postId: ${task.post.id}, " +
          "canUpload: ${task.canUpload}"
        )

        val scaledVideo: File = task.scaledVideo
        // An existing scaled file counts as done; in that case this step starts no video upload.
        if (FileSystem.exists(scaledVideo)) {
          Logger.d(TAG, " - Scaled video exists: $scaledVideo")
          ApiErrorReporter.report(" - Scaled video exists: $scaledVideo")
          notifyAndProcessNextState(task)
          return false
        }
        timeEstimator.start()

        // Uses the rotated file when there is one.
        val originalVideo = if (task.rotateVideo.exists()) task.rotateVideo else task.prePublishVideo
        val tempOutput = FileSystem.createTempFile("mp4")
        Logger.d(TAG, " - Start scaling video: $originalVideo > $scaledVideo")
        ApiErrorReporter.report(" - Start scaling video: $originalVideo > $scaledVideo")
        FFmpegWrapper.instance
            .scaleVideoNoRestrictionOnDirection(
                originalVideo.path,
                tempOutput.path,
                context.resources.getInteger(R.integer.video_width),
                context.resources.getInteger(R.integer.video_height),
                DEFAULT_BIT_RATE,
                object : FFmpegWrapper.FFmpegCallback<Any?>() {
                  override fun onCancelled() {
                    Logger.d(TAG, "Scaling video is cancelled: $originalVideo")
                    ApiErrorReporter.report("Scaling video is cancelled: $originalVideo")
                    task.isCancelled = true
                    notifyProcessFail(task, -105)
                  }

                  override fun onFinish(success: Boolean, v: Any?) {
                    Logger.i(TAG, " - Scaled video: $scaledVideo, result: $success, ${timeEstimator.elapsed()} (ms)")
                    ApiErrorReporter.report(" - Scaled video: $scaledVideo, result: $success, ${timeEstimator.elapsed()} (ms)")
                    if (!success) {
                      Logger.d(TAG, "Failed to scale video : $originalVideo")
                      ApiErrorReporter.report("Failed to scale video : $originalVideo")
                      notifyProcessFail(task, -104)
                      return
                    }
                    try {
                      // The scaled output is copied to scaledVideo, over the input file, and into
                      // the post's video cache before the upload begins.
                      Files.copy(tempOutput, scaledVideo)
                      Files.copy(scaledVideo, originalVideo)
                      Logger.d(TAG, " - Copy scaled video $scaledVideo to original $originalVideo")
                      ApiErrorReporter.report(" - Copy scaled video $scaledVideo to original $originalVideo")
                      val videoCacheFile = FileSystem.getVideoCacheFile(task.post.id)
                      Files.copy(scaledVideo, videoCacheFile)
                      Logger.d(TAG, " - Copy scaled video $scaledVideo to cache ${videoCacheFile.path}")
                      ApiErrorReporter.report(" - Copy scaled video $scaledVideo to cache ${videoCacheFile.path}")

                      Logger.d(
                        "PublishLog",
                        "[Publisher].State.UPLOAD_VIDEO => " +
                        "postId: ${task.post.id}, " +
                        "canUpload: ${task.canUpload}"
                      )

                      val videoFile = task.scaledVideo
                      val videoId = "vdo/${task.post.id}.mp4"
                      Logger.i(TAG, "-- upload video $videoFile (${videoFile.exists()}) to $videoId }")
                      ApiErrorReporter.report("-- upload video $videoFile (${videoFile.exists()}) to $videoId }")
                      // The upload keeps running while the state machine moves on. Its listener,
                      // registered now, holds the task in WAIT_UPLOAD until the upload completes,
                      // and its progress drives the percentage shown meanwhile.
                      TransferManager.getInstance(context)
                          .upload("pst", videoId, videoFile, createAsyncTaskListener(task, true))
                      notifyAndProcessNextState(task)
                    } catch (e: IOException) {
                      e.printStackTrace()
                      notifyProcessFail(task, -104)
                    }
                  }

                  override fun onProgress(percent: Int) {
                    val percentage = getSteppingProgress(task.state.percentage, State.getCompletePercentage(task.state), percent)
                    notifyProgressChanged(task, percentage)
                  }
                }
            )
      }
      State.NEW_MAKE_SNAPSHOT -> {
        Logger.d(
          "PublishLog",
          "[Publisher].State.NEW_MAKE_SNAPSHOT => " +
          "postId: ${task.post.id}, " +
          "canUpload: ${task.canUpload}"
        )

        val videoFile = task.scaledVideo
        // Captures the frame at time 0 of the scaled video, at the same width and height resources
        // used for scaling.
        val snapshot = FileSystem.createTempFile()
        Logger.d(TAG, " - Start capturing frame from video: $videoFile")
        ApiErrorReporter.report(" - Start capturing frame from video: $videoFile")
        FFmpegWrapper.instance
            .extractFrame(
                videoFile.path,
                snapshot.path,
                0L,
                context.resources.getInteger(R.integer.video_width),
                context.resources.getInteger(R.integer.video_height),
                object : FFmpegWrapper.FFmpegCallback<String>() {
                  override fun onCancelled() {
                    Logger.d(TAG, "Capturing frame is cancelled: $videoFile")
                    ApiErrorReporter.report("Capturing frame is cancelled: $videoFile")
                    task.isCancelled = true
                    notifyProcessFail(task, -105)
                  }

                  override fun onFinish(success: Boolean, file: String?) {
                    if (!success) {
                      Logger.d(TAG, "Failed to capture frame from video : $videoFile")
                      ApiErrorReporter.report("Failed to capture frame from video : $videoFile")
                      notifyProcessFail(task, -104)
                      return
                    }
                    Logger.d(TAG, " - Frame captured: $file")
                    ApiErrorReporter.report(" - Frame captured: $file")
                    // Returns false when the frame file cannot be decoded or saved, which fails
                    // the task.
                    if (makeLowQualitySnapshot(
                            context,
                            file,
                            task.snapshot
                        )
                    ) {
                      try {
                        cacheNecessaryFiles(task)
                      } catch (e: IOException) {
                        e.printStackTrace()
                      }

                      Logger.d(
                        "PublishLog",
                        "[Publisher].State.UPLOAD_SNAPSHOT => " +
                        "postId: ${task.post.id}, " +
                        "canUpload: ${task.canUpload}"
                      )

                      Logger.d(TAG, "upload snapshot ${task.snapshot}")
                      ApiErrorReporter.report("upload snapshot ${task}.snapshot")

                      val helper = TransferManager
                      // Four image uploads start here, in this order: snapshot, cover, small cover
                      // and thumbnail. Each has a listener that WAIT_UPLOAD waits on, and a
                      // missing cover or small cover falls back to the snapshot.
                      helper.getInstance(context).upload("pst", "stk/" + task.post.id + ".jpg", task.snapshot, createAsyncTaskListener(task))

                      Logger.d(
                        "PublishLog",
                        "[Publisher].State.UPLOAD_COVER => " +
                        "postId: ${task.post.id}, " +
                        "canUpload: ${task.canUpload}"
                      )

                      Logger.d(TAG, "upload cover exists " + task.cover.exists())
                      val cover = if (task.cover.exists()) task.cover else task.snapshot
                      Logger.d(TAG, "upload cover $cover")
                      ApiErrorReporter.report("upload cover $cover")
                      helper.getInstance(context).upload("pst", "stk/" + task.post.id + "_c.jpg", cover, createAsyncTaskListener(task))

                      Logger.d(
                        "PublishLog",
                        "[Publisher].State.UPLOAD_SMALL_COVER => " +
                        "postId: ${task.post.id}, " +
                        "canUpload: ${task.canUpload}"
                      )

                      Logger.d(TAG, "upload small cover exists " + task.smallCover.exists())
                      val smallCover = if (task.smallCover.exists()) task.smallCover else task.snapshot
                      Logger.d(TAG, "upload small cover $smallCover")
                      ApiErrorReporter.report("upload small cover $smallCover")
                      helper.getInstance(context).upload("pst", "stk/" + task.post.id + "_m.jpg", smallCover, createAsyncTaskListener(task))

                      Logger.d(
                        "PublishLog",
                        "[Publisher].State.UPLOAD_THUMBNAIL => " +
                        "postId: ${task.post.id}, " +
                        "canUpload: ${task.canUpload}"
                      )

                      Logger.d(TAG, "upload thumbnail exists " + task.thumbnail.exists())
                      // The thumbnail is created on demand, from the cover if present, else from
                      // the snapshot.
                      if (!task.thumbnail.exists()) {
                        if (task.cover.exists()) {
                          makeThumbnail(context, task.cover, task.thumbnail)
                        } else {
                          makeThumbnail(context, task.snapshot, task.thumbnail)
                        }
                      }
                      ApiErrorReporter.report("upload thumbnail ${task}.thumbnail")
                      helper.getInstance(context).upload("pst", "stk/" + task.post.id + "_n.jpg", task.thumbnail, createAsyncTaskListener(task))

                      // Moves to WAIT_UPLOAD right after the uploads start, without waiting for
                      // them.
                      notifyAndProcessNextState(task)
                    } else {
                      Logger.d(TAG, "Failed to make snapshot")
                      ApiErrorReporter.report("Failed to make snapshot")
                      notifyProcessFail(task, -104)
                    }
                  }
                }
            )
      }
      // Nothing is started here on purpose. The task leaves WAIT_UPLOAD once all uploads it
      // started have finished, either here or in createAsyncTaskListener's onComplete.
      State.WAIT_UPLOAD -> {
        Logger.d(
          "PublishLog",
          "[Publisher].State.WAIT_UPLOAD => " +
          "postId: ${task.post.id}, " +
          "canUpload: ${task.canUpload}"
        )
        advanceIfUploaded(task)
      }
      State.CHECK_UPLOAD_BUTTON -> {
        Logger.d(
          "PublishLog",
          "[Publisher].State.CHECK_UPLOAD_BUTTON => " +
          "postId: ${task.post.id}, " +
          "canUpload: ${task.canUpload}"
        )

        // Without canUpload the task stays here, still holding busy, until taskNextProcess or
        // cancel moves things on.
        if (task.canUpload) {
          notifyAndProcessNextState(task)
        }
      }
      State.UPLOAD_POST -> {
        Logger.d(
          "PublishLog",
          "[Publisher].State.UPLOAD_POST => " +
          "postId: ${task.post.id}, " +
          "canUpload: ${task.canUpload}"
        )

        // Without canUpload nothing is sent, and the task stays at the head holding busy.
        if (task.canUpload) {
          val position = LatLng(task.latitude, task.longitude)
          ApiErrorReporter.report("upload post position:$position")
          Logger.log("[State.UPLOAD_POST] task-> $task")
          // A clone of the post is sent. The onCompleted parameters follow what each earlier
          // callback passes to complete: the server's Post, then Post again, then the PublishTask.
          PostApi.upload(task.post.clone(), task.provider, task.challengeId, task.popInSquadCount, position)
                  .then(object : ApiCallback<Post>() {
                    override fun onCompleted(result: Post) {
                      ApiErrorReporter.report("upload post completed result:$result")
                      Analytics.track("Studio", "PublishSuccess")
                      ServiceRegistry.getInstance(context).accountManager.loadUserProfile()
                      cacheNecessaryFiles(task)
                      // Progress reaches 100 before the result is passed on.
                      notifyProgressChanged(task, 100)
                      complete(result)
                    }

                    override fun onError(e: ResponseException) {
                      ApiErrorReporter.report("upload post error e:$e")
                      Logger.e(e)
                      notifyProcessFail(task, -104)
                    }
                  })
                  .then(object : ApiCallback<Post>() {
                    override fun onCompleted(result: Post) {
                      Analytics.trackScreen("Publish")

                      // The task takes the server's post, whose provider becomes "feed" before
                      // both broadcasts.
                      task.post = result
                      result.provider = "feed"
                      LocalBroadcast.send(
                          context,
                          Intent("ev.FeedUpdated")
                              .putExtra("action", "post")
                              .putExtra("data", Parcels.wrap(result))
                      )
                      LocalBroadcast.send(
                          context,
                          Intent("ev.FeedUploading")
                              .putExtra("status", UploadStatus.SUCCESS)
                              .putExtra("data", Parcels.wrap(task))
                      )
                      // listIterator() starts at index 0, so the task is inserted at the front of
                      // completedTasks, newest first.
                      completedTasks.listIterator().add(task)
                      // Then the task is removed from the maps, queue and disk, busy is released,
                      // and the next pending task may start.
                      remove(task)
                      busy.set(false)
                      processNextTask()
                      PublishService.stopIfIdle(context)
                      complete(task)
                    }
                  })
                  .then(object : ApiCallback<PublishTask>() {
                    override fun onCompleted(task: PublishTask) {
                      task.post.geo.also {
                        // send event to friend
                        if (!TextUtils.isEmpty(it.biz.id) && GeoUtils.distanceBetween(position!!, it.place.position) <= 10f) {
                          EventApi2.log(
                              ownerId = it.biz.id,
                              code = "100",
                              postId = task.post.id,
                              placeId = it.place.id,
                              cmpId = "",
                              isFollowing = 0,
                              adId = "",
                              placement = ""
                          )
                        }
                      }


                      Analytics.track("Studio_Publish_PostSuccessfully")
                      val tags: HashMap<String, String> = UserPrefs.getInstance(context).postTags()
                      if (tags.containsKey(task.post.id)) {
                        // The hashtag event fires only when the stored tag for this post is "1".
                        if (tags[task.post.id] ?: "" == "1") {
                          Analytics.track("Studio_Publish_PostSuccessfullyHashtag")
                        }
                      }
                      Analytics.logEvent("Publish_video", bundleOf(Pair("type", if ("gallery" == task.provider) "upload" else "record")))
                      if (!TextUtils.isEmpty(task.challengeId)) {
                        Analytics.track("Challenge", "Challenge_Publish")
                      }
                      if (task.post._isMute) {
                        Analytics.track("Studio", "PublishMute")
                      }
                      if (task.post.isPrivate) {
                        Analytics.track("Studio", "PublishPrivate")
                      }
                      ServiceRegistry.getInstance(context).accountManager.refreshUserStatus()
                      complete(task)
                    }
                  })
        }
      }
    }
    return false
  }

  fun hasTask(id: String) = taskById.containsKey(id)

  /**
   * Loads every subfolder of the publish folder and ignores plain files; each loadTask call may
   * also restart its task.
   */
  fun initialize() {
    Logger.d(TAG, "initialize ...")
    val folders = FileSystem.getPublishFolder().listFiles()
    if (folders != null) {
      val list = arrayListOf<File>()
      for (folder in folders) if (folder.isDirectory) list += folder
      for (f in list) {
        loadTask(f)
      }
    }
  }

  /**
   * False for unknown ids.
   */
  fun isTaskUploadFailed(id: String): Boolean {
    if (taskById[id] != null) {
      if (taskById[id]!!.isFailed) {
        return true
      }
    }
    return false
  }

  /**
   * False for unknown ids.
   */
  fun isTaskUploading(id: String): Boolean {
    if (taskById[id] != null) {
      if (taskById[id]!!.isUploading) {
        return true
      }
    }
    return false
  }

  /**
   * Returns the live list, unlike listTasks, which returns a copy.
   */
  fun listCompletedTasks(): List<PublishTask> = completedTasks

  fun listTasks(): List<PublishTask> {
    return Lists.newArrayList(taskById.values)
  }

  /**
   * Precondition: bindTask gave the post an id, else IllegalStateException. Cover files are copied
   * only when both URIs are given, and the thumbnail then comes from the cover, otherwise from the
   * snapshot. A failed snapshot stops everything else.
   */
  fun preparePrerequisiteImages(task: PublishTask, snapshotPath: String?, coverImageUri: String?, smallCoverImageUri: String?) {
    if (TextUtils.isEmpty(task.post.id)) {
      throw IllegalStateException("Bind feed with task first.")
    }
    if (makeLowQualitySnapshot(context, snapshotPath, task.snapshot)) {
      val thumbnail = FileSystem.getVideoThumbnailById(task.post.id)
      if (coverImageUri != null && smallCoverImageUri != null) {
        Logger.d(TAG, "preparePrerequisiteImages makeThumbnail cover ${task.cover} and small cover ${task.smallCover} -> $thumbnail")
        Files.copy(File(smallCoverImageUri), task.smallCover)
        Files.copy(File(coverImageUri), task.cover)
        makeThumbnail(context, task.cover, thumbnail)
      } else {
        Logger.d(TAG, "preparePrerequisiteImages makeThumbnail snapshot ${task.snapshot} -> $thumbnail")
        makeThumbnail(context, task.snapshot, thumbnail)
      }
    } else {
      Logger.d(TAG, "Failed to make snapshot : ${task.snapshot}")
    }
  }

  /**
   * Unknown ids are only logged.
   */
  fun publish(id: String) {
    val task = taskById[id]
    if (task != null) {
      publish(task)
    } else {
      Logger.i(TAG, "Task not found: $id")
    }
  }

  /**
   * Null is ignored. Lookup uses the post id, like every write to taskById; uploadTaskListenerList
   * is left as is.
   */
  fun remove(task: PublishTask?) {
    if (task == null) {
      return
    }
    Logger.d(TAG, "remove task: ${task.id}")
    val feed = task.post
    taskById.remove(feed.id)
    tasksByType.remove(feed.geo.place.type, task)
    pendingTasks.remove(task)
    val folder = task.folder
    Logger.d(TAG, "- deleting folder: $folder")
    FileSystem.deleteContents(folder)
    folder.delete()
  }

  /**
   * Write errors are printed and swallowed, so callers continue with the in-memory state.
   */
  fun saveTask(task: PublishTask) {
    Logger.d(TAG, "saveTask : ${task.id}/${task.post.id}, ${task.state}")
    try {
      PublishTask.write(task, task.info)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Advances the task one state from outside. For a task waiting in CHECK_UPLOAD_BUTTON this leads
   * to UPLOAD_POST, whose handler still requires canUpload.
   */
  fun taskNextProcess(task: PublishTask) {
    Logger.d(
      "PublishLog",
      "[Publisher].taskNextProcess() => " +
      "postId: ${task.post.id}, " +
      "canUpload: ${task.canUpload}"
    )

    notifyAndProcessNextState(task)
  }

  /**
   * Accepts new and retried tasks.
   */
  fun publish(task: PublishTask) {
    Logger.d(
      "PublishLog",
      "[Publisher].publish() => " +
      "postId: ${task.post.id}, " +
      "state: ${task.state}"
    )

    Logger.d(TAG, "publish : $task")
    // A different task object already registered under the same post id, compared by hashCode,
    // ends the call.
    if (taskById.containsKey(task.post.id)) {
      val found = taskById[task.post.id]!!
      if (found.hashCode() != task.hashCode()) {
        Logger.d(TAG, "- duplicate $task")
        return
      }
    }
    task.isTerminated = false
    task.isCancelled = false
    task.isUploading = true
    // A task not yet pending is queued, registered, cleared of isFailed, saved and announced as
    // PREPARE. For example, loadTask marks a restored task failed, but it is not pending, so it
    // gets queued here.
    if (!pendingTasks.contains(task)) {
      pendingTasks.offer(task)
      taskById[task.post.id] = task
      tasksByType.put(task.post.geo.place.type, task)
      task.isFailed = false
      saveTask(task)

      if (!task.canUpload) {
        task.uploadStatus = UploadStatus.PREPARE
      }
      LocalBroadcast.send(
          context,
          Intent("ev.FeedUploading")
              .putExtra("status", UploadStatus.PREPARE)
              .putExtra("data", Parcels.wrap(task))
      )
    } else if (!busy.get()) {
      task.isFailed = false
    }
    // A task still marked failed is not enqueued.
    if (!task.isFailed) {
      enqueue(task)
    }
  }
}
