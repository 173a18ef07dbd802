/*
 * Handles the result of an image load: on success it logs two analytics events and gives the video
 * view's thumbnail layout a circular background, while errors are ignored.
 */
package com.talrato.placey.map.widget.major

import android.widget.ImageView
import com.talrato.bitblast.Action
import com.talrato.placey.R
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.util.Analytics

class BubbleLoadCallback internal constructor(private val view: ImageView, private val videoView: MajorVideoView, interest: PointOfInterest) : Action.Callback {
        override fun onError() {}
        override fun onSuccess() {
            Analytics.trackEvent("Launch_Bubble")
            Analytics.trackEvent("Avatar_POI")
            try {
                // Skips the background change once the view has left the window, and any exception
                // is only printed.
                if (view.isAttachedToWindow) {
                    videoView.thumbnailLayout?.let { it.background = view.resources.getDrawable(R.drawable.circle_poi, null) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
