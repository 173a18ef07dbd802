package com.talrato.placey.ui.newsfeed

import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout
import com.talrato.placey.widget.AppRecyclerView

/**
 * Moves the profile bar along with the parent's scroll until it reaches the feed list, where it
 * stays pinned above the list. Once the bar is back at or below the scroll position after the
 * feed was scrolled, the DM page is reloaded.
 */
class ProfileBarBehavior(private val feedPage: NewNewsFeedPage, private val layoutParams: CoordinatorLayout.LayoutParams) : AppCoordinatorLayout.Behavior<View>() {
    override fun onParentScrolled(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        val scrollDistance = top.toFloat()
        // Threshold is list y minus recyclerTopMargin minus bar height, e.g. 800 − 20 − 100 = 680;
        // past it the bar stays pinned there.
        if (scrollDistance >= (feedPage.findViewCached(R.id.recyclerView) as AppRecyclerView).y - feedPage.recyclerTopMargin - (feedPage.findViewCached(R.id.profileBar) as FrameLayout).height) {
            (feedPage.findViewCached(R.id.profileBar) as FrameLayout).y = (feedPage.findViewCached(R.id.recyclerView) as AppRecyclerView).y -
                    feedPage.recyclerTopMargin - (feedPage.findViewCached(R.id.profileBar) as FrameLayout).height
        } else {
            (feedPage.findViewCached(R.id.profileBar) as FrameLayout).y = scrollDistance + layoutParams.topMargin
        }
        // isFeedScrolled is cleared at once, so the reload is posted only once until the flag is
        // set again.
        if ((feedPage.findViewCached(R.id.profileBar) as FrameLayout).y >= scrollDistance && feedPage.isFeedScrolled) {
            feedPage.postAction { feedPage.reloadDmPage() }
            feedPage.isFeedScrolled = false
        }
    }
}
