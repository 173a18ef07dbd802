/*
 * Hooks a header fade into the explore view: on each swipe the view's top margin is turned into an
 * alpha, which is applied to the address, headshot and search layouts of the page.
 */
package com.talrato.placey.ui.home

import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.placey.R
import com.talrato.placey.ui.home.explore.ExploreView
import com.talrato.placey.util.DisplayUtils

class ExploreViewConfigurer(private val page: HomeMapPage) : () -> Unit {

    override fun invoke() { configureExploreView() }

    fun configureExploreView() {
        // Both setup calls do nothing when no ExploreView instance exists.
        ExploreView.instance?.setActionBarHeight(DisplayUtils.getActionBarHeight())
        ExploreView.instance?.setOnSwipeListener { _, topMargin, _ ->
            page.runWhenAdded {
                val alpha = ExploreView.instance?.alphaForTopMargin(topMargin)!!
                page.requireView().findViewById<ConstraintLayout>(R.id.addressLayout).setAlpha(alpha)
                page.requireView().findViewById<ConstraintLayout>(R.id.headshotLayout).setAlpha(alpha)
                page.requireView().findViewById<ConstraintLayout>(R.id.searchLayout).setAlpha(alpha)
            }
        }
    }
}
