/*
 * Runnable asking the current ExploreView, if one exists, to refresh when needed.
 */
package com.talrato.placey.ui.home

import com.talrato.placey.ui.home.explore.ExploreView

object ExploreRefreshTask: Runnable {
    override fun run() {
        ExploreView.instance?.refreshIfNeeded()
    }
}
