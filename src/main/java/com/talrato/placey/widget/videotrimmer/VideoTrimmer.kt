/*
 * Implements a video trimming strip: a horizontally scrolling list of frame thumbnails with a
 * start handle, an end handle and a playback indicator laid over it. setFrameConstraints and
 * setDataSource supply the limits and metadata that measureLayout turns into a pixel-per-frame
 * scale, thumbnail sizes and boundaries once the list has a width. Handle drags and list scrolls
 * turn pixel positions plus the scroll offset into startFrame and endFrame through
 * checkFrameRange, then report through notifyRangeChanged to the RangeChangeListener. Bar touches
 * move the indicator and report its margin through onIndicatorMoved. Thumbnails are decoded by a
 * ThumbnailCreator on the worker queue and kept in a small LRU cache shared with the adapter, and
 * reset clears all of this on detach and at the start of each setDataSource.
 */
package com.talrato.placey.widget.videotrimmer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.util.LruCache
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.app.base.DispatchQueue
import com.talrato.placey.util.BitmapUtils
import com.talrato.app.util.Compatibility
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.VideoUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.google.common.collect.Lists
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VideoTrimmer : RelativeLayout {

    /**
     * createThumbnail posts generateThumbnail calls to the worker and reset posts release there
     * too, so an implementation gets both through the worker queue.
     */
    interface ThumbnailCreator {
        fun generateThumbnail(path: String, indexOfFrames: Int, thumbnailWidth: Int, thumbnailHeight: Int, callback: (Bitmap, String) -> Unit)
        fun release()
    }

    /**
     * When true, handle moves log no Studio_Trim_TimeBarMove event.
     */
    var isEventFromSlideLayout = false
    /**
     * Gates both analytics events logged by the touch listeners.
     */
    var sendFirebaseEvent = true

    /**
     * Decodes frames of source through FFmpegWrapper, opening the video on the first request and
     * keeping the handle and pixel buffer for later ones.
     */
    class FFmpegThumbnailCreator(private val source: String) : ThumbnailCreator {
        /**
         * -1 means no video opened yet; generateThumbnail opens one on first use.
         */
        private var handle: Int = -1
        private var buffer: ByteBuffer? = null
        private var orientation = 0

        override fun release() {
            FFmpegWrapper.closeVideo(handle)
            buffer?.clear()
        }

        override fun generateThumbnail(path: String, indexOfFrames: Int, thumbnailWidth: Int, thumbnailHeight: Int, callback: (Bitmap, String) -> Unit) {
            if (handle == -1) {
                Logger.debug(TAG, "- open video from $source")
                handle = FFmpegWrapper.openVideo(0, source, false)
                val ffmpeg = FFmpegWrapper
                ffmpeg.setVideoFrameByFrameSeek(handle, false)
                val angle = ffmpeg.getVideoAngle(handle)
                val w = ffmpeg.getVideoWidth(handle)
                val h = ffmpeg.getVideoHeight(handle)
                orientation = angle
                // For frames wider than tall without rotation support, the angle is snapped: 0 or
                // 90 become 90, 180 or 270 become 270, any other angle is kept.
                if (w > h && !Compatibility.isRotationSupported()) {
                    when (angle) {
                        0, 90 -> 90
                        180, 270 -> 270
                        else -> angle
                    }.also { orientation = it }
                }
                Logger.debug(TAG, "- obtained handle id $handle. video: ${w}x${h}, angle: ${angle}, orientation: $orientation")
            }
            // The buffer is sized once, from the first call's dimensions, at 4 bytes per pixel to
            // match ARGB_8888; e.g. 180x120 gives 86,400 bytes.
            if (buffer == null) {
                Logger.info(TAG, "- allocate byte buffer with ${thumbnailWidth}x${thumbnailHeight}")
                buffer = ByteBuffer.allocateDirect(thumbnailWidth * thumbnailHeight * 4).also {
                    it.order(ByteOrder.LITTLE_ENDIAN)
                }
            }

            Logger.debug(TAG, "- capturing thumbnail at frame $indexOfFrames")
            // Seeks to the frame index, decodes one frame and copies it into buffer at the
            // requested size and orientation.
            FFmpegWrapper.let {
                it.seekVideo(handle, indexOfFrames.toLong())
                it.updateOneFrame(handle, false, false)
                it.getVideoImageToBuffer(handle, thumbnailWidth, thumbnailHeight, orientation, buffer!!)
            }

            Logger.debug(TAG, "- save thumbnail to $path")
            val bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(buffer)
            // Rewind so the next copyPixelsFromBuffer reads from position 0 again.
            buffer?.rewind()

            // The callback runs only after a successful save; on IOException the stack trace is
            // printed and the callback is skipped.
            try {
                BitmapUtils.saveBitmap(bitmap, path)
                callback.invoke(bitmap, path)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Tracks horizontal scrolling of the thumbnail list: each dx is added to offset so frame math
     * stays tied to the whole video, and the range is recomputed while moving.
     */
    private class ScrollListener(private val trimmer: VideoTrimmer) : RecyclerView.OnScrollListener() {
        private var scrolling: Boolean = false

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dx != 0) {
                scrolling = true
                // offset accumulates scrolled pixels; checkFrameRange adds it to handle positions
                // to get positions along the whole strip.
                trimmer.offset += dx

                trimmer.refreshIndicator()
                // Only a range that passes the frame checks updates startFrame and endFrame and is
                // reported; fromUser true lets notifyRangeChanged drop changes under 5 frames.
                if (trimmer.checkFrameRange(trimmer.startPosition, trimmer.endPosition))
                    trimmer.notifyRangeChanged(true)
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // When scrolling settles, one more non-user notification is sent, which
            // notifyRangeChanged always forwards.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && scrolling) {
                scrolling = false
                if (trimmer.checkFrameRange(trimmer.startPosition, trimmer.endPosition))
                    trimmer.notifyRangeChanged(false)

                trimmer.refreshIndicator()
            }
        }
    }

    /**
     * Drags a trim handle; one instance serves both handles and tells them apart by comparing the
     * touched view with trimmerStartLayout.
     */
    private class RangeTouchListener(private val trimmer: VideoTrimmer) : View.OnTouchListener {
        /**
         * Gap between the finger and the handle at ACTION_DOWN, so the handle keeps that grab
         * point; e.g. a touch at x 240 on a handle at 200 gives 40, and a move to 300 places it at
         * 260.
         */
        private var downOffset : Int = 0

        override fun onTouch(view: View, event: MotionEvent) : Boolean  {
            val x = event.rawX.toInt()
            val position = x - downOffset

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downOffset = x - when (view) {
                        trimmer.findViewById<RelativeLayout>(R.id.trimmerStartLayout)-> trimmer.startPosition
                        else -> trimmer.endPosition
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves that moveHandle rejects change nothing and send no notification.
                    if (trimmer.moveHandle(view, position)) {
                        if (!trimmer.touchMoved && !trimmer.isEventFromSlideLayout){
                            if (trimmer.sendFirebaseEvent) Analytics.logEvent("Studio_Trim_TimeBarMove")
                            trimmer.touchMoved = true
                        }

                        trimmer.touchActive = true
                        trimmer.notifyRangeChanged(true /* fromUser */)
                        trimmer.refreshIndicator()
                    }
                }
                // On release the last position is applied once more and a non-user notification
                // reports the final range.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    trimmer.touchActive = false
                    trimmer.moveHandle(view, position)
                    trimmer.notifyRangeChanged(false /* fromUser */)
                    downOffset = 0 // reset
                }
            }
            return false
        }
    }

    /**
     * Drags the playback indicator along the bar, kept between the two handles, and reports each
     * position through onIndicatorMoved.
     */
    private class BarTouchListener(private val trimmer: VideoTrimmer) : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent) : Boolean {
            if (!trimmer.touchStarted){
                if (trimmer.sendFirebaseEvent) Analytics.logEvent("Studio_Trim_TimeBar")
                trimmer.touchStarted = true
            }

            // rawX is clamped to startPosition..endPosition; e.g. with handles at 100 and 500, a
            // touch at 620 becomes 500, and the margin passed on is 500 minus the indicator view
            // width.
            var indicator = event.rawX.toInt()
            if (indicator < trimmer.startPosition) {
                indicator = trimmer.startPosition
            }
            if (indicator > trimmer.endPosition) {
                indicator = trimmer.endPosition
            }
            val margin = indicator - view.width
            // touchActive stays true for every action but ACTION_UP and ACTION_CANCEL. While it is
            // true, setIndicator does not move the indicator, so playback updates don't fight the drag.
            trimmer.touchActive =  event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL
            trimmer.placeIndicator(margin, false /* absolute */)
            trimmer.rangeListener?.onIndicatorMoved(margin, trimmer.touchActive)
            // Returning true consumes every event, so the indicator receives the whole gesture.
            return true
        }
    }

    interface DataSourceListener {
        fun onDataSourceComplete()
    }

    /**
     * Wraps one generateThumbnail call so it can be queued on the worker; the callback is invoked
     * from inside run, on the thread the worker uses.
     */
    private class ThumbnailTask(
            private val creator: ThumbnailCreator, private val trimmer: VideoTrimmer,
            private val path: String,
            private val frameIndex: Int, private val width: Int, private val height: Int,
            private val callback: (Bitmap, String) -> Unit) : Runnable {
        override fun run() {
            creator.generateThumbnail(path, frameIndex, width, height, callback)
        }
    }

    /**
     * onRangeChanged receives frame indices; onIndicatorMoved receives the indicator margin in
     * pixels.
     */
    interface RangeChangeListener {
        fun onRangeChanged(start: Int, end: Int, fromUser: Boolean)
        fun onIndicatorMoved(position: Int, fromUser: Boolean)
    }

    /**
     * Holds up to 20 bitmaps, as LruCache counts entries by default; shared with ThumbnailAdapter
     * and emptied by reset.
     */
    private val thumbnailCache: LruCache<String, Bitmap>
    private val worker = DispatchQueue("VideoTrimmer")
    private val scrollListener = ScrollListener(this)
    @SuppressLint("ClickableViewAccessibility") private val barTouchListener = BarTouchListener(this)
    private val rangeTouchListener = RangeTouchListener(this)

    private var mediaInfo: VideoMetadata? = null
    private var frameRate: Float = 0.0F
    private var maxFrames: Int = 0
    private var minFrames: Int = 0
    private var minHandleGap: Int = 0
    var thumbnailWidth: Int = 0
    var thumbnailHeight: Int = 0
    var framesPerImage: Int = 0
    var windowWidth: Int = 0
    /**
     * Scroll distance of the thumbnail list in pixels; a window position plus offset gives the
     * position along the whole strip.
     */
    private var offset: Int = 0
    /**
     * The list's start padding; startPosition and endPosition are measured from it.
     */
    var leftBoundary: Int = 0
        private set
    /**
     * Largest start margin the end handle may take; set by measureLayout.
     */
    var rightBoundary: Int = 0
        private set
    /**
     * Committed range; changed only by checkFrameRange on success or by the frame setters.
     */
    private var startFrame: Int = 0
    private var endFrame: Int = 0
    /**
     * -1 means no baseline yet; notifyRangeChanged fills it from the first range it sees.
     */
    private var previousStartFrame: Int = -1
    private var previousEndFrame: Int = -1
    private var indicator: Int = 0
    /**
     * framesPerPixel is kept as its reciprocal for converting positions back to frames.
     */
    var pixelsPerFrame: Float = 0.0F
        private set
    private var framesPerPixel: Float = 0.0F
    /**
     * True while a handle or the indicator is being dragged; setIndicator then stores frames
     * without moving the indicator view.
     */
    private var touchActive = false
    /**
     * Each flag lets its analytics event fire at most once for this view, since nothing here
     * clears them.
     */
    private var touchStarted = false
    private var touchMoved = false

    fun setOnDataSourceCompleteListener(listener: DataSourceListener) {
        dataSourceListener = listener
    }

    fun setOnRangeChangeListener(listener: RangeChangeListener) {
        rangeListener = listener
    }

    private var thumbnailCreator: ThumbnailCreator? = null
    private var rangeListener: RangeChangeListener? = null
    private var dataSourceListener: DataSourceListener? = null

    /**
     * Inflates the child layout and wires the list and indicator; handle listeners are attached
     * later, after the first layout following setDataSource.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.video_trimmer, this)

        findViewById<RecyclerView>(R.id.thumbnailList).run {
            layoutManager = AppLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = ThumbnailAdapter(context, this@VideoTrimmer, thumbnailCache, Lists.newArrayList<String>())
            addOnScrollListener(scrollListener)
        }
        findViewById<View>(R.id.indicatorView).run {
            // The indicator stays hidden until placeIndicator first succeeds.
            visibility = View.INVISIBLE
            setOnTouchListener(barTouchListener)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        reset()
    }

    private fun setThumbnailCreator(creator: ThumbnailCreator) {
        thumbnailCreator = creator
        Logger.debug(TAG, "ImageCreator [${creator.javaClass.simpleName}] used.")
    }

    private fun postToWorker(task: Runnable) {
        worker.postRunnable(task)
    }

    /**
     * Does nothing until setDataSource has installed a creator; otherwise queues the frame on the
     * worker.
     */
    fun createThumbnail(outputPath: String, indexOfFrames: Int, thumbnailWidth: Int, thumbnailHeight: Int, callback: (Bitmap, String) -> Unit) {
        Logger.debug(TAG, "createThumbnail { path: $outputPath, indexOfFrames: $indexOfFrames, thumbnailWidth: $thumbnailWidth, thumbnailHeight: $thumbnailHeight }")
        thumbnailCreator?.let {
            postToWorker(ThumbnailTask(it, this, outputPath, indexOfFrames, thumbnailWidth, thumbnailHeight, callback))
        }
    }

    /**
     * Snaps the indicator to the start handle after scrolling or handle moves.
     */
    private fun refreshIndicator() {
        placeIndicator(startPosition, false /* absolute */)
    }

    // place the indicator view with absolute or relative position. (set as margin start)
    private fun placeIndicator(position: Int, absolute: Boolean) {
        // Absolute positions are strip pixels and are shifted back by offset; relative ones are
        // already window pixels. Positions outside startPosition to endPosition minus the
        // indicator width, plus offset when absolute, are ignored rather than clamped.
        if (!isAttachedToWindow) return
        if (position < (if (absolute) (startPosition + offset) else startPosition))
            return
        if (position > ((if (absolute) (endPosition + offset) else endPosition) - findViewById<View>(R.id.indicatorView).width))
            return

        findViewById<View>(R.id.indicatorView).run {
            (layoutParams as RelativeLayout.LayoutParams).apply {
                marginStart = leftBoundary + (if (absolute) (position - offset) else position)
            }
            // Reassigning layoutParams requests a new layout so the margin change takes effect.
            layoutParams = layoutParams
            visibility = View.VISIBLE
        }
    }

    private fun moveHandle(handle: View, position: Int): Boolean {
        // maxFrames in pixels; e.g. 300 frames at 1.5 px per frame lets the handles sit at most
        // 450 px apart.
        val maxDistance = pixelsPerFrame * maxFrames // maximum distance in pixels
        when (handle) {
            // The start handle must stay at 0 or more, at least minHandleGap left of the end
            // handle and within maxDistance; the end handle mirrors this, bounded by
            // rightBoundary. A move is accepted only if checkFrameRange also passes, which commits
            // the frames.
            findViewById<RelativeLayout>(R.id.trimmerStartLayout) ->
                if (position < 0 || position > (endPosition - minHandleGap) || (endPosition - position) > maxDistance || !checkFrameRange(position, endPosition)) {
                    return false
                } else {
                    startPosition = position
                }
            else ->
                if (position < (startPosition + minHandleGap) || position > rightBoundary || position - startPosition > maxDistance || !checkFrameRange(startPosition, position)) {
                    return false
                } else {
                    endPosition = position
                }
        }
        return true
    }

    fun getOffset(): Int = offset

    /**
     * The scroll listener is detached during scrollBy so the programmatic scroll does not add its
     * dx into offset a second time; stopScroll first ends any fling still in progress.
     */
    fun setOffset(offset: Int) {
        this.offset = offset
        findViewById<RecyclerView>(R.id.thumbnailList).stopScroll()
        findViewById<RecyclerView>(R.id.thumbnailList).removeOnScrollListener(scrollListener)
        findViewById<RecyclerView>(R.id.thumbnailList).scrollBy(offset, 0 /* vertical */)
        findViewById<RecyclerView>(R.id.thumbnailList).addOnScrollListener(scrollListener)
    }

    /**
     * Converts two window positions to frames and commits them only when valid. With offset 90,
     * positions 0 and 450 and 2/3 frame per pixel: 90 gives frame 60, 540 gives frame 360, a span
     * of 300. The end frame may not pass the video's frame count, the span must lie between
     * min(minFrames, total) and max(maxFrames, total), and mediaInfo must be set.
     */
    private fun checkFrameRange(lowerPosition: Int, upperPosition: Int) : Boolean {
        val start = lowerPosition + offset
        val end = upperPosition + offset
        val sf = (start * framesPerPixel).toInt()
        val ef = (end * framesPerPixel).toInt()
        val frames = ef - sf
        if (ef <= mediaInfo!!.frames &&
                frames <= Math.max(maxFrames, mediaInfo!!.frames) &&
                frames >= Math.min(minFrames, mediaInfo!!.frames)) {
            startFrame = sf
            endFrame = ef
            Logger.debug(TAG, "calculateFrames { offset: $offset, start: $start, start_frame: $startFrame, end: $end, end_frame: $endFrame, frames: $frames\n, min: $minFrames, max: $maxFrames, metadata: ${mediaInfo!!.frames} }")
            return true
        } else {
            return false
        }
    }

    fun getStartFrame(): Int = startFrame

    /**
     * Converts a frame to a window position, e.g. frame 60 at 1.5 px per frame with offset 90
     * gives 0; the position setter then redraws the boundary.
     */
    fun setStartFrame(startFrame: Int) {
        Logger.debug(TAG, "setStartFrame : $startFrame")
        this.startFrame = startFrame
        startPosition = (startFrame * pixelsPerFrame).toInt() - offset
    }

    fun getEndFrame(): Int = endFrame

    fun setEndFrame(endFrame: Int) {
        Logger.debug(TAG, "setEndFrame : $endFrame")
        this.endFrame = endFrame
        endPosition = (endFrame * pixelsPerFrame).toInt() - offset
    }

    /**
     * indicator is a frame index; unchanged values are skipped, and during a touch the value is
     * stored but the view stays where the finger put it.
     */
    fun setIndicator(indicator: Int) {
        if (this.indicator != indicator) {
            this.indicator = indicator
            if (!touchActive) {
                placeIndicator((indicator * pixelsPerFrame).toInt(), true /* absolute */)
            }
        }
    }

    /**
     * framesPerImage is one fifth of maxFrames, as thumbnailWidth is one fifth of the window; e.g.
     * max 300 gives 60. setDataSource divides by it, so this call comes first.
     */
    fun setFrameConstraints(minFrames: Int, maxFrames: Int) {
        Logger.debug(TAG, "setFrameConstraints { min: $minFrames, max: $maxFrames }")
        this.minFrames = minFrames
        this.maxFrames = maxFrames
        framesPerImage = maxFrames / 5
        measureLayout()
    }

    /**
     * Sizes the floor and ceil views to the gap between handles and stretches the duration label
     * over both handles and that gap; a negative gap leaves the views as they were.
     */
    private fun updateBoundary() {
        val distance = (endPosition - startPosition)
        val frames = endFrame - startFrame
        val duration = VideoUtils.framesToDuration(frameRate, frames)
        if (distance >= 0) {
            findViewById<View>(R.id.floorView).run {
                layoutParams.width = distance
            }
            findViewById<View>(R.id.ceilView).run {
                layoutParams.width = this@VideoTrimmer.findViewById<View>(R.id.floorView).layoutParams.width
            }
            findViewById<FrameLayout>(R.id.durationLayout).run {
                (layoutParams as ViewGroup.MarginLayoutParams).also {
                    it.marginStart = startPosition
                    it.width = distance + this@VideoTrimmer.findViewById<View>(R.id.trimmerStartView).width + this@VideoTrimmer.findViewById<View>(R.id.trimmerEndView).width
                    layoutParams = it
                }
            }
            findViewById<TextView>(R.id.durationTextView).run {
                text = TimeFormatter.formatDuration(duration / 1000)
            }
        }
        Logger.debug(TAG, "invalidateBoundary { distance: $distance, frames: $frames, duration: $duration }")
    }

    /**
     * While both frames stay within 4 of the last reported baseline, user changes are dropped and
     * non-user ones are forwarded without moving the baseline. E.g. baseline 60 to 360: a drag to
     * 63 is dropped, a drag to 66 is reported and becomes the new baseline.
     */
    fun notifyRangeChanged(fromUser: Boolean) {
        Logger.debug(TAG, "notifyRangeChanged { start: $startFrame, end: $endFrame, fromUser: $fromUser }")
        if (previousStartFrame == -1) {
            previousStartFrame = startFrame
        }
        if (previousEndFrame == -1) {
            previousEndFrame = endFrame
        }

        if (Math.abs(previousStartFrame - startFrame) < 5 && Math.abs(previousEndFrame - endFrame) < 5) {
            if (fromUser) return
            rangeListener?.onRangeChanged(startFrame, endFrame, fromUser)
        } else {
            previousStartFrame = startFrame
            previousEndFrame = endFrame
            rangeListener?.onRangeChanged(previousStartFrame, previousEndFrame, fromUser)
        }
    }

    /**
     * Visible frames are the video's frames, raised to at least maxFrames and, with a known frame
     * rate, capped at 60 seconds of frames. E.g. 900 px, 600 frames, maxFrames 300 at 30 fps give
     * 600 visible frames, 1.5 px per frame and 180 px thumbnails. Returns early until media, a
     * laid-out list and maxFrames are all available.
     */
    fun measureLayout() {
        if (mediaInfo == null) return
        val thumbnailList = findViewById<RecyclerView>(R.id.thumbnailList)
        if (thumbnailList.width == 0 || maxFrames == 0) return

        val containerHeight = height
        windowWidth = thumbnailList.width - thumbnailList.paddingStart - thumbnailList.paddingEnd // padding is included in width
        val pixelTotal = windowWidth
        val visibleFrames = if (frameRate > 0) {
            mediaInfo!!.frames.coerceAtLeast(maxFrames) // show entire duration if video is less than max frames
            .coerceAtMost((frameRate * 60).toInt()) // at most one minute of frames
        } else {
            mediaInfo!!.frames.coerceAtLeast(maxFrames)
        }
        pixelsPerFrame = pixelTotal / visibleFrames.toFloat()
        framesPerPixel = 1 / pixelsPerFrame

        thumbnailWidth = windowWidth / 5
        thumbnailHeight = containerHeight

        // trueWidth is the whole video in pixels: 600 frames at 1.5 give 900, and with 60 frames
        // per image averageWidth is 90, so quotient 10, remainder 0. When quotient differs from
        // the thumbnail file count, the remainder becomes the last thumbnail's width.
        val trueWidth = mediaInfo!!.frames * pixelsPerFrame
        val averageWidth = (pixelsPerFrame * framesPerImage).toInt().coerceAtLeast(1)
        val quotient = trueWidth.toInt() / averageWidth
        val remainder = trueWidth.toInt() % averageWidth
        val lastThumbnailWidth = if (quotient != mediaInfo!!.thumbnailFiles.size) remainder else thumbnailWidth
        (thumbnailList.adapter as ThumbnailAdapter).run {
            setImageBoundary(thumbnailWidth, thumbnailHeight, lastThumbnailWidth)
            notifyDataSetChanged()
        }
        // minFrames in pixels; e.g. 30 frames at 1.5 gives 45 px.
        minHandleGap = (minFrames * pixelsPerFrame).toInt() // minimum gap between left & right handle
        leftBoundary = thumbnailList.paddingStart
        // if it's a short video, we align right side to the end of image
        rightBoundary = leftBoundary + (if (mediaInfo!!.frames >= maxFrames) windowWidth else trueWidth.toInt())

        // Reapplies the stored frames so handle and indicator positions follow the new scale.
        setStartFrame(startFrame)
        setEndFrame(endFrame)
        setIndicator(indicator)
        updateBoundary()

        Logger.debug(TAG, "measureLayout { \r\nframe_rate: $frameRate" +
                "\r\nwindow_width: $windowWidth" +
                "\r\nframes: ${mediaInfo!!.frames}" +
                "\r\nmax_frames: $maxFrames" +
                "\r\nmin_frames: $minFrames" +
                "\r\nthumbnails: ${mediaInfo!!.thumbnailFiles.size}" +
                "\r\ntotal_pixels: ${trueWidth.toInt()}" +
                "\r\npixel_per_frame: $pixelsPerFrame" +
                "\r\nthumbnail_width: $thumbnailWidth" +
                "\r\nthumbnail_height: $thumbnailHeight" +
                "\r\nlast_thumbnail_width: $lastThumbnailWidth" +
                "\r\nleft_boundary: $leftBoundary" +
                "\r\nright_boundary: $rightBoundary" +
                "\r\nstart: $startFrame" +
                "\r\nend: $endFrame" +
                "\r\nq: $quotient" +
                "\r\nr: $remainder }")
    }

    /**
     * Empties the adapter, drops queued work and cached bitmaps, and releases the creator on the
     * worker. The creator is captured first so the release targets it even after setDataSource
     * installs a new one.
     */
    fun reset() {
        Logger.debug(TAG, "reset")
        findViewById<RecyclerView>(R.id.thumbnailList).run {
            (adapter as ThumbnailAdapter).clearItems()
        }
        worker.cleanupQueue()
        val creator = thumbnailCreator
        worker.postRunnable(Runnable {
            creator?.release()
        })
        thumbnailCache.evictAll()
    }

    fun setDataSource(path: String, frames: Int) {
        reset()
        frameRate = VideoUtils.getFrameRate(path)
        // Rounded up, e.g. 610 frames at 60 per image gives 11.
        val thumbnails = Math.ceil(frames.toDouble() / framesPerImage).toInt()
        mediaInfo = VideoMetadata(path, frames, thumbnails, null)
        val resolution = VideoUtils.getResolution(mediaInfo!!.path)
        Logger.debug(TAG, "setDataSource: $path $frames, frame_rate: $frameRate, resolution: $resolution")
        setThumbnailCreator(FFmpegThumbnailCreator(path))

        mediaInfo!!.thumbnailFiles.forEach { filename ->
            findViewById<RecyclerView>(R.id.thumbnailList).run {
                (adapter as ThumbnailAdapter).appendItem(filename)
            }
        }
        // Waits for the next global layout so the list has a width; the listener removes itself to
        // run once, then measures, enables the handles and notifies dataSourceListener.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                measureLayout()
                findViewById<RelativeLayout>(R.id.trimmerStartLayout).setOnTouchListener(rangeTouchListener)
                findViewById<RelativeLayout>(R.id.trimmerEndLayout).setOnTouchListener(rangeTouchListener)
                dataSourceListener?.onDataSourceComplete()
            }
        })
    }

    fun setDataSource(uri: Uri, frames: Int) {
        setDataSource(uri.path!!, frames)
    }

    /**
     * Forwards an event to a handle layout, so RangeTouchListener treats it as a direct touch once
     * setDataSource has attached it.
     */
    fun dispatchHandleTouch(targetStartHandle: Boolean, motionEvent: MotionEvent) {
        if(targetStartHandle) {
            findViewById<RelativeLayout>(R.id.trimmerStartLayout).dispatchTouchEvent(motionEvent)
        }
        else {
            findViewById<RelativeLayout>(R.id.trimmerEndLayout).dispatchTouchEvent(motionEvent)
        }
    }

    /**
     * Stored as the start layout's width, so the position is that width minus leftBoundary; the
     * setter writes it back and refreshes the boundary views.
     */
    var startPosition: Int
        get() = (findViewById<RelativeLayout>(R.id.trimmerStartLayout).layoutParams as RelativeLayout.LayoutParams).width - leftBoundary
        set(position) {
            findViewById<RelativeLayout>(R.id.trimmerStartLayout).run {
                (layoutParams as RelativeLayout.LayoutParams).apply {
                    width = leftBoundary + position
                    layoutParams = this
                }
                Logger.debug(TAG, "setStartPosition : $position:${layoutParams.width}")
            }
            updateBoundary()
        }
    /**
     * Stored as the end layout's start margin minus leftBoundary; the setter caps the margin at
     * rightBoundary, so the getter can return less than what was set.
     */
    var endPosition: Int
        get() = (findViewById<RelativeLayout>(R.id.trimmerEndLayout).layoutParams as RelativeLayout.LayoutParams).marginStart - leftBoundary
        set(position) {
            findViewById<RelativeLayout>(R.id.trimmerEndLayout).run {
                (layoutParams as RelativeLayout.LayoutParams).apply {
                    marginStart = leftBoundary + position
                    if (marginStart  > rightBoundary)
                        marginStart = rightBoundary

                    layoutParams = this
                }
                Logger.debug(TAG, "setEndPosition : $position:${(layoutParams as RelativeLayout.LayoutParams).marginStart}")
            }
            updateBoundary()
        }
    val scrollRange get() = findViewById<RecyclerView>(R.id.thumbnailList).computeHorizontalScrollRange()
    val thumbnailAdapter get() = findViewById<RecyclerView>(R.id.thumbnailList).run {
        adapter as ThumbnailAdapter
    }

    /**
     * Span of the committed range in frames; e.g. 60 to 360 gives 300.
     */
    fun getTotalFrames() : Int{
        return endFrame - startFrame
    }

    companion object {
        private val TAG = VideoTrimmer::class.java.simpleName
    }

    // region base
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    // endregion

    // region initialization
    init {
        thumbnailCache = LruCache(20)
    }
    // endregion
}
