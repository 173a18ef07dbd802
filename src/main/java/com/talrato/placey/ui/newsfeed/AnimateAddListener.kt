/*
 * When an add animation ends, clears the feed page's loading-more flag and, only if the
 * coordinator layout sits at scroll top, posts a NudgeAction, which scrolls it one pixel down and
 * back.
 */
package com.talrato.placey.ui.newsfeed

import android.animation.Animator
import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout

class AnimateAddListener(val helper: DmListItemAnimator) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        helper.feedPage.isLoadingMore = false
        if ((helper.feedPage.findViewCached(R.id.coordinatorLayout) as AppCoordinatorLayout).scrollY == 0) {
            helper.feedPage.postAction(NudgeAction(this))
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
