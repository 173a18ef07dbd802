/*
 * Full-screen page that plays a muted, looping sample video and can open a subtitled tutorial
 * video over its own parent. Init inflates the layout, stops touches from passing through, wires
 * the action bar's first button to dismiss and sets up the sample video. Detaching the page from
 * the window pauses and then releases that video.
 */
package com.talrato.placey.ui.publish.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.placey.widget.SubtitleVideoView
import com.talrato.placey.widget.haptic.HapticActionBar

class VideoTipsView (context: Context) : RelativeLayout(context) {

    private var sampleVideoView: SubtitleVideoView? = null
    // The tutorial opens over whatever holds this page.
    private val parentView: ViewGroup get() = parent as ViewGroup

    init {
        // With this view as the root, inflate returns this view, so the block configures the page
        // itself.
        inflate(context, R.layout.video_tips_page, this).run {
            setBackgroundColor(Color.WHITE)
            // The shared listener consumes every touch, so the white page blocks the views
            // underneath it.
            setOnTouchListener(ConsumeTouchListener)

            val cancelButton = findViewById<HapticActionBar>(R.id.action_bar)

            val title = R.string.video_tips
            cancelButton.setTitle(title)
            cancelButton.setButtonClickListener(0, OnClickListener { dismiss() })

            findViewById<ScaleTypeVideoView>(R.id.sampleVideo).apply {

                setMute(true)
                setLooping(true, 2)
                startPlayback()

                MediaMetadataRetriever().run {
                    val frame = getFrameAtTime(10, 0)
                    val d = BitmapDrawable(this@VideoTipsView.resources, frame)
                    this@VideoTipsView.findViewById<ImageView>(R.id.thumbnail).setImageDrawable(d)
                }

                setListener(object : ScaleTypeVideoView.VideoListener {
                    // The thumbnail reappears whenever the sample stops, covering the idle video.
                    override fun onPlaybackStopped() {
                        this@VideoTipsView.findViewById<ImageView>(R.id.thumbnail).visibility = View.VISIBLE
                    }

                    override fun onPlaybackStarted() {}
                    override fun onPlaybackProgress(progress: Int) {}
                })

                // Each tap logs an event and opens a new SubtitleVideoView over the parent,
                // replacing the previous reference.
                setOnClickListener {
                    Analytics.logEvent("Studio_UploadInfo_SampleVideo")
                    sampleVideoView = SubtitleVideoView(context)
                    sampleVideoView?.show(parentView, "tutorial/post_tutorial", "tutorial_sub/%s_tutorialvid.txt")
                }
            }

        }

    }

    fun dismiss() {
        DisplayUtils.removeFromParent(this)
    }

    fun pauseVideo() {
        findViewById<ScaleTypeVideoView>(R.id.sampleVideo).pausePlayback()
    }

    /**
     * Pausing and then releasing on detach frees the sample player however the page leaves,
     * whether through dismiss or through its parent being removed.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pauseVideo()
        findViewById<ScaleTypeVideoView>(R.id.sampleVideo).releasePlayback()
    }

}
