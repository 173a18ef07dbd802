/*
 * Exports the current user's avatar animations through Unity, turning captured frames into WebP
 * files or single PNG snapshots, then copies them into local caches or queues them for upload.
 * Public export calls first check the avatar files, then build an AnimationExportConfig and
 * download any needed animation. They then enqueue an UploadOption. Requests run one at a time:
 * the busy flag and the pendingTasks deque, locked on the deque itself, let executePendingRequests
 * post just one task to the application handler. Each task finishes through completeTask or
 * completeRequest, which start the next task or tell Unity the export is finished.
 */
package com.talrato.placey.service.avatar

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.talrato.app.log.Logger
import com.talrato.app.util.StringUtils
import com.talrato.app.util.AssetsHelper
import com.talrato.bitblast.ImageLoader
import com.talrato.libwebp.LibwebpJNI
import com.talrato.placey.AppNativeLib
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.FileSystem
import com.talrato.placey.model.poi.Place
import com.talrato.placey.service.avatar.AvatarManager.UploadOption
import com.talrato.placey.service.avatar.AvatarManager.UploadResult
import com.talrato.placey.unity.applinks.FromUnity
import com.talrato.placey.unity.applinks.ToUnity
import com.talrato.placey.unity.applinks.model.AnimationExportConfig
import com.talrato.placey.unity.applinks.model.AnimationExportConfig.AnimationItem
import com.talrato.placey.util.AvatarFiles
import com.talrato.placey.service.file.FileDownloadCallback
import com.talrato.placey.service.file.TransferManager
import com.talrato.placey.service.file.TransferManager.UploadRequest
import com.talrato.placey.service.file.TransferTask
import com.talrato.sdk.UserConfig
import com.google.common.collect.Lists
import com.google.common.io.Files
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Avatar exporter
 */
class AvatarExporter(private val ctx: Context) {
  /**
   * FIFO queue of export requests waiting to run. Every read or write locks on this deque, since
   * tasks are added from download callbacks and polled on the handler thread.
   */
  private val pendingTasks = ArrayDeque<UploadOption>()

