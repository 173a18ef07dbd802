/*
 * Plays the view's current animation a single time, then swaps in a second animation that loops
 * without end.
 */
package com.talrato.placey.ui.profile

import android.support.rastermill.FrameSequenceDrawable
import android.support.rastermill.FrameSequenceImageView
import com.talrato.placey.R

internal class AnimationStartTask(
    private val view: FrameSequenceImageView,
    private val profilePage: ProfilePageNew
) : Runnable {
    override fun run() {
        view.startAnimation()
        view.setLoopBehavior(FrameSequenceDrawable.LOOP_FINITE)
        view.setLoopCount(1)
        // The swap happens only if the profile page is ready when the single play ends. Otherwise
        // nothing changes and the suggested-users display is left as it was.
        view.setOnFinishedListener {
            if (profilePage.isReady) {
                profilePage.setSuggestedUsersDisplay(false)
                view.setAnimationResource(R.raw.upgrade_to_official_account_02)
                view.setLoopBehavior(FrameSequenceDrawable.LOOP_INF)
            }
        }
    }
}
