/*
 * Draws the current user's avatar as an overlay on the map, anchored at the device's location. On
 * creation it decodes the idle bitmap, styles the caption, adds itself to parentLayout and listens
 * for profile avatar updates. updatePosition sizes the avatar from the camera zoom and projects
 * the current location to the screen. It places the view by margins, then hands off to
 * updateAvatarImage. updateAvatarImage picks a still, walk or run image from the speed and mirrors
 * it by direction. The forceRefresh flag is shared between the broadcast receiver and
 * updateAvatarImage.
 */
package com.talrato.placey.map.widget.avatar

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.support.rastermill.FrameSequence
import android.support.rastermill.FrameSequenceDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.FileSystem
import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.util.AvatarFiles
import com.talrato.placey.util.DisplayUtils
import com.google.android.gms.maps.model.LatLng
import java.io.FileInputStream

class MeAvatarVideoView(private val mapPage: BaseMapPage, private val parentLayout: RelativeLayout) : BaseAvatarVideoView(mapPage.context!!) {
  var position: LatLng? = null
    private set
  private var avatarBitmap: Bitmap? = null
  private var forceRefresh = false
  private var direction = ""
  private var sizeMode = -1
  private val profileReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Reloads the idle bitmap and sets forceRefresh so the next updateAvatarImage skips its
      // unchanged checks; if the view is hidden, the flag waits for the next visible update.
      if ("ev.ProfileAvatarUpdated" == intent.action) {
        forceRefresh = true
        avatarBitmap = BitmapFactory.decodeFile(AvatarFiles.getIdleFile().absolutePath)
        updatePosition()
      }
    }
  }

  val iconSize: Float
    get() {
      val map = mapPage.getMap()!!
      val zoom = map.cameraPosition.zoom.toDouble()
      val minSize = AvatarFiles.getMinAvatarSize()
      // The size grows linearly from the minimum at zoom 12 to the maximum at the map's max zoom,
      // e.g. min 40, max 80, max zoom 21, zoom 16.5 gives 40*4.5/9+40 = 60.
      return if (zoom > 12.0) {
        ((AvatarFiles.getMaxAvatarSize() - AvatarFiles.getMinAvatarSize()) * (zoom - 12.0) / (map.maxZoomLevel - 12.0f) + AvatarFiles.getMinAvatarSize()).toFloat()
      } else {
        minSize
      }
    }

  override val projectionPoint: Point
    get() {
      val map = mapPage.getMap()!!
      return map.projection.toScreenLocation(position)
    }

  init {
    // Gives the view an id that other views generated this way do not share.
    id = ViewCompat.generateViewId()
    setupViews()
  }

  private fun setupViews() {
    avatarBitmap = BitmapFactory.decodeFile(AvatarFiles.getIdleFile().absolutePath)
    visibility = View.GONE
    captionLayout!!.setBackgroundResource(R.drawable.caption_bubble_red)
    captionLayout!!.visibility = View.VISIBLE
    captionText!!.setTextColor(Color.WHITE)
    captionText!!.visibility = View.GONE
    meText!!.setTextColor(Color.WHITE)
    meText!!.visibility = View.VISIBLE
    parentLayout.addView(this)
    // Seeds the position before the first updatePosition call.
    position = LocationService.getService(context).getCurrentLatLng()
    LocalBroadcast.register(context, profileReceiver, "ev.ProfileAvatarUpdated")
  }

  // The view leaves with its map page, so it stops hearing avatar changes then.
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    LocalBroadcast.unregister(context, profileReceiver)
  }

  @SuppressLint("MissingPermission")
  fun updatePosition() {
    // The avatar is hidden whenever the page is detached, the map is missing or the map is hidden.
    if (mapPage.isAdded && mapPage.getMap() != null && !mapPage.isMapHidden()) {
      avatarWidth = DisplayUtils.dpToPx(this.iconSize)
      // The view is always 30 dp taller than it is wide at the same zoom.
      avatarHeight = DisplayUtils.dpToPx(this.iconSize + 30)
      position = LocationService.getService(context).getCurrentLatLng()
      val pos = projectionPoint
      val r = Rect()
      parentLayout.getGlobalVisibleRect(r)
      // Anchors the view bottom-centre on the location point, e.g. point (500,800) with width 120
      // px and height 180 px gives left 440, top 620, right 560, bottom 800.
      val l = pos.x - avatarWidth / 2
      val t = pos.y - avatarHeight
      val ri = pos.x + avatarWidth / 2
      val b = pos.y
      // The view stays shown if any one corner lies in the parent's visible area, so a partly
      // off-screen avatar still draws.
      if (r.contains(l, t) || r.contains(ri, t) || r.contains(l, b) || r.contains(ri, b)) {
        (layoutParams as ViewGroup.MarginLayoutParams).leftMargin = l
        (layoutParams as ViewGroup.MarginLayoutParams).topMargin = t
        // Needed so the new margins take effect in the layout pass.
        requestLayout()
        this.visibility = View.VISIBLE
        updateAvatarImage()
      } else {
        this.visibility = View.GONE
      }
    } else {
      this.visibility = View.GONE
    }
  }

  fun updateAvatarImage() {
    // Serialises callers so direction, sizeMode and forceRefresh change together.
    synchronized(this) {
      avatarLayout!!.layoutParams.width = avatarWidth
      avatarLayout!!.layoutParams.height = avatarHeight
      avatarLayout!!.requestLayout()
      val dir = LocationService.getService(context).getDirection()
      val speedKmh = LocationService.getService(context).getSpeedKmh()
      // 1:slow, 2:fast 0:still
      var newSizeMode = 0
      // Example: 0.005 km/h is still, 6 km/h is walk, 6.5 km/h is run.
      if (speedKmh >= 0.01f) {
        if (speedKmh <= 6) newSizeMode = 1 else newSizeMode = 2
      }
      val dirNotChanged = TextUtils.equals(direction, dir)
      val sizeNotChanged = sizeMode == newSizeMode
      // Nothing changed and no refresh is pending, so the image is kept as is.
      if (!forceRefresh && dirNotChanged && sizeNotChanged) return
      direction = dir
      sizeMode = newSizeMode
      // Still resets the mirroring; while moving, only E or W changes it, and other directions
      // keep the last scale.
      if (sizeMode == 0) {
        scaleX = 1.0f
      } else if (TextUtils.equals(dir, "E")) {
        scaleX = 1.0f
      } else if (TextUtils.equals(dir, "W")) {
        scaleX = -1.0f
      }
      // A change of direction alone only flips the image; the animation is reloaded only when the
      // speed mode changes or a refresh is forced.
      if (!forceRefresh && sizeNotChanged) return

      // Cleared before loading, so a failed decode is not retried until the mode changes or
      // another avatar update arrives.
      forceRefresh = false
      if (sizeMode == 0) {
        avatarAnimImage!!.setImageBitmap(avatarBitmap)
      } else {
        val animationFile = when (sizeMode) {
          1 -> AvatarFiles.getWalkFile()
          2 -> AvatarFiles.getRunFile()
          else -> null
        }
        // When this check fails, the image shown before stays in place.
        if (FileSystem.exists(animationFile)) {
          try {
            // use closes the stream once the frames are decoded.
            FileInputStream(animationFile!!).use { stream ->
              val seq = FrameSequence.decodeStream(stream)
              val view = avatarAnimImage!!
              view.setImageDrawable(FrameSequenceDrawable(seq))
              view.startAnimation()
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }

        }
      }
    }
  }
}
