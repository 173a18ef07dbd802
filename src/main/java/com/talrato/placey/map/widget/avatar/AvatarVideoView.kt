/*
 * Keeps an animated avatar drawn over a map marker: play() and refreshPosition() turn the marker's
 * screen point into a box whose bottom centre sits on the point, drop the view once that box is
 * off the map, and set its margins. When auto-play is on and nothing is playing yet, play() hides
 * the view and asks the manager for the avatar file. FileReadyCallback decodes the file on the UI
 * thread, starts the frame animation and marks the avatar as playing. release() is final: the
 * released flag makes every later play, refresh or decode return at once.
 */
package com.talrato.placey.map.widget.avatar

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.Rect
import android.support.rastermill.FrameSequence
import android.support.rastermill.FrameSequenceDrawable
import android.view.View
import android.view.ViewGroup
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.placey.model.user.UserGeo
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.util.Analytics
import com.google.android.gms.maps.model.Marker
import java.io.File
import java.io.FileInputStream

@SuppressLint("ViewConstructor")
class AvatarVideoView : BaseAvatarVideoView {
    /**
     * Supplies the map, the map view's visible rect, the current avatar size and the file loading
     * used below.
     */
    private val manager: AvatarManager2
    var marker: Marker? = null
    var avatarGeo: UserGeo? = null
        private set

    /**
     * Set only by release() and never cleared, so this view cannot be reused after release.
     */
    private var released = false
    /**
     * Becomes true only after a successful decode in FrameDecodeTask. refreshPosition() uses it to
     * choose between moving the view and calling play() again.
     */
    private var avatarPlaying = false
    private var autoPlay = true

    /**
     * Needs marker and the map to be set, or the !! throws. The result is in screen pixels and is
     * used as the avatar's bottom-centre anchor.
     */
    override val projectionPoint: Point
        get() {
            val map = manager.getMapFragment().getMap()!!
            return map.projection.toScreenLocation(marker!!.position)
        }

    constructor(manager: AvatarManager2) : super(manager.getContext()!!) {
        this.manager = manager
    }

    /**
     * Stops the frame animation, hides the view and detaches it from its parent. Any exception is
     * printed and swallowed, so callers always get a released view.
     */
    fun release() {
        released = true
        avatarPlaying = false

        animateHide()

        try {
            this.clearAnimation()
            this.avatarAnimImage!!.stopAnimation()
            this.visibility = View.GONE
            if (parent != null) (parent as ViewGroup).removeView(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Meant to be called on every map move. Until a decode has succeeded it falls back to
     * play(false); after that it only moves the view, or releases it if it leaves the map or its
     * post is gone.
     */
    fun refreshPosition() {
        if (released) return

        if (!avatarPlaying) {
            play(false)
            return
        }

        avatarWidth = manager.getAvatarWidth()
        avatarHeight = manager.getAvatarHeight()

        val p = projectionPoint

        val mapRect = Rect()
        manager.getMapView().getGlobalVisibleRect(mapRect)
        // For example, with p = (500, 800) and a 120x180 avatar, the box is left 440, right 560,
        // top 620, bottom 800.
        val left = p.x - avatarWidth / 2
        val right = p.x + avatarWidth / 2
        val top = p.y - avatarHeight
        val bottom = p.y


        if (post == null) {
            release()
            return
        }

        // if fully out of screen, release it.
        if (!(mapRect.contains(left, top) || mapRect.contains(right, top)
                        || mapRect.contains(left, bottom) || mapRect.contains(right, bottom))) {
            // Only the four corners are tested, so the view stays while any corner is inside. For
            // example, with map rect (0,0,1080,1920), p.x = 1100 and width 100, left = 1050 is
            // inside, so it is kept.
            release()
            return
        }


        // Assumes the parent gives MarginLayoutParams, or the cast throws. The margins place the
        // view's top-left corner at the computed box.
        val params = this.layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = left
        params.topMargin = top
        this.requestLayout()
        this.visibility = View.VISIBLE
    }

    /**
     * Only stores the values; nothing is shown or loaded until play() runs.
     */
    fun setAvatarGeo(avatarGeo: UserGeo, autoPlay: Boolean) {
        Logger.log("[setAvatarGeo] avatarGeo: " + avatarGeo.user)
        this.avatarGeo = avatarGeo
        this.autoPlay = autoPlay
    }

    val post: PostMin?
        get() = avatarGeo!!.postMin

    /**
     * Synchronized on this view, so the released and playing checks and the load request do not
     * interleave between threads.
     */
    fun play(animBounce: Boolean) {
        synchronized(this) {
            Logger.log("[AvatarVideoView play] isReleased -> " + released + ", isAvatarPlaying -> " + avatarPlaying)
            if (released) return

            avatarWidth = manager.getAvatarWidth()
            avatarHeight = manager.getAvatarHeight()

            val p = projectionPoint
            val mapRect = Rect()
            manager.getMapView().getGlobalVisibleRect(mapRect)

            val left = p.x - avatarWidth / 2
            val right = p.x + avatarWidth / 2
            val top = p.y - avatarHeight
            val bottom = p.y

            // if fully out of screen
            if (!(mapRect.contains(left, top) || mapRect.contains(right, top)
                            || mapRect.contains(left, bottom) || mapRect.contains(right, bottom))) {
                release()
                return
            }

            val params = this.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = left
            params.topMargin = top
            this.requestLayout()

            //update caption
            captionLayout!!.visibility = View.VISIBLE
            // Needs avatarGeo to be set through setAvatarGeo() first.
            captionText!!.text = avatarGeo!!.captionOrPlace

            avatarLayout!!.layoutParams.width = avatarWidth
            avatarLayout!!.layoutParams.height = avatarHeight
            avatarLayout!!.requestLayout()

            // With auto-play off, layout and caption are updated but no file is requested, so
            // avatarPlaying stays false.
            if (this.autoPlay) {
                if (avatarPlaying == true) {
                    return
                }

                // INVISIBLE keeps the laid-out space while the file loads; the decode task makes
                // the view visible once frames are ready.
                this.visibility = View.INVISIBLE
                manager.loadAvatarFile(
                        avatarGeo!!.user.id,
                        avatarGeo!!.postMin.id, FileReadyCallback(animBounce))
            }
        }
    }

    /**
     * Given to the manager as the consumer of the loaded file. It carries the bounce flag through
     * to the decode step.
     */
    private inner class FileReadyCallback internal constructor(private val animBounce: Boolean) : Consumer<File> {
        /**
         * Decodes the downloaded avatar file on the UI thread.
         */
        override fun accept(input: File) {
            runOnUi(FrameDecodeTask(input))
        }

        private inner class FrameDecodeTask constructor(private val file: File) : Runnable {
            override fun run() {
                // Checked again because release() can run between the load request and this
                // decode.
                if (released) return

                try {
                    // use() closes the stream whether or not decoding throws. If decoding fails,
                    // avatarPlaying stays false and the view stays invisible, so the next
                    // refreshPosition() calls play() and requests the file again.
                    FileInputStream(file).use { fis ->
                        avatarAnimImage!!.setImageDrawable(FrameSequenceDrawable(FrameSequence.decodeStream(fis)))
                        avatarAnimImage!!.startAnimation()
                        avatarPlaying = true
                        visibility = View.VISIBLE
                        Analytics.logEvent("Launch_Avatar")
                        Analytics.logEvent("Avatar_POI")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                // Sits outside the try block, so the bounce runs whether or not decoding
                // succeeded.
                if (animBounce) {
                    animateBounce()
                }
            }
        }
    }
}
