/*
 * Plays a prepared video in a looping texture view and lets the user go back, save it, or reopen
 * the trimming screen. start() builds the page with the file to play, the file to save to, the
 * mute flag and optional trim state. onFragmentCreated then wires the buttons and prepares
 * playback. Re-trimming resets the player and launches CaptureActivity, whose result replaces the
 * played file, the original metadata and the frame range before playback is prepared again. Going
 * back through the action bar returns the latest trim result to the caller, but only if a trim
 * succeeded.
 */
package com.talrato.placey.ui.publish

import com.talrato.app.util.RequestCode
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.animation.Animation
import androidx.core.os.bundleOf
import com.talrato.app.function.Callback
import com.talrato.app.log.Logger
import com.talrato.ffmpeg.FFmpegWrapper
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.capture.MediaMetadata
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.util.AnimationUtils2
import com.talrato.placey.widget.AppImageButton
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.ksyun.media.player.IMediaPlayer
import com.ksyun.media.player.KSYTextureView
import org.parceler.Parcels
import java.io.File

class VideoPreviewPage : LayerFragment() {

    /**
     * Target file handed to publish on save; as a lateinit it is set only by start(), so a page
     * created any other way throws when saveVideo runs.
     */
    private lateinit var savedFile: File
    /**
     * File that is played and scaled; replaced by the trimmed file's path each time the trim
     * screen returns RESULT_OK.
     */
    private lateinit var dataSource: File
    private var muted = false

    /**
     * Untrimmed source metadata; null hides the trim button and makes restartTrim do nothing. The
     * frame fields stay 0 unless start() received metadata or a trim result set them.
     */
    private var originalData: MediaMetadata? = null
    private var startFrame = 0
    private var endFrame = 0

    /**
     * Set only by a successful trim return and never cleared, so a later cancelled trim still
     * leaves the earlier result to be returned.
     */
    private var hasResult = false
    private var resultIntent: Intent? = null

    /**
     * Without a successful trim the page finishes with no result set. Otherwise the uri and "data"
     * come from the stored trim Intent, and the metadata and frames from the fields; e.g. a trim
     * returning startFrame 30 and endFrame 120 sends those two ints back.
     */
    private fun finishFragment() {
        if (hasResult && resultIntent != null) {
            val intent = resultIntent!!
            val data = Parcels.unwrap<MediaMetadata>(intent.getParcelableExtra<Parcelable>("data"))
            setResult(Activity.RESULT_OK, bundleOf(
                "uri" to Parcels.wrap(intent.data),
                "data" to Parcels.wrap(data),
                "originalData" to Parcels.wrap(originalData),
                "startFrame" to startFrame,
                "endFrame" to endFrame
            ))
        }
        finish()
    }

