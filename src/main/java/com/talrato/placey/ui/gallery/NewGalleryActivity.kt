/*
 * Lets the user pick one photo or video from device storage, grouped into folders chosen from a
 * spinner, and returns it to the caller as a parceled result. Storage permission gates the scan;
 * the scan fills a folder-to-files map, the spinner lists its folders, and selecting a folder
 * rebuilds the grid as a highlights section followed by that folder's files. For each file of the
 * shown folder a background lookup resolves a place from memory, a local database or reverse
 * geocoding, and located files replace filler slots in the highlights section, up to four. Lookup
 * outcomes come back on the UI thread and are tallied per folder so the section can be trimmed
 * once every file has reported. When the screen finishes with a result, the folder, scroll
 * position and highlights are parked in GalleryCache for the next instance.
 */
package com.talrato.placey.ui.gallery

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.stream.Stream
import com.talrato.app.base.DataCache
import com.talrato.app.log.Logger
import com.talrato.app.base.DispatchQueue
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragmentActivity
import com.talrato.placey.base.PermissionRequest2.PermissionCallback
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.PermissionRequest2.PermissionResult
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.ui.gallery.adapter.NewGalleryAdapter
import com.talrato.placey.ui.gallery.model.GalleryItem
import com.talrato.placey.ui.gallery.model.GalleryItem.GalleryVideo
import com.talrato.placey.ui.publish.view.NewVideoTipsView
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.util.VideoUtils
import com.talrato.placey.widget.AppGridLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.SubtitleVideoView
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Geo
import com.google.common.collect.ArrayListMultimap
import org.parceler.Parcels
import java.util.Locale

