/*
 * An animation consumer that makes the given layout visible; the animation passed in is ignored
 * and may be null.
 */
package com.talrato.placey.ui.profile

import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import com.talrato.app.function.Consumer

internal class ShowLayoutOnAnimEnd(private val layout: FrameLayout) : Consumer<Animation> {

    override fun accept(t: Animation?) {
        layout.visibility = View.VISIBLE
    }
}
