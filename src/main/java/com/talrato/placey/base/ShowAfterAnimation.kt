/*
 * Animation consumer that sets the bottom navigation view back to VISIBLE; it is the counterpart
 * of HideAfterAnimation.
 */
package com.talrato.placey.base

import android.view.View
import android.view.animation.Animation
import com.talrato.app.function.Consumer
import com.talrato.placey.AppBottomNavigationView

internal class ShowAfterAnimation(private val view: AppBottomNavigationView) : Consumer<Animation> {
  override fun accept(t: Animation?) {
    view.visibility = View.VISIBLE
  }
}