  /**
   * True from when executePendingRequests claims the next task until completeTask or
   * completeRequest releases it. Its compareAndSet keeps a second task from being posted while one
   * runs.
   */
  private val busy  = AtomicBoolean()
  private val executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool())

  // copy bundled default avatars into their local files
  fun ensureDefaultAvatars() {
    // The result of this copy is ignored, so the 24h avatar alone never triggers the profile
    // broadcast below.
    AssetsHelper.copy(ctx, "avatar/default_tom_24h.png", AvatarFiles.get24hrAvatarFile(ctx, true), false)

    // Kotlin's Boolean `or` does not short-circuit, so all four copies run even after one returns
    // true. profileCopied is true if any of them reports true.
    val profileCopied = AssetsHelper.copy(ctx, "avatar/default_tom_profile.webp", FileSystem.getAvatarWebp(UserConfig.getUserId()), false) or
    AssetsHelper.copy(ctx, "avatar/default_tom_idle.png", AvatarFiles.getIdleFile(), false) or
    AssetsHelper.copy(ctx, "avatar/default_tom_walk.webp", AvatarFiles.getWalkFile(), false) or
    AssetsHelper.copy(ctx, "avatar/default_tom_run.webp", AvatarFiles.getRunFile(), false)

    if (profileCopied) notifyProfileAvatarChanged()
  }

  /**
   * shutdown exporter
   */
  fun shutdown() {
    // Requests still queued are dropped here, and their callbacks are never invoked.
    synchronized(pendingTasks) { pendingTasks.clear() }
    executor.shutdownNow()
  }

  /**
   * finish a task that has nothing to export
   * 1. release the busy flag
   * 2. notify Unity if there is no pending task
   * 3. report an empty result to the callback
   */
  private fun completeTask(task: UploadOption) {
    // The flag must be cleared before executePendingRequests is called, or its compareAndSet would
    // fail and the queue would stall.
    busy.set(false)

    if (synchronized(pendingTasks) { pendingTasks.isEmpty() }) {
      ToUnity.finishExport()
    } else {
      executePendingRequests()
    }

    // The callback runs after the next task has already been posted, and it always receives the
    // empty failure result.
    notifyEmptyResult(task.callback)
  }

  /**
   * execute pending avatar export requests
   * the next request is posted through the application handler when not busy.
   */
  private fun executePendingRequests() {
    Logger.debug(TAG, "executePendingRequests { tasks: ${synchronized(pendingTasks) { pendingTasks.size }}, busy: ${busy.get()} }")

    if (synchronized(pendingTasks) { pendingTasks.isEmpty() }) return

    // Only the caller that flips the flag from false to true posts work. Other callers leave their
    // task queued for the running task to pick up when it completes.
    if (busy.compareAndSet(false, true)) {
      ApplicationLoader.handler.post(Runnable {
        // The poll happens on the handler thread. If the queue was emptied in the meantime, it
        // returns null and execute is not called.
        synchronized(pendingTasks) { pendingTasks.poll() }?.let { execute(it) }
      })
    }
  }

  /**
   * export finished, execute next pending request if there is one
   */
  private fun completeRequest() {
    Logger.info(TAG, "completeRequest. tasks: ${synchronized(pendingTasks) { pendingTasks.size }}")
    // Releasing the flag before the check lets executePendingRequests start the next task right
    // away.
    busy.set(false)

    if (synchronized(pendingTasks) { pendingTasks.isEmpty() }) ToUnity.finishExport()
    else executePendingRequests()
  }

  private fun notifyEmptyResult(callback: ((AvatarManager.UploadResult) -> Unit)?) {
    // An empty path with success false is the single failure shape this class reports to
    // callbacks.
    callback?.invoke(AvatarManager.UploadResult("", false))
  }

  /**
   * notify that avatar updated
   */
  private fun notifyMyAvatarUpdated() {
    LocalBroadcast.send(ctx, Intent("ev.My24hrAvatarUpdated"))
  }

  private fun notifyProfileAvatarChanged() {
    Logger.verbose(TAG, "- notifyProfileAvatarChanged")
    LocalBroadcast.send(ctx, Intent("ev.ProfileAvatarUpdated"))
  }

  private fun notifyMapAvatarChanged(postId: String) {
    Logger.verbose(TAG, "- notifyMapAvatarChanged: $postId")
    // An empty post id sends no broadcast.
    if (TextUtils.isEmpty(postId)) return

    LocalBroadcast.send(ctx,
        Intent("ev.MyMapAvatarUpdated")
            .putExtra("data", postId)
    )
  }

  /**
   * Builds a fresh config holding resource, temp and face paths, the cipher key decoded as UTF-8,
   * the avatar state and the accessories. Callers then add AnimationItems to its items().
   */
  private fun buildExportConfig() : AnimationExportConfig {
    val avrManager = AvatarManager.getInstance(ctx)
    // export with wearing accessories
    val accessories = Lists.newArrayList(avrManager.wearingAccessories)
    // there is no wearing accessories
    if (accessories.isEmpty()) {
      accessories.addAll(AvatarManager.DEFAULT_ACCESSORIES)
      Logger.debug(TAG, "there is no wearing accessories. use default instead.")
    }

    return AnimationExportConfig(FileSystem.resourcesDir.path,
             FromUnity::class.java.name,
             FileSystem.tempDir.path,
             AppNativeLib.getAppCipherKey().toString(Charsets.UTF_8),
             66,
             avrManager.faceFile.path,
             avrManager.avatarState,
             accessories
    )
  }

  /**
   * prepare avatar resources first, then export the animation
   */
  fun exportAnimationAvatar(animationId: String, callback: ((AvatarManager.UploadResult) -> Unit)?) {
    // If the required files are missing or fail to prepare, the callback gets the empty result and
    // nothing is queued.
    AvatarManager.getInstance(ctx).checkNecessaryFiles { success ->
      if (success) {
        exportAnimation(animationId, callback)
      } else {
        callback?.invoke(UploadResult("", false))
      }
    }
  }

  /**
   * prepare avatar resources first, then export the user post avatar
   */
  fun exportUserPost(userId: String,
                     postId: String,
                     place: Place,
                     postAvatarOnly: Boolean,
                     upload: Boolean,
                     callback: ((AvatarManager.UploadResult) -> Unit)?) {
    // Same gate as exportAnimationAvatar, leading to exportUserAvatar.
    AvatarManager.getInstance(ctx).checkNecessaryFiles { success ->
      if (success){
        exportUserAvatar(userId, postId, place, postAvatarOnly, upload, callback)
      } else {
        callback?.invoke(UploadResult("", false))
      }
    }
  }

  /**
   * Runs one queued request. Unity captures frames for each item, then a coroutine encodes each
   * item in turn on the IO dispatcher and fills the shared UploadResult. The task ends through
   * completeTask on empty input or completeRequest otherwise.
   */
  private fun execute(task: UploadOption) {
    Logger.debug(TAG, "execute: $task")

    // With no items, Unity is never asked to export.
    if (task.config.items().isEmpty()) {
      completeTask(task)
      return
    }

    val startMs = System.currentTimeMillis()
    val config = task.config

    // prepare
    ToUnity.prepareExport()

    // frames pairs each item with its captured frame count. An empty list finishes the task with
    // an empty result.
    ToUnity.exportAvatar(task.config) { frames ->
      if (frames.isEmpty()) {
        completeTask(task)
        return@exportAvatar
      }

      Logger.info(TAG, "export:frames captured ... ${System.currentTimeMillis() - startMs} (ms)")
      // The result starts as successful with the export path. The task methods below add upload
      // requests to it as they run.
      val result = UploadResult(config.exportPath(), true)

      GlobalScope.launch {
        try {
          for (entry in frames) {
            val property = entry.first
            // A missing count becomes 0. For a snapshot item, nextInt(0) then throws, which lands
            // in the catch below.
            val maxFrame = entry.second ?: 0
            // Each suspend call completes before the next item starts, so items are processed in
            // config order.
            val msg = if (property.animated()) executeWebpTask(property, maxFrame, config.exportPath(), result)
                      else executeSnapshotTask(property, maxFrame, config.exportPath(), result)

            Logger.verbose(TAG, "> task completed: $msg")
          }

          // Without upload, uploadable items stay only in the export path. Non-uploadable items
          // were already copied to the cache by the task methods.
          if (task.upload) {
            // Post-processing is posted to the handler and is not awaited. The callback below may
            // therefore run before uploads or cache copies begin.
            ApplicationLoader.handler.post(Runnable {
              postProcessResult(result, null)
            })
          }

          Logger.info(TAG, ">> all export tasks completed. cost "
              + (System.currentTimeMillis() - startMs) + " (ms)")

          // The queue moves on before the callback runs.
          completeRequest()
          task.callback?.invoke(result)
        } catch (e: Exception) {
          // Any failure skips the remaining items and reports the empty result. Requests already
          // added to result are discarded.
          Logger.error(TAG, "* failed executing task: $task")
          e.printStackTrace()
          completeRequest()
          notifyEmptyResult(task.callback)
        }
      }
    }
  }

  /**
   * enqueue request and execute the next one if the exporter is not busy.
   */
  private fun enqueue(task: UploadOption) {
    synchronized(pendingTasks) { pendingTasks.add(task) }
    // Starts the new task at once only if nothing else is running.
    executePendingRequests()
  }
  /**
   * export current user's avatar
   */
  fun exportSelfAvatar(upload: Boolean, callback: (AvatarManager.UploadResult) -> Unit) {
    val user = UserConfig.getUserProfile()
    // Exports use the current user's last place; the profile holds no profile post id, so no post avatar is made.
    exportUserPost(user.user.id, "", user.lastPlace, false, upload, callback)
  }

  /**
   * export avatar image for post
   */
  fun exportPostAvatar(postId: String,
                       place: Place,
                       postAvatarOnly: Boolean,
                       upload: Boolean,
                       callback: (AvatarManager.UploadResult) -> Unit) {
    // Always exports for the current user id.
    exportUserPost(UserConfig.getUserId(), postId, place, postAvatarOnly, upload, callback)
  }

  /**
   * export webp
   */
  internal suspend fun executeWebpTask(property: AnimationItem, frames: Int, exportPath: String, result: UploadResult) : String = withContext(Dispatchers.IO) {
    Logger.info(TAG, "executeWebpTask { property: $property, frames: $frames }")

    val animationId = property.name()
    // The output name is the MD5 of "<id>.webp", placed inside the export path.
    val file = File(exportPath, StringUtils.toMD5("$animationId.webp"))

    if (!encodeWebp(animationId, frames, exportPath, file.path)) {
      // This exception reaches the catch in execute, which fails the whole request.
      throw IllegalStateException("*failed encoding $file")
    }

    if (property.uploadable()) {
      val userId = UserConfig.getUserId()
      // An item named exactly the user id goes to the profile path. Any other name goes to the
      // post path, e.g. user "u1" with item "u1-p9" gives "usr/u1/pst/u1-p9.webp".
      val name = if (animationId == userId) "usr/$userId/$animationId.webp" else
        "usr/$userId/pst/$animationId.webp"

      // Only recorded here. postProcessResult performs the upload and the cache copy later.
      result.putRequest(property, UploadRequest("avr", name, file))
    } else {
      try {
        val cacheFileName = FileSystem.getAvatarWebp(animationId)
        // A failed cache copy is only printed, and the item still counts as done.
        Files.copy(file, cacheFileName)
        Logger.verbose(TAG, "- copy webp [$animationId] from $file to $cacheFileName")
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }

    return@withContext property.name()
  }

  /**
   * export snapshot
   */
  internal suspend fun executeSnapshotTask(property: AnimationItem,
                                          frames: Int,
                                          exportPath: String,
                                          result: UploadResult): String = withContext(Dispatchers.IO) {
    Logger.info(TAG, "executeSnapshotTask { property: $property, frames: $frames }")

    val animationId = property.name()
    // nextInt(frames) yields 0 to frames-1, and the +1 matches the 1-based frame file names. For
    // example, with 12 frames a pick of 6 becomes frame 7.
    val randomFrame = Random().nextInt(frames) + 1

    // Gives names like "anim_00091007.png": three zero-padded digits, with the English locale
    // keeping ASCII digits.
    val frameName = String.format(Locale.ENGLISH, "%s%03d.png", animationId, randomFrame)
    val imageFile = File(exportPath, frameName)

    if (property.uploadable()) {
      // The destination is always directly under the user folder, whatever the item name.
      val destName = "usr/${UserConfig.getUserId()}/$animationId.png"
      result.putRequest(property, UploadRequest("avr", destName, imageFile))
    } else {
      try {
        // This cache is keyed by the animation id. postProcessResult keys snapshot caches by the
        // MD5 of the upload path instead.
        val cacheFileName = FileSystem.getSnapshotCacheFile(animationId)
        Files.copy(imageFile, cacheFileName)
        Logger.verbose(TAG, "- copy snapshot from $imageFile to $cacheFileName ($animationId)")
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }

    return@withContext property.name()
  }

  /**
   * export a single animation for the current user
   */
  fun exportAnimation(animation: String, callback: ((AvatarManager.UploadResult) -> Unit)?) {
    Logger.info(TAG, "export { animation: $animation }")

    if (TextUtils.isEmpty(animation)) {
      Logger.error(TAG, "AnimationId cannot be empty.")
      notifyEmptyResult(callback)
      return
    }

    // The config is built only after the download finishes, so it reflects the accessories worn at
    // that moment.
    AvatarManager.getInstance(ctx).downloadAnimation(animation) { downloaded ->
      val config = buildExportConfig()
      if (downloaded) {
        // Named "<userId>-<animation>" at 288×288. The request is enqueued with upload false, so
        // this export is never uploaded.
        config.items().add(AnimationItem(
          animation,
          288,
          288,
          "${UserConfig.getUserId()}-$animation",
          false,
          false))

        enqueue(UploadOption(config, false, callback))
      } else {
        Logger.debug(TAG, "failed downloading $animation")
        notifyEmptyResult(callback)
      }
    }
  }

  /**
   * export user avatar and, when a post id is given, the post avatar
   */
  fun exportUserAvatar(
      userId: String,
      postId: String,
      place: Place,
      postAvatarOnly: Boolean,
      upload: Boolean,
      callback: ((AvatarManager.UploadResult) -> Unit)?) {
    Logger.info(TAG, "export { user: $userId, post: $postId, aType: ${place.aType}, pType: ${place.pType}"
        + ", postAvatarOnly: $postAvatarOnly, upload: $upload }")

    if (TextUtils.isEmpty(userId)) {
      Logger.error(TAG, "UserId cannot be empty.")
      notifyEmptyResult(callback)
      return
    }

    // A config is built even when postAvatarOnly is true. If there is also no post id, the request
    // holds no items, and execute completes it with an empty result.
    val config = buildExportConfig()

    // user avatar
    if (!postAvatarOnly) {
      config.items().let {
        // The six user items are the base avatar (named by the user id) and the "_r", "_u",
        // "_walk", "_idle" and "_run" variants. Two of them use the same animation, "anim_00091".
        it.add(AnimationItem("anim_00091", 288, 288, userId))
        it.add(AnimationItem("anim_00044", 144, 224, "${userId}_r", false, true))
        it.add(AnimationItem("anim_00045", 144, 224, "${userId}_u", false, true))
        it.add(AnimationItem("anim_00040", 288, 288, "${userId}_walk", true, false))
        it.add(AnimationItem("anim_00091", 288, 288, "${userId}_idle", false, false))
        it.add(AnimationItem("anim_00092", 288, 288, "${userId}_run", true, false))
      }
    }

    if (!TextUtils.isEmpty(postId)) {
      val avrMgr = AvatarManager.getInstance(ctx)
      val animations = avrMgr.queryAnimations(place.aType, place.pType)
      // If the place has no animations, nothing is enqueued, not even the user items.
      if (animations.isEmpty()) {
        Logger.error(TAG, "no animations for exporting")
        notifyEmptyResult(callback)
        return
      }

      // Picks one animation at random from those matching the place's aType and pType.
      val animation = animations[Random().nextInt(animations.size)]
      // download first
      avrMgr.downloadAnimation(animation) { downloaded ->
        if (downloaded) {
          // The post item is named "<userId>-<postId>". postProcessResult later splits on this to
          // recover the post id.
          config.items().add(AnimationItem(
              animation,
              288,
              288,
              "$userId-$postId"))

          enqueue(UploadOption(config, upload, callback))
        } else {
          Logger.error(TAG, "failed downloading $animation")
          notifyEmptyResult(callback)
        }
      }
    } else {
      // no post id given: enqueue the user avatar export directly.
      enqueue(UploadOption(config, upload, callback))
    }
  }

  /**
   * Passes payload to libwebp encoding library
   * @return true if encoded
   */
  fun encodeWebp(name: String, frames: Int, path: String, outputFile: String): Boolean {
    // Checks names 1 to frames and keeps only files that exist. With frames 0, or no files
    // present, the encoder gets an empty array.
    val frameFiles = (0 until frames)
        .map {
          String.format(Locale.ENGLISH, "%s%03d.png", name, it + 1)
        }
        .filter {
          FileSystem.exists(File(path, it))
        }.toTypedArray()

    val outputFileDone: Boolean
    val encodingMs = System.currentTimeMillis()
    val optionStatic = 0
    val encoding = 66
    val quality = 50

    // A nonzero return from the JNI encoder counts as success.
    outputFileDone = LibwebpJNI.WebPEncode(outputFile,
        encoding,
        optionStatic,
        quality,
        path,
        frameFiles) != 0

    if (outputFileDone) Logger.info(TAG, "> $outputFile encoded. cost "
        + (System.currentTimeMillis() - encodingMs) + " (ms)")

    return outputFileDone
  }

  /**
   * For each recorded request, this starts an asynchronous upload, copies the file into the local
   * cache without waiting, and broadcasts the matching update. done runs after the loop, not after
   * the uploads finish.
   */
  fun postProcessResult(result: UploadResult, done: (() -> Unit)?) {
    // copy and upload
    for ((property, request) in result.requests) {
      Logger.info(TAG, "postProcessTaskResult > property: $property, request: $request")
      Logger.info(TAG, " >> upload avatar ${request.file} to ${request.path()}")

      // upload webp/snapshot to server
      TransferManager.getInstance(ctx)
          .upload(request, object : FileDownloadCallback<TransferTask>() {
            // Upload completion is only logged, and no failure handling is attached here.
            override fun onComplete(task: TransferTask) {
              Logger.verbose(TAG, "- ${request.path()} uploaded")
            }
          })

      try {
        if (property.animated()) {
          val animationId = property.name()
          val cacheFileName = FileSystem.getAvatarWebp(animationId)

          // copy webp to cache
          Files.copy(request.file, cacheFileName)
          Logger.verbose(TAG, "- copy webp [$animationId] from ${request.file} to $cacheFileName")

          // The profile avatar is the item named exactly the user id. Every other animated name is
          // treated as "<userId><separator><postId>".
          if (UserConfig.getUserId() == property.name()) {
            notifyProfileAvatarChanged()
          } else {
            // Drops the user id and one separator character, e.g. "u1-p9" becomes "p9".
            val postId = property.name().substring(UserConfig.getUserId().length + 1)
            notifyMapAvatarChanged(postId)
          }
        } else {
          // copy snapshot to cache
          val fileHash = StringUtils.toMD5(request.path())
          val cacheFileName = FileSystem.getSnapshotCacheFile(fileHash)

          Files.copy(request.file, cacheFileName)
          Logger.verbose(TAG, "- copy snapshot from ${request.file} to $cacheFileName (${request.path()})")

          // Drops the ImageLoader's cached copy of this path, so the new snapshot is loaded
          // instead of the old one.
          ImageLoader.getCache(ctx).invalidate(cacheFileName.path)
          notifyMyAvatarUpdated()
        }
      } catch (e: IOException) {
        // An IOException affects only this request, and the loop continues with the next one.
        e.printStackTrace()
      }
    }

    done?.invoke()
  }

  companion object {

    /**
     * Holds only the application context, which obtain passes in.
     */
    @SuppressLint("StaticFieldLeak")
    private var instance: AvatarExporter? = null
    private val TAG = AvatarExporter::class.java.simpleName

    /**
     * The first call creates the exporter from the given context's application context. Later
     * calls return the same instance and ignore their argument.
     */
    fun obtain(context: Context): AvatarExporter {
      var exporter = instance

      if (exporter == null) {
        synchronized(this) {
          exporter = instance
          if (exporter == null) {
            exporter = AvatarExporter(context.applicationContext)
            instance = exporter
          }
        }
      }

      return exporter!!
    }
  }
}
