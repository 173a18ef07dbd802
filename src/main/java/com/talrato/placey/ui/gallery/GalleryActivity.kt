/*
 * A picker screen that lists the device's images and videos in a grid, grouped by folder, and
 * returns the chosen item as the activity result. onPostCreate calls loadMediaFiles, which parses
 * the MIME types, runs GalleryScanner and fills filesByFolder. scanFiles then refills the folder
 * spinner, and selectFolder copies one folder's items into the adapter. The adapter binds
 * thumbnails through ImageLoader; for items missing a thumbnail or duration it queues
 * ThumbnailLoader tasks, which fill those fields and ask the adapter to redraw the row. Tapping an
 * item calls finishWithFile, which rejects videos that are too short or faster than 90 frames per
 * second. In add-record mode the grid starts with a placeholder item, and that item is returned
 * without checks.
 */
package com.talrato.placey.ui.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.app.base.DispatchQueue
import com.talrato.app.stream.Stream
import com.talrato.placey.util.BitmapUtils
import com.talrato.app.util.StringUtils
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.Target
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragmentActivity
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.ui.gallery.model.GalleryItem
import com.talrato.placey.ui.publish.view.NewVideoTipsView
import com.talrato.placey.util.Analytics
import android.text.format.DateUtils
import android.content.res.Configuration
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.VideoUtils
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.MaterialMenuDrawable
import com.talrato.placey.widget.SubtitleVideoView
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import java.io.File
import java.io.IOException
import java.util.ArrayList
import org.parceler.Parcels

class GalleryActivity : LayerFragmentActivity() {

  /**
   * Holds the launch helper and lastMimeType, which lives in the companion so it outlasts any one
   * activity instance.
   */
  companion object Launcher {
    val TAG = GalleryActivity::class.java.simpleName

    /**
     * MIME type string of the last load, in any instance. onPostCreate compares it with the
     * current intent's type to decide whether to drop cached scan results. It starts null, so a
     * first launch with a non-null type loads uncached.
     */
    private var lastMimeType: String? = null

    /**
     * type may list several MIME types separated by commas (see loadMediaFiles). addRecord puts a
     * placeholder cell first in the grid and adds the info menu button.
     */
    @JvmStatic
    fun createIntent(context: Context, type: String, addRecord: Boolean): Intent {
      val activityIntent = Intent(context, GalleryActivity::class.java)
      activityIntent.type = type
      activityIntent.putExtra("add_record", addRecord)
      return activityIntent
    }
  }

  private var subtitleView: SubtitleVideoView? = null
  private var tipsView: NewVideoTipsView? = null

  /**
   * True between the media scanner's connect and scan-completed callbacks. While it is set,
   * loadMediaFiles still rereads the gallery but starts no second system scan.
   */
  private var scanning: Boolean = false

  /**
   * Read from the launch intent on every access; createIntent sets it from addRecord.
   */
  private val isAddRecordMode: Boolean
    get() = intent.getBooleanExtra("add_record", false)

  /**
   * Column count: 4 on phones; on tablets, 5 in landscape and 7 otherwise. It also sets the cell
   * padding and the image thumbnail size.
   */
  val gridSpan: Int
    get() = if (DisplayUtils.isTablet()) (if (DisplayUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) 5 else 7) else 4

  private lateinit var adapter: GalleryAdapter

  private lateinit var spinAdapter: ArrayAdapter<CharSequence>

  /**
   * Folder shown in the grid; kept across rescans so scanFiles can select it again.
   */
  private var selectedFolder: CharSequence? = null

  /**
   * Maps each folder name to its items in the order GalleryScanner gave them; it is replaced whole
   * on each scan.
   */
  private val filesByFolder = ArrayListMultimap.create<CharSequence, GalleryItem>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // These flags let the layout draw behind the system bars; setupLayers then pads the content
    // back by the insets.
    val decorView = window.decorView
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    setContentView(R.layout.activity_gallery)

    supportActionBar?.title = ""
    // Button 0 of the bar is its back arrow.
    findViewById<HapticActionBar>(R.id.toolbar)?.setButtonClickListener(0, View.OnClickListener { onBackPressed() })

    // Starts empty and is filled by selectFolder once a scan returns.
    adapter = GalleryAdapter(this, ArrayList())

    findViewById<RecyclerView>(R.id.recyclerView).run {
      layoutManager = GridLayoutManager(this@GalleryActivity, gridSpan)
      itemAnimator = DefaultItemAnimator()
      adapter = this@GalleryActivity.adapter
    }