    /**
     * Fades in only while the view is still fully transparent, so repeated render-start events
     * while looping don't restart the animation; the completion callback pins alpha at 1.
     */
    private fun showVideoWhenReady() {
        if (requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).alpha == 0f) {
            AnimationUtils2.fadeIn(requireView().findViewById<KSYTextureView>(R.id.ksyTextureView), {
                requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).alpha = 1f
            }, null)
        }
    }

    /**
     * Starts playback as soon as asynchronous preparation completes, without waiting for onResume.
     */
    private inner class PreparedListener(private val view: KSYTextureView) : IMediaPlayer.OnPreparedListener {
        override fun onPrepared(mp: IMediaPlayer) {
            // scale to fit with cropping
            view.setVideoScalingMode(2)
            mp.start()
        }
    }

    private inner class VideoSizeListener(private val view: KSYTextureView) : IMediaPlayer.OnVideoSizeChangedListener {
        override fun onVideoSizeChanged(mp: IMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int) {
            // only landscape videos are rotated
            if (width > height) {
                view.setRotateDegree(270)
            }
        }
    }

    /**
     * Listeners are attached before setDataSource and prepareAsync so no callback is missed. Alpha
     * is zeroed first, keeping the view hidden until the render-start info event calls
     * showVideoWhenReady. It runs on a fresh view or after resetPlayer.
     */
    private fun startPlayback() {
        with(requireView().findViewById<KSYTextureView>(R.id.ksyTextureView)) {
            setOnPreparedListener(PreparedListener(this))
            setOnInfoListener(object : IMediaPlayer.OnInfoListener {
                override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
                    return when (what) {
                        // video rendering started
                        3 -> {
                            showVideoWhenReady()
                            false
                        }
                        else -> false
                    }
                }
            })
            setOnVideoSizeChangedListener(VideoSizeListener(this))
            alpha = 0f
            setLooping(true)
            // The player takes the mute flag as an int, 1 for muted and 0 for sound.
            setPlayerMute(if (muted) 1 else 0)
            setDataSource(this@VideoPreviewPage.dataSource.path)
            prepareAsync()
        }
    }

    /**
     * The permission callback's two arguments are ignored. A running FFmpegWrapper job is
     * cancelled first, with a loading indicator shown until the cancel callback fires, so publish
     * starts only after that job has stopped.
     */
    private fun saveVideo() {
        PermissionRequest2(requireActivity()).apply {
            addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_rationale)
        }.request { _, _ ->
            if (FFmpegWrapper.instance.isProcessing) {
                LoadingIndicator.show(context)
                FFmpegWrapper.instance.cancel(true, Callback {
                    LoadingIndicator.hide()
                    publish(savedFile)
                })
            } else {
                publish(savedFile)
            }
        }
    }

    /**
     * Stop then reset returns the player to idle, so startPlayback can set a new data source when
     * the trim screen comes back.
     */
    private fun resetPlayer() {
        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).apply {
            stop()
            reset()
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    private fun setTrimButtonVisible(visible: Boolean) {
        if (visible) {
            requireView().findViewById<AppImageButton>(R.id.trimButton).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppImageButton>(R.id.trimButton).visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing without original metadata, matching the hidden trim button. Passing the current
     * frames reopens the trim screen at the previous selection.
     */
    private fun restartTrim() {
        val originalData = this.originalData
        if (originalData != null) {
            resetPlayer()
            launchCaptureActivity(originalData, startFrame, endFrame)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every result, including a cancelled capture: the screen name cleared before the
        // capture round trip comes back.
        setScreenName("StudioPublishPreviewView")
        // On success the trimmed path becomes the new data source and the Intent is kept for
        // finishFragment. Missing frame extras default to 0.
        if (resultCode == Activity.RESULT_OK && data != null) {
            hasResult = true
            val updatedData = Parcels.unwrap<MediaMetadata>(data.getParcelableExtra<Parcelable>("data"))
            originalData = Parcels.unwrap<MediaMetadata>(data.getParcelableExtra<Parcelable>("originalData"))
            startFrame = data.getIntExtra("startFrame", 0)
            endFrame = data.getIntExtra("endFrame", 0)
            resultIntent = data
            dataSource = File(updatedData.path)
            startPlayback()
        } else if (requestCode == CaptureActivity.REQUEST_CODE_TRIM) {
            // Trimming was cancelled; the player was reset, so the current file is prepared again.
            startPlayback()
        }
    }

    override fun onDestroyView() {
        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).release()
        super.onDestroyView()
    }

    /**
     * Pausing here and restarting in onResume keeps playback tied to the fragment's visibility;
     * runInBackground and runInForeground switch the player's mode to match.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).pause()
        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).runInBackground(false)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).start()
        requireView().findViewById<KSYTextureView>(R.id.ksyTextureView).runInForeground()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setScreenName("StudioPublishPreviewView")

        requireView().findViewById<HapticActionBar>(R.id.actionBar).setButtonClickListener(0, View.OnClickListener {
            finishFragment()
        })

        requireView().findViewById<AppImageButton>(R.id.saveButton).setOnClickListener(View.OnClickListener {
            saveVideo()
        })

        requireView().findViewById<AppImageButton>(R.id.trimButton).setOnClickListener(View.OnClickListener {
            restartTrim()
        })

        // Visibility is decided once at creation from whether start() passed original metadata.
        if (originalData == null) {
            setTrimButtonVisible(false)
        } else {
            setTrimButtonVisible(true)
        }

        startPlayback()
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    override val layoutResId: Int get() = R.layout.video_preview_page

    /**
     * Scales the current data source, the trimmed file after a trim, into the given file and
     * applies the mute flag; the last argument is passed as null.
     */
    private fun publish(file: File) {
        PostUtils.scaleVideo(requireContext(), dataSource, file, muted, null)
    }

    /**
     * Clears the screen name while the capture screen is shown; onActivityResult sets it again on
     * return. The extras carry duration and size limits from resources, the caller's
     * "publish_from" argument and the previous trim, so the capture screen can reopen at it.
     */
    private fun launchCaptureActivity(originalData: MediaMetadata, startFrame: Int, endFrame: Int) {
        setScreenName(null)
        val intent = Intent(activity, CaptureActivity::class.java).apply {
            putExtra("video_min_duration", resources.getInteger(R.integer.video_min_duration))
            putExtra("video_max_duration", resources.getInteger(R.integer.video_max_duration))
            putExtra("video_width", resources.getInteger(R.integer.video_width))
            putExtra("video_height", resources.getInteger(R.integer.video_height))
            putExtra("video_trimming_title", getString(R.string.modify_background))
            putExtra("launch_from", arguments?.getString("publish_from"))
            putExtra("original_video_metadata", Parcels.wrap(originalData))
            putExtra("trim_start_frame", startFrame)
            putExtra("trim_end_frame", endFrame)
            putExtra("request_code", CaptureActivity.REQUEST_CODE_TRIM)
        }.also {
            Logger.d(TAG, "launchCaptureActivity:: ${arguments?.getString("publish_from")}")
        }
        startActivityForResult(intent, CaptureActivity.REQUEST_CODE_TRIM)
    }

    companion object {
        private val TAG = VideoPreviewPage::class.java.simpleName
        /**
         * Generated once when the companion is initialised; start() passes it to identify this
         * page's result to the calling fragment.
         */
        val requestCode = RequestCode.generate()

        /**
         * The frame range is copied only with non-null metadata; otherwise both frames stay 0 and
         * the page opens without trimming.
         */
        fun start(fragment: LayerFragment, dataSource: File, savedFile: File, muted: Boolean, originalData: MediaMetadata?, startFrame: Int, endFrame: Int) {
            fragment.startFragmentForResult(VideoPreviewPage().apply {
                this.dataSource = dataSource
                this.savedFile = savedFile
                this.muted = muted
                if (originalData != null) {
                    this.originalData = originalData
                    this.startFrame = startFrame
                    this.endFrame = endFrame
                }
            }, requestCode, null)
        }
    }
}
