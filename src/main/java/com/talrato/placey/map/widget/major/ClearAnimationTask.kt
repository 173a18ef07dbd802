/*
 * Stops the view's frame-sequence animation and shows a blank drawable; the cast throws unless the
 * current drawable is a FrameSequenceDrawable.
 */
package com.talrato.placey.map.widget.major

import android.support.rastermill.FrameSequenceDrawable
import android.support.rastermill.FrameSequenceImageView
import com.talrato.placey.R

internal class ClearAnimationTask(private val view: FrameSequenceImageView) : Runnable {
        override fun run() {
            ((view.drawable) as FrameSequenceDrawable).stop()
            view.setImageResource(R.drawable.blank)
        }
    }
