/*
 * Animation-end consumer that sets the bottom navigation view to GONE, so the view also stops
 * taking layout space.
 */
package com.talrato.placey.base

import android.view.View
import android.view.animation.Animation
import com.talrato.app.function.Consumer
import com.talrato.placey.AppBottomNavigationView

internal class HideAfterAnimation(private val view: AppBottomNavigationView) : Consumer<Animation> {
  override fun accept(t: Animation?) {
    view.visibility = View.GONE
  }
}
