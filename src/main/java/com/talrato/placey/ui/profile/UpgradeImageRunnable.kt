package com.talrato.placey.ui.profile

import android.support.rastermill.FrameSequenceImageView

/**
 * Starts the upgrade card's animated image; posted by the profile page a moment after the card is
 * set up.
 */
internal class UpgradeImageRunnable(
    private val imageView: FrameSequenceImageView,
    private val page: ProfilePageNew
) : Runnable {
    override fun run() {
        imageView.startAnimation()
    }
}
