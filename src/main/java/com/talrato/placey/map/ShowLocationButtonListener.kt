/*
 * Consumer that makes the my-location button visible whenever it receives an animation; it ignores
 * the animation.
 */
package com.talrato.placey.map

import android.view.View
import android.view.animation.Animation
import com.talrato.app.function.Consumer
import com.talrato.placey.map.widget.MyLocationButton

internal class ShowLocationButtonListener<T>(private val button: MyLocationButton) : Consumer<Animation> {
    override fun accept(animation: Animation) {
        button.visibility = View.VISIBLE
    }
}