    spinAdapter = ArrayAdapter(applicationContext, R.layout.gallery_spinner_item, ArrayList<CharSequence>())
    spinAdapter.setDropDownViewResource(R.layout.gallery_spinner_dropdown_item)

    findViewById<Spinner>(R.id.navSpinner).run {
      adapter = spinAdapter
      onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
          // Each spinner pick rebuilds the grid from filesByFolder.
          selectFolder(position)
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {

        }
      }
    }

    setupLayers()
  }

  /**
   * Rebuilds the grid for the spinner row at position. A position past the last row, such as 3
   * with three folders, leaves only the placeholder in add-record mode and an empty grid
   * otherwise.
   */
  private fun selectFolder(position: Int) {
    if (position < spinAdapter.count) {
      val item = spinAdapter.getItem(position)
      selectedFolder = item

      // reload items
      adapter.clearItems()
      if (isAddRecordMode) {
        adapter.appendItem(GalleryItem.Placeholder.create())
      }

      // ArrayListMultimap.get returns an empty collection for an unknown key, never null. The
      // files are copied in after the placeholder: a list held by reference would be emptied by
      // the next clearItems.
      adapter.appendItems(filesByFolder.get(item))
      Logger.log(TAG, "change folder: $item:" + adapter.itemCount + " (files)")
      // Logs every item of the folder, one line each, through FileLogger.
      Stream.of(filesByFolder.get(item)).forEach(FileLogger)
    } else {
      adapter.clearItems()

      // insert placeholder for adding record
      if (isAddRecordMode) {
        adapter.appendItem(GalleryItem.Placeholder.create())
      }
    }
  }

  private fun scanFiles(mimeTypes: List<String>, uncached: Boolean) {
    // The callback swaps the scanned map into filesByFolder before refilling the spinner, because
    // selectFolder looks up spinner rows as keys of that map.
    GalleryScanner.scanFile(this, mimeTypes, uncached, HashMap()) { filesByFolder ->
      this@GalleryActivity.filesByFolder.clear()
      this@GalleryActivity.filesByFolder.putAll(filesByFolder)

      spinAdapter.clear()
      spinAdapter.addAll(this@GalleryActivity.filesByFolder.keySet())

      // A remembered folder is reselected if it still exists. If it has vanished, the grid is not
      // reloaded here and the spinner is set to row 0. With no remembered folder, row 0 is loaded.
      var selectedIndex = 0
      if (!TextUtils.isEmpty(selectedFolder)) {
        val index = spinAdapter.getPosition(selectedFolder)
        if (index != -1) {
          selectFolder(index)
          selectedIndex = index
        }
      } else {
        selectFolder(0)
      }

      findViewById<Spinner>(R.id.navSpinner).setSelection(selectedIndex)

      // Hidden even when loadMediaFiles chose not to show it.
      LoadingIndicator.hide()

      Logger.log(TAG, "*** scanned " + this@GalleryActivity.filesByFolder.size() + " files. ")
    }
  }

  /**
   * uncached is passed on to GalleryScanner and also empties the grid up front, leaving only the
   * placeholder until the scan returns.
   */
  private fun loadMediaFiles(uncached: Boolean) {
    lastMimeType = intent.type

    // Splits the type on commas, trims and lowercases each part, and drops empty ones:
    // "image/jpeg, Video/MP4," gives [image/jpeg, video/mp4]. A null or blank type falls back to
    // JPEG images and MP4 videos.
    val mimeTypes = (intent.type?.split(",") ?: emptyList())
        .mapNotNull { it.trim().toLowerCase().takeIf { it.isNotEmpty() } }
        .toMutableList()

    if (mimeTypes.isEmpty()) {
      mimeTypes.add("image/jpeg")
      mimeTypes.add("video/mp4")
    }

    Logger.log(TAG, "* MimeTypes: $mimeTypes")

    // In add-record mode, once the gallery:tutorial preference is set, no loading indicator is
    // shown.
    val hideLoadingDialog = isAddRecordMode && UserPrefs.getInstance(this).getBoolean("gallery:tutorial")
    if (!hideLoadingDialog) {
      LoadingIndicator.show(this@GalleryActivity, R.string.refreshing, 0)
    }

    if (uncached) {
      adapter.clearItems()

      // insert placeholder for adding record
      if (isAddRecordMode) {
        adapter.appendItem(GalleryItem.Placeholder.create())
      }
    }
    // The grid is rebuilt from this scan; the system scan started below does not feed it, and its
    // callbacks only log and toggle scanning.
    scanFiles(mimeTypes, uncached)

    if (scanning) {
      return
    }

    val start = System.currentTimeMillis()

    // Asks the system media scanner to scan the external storage root for the same MIME types.
    MediaScannerConnection.scanFile(
        applicationContext,
        arrayOf(Environment.getExternalStorageDirectory().toString()),
        mimeTypes.toTypedArray(),
        object : MediaScannerConnection.MediaScannerConnectionClient {
          override fun onMediaScannerConnected() {
            Logger.log(TAG, "[MediaScannerConnection] onMediaScannerConnected ...")
            scanning = true
          }

          override fun onScanCompleted(path: String, uri: Uri?) {
            // Reports the time since start in milliseconds.
            Logger.log(
                TAG,
                "[MediaScannerConnection] onScanCompleted: $path, $uri, ${System.currentTimeMillis() - start} (ms)"
            )
            scanning = false
          }
        }
    )

  }

  /** The layout is drawn under the system bars (see onCreate): pads the content by their insets. */
  private fun setupLayers() {
    findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { v, insets ->
      v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
      insets
    }
  }

  /** Takes down the overlays (tips, subtitle video) before another one is shown. */
  private fun hideLayers() {
    tipsView?.dismiss()
    subtitleView?.hide()
  }

  /**
   * Closes any open overlay, then shows a fresh tips view over the content.
   */
  private fun showUploadTips() {
    hideLayers()

    tipsView = NewVideoTipsView(this)
    tipsView?.show(findViewById(android.R.id.content))
  }

  /**
   * Back first closes an open overlay. An attached subtitle view is hidden. An attached tips view
   * consumes the press but is dismissed only when no subtitle view exists. Only with no attached
   * overlay is the event tracked and the screen left.
   */
  override fun onBackPressed() {
    subtitleView?.run {
      if (isAttachedToWindow) {
        hide()
        return
      }
    }

    tipsView?.run {
      if (isAttachedToWindow) {
        if (subtitleView == null) {
          tipsView?.dismiss()
        }
        return
      }
    }

    Analytics.track("Studio_Gallery_Back")
    super.onBackPressed()
  }

  /**
   * Returns the item, wrapped with Parcels, under the data extra and closes the screen. The
   * add-record placeholder goes back without checks. Videos are checked first; on a failed check a
   * toast is shown and the screen stays open.
   */
  fun finishWithFile(file: GalleryItem) {
    if (file.isRecord) {
      setResult(RESULT_OK, Intent().putExtra("data", Parcels.wrap(file)))
      finish()
      return
    }

    // The resource is in seconds: a value of 3 gives 3000 ms, so a 2500 ms video is rejected.
    val minDurationMs = (resources.getInteger(R.integer.min_video_duration_sec) * 1000).toLong()
    // prevent user selecting video which is too short or too long.
    if (file is GalleryItem.GalleryVideo) {
      // Any running FFmpegWrapper work is cancelled before the checks, whatever they decide.
      FFmpegWrapper.instance.cancel(true, NoOpCallback)

      if (file.duration < minDurationMs) {
        Logger.error(TAG, "duration is too short: " + file.duration)
        ToastUtils.show(this, R.string.film_too_short)
        return
      } else if (file.duration > Long.MAX_VALUE) {
        Logger.error(TAG, "duration is too long: " + file.duration)
        ToastUtils.show(this, R.string.import_video_too_long)
        return
      } else if (VideoUtils.getFrameRate(file.path) > 90) {
        Logger.error(TAG, "frame rate doesn't support: " + VideoUtils.getFrameRate(file.path))
        ToastUtils.show(this, R.string.video_not_support)
        return
      }
    }

    Analytics.logEvent("Import")
    setResult(RESULT_OK, Intent().putExtra("data", Parcels.wrap(file)))
    finish()
  }

  override fun onDestroy() {
    super.onDestroy()

    // Drops the thumbnail tasks so none redraws this closed screen.
    adapter.cancelAll()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Ids 0 and 1 match the items added in onCreateOptionsMenu.
    when (item.itemId) {
      0 -> {
        Analytics.trackEvent("Studio", "GalleryInfo")
        Analytics.track("Studio_UploadInfo")

        showUploadTips()
        return true
      }

      1 -> {
        // This also empties pendingIds, so the reloaded items can queue thumbnail tasks again.
        adapter.cancelAndClear()
        loadMediaFiles(true)
        return true
      }

      else -> return super.onOptionsItemSelected(item)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // The info button exists only in add-record mode; refresh is always shown.
    if (isAddRecordMode) {
      menu.add(0, 0, 0, "Question")
          .setIcon(R.drawable.information_btn)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    menu.add(0, 1, 0, "Refresh")
        .setIcon(R.drawable.refresh_icon)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    return true
  }

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)

    // Loads uncached when the intent's MIME type differs from the previous load's, which includes
    // a first launch with a type set; the same type reuses cached scan results.
    loadMediaFiles(!TextUtils.equals(lastMimeType, intent.type))
  }

  override fun onStart() {
    super.onStart()
    Analytics.trackScreen(this, "UploadView")

    // Resumes an attached subtitle video; onStop pauses it.
    subtitleView?.run {
      if (isAttachedToWindow) {
        play()
        return
      }
    }

    tipsView?.run {
      if (isAttachedToWindow) {
        // no-op
        return
      }
    }
  }

  override fun onStop() {
    super.onStop()

    subtitleView?.run {
      if (isAttachedToWindow) {
        pausePlayback()
        return
      }
    }

    tipsView?.run {
      if (isAttachedToWindow) {
        // no-op
        return
      }
    }
  }

  /**
   * Builds missing thumbnails and durations on a background DispatchQueue, at most one task per item
   * id.
   */
  class GalleryAdapter(activity: Activity, objects: List<GalleryItem>) :
      AppRecyclerView.ObjectListAdapter<GalleryItem, ThumbnailHolder>(activity, objects) {

    /**
     * Every id ever queued. Ids are not removed when a task finishes, so each item gets at most
     * one task until cancelAndClear.
     */
    private val pendingIds = Lists.newArrayList<Long>()

    /**
     * Tasks still running or awaiting their report, keyed by item id; notifyThumbnailLoaded
     * removes an entry when its task reports. It is a concurrent map because ThumbnailLoader.run
     * calls into it from the queued task.
     */
    private val taskById = Maps.newConcurrentMap<Long, ThumbnailLoader>()
    private val taskQueue = DispatchQueue("TalratoGallery")

    private val itemClickListener = object : AppRecyclerView.OnItemClickListener {
      override fun onItemClick(view: View, position: Int) {
        // The adapter's context is the GalleryActivity that created it; the tapped item ends the
        // screen through finishWithFile.
        val activity = context as GalleryActivity
        val file = getItem(position)
        activity.finishWithFile(file)
      }
    }

    /**
     * Queues one ThumbnailLoader for the item unless its id is running now or was queued before.
     * Binding calls it when a thumbnail path or video duration is missing, or when loading an
     * image fails.
     */
    fun enqueueThumbnail(file: GalleryItem) {
      if (!taskById.containsKey(file.id) && !pendingIds.contains(file.id)) {
        val task = ThumbnailLoader(this, file)
        taskById.put(file.id, task)
        pendingIds.add(file.id)

        taskQueue.postRunnable(task)
      }
    }

    /**
     * Called by a finished ThumbnailLoader, and an id of -1 is ignored. If the task was cancelled,
     * or cancelAll already removed it, nothing is redrawn; otherwise the item's current row is
     * found and redrawn on the UI thread.
     */
    fun notifyThumbnailLoaded(id: Long) {
      if (id == -1L) {
        return
      }

      val task = taskById.remove(id)
      if (task != null && !task.isCancelled) {
        // Looked up by item rather than by a stored position, since the grid may have been
        // reloaded after the task was queued; a missing item is only logged.
        val index = indexOfItem(task.file)
        if (index >= 0) {
          (context as Activity).runOnUiThread { notifyItemChanged(index) }
        } else {
          Logger.error(TAG, "ERR: cannot find corresponding item to update: " + task.file)
        }
      }
    }

    /**
     * Flags every known task cancelled and forgets it, so a task that finishes later finds no
     * entry and triggers no redraw. pendingIds is kept.
     */
    fun cancelAll() {
      taskQueue.cleanupQueue()

      for (task in taskById.values) {
        task.cancel()
      }

      taskById.clear()
    }

    /**
     * Same as cancelAll, and also empties pendingIds so every item can be queued again.
     */
    fun cancelAndClear() {
      taskQueue.cleanupQueue()

      for (task in taskById.values) {
        task.cancel()
      }

      taskById.clear()
      pendingIds.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailHolder {
      val view = inflateView(parent, R.layout.gallery_thumbnail)

      return ThumbnailHolder(view).apply {
        setOnItemClickListener(itemClickListener)
      }
    }

    override fun onBindViewHolder(holder: ThumbnailHolder, position: Int) {
      val file = getItem(position)

      run {
        val itemView = holder.itemView
        val activity = context as GalleryActivity
        // Applies 2 dp spacing, placed by column from position and the current span.
        AppRecyclerView.GridSpacingItemDecoration.applyGridPadding(itemView, DisplayUtils.dpToPx(2f), activity.gridSpan, position, false)
      }

      // Visibility is reset on every bind because holders are reused across record, video and
      // image items.
      holder.recordView.visibility = View.INVISIBLE
      holder.thumbnailView.visibility = View.VISIBLE
      holder.durationView.visibility = View.VISIBLE

      // The placeholder shows only the record view.
      if (file.isRecord) {
        holder.recordView.visibility = View.VISIBLE
        holder.thumbnailView.visibility = View.INVISIBLE
        holder.durationView.visibility = View.INVISIBLE
      } else if (file is GalleryItem.GalleryVideo) {

        // Duration is in milliseconds and shown as elapsed time: 65000 ms becomes 65 s, shown as
        // 01:05. A zero duration queues a task to read the real one.
        val duration = file.duration.toInt()
        holder.durationView.text = DateUtils.formatElapsedTime(duration / 1000L)
        if (duration == 0) {
          enqueueThumbnail(file)
        }

        // Without a thumbnail path the cell is blanked and a task is queued to find or make one;
        // the task's redraw binds this row again.
        if (TextUtils.isEmpty(file.thumbnailPath)) {
          holder.thumbnailView.setImageDrawable(null)
          enqueueThumbnail(file)
          return
        }

        // The cell stays black until the thumbnail loads. A failed load shows the error drawable
        // and queues a task to rebuild the thumbnail file.
        ImageLoader.with(context).apply {
          from(file.thumbnailPath)
          placeholder(ColorDrawable(Color.BLACK))
          into(object : Target<Bitmap> {
            override fun onFailed(errorDrawable: Drawable?) {
              holder.thumbnailView.setImageDrawable(errorDrawable)
              enqueueThumbnail(file)
            }

            override fun onLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom) {
              holder.thumbnailView.setImageBitmap(bitmap)
            }

            override fun onPrepareLoad(placeholderDrawable: Drawable?) {

            }
          })
        }

      } else if (file is GalleryItem.GalleryImage) {
        holder.durationView.text = ""
        // The grid cell's width (GalleryItem.size is the file's length in bytes, not a pixel size).
        val thumbnailSize = DisplayUtils.getScreenWidth() / (context as GalleryActivity).gridSpan

        if (TextUtils.isEmpty(file.thumbnailPath)) {
          holder.thumbnailView.setImageDrawable(null)
          enqueueThumbnail(file)
          return
        }

        ImageLoader.with(context).apply {
          from(file.thumbnailPath)
          placeholder(ColorDrawable(Color.BLACK))
          // Unlike videos, images are scaled to the cell size after loading.
          transform(ThumbnailSizeTransform(thumbnailSize))
          into(object : Target<Bitmap> {
            override fun onFailed(errorDrawable: Drawable?) {
              holder.thumbnailView.setImageDrawable(errorDrawable)
              enqueueThumbnail(file)
            }

            override fun onLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom) {
              holder.thumbnailView.setImageBitmap(bitmap)
            }

            override fun onPrepareLoad(placeholderDrawable: Drawable?) {

            }
          })
        }
      }
    }

  }

  /**
   * Runs queued on the adapter's task queue for one item. It fills in a missing video duration, a
   * thumbnail path and the thumbnail file, then tells the adapter to redraw. It writes into the
   * GalleryItem itself, so the row sees the new values when it is bound again.
   */
  private class ThumbnailLoader(private val adapter: GalleryAdapter, val file: GalleryItem) : Runnable {

    private val context: Context = adapter.context

    /**
     * Set only by cancel and checked only at the start of run. A task already running still
     * finishes, and the adapter then drops its report.
     */
    var isCancelled: Boolean = false
        private set

    private fun thumbnailFile(item: GalleryItem): File {
      // App-owned fallback file named after the item id: id 42 gives 42-thumb.jpg.
      return FileSystem.getThumbnail(item.id.toString() + "-thumb.jpg")
    }

    /**
     * Does nothing if the target file already exists and is non-empty. Otherwise it saves the
     * MediaStore mini thumbnail; if there is none, it decodes the image sampled toward 512x384 and
     * center-crops it to exactly that size. It returns false only when the image cannot be
     * decoded; a failed save is printed and still returns true.
     */
    private fun makeImageThumbnail(context: Context, item: GalleryItem.GalleryImage): Boolean {
      val targetFile = File(item.thumbnailPath)
      if (!targetFile.exists() || targetFile.length() == 0L) {
        val thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
        if (thumbnail != null) {
          try {
            BitmapUtils.save(thumbnail, targetFile, Bitmap.CompressFormat.JPEG)
          } catch (e: IOException) {
            e.printStackTrace()
          } finally {
            thumbnail.recycle()
          }
        } else {
          val bitmap = BitmapUtils.decodeSampledBitmap(item.path, 512, 384) ?: return false
          val result = ThumbnailUtils.extractThumbnail(bitmap, 512, 384)
          // The decoded bitmap is no longer needed once the crop exists.
          bitmap.recycle()

          try {
            BitmapUtils.save(result, targetFile, Bitmap.CompressFormat.JPEG)
          } catch (e: IOException) {
            e.printStackTrace()
          } finally {
            result.recycle()
          }
        }
      }
      return true
    }

    /**
     * Same steps for videos, falling back to a frame taken by ThumbnailUtils; returns false only
     * when no frame can be made.
     */
    private fun makeVideoThumbnail(context: Context, item: GalleryItem.GalleryVideo): Boolean {
      val targetFile = File(item.thumbnailPath)
      if (!targetFile.exists() || targetFile.length() == 0L) {
        val thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        if (thumbnail != null) {
          try {
            BitmapUtils.save(thumbnail, targetFile, Bitmap.CompressFormat.JPEG)
          } catch (e: IOException) {
            e.printStackTrace()
          } finally {
            thumbnail.recycle()
          }
        } else {
          val bitmap = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND) ?: return false

          try {
            BitmapUtils.save(bitmap, targetFile, Bitmap.CompressFormat.JPEG)
          } catch (e: IOException) {
            e.printStackTrace()
          } finally {
            bitmap.recycle()
          }
        }
      }
      return true
    }

    fun cancel() {
      isCancelled = true
    }

    override fun run() {
      if (isCancelled) {
        return
      }

      if (file is GalleryItem.GalleryVideo) {
        val item = file
        var retriever = false

        // Tries the duration by media id, then by uri. retriever records whether a lookup found a
        // positive value, so a newly found duration is redrawn even without a new thumbnail.
        if (item.duration == 0L) {
          item.duration = MediaQuery.videoDurationById(context, file.id)
          retriever = item.duration > 0
        }

        if (item.duration == 0L) {
          item.duration = MediaQuery.videoDurationByUri(context, file.uri)
          retriever = item.duration > 0
        }

        // Takes MediaQuery.videoPathById's path, or else the app's own id-thumb file.
        if (TextUtils.isEmpty(file.thumbnailPath)) {
          file.thumbnailPath = MediaQuery.videoPathById(context, file.id)
        }
        if (TextUtils.isEmpty(file.thumbnailPath)) {
          file.thumbnailPath = thumbnailFile(file).path
        }

        // makeVideoThumbnail runs first, so the file is written even when the duration alone would
        // trigger the redraw.
        if (makeVideoThumbnail(context, item) || retriever) {
          adapter.notifyThumbnailLoaded(this.file.id)
        }

      } else if (file is GalleryItem.GalleryImage) {
        val item = file
        // The date taken is reread on every run.
        file.dateTaken = MediaQuery.imageDateById(context, file.id)

        if (TextUtils.isEmpty(file.thumbnailPath)) {
          file.thumbnailPath = MediaQuery.imagePathById(context, file.id)
        }
        if (TextUtils.isEmpty(file.thumbnailPath)) {
          file.thumbnailPath = thumbnailFile(file).path
        }

        if (makeImageThumbnail(context, item)) {
          adapter.notifyThumbnailLoaded(file.id)
        }
      }
    }
  }

  /**
   * Looks up the three child views once per holder, so binding does not search the layout again.
   */
  class ThumbnailHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {

    val recordView: View
    val thumbnailView: ImageView
    val durationView: TextView

    init {
      recordView = itemView.findViewById(R.id.recordView)
      thumbnailView = itemView.findViewById(R.id.thumbnailImageView)
      durationView = itemView.findViewById(R.id.durationTextView)
    }
  }
}
