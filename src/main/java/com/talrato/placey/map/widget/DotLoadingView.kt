/*
 * Draws a background drawable holding a horizontally centered row of three 3 dp dot images, each
 * spaced 3 dp from the one before. Every constructor runs setup, so the view is built the same way
 * from code or from XML. The dots start invisible, and nothing in this class makes them visible.
 */
package com.talrato.placey.map.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils

class DotLoadingView : LinearLayout {
  constructor(context: Context) : super(context) {
    setup(context)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    setup(context)
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    setup(context)
  }

  /**
   * Each call adds one more dot row as a child, so running setup a second time would stack a
   * duplicate row.
   */
  private fun setup(context: Context) {
    gravity = Gravity.CENTER_HORIZONTAL
    this.setBackgroundResource(R.drawable.avatar_comment_buble_s)
    val linearLayout = LinearLayout(context)
    linearLayout.orientation = HORIZONTAL
    val linearLayout_lp = LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // The 6 dp top margin moves the dot row down from the top edge of the background.
    linearLayout_lp.topMargin = DisplayUtils.dpToPx(6)
    addView(linearLayout, linearLayout_lp)

    run {
      val imageView = ImageView(context)
      imageView.setBackgroundResource(R.drawable.circle_black)
      // INVISIBLE rather than GONE keeps each dot's 3 dp slot, so the row stays 15 dp wide (3 + 3
      // + 3 + 3 + 3) whether or not the dots show.
      imageView.visibility = INVISIBLE
      linearLayout.addView(imageView, DisplayUtils.dpToPx(3), DisplayUtils.dpToPx(3))
    }
    run {
      val imageView = ImageView(context)
      val imageView_lp = LayoutParams(DisplayUtils.dpToPx(3), DisplayUtils.dpToPx(3))
      // Only the second and third dots get a start margin, which makes the spacing between dots
      // equal.
      imageView_lp.marginStart = DisplayUtils.dpToPx(3)
      imageView.setBackgroundResource(R.drawable.circle_black)
      imageView.visibility = INVISIBLE
      linearLayout.addView(imageView, imageView_lp)
    }
    run {
      val imageView = ImageView(context)
      val imageView_lp = LayoutParams(DisplayUtils.dpToPx(3), DisplayUtils.dpToPx(3))
      imageView_lp.marginStart = DisplayUtils.dpToPx(3)
      imageView.setBackgroundResource(R.drawable.circle_black)
      imageView.visibility = INVISIBLE
      linearLayout.addView(imageView, imageView_lp)
    }
  }
}