class NewGalleryActivity : LayerFragmentActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lookups still pending, keyed by media id. An entry is removed when its file resolves, and
     * all entries are cancelled and dropped by cancelPendingTasks and resetPendingState.
     */
    private val mTaskById = HashMap<Long, NewGalleryActivity.GeoLookupTask>()
    /**
     * Set in onCreate so the spinner listener ignores its first selection callback; the scan
     * callback selects the folder itself.
     */
    private var spinnerSuppressed = false
    /**
     * Set as soon as a file is chosen; onPause saves state to GalleryCache only when this is true.
     */
    private var returningWithResult = false
    /**
     * How long onRefresh leaves the pull-to-refresh indicator showing: 500 ms after a user pull,
     * 1000 ms for automatic reloads.
     */
    private var refreshDelayMs = 1000L
    /**
     * Folders whose every file has reported a lookup outcome. For such a folder with no
     * highlights, buildGridItems leaves out the highlights section.
     */
    private var folderDone: MutableMap<CharSequence, Boolean> = LinkedHashMap()

    /**
     * Opened in onCreate and closed in onPause or onDestroy. The helper object itself is the lock
     * shared by lookup threads and close().
     */
    private lateinit var mMediaFileDbHelper: MediaFileDbHelper
    /**
     * Media id to item with a known location, seeded from the database and extended by lookups. It
     * is read from the queue thread, so GeoLookupTask locks on this map for every access.
     */
    private lateinit var mGeoMediaFiles: HashMap<Long, GalleryItem>
    /**
     * Every scanned file per folder name; each scan result replaces its whole content.
     */
    private val mFilesByFolder: ArrayListMultimap<CharSequence, GalleryItem> = ArrayListMultimap.create()
    /**
     * Located files per folder shown as highlights; onGeoFileResolved adds no more once a folder
     * holds four.
     */
    private var mGeoFilesByFolder: ArrayListMultimap<CharSequence, GalleryItem> = ArrayListMultimap.create()
    /**
     * Highlights restored from GalleryCache; merged into the first scan result and then dropped.
     */
    private var savedFilesByFolder: ArrayListMultimap<CharSequence, GalleryItem>? = null
    private var currentFolder: CharSequence? = null
    private var savedListState: Parcelable? = null

    /**
     * Per folder, the ids of files whose lookup has reported, resolved or failed. When its size
     * equals the folder's file count, the folder is done.
     */
    private var folderGeoFileIds: MutableMap<CharSequence, MutableList<Long>> = LinkedHashMap()
    /**
     * Background queue on which every GeoLookupTask is posted.
     */
    private val geoTaskQueue = DispatchQueue("GalleryGeoInfo")
    /**
     * Set when the activity pauses without finishing, so the next onStart runs a full reload.
     */
    private var needsRefresh = false
    /**
     * True from the media scanner connecting until a scan completes; scanMediaFiles starts nothing
     * while it is set.
     */
    private var scanning = false
    /**
     * When true, the next onRefresh clears the grid and rescans; that call consumes the flag.
     */
    private var reloadOnRefresh = false

    private var subtitleVideoView: SubtitleVideoView? = null
    private var videoTipsView: NewVideoTipsView? = null
    private var launchFrom: String? = null

    companion object {
        // Ids of the synthetic grid items that make up the highlights section
        const val BREAK_ID = -777L
        /**
         * Unfilled highlight slot, one column wide; replacePlaceholder swaps in a file or
         * updateHighlightPlaceholders removes it.
         */
        const val BREAK_ID_FILLER = -888L
        /**
         * Marker after the highlights; spans the full row like the header.
         */
        const val BREAK_ID_RELATED = -666L

        /**
         * Same as buildIntent with no launch source.
         */
        fun newIntent(context: Context, type: String, isRecord: Boolean): Intent {
            return buildIntent(context, type, isRecord, null)
        }

        @JvmStatic
        fun buildIntent(context: Context, type: String, isRecord: Boolean, launchFrom: String?): Intent {
            return Intent(context, NewGalleryActivity::class.java)
                .setType(type)
                .putExtra("add_record", isRecord)
                .putExtra("launch_from", launchFrom)
        }

        /**
         * Lives in the companion, so it outlives the activity: a new instance asked for the same
         * type as the previous one skips the placeholder rebuild and runs a partial scan.
         */
        private var lastMimeType: String? = null
        private val TAG = NewGalleryActivity::class.java.simpleName
    }

    /**
     * Button 0 acts as back. Button 2, the info button, is visible only in add-record mode and
     * opens the video tips overlay.
     */
    private fun setupActionBar() {
        supportActionBar?.setTitle("")

        findViewById<HapticActionBar>(R.id.toolbar)?.let { toolbar ->
            toolbar.setButtonClickListener(0) {
                onBackPressed()
            }

            if (isAddRecordMode()) {
                toolbar.getButton(2)?.visibility = View.VISIBLE
                toolbar.setButtonClickListener(2) {
                    Analytics.trackEvent("Studio", "GalleryInfo")
                    Analytics.logEvent("Studio_UploadInfo")
                    showVideoTips()
                }
            } else {
                toolbar.getButton(2)?.visibility = View.GONE
            }
        }
    }

    /**
     * Wires the pull-to-refresh, the media grid and the folder spinner. Both adapters start empty
     * and are filled from the scan callback.
     */
    private fun setupGallery() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // A pull forces a rescan through onRefresh; the shorter delay only changes how
                    // long the indicator stays.
                    reloadOnRefresh = true
                    refreshDelayMs = 500L
                    this@NewGalleryActivity.onRefresh()
                }
            })
        }

        val adapter = NewGalleryAdapter(this, ArrayList()).apply {
            setOnMediaClickListener(object : NewGalleryAdapter.OnMediaClickListener {
                override fun onMediaClick(mediaFile: GalleryItem) {
                    finishWithMediaFile(mediaFile)
                }
            })
        }

        // Example: on a phone with 4 columns the grid reads the header on its own row, one row of
        // four highlight or filler cells, the related marker on its own row, then the files four
        // per row.
        val layoutManager = AppGridLayoutManager(this, calculateColumns()).apply {
            setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                // Only the header and related items take the spanCount span. Every other item, fillers
                // included, takes one column.
                override fun getSpanSize(position: Int): Int {
                    val item = this@NewGalleryActivity.getAdapter().getItem(position)
                    return when ((item as GalleryItem).id) {
                        BREAK_ID, BREAK_ID_RELATED -> this@apply.spanCount
                        else -> 1
                    }
                }
            })
        }

        findViewById<AppRecyclerView>(R.id.recyclerView).apply {
            setLayoutManager(layoutManager)
            setAdapter(adapter)
            setItemAnimator(DefaultItemAnimator())
            // The decoration uses the same column count as the layout manager so spacing matches
            // the grid.
            addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(calculateColumns(), DisplayUtils.dpToPx(1.0f), false))
        }

        val navAdapter = ArrayAdapter<CharSequence>(applicationContext, R.layout.gallery_spinner_item, ArrayList()).apply {
            setDropDownViewResource(R.layout.gallery_spinner_dropdown_item)
        }

        val spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (spinnerSuppressed) {
                    spinnerSuppressed = false
                    return
                }
                Analytics.logEvent("Studio_Upload_AlbumListSelect")
                // Stops lookups for the previous folder but keeps their reported ids, so files
                // that already reported are not looked up again.
                cancelPendingTasks()
                selectFolderIndex(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        findViewById<Spinner>(R.id.navSpinner).apply {
            setAdapter(navAdapter)
            onItemSelectedListener = spinnerListener
            // Only records analytics; returning false leaves the touch to the spinner so its
            // dropdown still opens.
            setOnTouchListener { _, event ->
                if (event.action == android.view.MotionEvent.ACTION_UP) {
                    Analytics.logEvent("Studio_Upload_AlbumListClick")
                }
                false
            }
        }
    }

    /**
     * Must run before any lookup is posted: tasks read both the helper and the map it loads.
     */
    private fun initMediaFileDbHelper() {
        mMediaFileDbHelper = MediaFileDbHelper(this)
        mMediaFileDbHelper.open()
        mGeoMediaFiles = mMediaFileDbHelper.loadGeoMediaFiles()
    }

    /**
     * True only when the item sits in one of the four slots right after the header. Example: with
     * the header at index 0 and the item at index 3, position is 2, inside 0..3. Without a header
     * it is false. Used only to log a highlight click.
     */
    private fun canHighlight(item: GalleryItem): Boolean {
        val adapter = getAdapter()
        val hasFirstItem = adapter.items.any { it.id == BREAK_ID }
        val position = adapter.indexOfItem(item) - (if (hasFirstItem) 1 else 0)
        return hasFirstItem && position > -1 && position < 4
    }

    @Synchronized
    private fun onGeoFileResolved(folder: CharSequence, item: GalleryItem) {
        // Created on the first report for a folder.
        val resolvedIds = folderGeoFileIds[folder] ?: mutableListOf<Long>().also {
            folderGeoFileIds[folder] = it
        }
        resolvedIds.add(item.id)

        // Once a folder holds four highlights, later results are counted but return here, before
        // the completion check.
        if (mGeoFilesByFolder[folder].size >= 4) return

        mGeoFilesByFolder.put(folder, item)

        if (mGeoFilesByFolder[folder].size == 1) {
            Analytics.logEvent("Studio_Upload_HighlightsShow")
        }

        // Taking the task out of the map marks it finished. A missing or cancelled task means its
        // lookups were stopped, for example by a folder change, so only the data is updated and
        // the grid is left alone.
        val task = mTaskById.remove(item.id)
        if (task != null && !task.isCancelled()) {
            refreshItemPosition(item)
            // Both calls post to the UI thread: the first redraws the copies of the file already
            // in the grid, the second puts it into the first free filler slot.
            replacePlaceholder(item)
        }

        // With four highlights found in the shown folder, the remaining lookups are stopped.
        // Leftover fillers are cleared once, when every file in the folder has reported.
        if (mGeoFilesByFolder[folder].size >= 4 && folder == currentFolder) {
            cancelPendingTasks()
        }
        // folderDone keeps the trim from running twice. Example: a folder of 10 files completes
        // when the tenth id, resolved or failed, is recorded.
        if (resolvedIds.size == mFilesByFolder[folder].size && folderDone[folder] != true) {
            folderDone[folder] = true
            updateHighlightPlaceholders(folder)
        }
    }

    @Synchronized
    private fun onGeoFileFailed(folder: CharSequence, item: GalleryItem) {
        val resolvedIds = folderGeoFileIds[folder] ?: mutableListOf<Long>().also {
            folderGeoFileIds[folder] = it
        }
        resolvedIds.add(item.id)

        if (resolvedIds.size == mFilesByFolder[folder].size && folderDone[folder] != true) {
            folderDone[folder] = true
            updateHighlightPlaceholders(folder)
        }
    }

    /**
     * Checks and returns the chosen item. Photos are returned at once. Other items are returned
     * with their location if they have one, and for videos only after the duration and frame-rate
     * checks pass. A failed check shows a toast or dialog and the activity stays open.
     */
    private fun finishWithMediaFile(item: GalleryItem) {
        returningWithResult = true
        val resultIntent: Intent

        when {
            item.isPhoto() -> {
                resultIntent = Intent()
                resultIntent.putExtra("data", Parcels.wrap(item))
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            else -> {
                // The resource is in seconds. For example, a value of 3 gives 3000 ms to compare
                // with item.duration.
                val minDurationMs = resources.getInteger(R.integer.min_video_duration_sec) * 1000

                val frameRate: Float

                if (item is GalleryVideo) {
                    // Cancels any running FFmpeg work before the file is probed.
                    FFmpegWrapper.instance.cancel(true, Callback {})
                    frameRate = VideoUtils.getFrameRate(item.path)
                    VideoUtils.readMetadata(item.path)
                    if (item.duration < minDurationMs) {
                        Logger.warn(TAG, "duration is too short: ${item.duration}")
                        ToastUtils.show(this, R.string.film_too_short)
                        return
                    }
                    if (item.duration > Long.MAX_VALUE) {
                        Logger.warn(TAG, "duration is too long: ${item.duration}")
                        ToastUtils.show(this, R.string.import_video_too_long)
                        return
                    }
                    // Videos above 60 frames per second are refused with a dialog rather than a
                    // toast; open overlays are closed before it is shown.
                    if (frameRate > 60) {
                        Logger.warn(TAG, "frame rate doesn't support: $frameRate")
                        dismissOverlays()

                        DialogBuilder.create(this).apply {
                            setMessage(R.string.video_exceeds_limit)
                            setPositiveButton(R.string.ok) { _, _ -> }
                            show()
                        }
                        return
                    }
                }

                Analytics.logEvent("Import")

                if (canHighlight(item)) {
                    Analytics.logEvent("Studio_Upload_HighlightsClick")
                }

                resultIntent = Intent().apply {
                    putExtra("data", Parcels.wrap(item))
                    // The location extra is added only when a lookup or the database gave the item
                    // one.
                    item.location?.let { putExtra("location", Parcels.wrap(it)) }
                }

                // Drops the shared "place_picker_results" cache entry before returning.
                DataCache.getInstance().remove<Any>("place_picker_results")
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    /**
     * Called once storage permission is granted. Unless the previous instance left saved state, it
     * shows the refresh indicator for a second. The reused flag is then cleared, so it applies to
     * one launch only.
     */
    private fun reloadGallery() {
        if (!GalleryCache.reused) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                refreshDelayMs = 1000L
                this@NewGalleryActivity.onRefresh()
            }
        }

        GalleryCache.reused = false
        // A full scan, with fresh placeholders, runs only when the requested type differs from the
        // previous instance's.
        scanForMimeTypes(!TextUtils.equals(lastMimeType, intent.type))
    }

    /**
     * Example: a type of "Video/MP4, ,image/png" becomes ["video/mp4", "image/png"]; a missing or
     * blank type falls back to JPEG and MP4. The gallery scan and the system media scan both then
     * run with that list.
     */
    private fun scanForMimeTypes(shouldScan: Boolean) {
        lastMimeType = intent.type
        val typeString = intent.type
        val mimeTypes = typeString?.split(",")
            ?.map { it.trim().lowercase(Locale.getDefault()) }
            ?.filterTo(mutableListOf()) { it.isNotEmpty() } ?: mutableListOf()

        if (mimeTypes.isEmpty()) {
            mimeTypes.add("image/jpeg")
            mimeTypes.add("video/mp4")
        }

        Logger.debug(TAG, "* MimeTypes: $mimeTypes")

        // The loading indicator is skipped only in add-record mode when the "gallery:tutorial"
        // preference is true.
        if (!isAddRecordMode() || !UserPrefs.getInstance(this).getBoolean("gallery:tutorial")) {
            LoadingIndicator.show(this, R.string.refreshing, 0)
        }

        if (shouldScan) {
            // Shows the highlights placeholders before the scan result arrives.
            buildGridItems()
        }

        runScanTask(mimeTypes, shouldScan)
        scanMediaFiles(mimeTypes)
    }

    /**
     * A highlighted file can appear twice, once in the highlights and once in the folder list, so
     * both the first and the last position are notified; the payload 0 asks for a partial rebind.
     * The bounds checks cover a file that is not shown.
     */
    private fun refreshItemPosition(mediaFile: GalleryItem) {
        runOnUiThread {
            if (findViewById<AppRecyclerView>(R.id.recyclerView) != null) {
                val adapter = getAdapter()
                val index = adapter.indexOfItem(mediaFile)
                if (index >= 0 && index < adapter.itemCount) {
                    adapter.notifyItemChanged(index, 0)
                }
                val relatedIndex = adapter.lastIndexOfItem(mediaFile)
                if (relatedIndex >= 0 && relatedIndex < adapter.itemCount && index != relatedIndex) {
                    adapter.notifyItemChanged(relatedIndex, 0)
                }
            }
        }
    }

    /**
     * Stops queued and running lookups but keeps the reported ids and done flags;
     * resetPendingState clears those too.
     */
    private fun cancelPendingTasks() {
        geoTaskQueue.cleanupQueue()
        mTaskById.values.forEach { it.cancel() }
        mTaskById.clear()
    }

    /**
     * Runs once every file of a folder has reported. With no highlights for it, the header,
     * fillers and related marker are all removed; otherwise only the leftover fillers go. It edits
     * whatever the adapter shows at that moment.
     */
    private fun updateHighlightPlaceholders(folder: CharSequence?) {
        runOnUiThread {
            val adapter = getAdapter()
            val itemsToRemove = mutableListOf<GalleryItem>()

            // Guava's get returns an empty list for a key with no entries, so a folder that never
            // got a highlight counts as size 0.
            if (mGeoFilesByFolder[folder].size == 0) {
                adapter.items.forEach {
                    when (it.id) {
                        BREAK_ID_FILLER, BREAK_ID, BREAK_ID_RELATED -> itemsToRemove.add(it)
                    }
                }
            } else {
                adapter.items.forEach {
                    if (it.id == BREAK_ID_FILLER) {
                        itemsToRemove.add(it)
                    }
                }
            }

            if (itemsToRemove.size > 0) {
                adapter.removeItems(itemsToRemove)
            }
        }
    }

    /**
     * Replaces the first filler within positions 0 to 6 with the file. Example: [header, h1,
     * filler, filler, filler, related] puts the file at index 2. Nothing changes if the file
     * already appears before a filler or no filler lies in that range.
     */
    private fun replacePlaceholder(mediaFile: GalleryItem) {
        runOnUiThread {
            val adapter = getAdapter()
            val files = adapter.items
            // First filler slot among the first seven items, unless the file is already shown before it
            var emptySlot = 0
            while (true) {
                if (emptySlot >= files.size || emptySlot > 6 || files[emptySlot].id == mediaFile.id) {
                    emptySlot = -1
                    break
                }
                if (files[emptySlot].id == BREAK_ID_FILLER) {
                    break
                }
                emptySlot++
            }

            if (emptySlot > -1) {
                files[emptySlot] = mediaFile
                adapter.notifyItemChanged(emptySlot)
            }
        }
    }

    /**
     * Full reset: cancels every lookup and forgets which files reported and which folders
     * finished, so the next folder selection looks every file up again.
     */
    private fun resetPendingState() {
        geoTaskQueue.cleanupQueue()
        mTaskById.values.forEach { it.cancel() }
        mTaskById.clear()
        folderGeoFileIds.clear()
        folderDone.clear()
    }

    /**
     * Takes what saveState left in GalleryCache and clears those cache fields, so they are used
     * once. Must run before the first scan, because runScanTask reads currentFolder and
     * savedFilesByFolder.
     */
    private fun restoreSavedState() {
        currentFolder = GalleryCache.folder
        savedListState = GalleryCache.listState
        savedFilesByFolder = GalleryCache.files
        GalleryCache.folder = null
        GalleryCache.listState = null
        GalleryCache.files = null
        GalleryCache.folderDone?.let {
            folderDone = it
            GalleryCache.folderDone = null
        }
    }

    /**
     * Called only when finishing with a result. Marks the cache as reused and stores the folder,
     * scroll state, highlights and a copy of the done flags for the next instance.
     */
    private fun saveState() {
        GalleryCache.reused = true
        GalleryCache.folder = currentFolder
        GalleryCache.listState = findViewById<AppRecyclerView>(R.id.recyclerView).layoutManager?.onSaveInstanceState()
        GalleryCache.files = mGeoFilesByFolder
        GalleryCache.folderDone = folderDone.toMutableMap()
    }

    /**
     * Asks the system media scanner to index the external storage root for the given types; the
     * scanning flag keeps another request from starting while one is running.
     */
    private fun scanMediaFiles(mimeTypes: List<String>) {
        if (scanning) return

        val startTime = System.currentTimeMillis()
        val paths = arrayOf(Environment.getExternalStorageDirectory().toString())
        val mimeArray = mimeTypes.toTypedArray()

        val client = object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {
                Logger.debug(TAG, "[MediaScannerConnection] onMediaScannerConnected ...")
                scanning = true
            }

            override fun onScanCompleted(path: String, uri: Uri?) {
                Logger.debug(
                    TAG,
                    "[MediaScannerConnection] onScanCompleted: $path, $uri, ${System.currentTimeMillis() - startTime} (ms)"
                )
                scanning = false
            }
        }

        MediaScannerConnection.scanFile(applicationContext, paths, mimeArray, client)
    }

    /**
     * Closes any open overlay before showing the tips over the content view.
     */
    private fun showVideoTips() {
        dismissOverlays()
        val tipsView = NewVideoTipsView(this)
        videoTipsView = tipsView
        tipsView.show(findViewById<ViewGroup>(android.R.id.content))
    }

    /**
     * Rebuilds the grid for the folder at position: the highlights section, then the folder's
     * files, then lookups for those files. A position past the folder list leaves only the section
     * and the record item.
     */
    private fun selectFolderIndex(position: Int) {
        if (position < getFolderSpinnerAdapter().count) {
            val folder = getFolderSpinnerAdapter().getItem(position) as CharSequence
            currentFolder = folder

            if (mGeoFilesByFolder[folder].isNotEmpty()) {
                Analytics.logEvent("Studio_Upload_HighlightsShow")
            }

            buildGridItems()

            mGeoFilesByFolder[folder].forEach { replacePlaceholder(it) }

            getAdapter().appendItems(mFilesByFolder[folder])
            Logger.debug(
                TAG,
                "change folder: $folder:${getAdapter().itemCount} (files)"
            )

            Stream.of(mFilesByFolder[folder]).forEach(Consumer<GalleryItem> { Logger.debug(TAG, " - $it") })

            // Lookups start after the files are in the adapter, so their results can find grid
            // positions to update.
            restoreFolderTasks()

            // A saved scroll state is applied once, after layout, and then dropped. Otherwise
            // scrollToPosition(0) is called on the layout manager.
            if (savedListState != null) {
                findViewById<AppRecyclerView>(R.id.recyclerView).post {
                    findViewById<AppRecyclerView>(R.id.recyclerView).layoutManager?.onRestoreInstanceState(savedListState)
                    savedListState = null
                }
            } else {
                findViewById<AppRecyclerView>(R.id.recyclerView).layoutManager?.scrollToPosition(0)
            }
        } else {
            buildGridItems()
        }
    }

    /**
     * Clears the grid and builds its head. Example: a folder with two highlights gives [header,
     * h1, h2, related]; no folder or one without highlights yet gives [header, four fillers,
     * related]; a done folder with none gives no section. The record item follows in add-record
     * mode.
     */
    private fun buildGridItems() {
        val adapter = getAdapter()
        adapter.clearItems()

        val items = mutableListOf<GalleryItem>()
        // The section is left out only when the folder is known, all its lookups reported and none
        // gave a location.
        val shouldSkipPlaceholders = !currentFolder.isNullOrEmpty() &&
                folderDone[currentFolder!!] == true && mGeoFilesByFolder[currentFolder].size == 0

        if (!shouldSkipPlaceholders) {
            items.add(GalleryVideo(BREAK_ID, "", "", 0L))

            // The comparison with false is true when currentFolder is null or empty.
            if (currentFolder?.isEmpty() != false || mGeoFilesByFolder[currentFolder].size == 0) {
                repeat(4) {
                    items.add(GalleryVideo(BREAK_ID_FILLER, "", "", 0L))
                }
            } else {
                mGeoFilesByFolder[currentFolder].forEach { items.add(it) }
            }

            items.add(GalleryVideo(BREAK_ID_RELATED, "", "", 0L))
        }

        if (isAddRecordMode()) {
            items.add(GalleryItem.createRecordItem())
        }

        adapter.appendItems(items)
    }

    /**
     * Carries highlights from the previous instance into the new scan. Each saved file is matched
     * by id against the new results and the fresh item is used; saved files no longer present are
     * dropped.
     */
    private fun mergeSavedGeoFiles() {
        savedFilesByFolder?.let { saved ->
            saved.keySet().forEach { folderName ->
                saved[folderName].forEach { savedFile ->
                    val matched = mFilesByFolder[folderName]
                        .filter { it.id == savedFile.id }
                    if (matched.isNotEmpty()) {
                        mGeoFilesByFolder.put(folderName, matched[0])
                    }
                }
            }
        }
    }

    /**
     * Queues a lookup unless one is already pending for this id or the file has already reported
     * for this folder.
     */
    private fun startGeoTask(folder: CharSequence, mediaFile: GalleryItem) {
        val resolvedIds = folderGeoFileIds[folder]
        if (!mTaskById.containsKey(mediaFile.id) &&
            (resolvedIds == null || !resolvedIds.contains(mediaFile.id))
        ) {
            val task = GeoLookupTask(this, folder, mediaFile)
            mTaskById[mediaFile.id] = task
            geoTaskQueue.postRunnable(task)
        }
    }

    /**
     * The callback replaces the file map, clears highlights, merges saved ones once, lists the
     * folders in the spinner and selects the remembered folder or the first one. If a remembered
     * folder is gone, no folder is selected and the spinner is set to position 0.
     */
    private fun runScanTask(mimeTypes: List<String>, full: Boolean) {
        GalleryScanner.scanFile(this, mimeTypes, full, mGeoMediaFiles) { result ->
            mFilesByFolder.clear()
            mFilesByFolder.putAll(result)

            mGeoFilesByFolder.clear()

            if (savedFilesByFolder != null) {
                mergeSavedGeoFiles()
                savedFilesByFolder = null
            }

            getFolderSpinnerAdapter().clear()
            getFolderSpinnerAdapter().addAll(mFilesByFolder.keySet())

            var spinnerPosition = 0
            if (!TextUtils.isEmpty(currentFolder)) {
                val position = getFolderSpinnerAdapter().getPosition(currentFolder)
                if (position != -1) {
                    selectFolderIndex(position)
                    spinnerPosition = position
                }
            } else {
                selectFolderIndex(0)
            }

            findViewById<Spinner>(R.id.navSpinner).setSelection(spinnerPosition)
            // Dismisses the indicator shown by scanForMimeTypes.
            LoadingIndicator.dismiss()
            Logger.debug(TAG, "*** scanned ${mFilesByFolder.size()} files. ")
        }
    }

    /** Closes the tips and subtitle overlays shown over the gallery. */
    private fun dismissOverlays() {
        videoTipsView?.dismiss()
        subtitleVideoView?.hide()
    }

    /** The layout is drawn under the system bars (see onCreate): pads the content by their insets. */
    private fun applyWindowInsets() {
        findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            insets
        }
    }

    private fun getAdapter(): NewGalleryAdapter {
        return findViewById<AppRecyclerView>(R.id.recyclerView).adapter as NewGalleryAdapter
    }

    /**
     * Reads the flag set by buildIntent.
     */
    private fun isAddRecordMode(): Boolean {
        return intent.getBooleanExtra("add_record", false)
    }

    /**
     * Four columns on phones, five on tablets in portrait, seven in landscape; also used by the
     * item decoration.
     */
    private fun calculateColumns(): Int {
        return if (DisplayUtils.isTablet()) {
            if (DisplayUtils.getOrientation() == Configuration.ORIENTATION_PORTRAIT) 5 else 7
        } else {
            4
        }
    }

    /**
     * Starts a lookup for every file of the current folder; with no folder, none start.
     */
    private fun restoreFolderTasks() {
        if (currentFolder?.isEmpty() != false) return
        val folder = currentFolder as CharSequence
        mFilesByFolder[folder].forEach { startGeoTask(folder, it) }
    }

    private fun getFolderSpinnerAdapter(): ArrayAdapter<CharSequence> {
        return findViewById<Spinner>(R.id.navSpinner).adapter as ArrayAdapter<CharSequence>
    }

    /**
     * Schedules the indicator to hide after refreshDelayMs. The rescan runs only when
     * reloadOnRefresh was set by a pull or by onStart after a pause; without it the call only
     * hides the indicator.
     */
    override fun onRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).postDelayed({
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }, refreshDelayMs)

        if (reloadOnRefresh) {
            reloadOnRefresh = false
            resetPendingState()
            getAdapter().clearItems()
            // A full rescan after every lookup is reset and the grid is cleared.
            scanForMimeTypes(true)
        }
    }

    /**
     * Back closes the subtitle video first, then the tips view, which is dismissed only when no
     * subtitle view exists; only with neither attached does the screen close. The back event is
     * not logged when there is no launch source or it is "HeadShot".
     */
    override fun onBackPressed() {
        when {
            subtitleVideoView?.isAttachedToWindow == true -> {
                subtitleVideoView?.hide()
            }
            videoTipsView?.isAttachedToWindow == true -> {
                if (subtitleVideoView == null) {
                    videoTipsView?.dismiss()
                }
            }
            else -> {
                if (launchFrom != null && launchFrom != "HeadShot") {
                    Analytics.logEvent("Studio_Gallery_Back")
                }
                super.onBackPressed()
                System.gc()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Lays the content out under the system bars; applyWindowInsets adds matching padding.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
        setContentView(R.layout.activity_gallery)
        Analytics.logEvent("Studio_GalleryMain")

        // Restored before the first scan so its folder and highlights are applied.
        restoreSavedState()
        spinnerSuppressed = true
        launchFrom = intent.getStringExtra("launch_from")

        // The database helper and views must exist before onPostCreate starts the scan.
        initMediaFileDbHelper()
        setupActionBar()
        setupGallery()
        applyWindowInsets()
    }

    /**
     * When finishing: saves state only if a file was chosen, stops lookups, releases the adapter
     * and closes the database under the lock lookups use. Otherwise a reload is flagged for the
     * next onStart.
     */
    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            if (returningWithResult) {
                saveState()
            }

            resetPendingState()
            getAdapter().release()
            synchronized(mMediaFileDbHelper) { mMediaFileDbHelper.close() }
        } else {
            needsRefresh = true
        }
    }

    /**
     * onPause already cleaned up when finishing, so this handles a destroy without finishing.
     */
    override fun onDestroy() {
        if (!isFinishing) {
            resetPendingState()
            synchronized(mMediaFileDbHelper) { mMediaFileDbHelper.close() }
        }
        super.onDestroy()
    }

    /**
     * The scan starts only after storage permission is granted; a refusal ends the activity with
     * RESULT_CANCELED.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        PermissionRequest2(this).apply {
            addPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.permission_storage_rationale
            )
            request(object : PermissionCallback {
                override fun onResult(results: Array<PermissionResult>, allGranted: Boolean) {
                    // Only the first result is checked; it belongs to the single permission added
                    // above.
                    if (!results[0].granted) {
                        this@NewGalleryActivity.setResult(Activity.RESULT_CANCELED)
                        this@NewGalleryActivity.finish()
                    } else {
                        reloadGallery()
                    }
                }
            })
        }
    }

    /**
     * Resumes the subtitle video if it is shown, and runs the reload flagged by onPause.
     */
    override fun onStart() {
        super.onStart()
        Analytics.setScreen(this, "UploadView")

        if (subtitleVideoView?.isAttachedToWindow == true) {
            subtitleVideoView?.play()
        } else if (videoTipsView?.isAttachedToWindow == true) {
        }

        if (needsRefresh) {
            needsRefresh = false
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
                reloadOnRefresh = true
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                refreshDelayMs = 1000L
                this@NewGalleryActivity.onRefresh()
            }
        }
    }

    /**
     * Pauses the subtitle video while the screen is hidden.
     */
    override fun onStop() {
        super.onStop()

        if (subtitleVideoView?.isAttachedToWindow == true) {
            subtitleVideoView?.pausePlayback()
        } else if (videoTipsView?.isAttachedToWindow == true) {
        }
    }

    /**
     * Resolves a location for one file on the queue thread: from the in-memory map, then the
     * database, then reverse geocoding of its coordinates. Each path ends in one onGeoFileResolved
     * or onGeoFileFailed call on the UI thread, unless cancellation stops the task before the
     * database read.
     */
    private class GeoLookupTask(
        val activity: NewGalleryActivity,
        val folderName: CharSequence,
        val mediaFile: GalleryItem
    ) : Runnable {
        /**
         * Written by cancel() on the UI thread and read on the queue thread, hence volatile.
         */
        @Volatile
        private var cancelled = false

        fun cancel() {
            cancelled = true
        }

        fun isCancelled(): Boolean = cancelled

        override fun run() {
            if (cancelled) return

            // A file already in the map is reported as resolved without any further lookup.
            if (synchronized(activity.mGeoMediaFiles) { activity.mGeoMediaFiles.containsKey(mediaFile.id) }) {
                activity.runOnUiThread {
                    activity.onGeoFileResolved(folderName, mediaFile)
                }
            } else {
                // The cancellation check and the database read share the helper lock with close();
                // a cancelled task returns from run here and reports nothing.
                val cachedLocation = synchronized(activity.mMediaFileDbHelper) {
                    if (cancelled) return
                    activity.mMediaFileDbHelper.findById(mediaFile.id)
                }

                if (cachedLocation != null) {
                    activity.runOnUiThread {
                        mediaFile.location = cachedLocation.location
                        synchronized(activity.mGeoMediaFiles) { activity.mGeoMediaFiles[mediaFile.id] = mediaFile }
                        activity.onGeoFileResolved(folderName, mediaFile)
                    }
                } else {
                    val coordinates = mediaFile.latLng
                    // An item that already has a location is not geocoded again, and coordinates
                    // of exactly (0, 0) count as no position; both cases report as failed.
                    if (mediaFile.location == null && (coordinates.latitude != 0.0 || coordinates.longitude != 0.0)) {
                        // The outcome is reported from the callback registered with then, not from
                        // this thread.
                        Geo.reverseGeocode(coordinates, false).then(object : ApiCallback<List<GeoInfo>>() {
                            override fun onCompleted(source: List<GeoInfo>) {
                                // An empty result is reported as failed.
                                if (source.isNotEmpty()) {
                                    activity.runOnUiThread {
                                        // Orders results nearest to the file's coordinates first,
                                        // so source[0] is the closest place.
                                        GeoUtils.sortByDistance(source, coordinates)
                                        mediaFile.location = source[0]
                                        synchronized(activity.mGeoMediaFiles) { activity.mGeoMediaFiles[mediaFile.id] = mediaFile }
                                        // Stores the place so later opens find it in the database
                                        // instead of calling the geocoder.
                                        activity.mMediaFileDbHelper.insert(
                                            mediaFile.id,
                                            mediaFile.path,
                                            mediaFile.mimeType,
                                            mediaFile.dateTaken,
                                            source[0].toString()
                                        )
                                        activity.onGeoFileResolved(folderName, mediaFile)
                                    }
                                } else {
                                    activity.runOnUiThread {
                                        activity.onGeoFileFailed(folderName, mediaFile)
                                    }
                                }
                            }

                            override fun onError(error: ResponseException?) {
                                activity.runOnUiThread {
                                    activity.onGeoFileFailed(folderName, mediaFile)
                                }
                            }
                        })
                    } else {
                        activity.runOnUiThread {
                            activity.onGeoFileFailed(folderName, mediaFile)
                        }
                    }
                }
            }
        }
    }
}
