package com.talrato.placey.ui.newsfeed

import android.animation.Animator
import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout

class AnimateAddListener2(val helper: FragmentCreatedHelper) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    /**
     * The loading-more flag is cleared on every end, but the nudge is posted only while the
     * coordinator layout is scrolled to the top.
     */
    override fun onAnimationEnd(animation: Animator?) {
        NewNewsFeedPage.setLoadingMore(helper.page, false)
        if ((helper.page.findCachedViewById(R.id.coordinatorLayout) as AppCoordinatorLayout).scrollY == 0) {
            helper.page.postAction(NudgeAction2(this))
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
