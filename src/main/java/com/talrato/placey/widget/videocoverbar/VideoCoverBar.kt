/*
 * Shows a horizontal strip of video frame thumbnails with a draggable indicator over it, and
 * reports which of a second, denser set of cover frames lies under the indicator. setDataSource
 * resets the bar, opens the video through the nested ImageCreator and queues one capture per
 * thumbnail path and per cover path on a DispatchQueue. Strip bitmaps go into thumbnailCache,
 * which the adapter shares, and cover bitmaps go into imageCache. Dragging maps the indicator's
 * left margin to a cover index and sends the cached bitmap to the selected-cover callback; on
 * release the cover file goes to the thumbnail callback. reset cancels queued captures, releases
 * the decoder and clears both caches, and it also runs on detach.
 */
package com.talrato.placey.widget.videocoverbar

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.LruCache
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.app.base.DispatchQueue
import com.talrato.placey.util.BitmapUtils
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.rounded.RoundedImageView
import com.talrato.placey.widget.videotrimmer.VideoMetadata
import com.google.common.collect.Lists
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.round

class VideoCoverBar : RelativeLayout {

    companion object {
        private val TAG = VideoCoverBar::class.java.simpleName
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    /**
     * Set in onFinishInflate and used both as the strip's capture size and as the adapter's image
     * bounds.
     */
    private var itemWidth: Int = 0
    private var itemHeight: Int = 0

    /**
     * setDataSource must set imageMetadata before the indicator is moved or read, because
     * getCurrentIndex dereferences it with !!.
     */
    private var thumbnailMetadata: VideoMetadata? = null
    private var imageMetadata: VideoMetadata? = null

    private var imageCreator: VideoCoverBar.ImageCreator? = null

    /**
     * The setter clamps to the range 0 to (bar width minus indicator width), so with a 1000px bar
     * and a 100px indicator a value of 950 becomes 900. If the cover under the new position
     * differs from the last one reported, its cached bitmap goes to selectedCoverCallback. The
     * getter reads the margin back.
     */
    var indicatorPosition: Int
        set(value) {
            val previousParams = findViewById<RoundedImageView>(R.id.indicatorView).layoutParams as RelativeLayout.LayoutParams
            val max = measuredWidth - findViewById<RoundedImageView>(R.id.indicatorView).measuredWidth
            previousParams.leftMargin = when {
                value < 0 -> 0
                value > max -> max
                else -> value
            }
            findViewById<RoundedImageView>(R.id.indicatorView).layoutParams = previousParams

            val currentImagePath = getCurrentImage()
            if (currentImagePath != selectedImagePath) {
                // Only bitmaps that have already been captured reach the callback, but
                // selectedImagePath advances even on a cache miss.
                imageCache[currentImagePath]?.let { selectedCoverCallback!!.invoke(it) }
                selectedImagePath = currentImagePath
            }
        }
        get() = (findViewById<RoundedImageView>(R.id.indicatorView).layoutParams as RelativeLayout.LayoutParams).leftMargin
    private var thumbnailCreateCallback: ((File, File) -> Unit)? = null
    private var firstThumbnailCreateCallback: ((File, File) -> Unit)? = null
    private var selectedCoverCallback: ((Bitmap) -> Unit)? = null

    /**
     * The sizes 5 and 30 are the same numbers the single-path setDataSource passes for its two
     * metadata sets.
     */
    private val thumbnailCache = LruCache<String, Bitmap>(5)
    private val imageCache = LruCache<String, Bitmap>(30)

    private val executor = DispatchQueue("VideoCoverBar")
    /**
     * Every posted runnable is kept so reset can cancel it; entries are removed only by reset, not
     * when a task finishes.
     */
    private val pendingTasks = arrayListOf<Runnable>()

    /**
     * This is the number of frames between consecutive cover images. With 300 frames and 30 cover
     * paths it is 10, so cover index 7 maps to frame 70.
     */
    private var thumbnailInterval: Int = 0

    fun createCover(outputPath: String, width: Int, height: Int, callback: () -> Unit) {
        // The capture goes to outputPath at the caller's size, and the callback is posted to the
        // UI thread. If no imageCreator exists, the callback never runs.
        createThumbnail(outputPath, thumbnailInterval * getCurrentIndex(), width, height) { _, _ -> this.post { callback() } }
    }

    /**
     * index is a frame number that is handed to seekVideo. Nothing is queued when imageCreator is
     * null.
     */
    private fun createThumbnail(path: String, index: Int, width: Int, height: Int, callback: (Bitmap, String) -> Unit) {
        Logger.info(TAG, "createThumbnail { path: $path, index: $index }")
        if (imageCreator != null) {
            postTask(Runnable {
                imageCreator!!.captureThumbnail(path, index, width, height, callback)
            })
        }
    }

    private fun postTask(task: Runnable) {
        executor.postRunnable(task)
        pendingTasks.add(task)
    }

    fun reset() {
        Logger.info(TAG, "reset")
        // Queued captures are cancelled first. release is synchronized with captureThumbnail, so
        // it waits for a capture that is already running.
        pendingTasks.forEach {
            executor.cancelRunnable(it)
        }
        pendingTasks.clear()
        executor.cleanupQueue()
        imageCreator?.release()
        (findViewById<RecyclerView>(R.id.videoCoverView).adapter as VideoCoverThumbnailAdapter).clear()
        thumbnailCache.evictAll()
        imageCache.evictAll()
        resetIndicatorPosition()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        reset()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The layout must be inflated into this view before any findViewById lookups here and in
        // the other members.
        inflate(context, R.layout.video_cover_bar, this)
        // five thumbnails fill the screen width minus 32dp of padding
        itemWidth = (getScreenWidth() - DisplayUtils.dpToPx(32)) / 5
        // If 32dp is 96px on a 1080px screen, the line above gives items 196px wide.
        itemHeight = DisplayUtils.dpToPx(60)
        findViewById<RecyclerView>(R.id.videoCoverView).run {
            layoutManager = AppLinearLayoutManager(this@VideoCoverBar.context, LinearLayoutManager.HORIZONTAL, false)
            // The adapter shares thumbnailCache and starts with no items, so the strip stays empty
            // until setDataSource supplies paths.
            adapter = VideoCoverThumbnailAdapter(this@VideoCoverBar.context, this@VideoCoverBar, thumbnailCache, Lists.newArrayList<String>()).apply {
                setImageBoundary(itemWidth, itemHeight, itemWidth)
            }
        }
        // Only the indicator receives touches, and it is moved by changing its left margin.
        findViewById<RoundedImageView>(R.id.indicatorView).setOnTouchListener(touchListener)
    }

    fun notifyDraggingChanged(dragging: Boolean) {
        dragStateCallback?.invoke(dragging)
    }

    private var dragStateCallback: ((Boolean) -> Unit)? = null

    fun setDataSource(path: String, duration: Int) {
        // Both sets use the same video path and get the prefixes "thm" and "img" plus the base
        // file name. The first set feeds the strip and the second feeds the covers.
        setDataSource(
            VideoMetadata(path, duration, 5, "thm" + com.google.common.io.Files.getNameWithoutExtension(path)),
            VideoMetadata(path, duration, 30, "img" + com.google.common.io.Files.getNameWithoutExtension(path)))
    }

    fun setFirstThumbnailCreateCallback(callback: (File, File) -> Unit) {
        this.firstThumbnailCreateCallback = callback
    }

    fun setThumbnailCreateCallback(callback: (File, File) -> Unit) {
        this.thumbnailCreateCallback = callback
    }

    fun setSelectedCoverCallback(callback: (Bitmap) -> Unit) {
        this.selectedCoverCallback = callback
    }

    fun setDataSource(thumbnailMetadata: VideoMetadata, imageMetadata: VideoMetadata) {
        // reset runs first so captures queued for an earlier source cannot reach the new decoder
        // or caches.
        reset()

        this.thumbnailMetadata = thumbnailMetadata
        // The constructor opens the video on the calling thread. The buffer is sized for 170×240dp
        // covers, and the strip tasks queued first use itemWidth×itemHeight, so the buffer is
        // reallocated and the video reopened when each size switch happens.
        imageCreator = ImageCreator(thumbnailMetadata.path).apply { allocateBuffer(DisplayUtils.dpToPx(170), DisplayUtils.dpToPx(240)) }
        this.imageMetadata = imageMetadata

        val gallery = findViewById<RecyclerView>(R.id.videoCoverView).adapter as VideoCoverThumbnailAdapter
        // The items are the thumbnail output paths, which are also the keys under which the
        // captures below are cached.
        gallery.setItems(this.thumbnailMetadata!!.thumbnailFiles)

        thumbnailMetadata.let { metadata ->
            val list = this.thumbnailMetadata!!.thumbnailFiles
            // Integer division spreads the captures evenly. With 300 frames and 5 paths the step
            // is 60, giving frames 0, 60, 120, 180 and 240.
            val step = metadata.frames / list.size

            for (i in 0 until list.size) {
                createThumbnail(list[i], step * i, itemWidth, itemHeight) { bitmap, path ->
                    this.post {
                        bitmap?.let { it ->
                            thumbnailCache.put(path, it)
                            gallery.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        imageMetadata.let { metadata ->
            val list = metadata.thumbnailFiles
            this.thumbnailInterval = metadata.frames / list.size

            for (i in 0 until list.size) {
                createThumbnail(list[i], this.thumbnailInterval * i, DisplayUtils.dpToPx(170), DisplayUtils.dpToPx(240)) { bitmap, path ->
                    when (i) {
                        0 -> {
                            selectedCoverCallback!!.invoke(bitmap)

                            val coverFile = File(path)
                            thumbnailCreateCallback!!.invoke(coverFile, coverFile)
                            firstThumbnailCreateCallback!!.invoke(coverFile, coverFile)
                        }
                    }

                    // Each cover is cached under its output path, which is the same string
                    // getCurrentImage returns.
                    imageCache.put(path, bitmap)
                }
            }
        }

    }

    // maps the indicator's offset within the bar to an index into the cover images
    private fun getCurrentIndex(): Int {
        // Position 300 on a 1000px bar with a 100px indicator gives a ratio of 0.333. With 30
        // covers that is round(29 × 0.333) = 10. Because the margin is clamped, the index stays
        // within 0 to size − 1.
        val ratio = indicatorPosition / (measuredWidth - findViewById<RoundedImageView>(R.id.indicatorView).measuredWidth).toFloat()
        return round((imageMetadata!!.thumbnailFiles.size - 1) * ratio).toInt()
    }

    /**
     * This returns the path even when that cover has not been captured yet; callers check
     * imageCache.
     */
    private fun getCurrentImage(): String = imageMetadata!!.thumbnailFiles[getCurrentIndex()]

    /**
     * This requires the view's context to be an Activity.
     */
    private fun getScreenWidth(): Int {
        val metrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * This is the last cover path reported, so callbacks fire only on a change. It starts empty
     * and reset does not clear it.
     */
    private var selectedImagePath = ""
    private val touchListener = object : View.OnTouchListener {

        private var lastX: Int = 0
        private var previousX: Int = 0

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // This keeps the parent from intercepting the drag once the indicator is touched.
            view.parent.requestDisallowInterceptTouchEvent(true)

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX.toInt()
                    notifyDraggingChanged(true)

                    // On press the current cover is always reported, even if it has not changed.
                    getCurrentImage().let { currentImagePath ->
                        imageCache[currentImagePath]?.let { selectedCoverCallback?.invoke(it) }
                        selectedImagePath = currentImagePath
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    // Deltas use rawX, which is in screen coordinates, so moving the indicator
                    // does not shift the reference point.
                    previousX = lastX
                    lastX = event.rawX.toInt()
                    moveIndicatorBy(lastX - previousX)

                    getCurrentImage().let { currentImagePath ->
                        if (currentImagePath != selectedImagePath) {
                            imageCache[currentImagePath]?.let { selectedCoverCallback?.invoke(it) }
                            selectedImagePath = currentImagePath
                        }
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    notifyDraggingChanged(false)

                    // On release or cancel, a change is reported first. Then the file is passed on
                    // only if the capture has already saved it to disk.
                    getCurrentImage().let { currentImagePath ->
                        if (currentImagePath != selectedImagePath) {
                            imageCache[currentImagePath]?.let { selectedCoverCallback?.invoke(it) }
                            selectedImagePath = currentImagePath
                        }

                        File(currentImagePath).let { file ->
                            if (file.exists()) thumbnailCreateCallback?.invoke(file, file)
                        }
                    }
                }
            }
            // Returning true keeps the rest of the gesture's events coming to this listener.
            return true
        }
    }

    /**
     * This applies the same clamp as the indicatorPosition setter but relative to the current
     * margin, and it fires no callbacks itself.
     */
    private fun moveIndicatorBy(offset: Int) {
        val layoutParams = findViewById<RoundedImageView>(R.id.indicatorView).layoutParams as RelativeLayout.LayoutParams
        val max = measuredWidth - findViewById<RoundedImageView>(R.id.indicatorView).measuredWidth
        val oldValue = layoutParams.leftMargin
        val newValue = oldValue + offset
        layoutParams.leftMargin = when {
            newValue < 0 -> 0
            newValue > max -> max
            else -> newValue
        }
        findViewById<RoundedImageView>(R.id.indicatorView).layoutParams = layoutParams
    }

    private fun resetIndicatorPosition() {
        val params = findViewById<RoundedImageView>(R.id.indicatorView).layoutParams as RelativeLayout.LayoutParams
        // The margin is set directly without any cover callback.
        params.leftMargin = 0
        findViewById<RoundedImageView>(R.id.indicatorView).layoutParams = params
    }

    //--------------------------------------------------------------------------------------------
    // nested class
    //--------------------------------------------------------------------------------------------

    /** Decodes video frames with FFmpeg and saves them as JPEG thumbnails. */
    open class ImageCreator(source: String) {

        private val videoPath = source

        private val tag = ImageCreator::class.java.simpleName

        /**
         * -1 means no video is open, and captureThumbnail reopens the video when it sees this
         * value.
         */
        private var handle: Int = -1

        /**
         * This is the decoder's reported angle, which is passed to every getVideoImageToBuffer
         * call.
         */
        private var orientation: Int = 0

        /**
         * The buffer is direct with 4 bytes per pixel to match ARGB_8888, and its capacity decides
         * when a capture must reallocate.
         */
        private var buffer: ByteBuffer? = null

        init {
            Logger.info(tag, "- open video from $source")

            val (angle, width, height) = FFmpegWrapper.run {
                handle = openVideo(0, source, false)
                setVideoFrameByFrameSeek(handle, false)

                Triple(
                    first = getVideoAngle(handle),
                    second = getVideoWidth(handle),
                    third = getVideoHeight(handle)
                )
            }

            orientation = angle
            Logger.info(tag, "- obtained handle id $handle. video: ${width}x$height, angle: $angle, orientation: $orientation")
        }

        @Synchronized
        fun allocateBuffer(width: Int, height: Int) {
            // For 510×720px the buffer is 510 × 720 × 4 = 1,468,800 bytes.
            buffer = ByteBuffer.allocateDirect(width * height * 4).apply {
                order(ByteOrder.LITTLE_ENDIAN)
            }
        }

        @Synchronized
        open fun release() {
            // After this, a later capture reopens the video because handle is -1 and the buffer is
            // null.
            FFmpegWrapper.closeVideo(handle)
            handle = -1
            buffer?.apply {
                clear()
                buffer = null
            }
        }

        @Synchronized
        fun captureThumbnail(outputPath: String, index: Int, width: Int, height: Int, callback: (Bitmap, String) -> Unit) {
            // a size change needs a new buffer and a freshly opened video
            if (buffer == null) {
                Logger.debug(tag, "- allocate byte buffer with ${width}x$height")
                allocateBuffer(width, height)
            } else if (buffer?.capacity() != width * height * 4) {
                Logger.debug(tag, "- re-allocate byte buffer with ${width}x$height")
                buffer?.clear()
                allocateBuffer(width, height)
                FFmpegWrapper.closeVideo(handle)
                handle = -1
            }

            if (handle == -1) {
                Logger.info(tag, "- open video from $videoPath")

                // This is the same open sequence as init, repeated after release or a size change.
                val (angle, width, height) = FFmpegWrapper.run {
                    handle = openVideo(0, videoPath, false)
                    setVideoFrameByFrameSeek(handle, false)

                    return@run Triple(
                        first = getVideoAngle(handle),
                        second = getVideoWidth(handle),
                        third = getVideoHeight(handle)
                    )
                }

                orientation = angle
                Logger.info(tag, "- obtained handle id $handle. video: ${width}x$height, angle: $angle, orientation: $orientation")
            }

            Logger.info(tag, "- capturing thumbnail at frame $index")
            FFmpegWrapper.run {
                // Seek to the frame, decode it, then write width×height pixels for the stored
                // orientation into the buffer.
                seekVideo(handle, index.toLong())
                updateOneFrame(handle, false, false)
                getVideoImageToBuffer(handle, width, height, orientation, buffer!!)
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                copyPixelsFromBuffer(buffer)
            }
            // copyPixelsFromBuffer advances the buffer's position, and rewinding resets it to zero
            // for the next capture.
            buffer?.rewind()

            Logger.info(tag, "- save thumbnail to $outputPath (${bitmap.width}x${bitmap.height})")
            // The callback runs only after a successful save. On IOException it never fires, so
            // that path never enters either cache.
            try {
                BitmapUtils.saveBitmap(bitmap, outputPath)
                callback(bitmap, outputPath)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
