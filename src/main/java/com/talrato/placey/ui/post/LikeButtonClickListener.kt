/*
 * Redirects a click on the frame view to its likeButton child, and does nothing if no such child
 * is found.
 */
package com.talrato.placey.ui.post

import android.support.rastermill.FrameSequenceImageView
import android.view.View
import com.talrato.placey.R
import com.talrato.placey.widget.styled.NewLikeButton

internal class LikeButtonClickListener(private val frameView: FrameSequenceImageView) : View.OnClickListener {
    override fun onClick(v: View) {
        val likeButton = frameView.findViewById<NewLikeButton?>(R.id.likeButton)
        likeButton?.performClick()
    }
}
