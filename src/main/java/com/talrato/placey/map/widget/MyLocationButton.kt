/*
 * Builds a round location button from the my_location_view layout and restyles its background
 * circle and icon for three modes: 0 for GPS fixed, 1 for global and 2 for GPS missing.
 * Construction inflates the layout, applies the mode 2 look and installs a click handler that
 * reports the button and its current mode to onButtonClickListener. The mode setter looks up the
 * inflated children each time, so it relies on init having already run. While the button is not
 * selected, the setter only allows a change down to mode 2.
 */
package com.talrato.placey.map.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppImageView

class MyLocationButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

  fun isWorldViewEnabled(): Boolean {
    return worldViewEnabled
  }

  fun setWorldViewEnabled(worldViewEnabled: Boolean) {
    this.worldViewEnabled = worldViewEnabled
  }

  /**
   * Shrinks the background circle to 36 dp and the icon to 24 dp by editing the layout params that
   * the inflated children already have.
   */
  fun setSmallButtonSize() {
    findViewById<FrameLayout>(R.id.backgroundLayout)!!.layoutParams.width =
      DisplayUtils.dpToPx(36.0f)
    findViewById<FrameLayout>(R.id.backgroundLayout)!!.layoutParams.height =
      DisplayUtils.dpToPx(36.0f)
    findViewById<AppImageView>(R.id.locationImageView)!!.layoutParams.width =
      DisplayUtils.dpToPx(24.0f)
    findViewById<AppImageView>(R.id.locationImageView)!!.layoutParams.height =
      DisplayUtils.dpToPx(24.0f)
  }

  fun setBigSize(bigSize: Boolean) {
  }

  // 0: GPS fixed, 1: global, 2: GPS missing
  var mode: Int = 2
    set(mode) {

      // When the button is not selected, the only change allowed is from 0 or 1 to 2. For example,
      // with field 0, setting 1 is ignored, while setting 2 applies. With field 2, every
      // assignment is ignored. When the button is selected, every value is applied.
      if (!isSelected) {
        if (field == 2 || mode != 2) {
          return
        }
      }

      // The field is stored before the restyling, and setting the same value again still
      // re-applies its look. A value outside 0 to 2 is stored but matches no branch, so the look
      // stays the same.
      field = mode
      when (mode) {
        // Mode 0 shows an untinted white circle with the fixed-GPS icon, tinted with label_l2.
        0 -> {


          findViewById<FrameLayout>(R.id.backgroundLayout)!!.setBackgroundResource(R.drawable.circle_white)
          findViewById<FrameLayout>(R.id.backgroundLayout)!!.backgroundTintList = null

          findViewById<AppImageView>(R.id.locationImageView)!!.setImageResource(R.drawable.icon_home_gps_fixed)
          findViewById<AppImageView>(R.id.locationImageView)!!.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.label_l2))


        }
        // Mode 1 differs from mode 0 only by tinting the circle with the floating color and using
        // the global icon.
        1 -> {

          findViewById<FrameLayout>(R.id.backgroundLayout)!!.setBackgroundResource(R.drawable.circle_white)
          findViewById<FrameLayout>(R.id.backgroundLayout)!!.backgroundTintList =
            ColorStateList.valueOf(resources.getColor(R.color.floating))

          findViewById<AppImageView>(R.id.locationImageView)!!.setImageResource(R.drawable.icon_home_global)
          findViewById<AppImageView>(R.id.locationImageView)!!.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.label_l2))

        }
        // This branch must stay in step with the initial styling in init, because both produce the
        // mode 2 look.
        2 -> {

          findViewById<FrameLayout>(R.id.backgroundLayout)!!.setBackgroundResource(R.drawable.circle_white)
          findViewById<FrameLayout>(R.id.backgroundLayout)!!.backgroundTintList = null

          findViewById<AppImageView>(R.id.locationImageView)!!.setImageResource(R.drawable.icon_home_gps_missing)

          findViewById<AppImageView>(R.id.locationImageView)!!.imageTintList =
            ColorStateList.valueOf(resources.getColor(R.color.primary_light_p1))

        }
      }
    }
  private var worldViewEnabled = true
  /**
   * Clicks made while this is null are ignored.
   */
  var onButtonClickListener: OnButtonClickListener? = null


  init {
    // The layout is inflated with this view as the parent, so backgroundLayout and
    // locationImageView become direct descendants. Every !! lookup in the class depends on that
    // layout containing both ids.
    View.inflate(context, R.layout.my_location_view, this)
    // Each instance gets a freshly generated id, which replaces any id that was set from XML
    // attributes.
    id = ViewCompat.generateViewId()

    // The initializer of mode sets its field to 2 without running the setter, so the mode 2 look
    // is applied here by hand.
    findViewById<FrameLayout>(R.id.backgroundLayout)!!.setBackgroundResource(R.drawable.circle_white)
    findViewById<FrameLayout>(R.id.backgroundLayout)!!.backgroundTintList = null

    findViewById<AppImageView>(R.id.locationImageView)!!.setImageResource(R.drawable.icon_home_gps_missing)

    findViewById<AppImageView>(R.id.locationImageView)!!.imageTintList =
      ColorStateList.valueOf(resources.getColor(R.color.primary_light_p1))


    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // The mode is read when the click happens, not when the listener is installed.
    this.setOnClickListener { onButtonClickListener?.onButtonClick(this, mode) }
  }

  interface OnButtonClickListener {
    fun onButtonClick(button: MyLocationButton, mode: Int)
  }
}
