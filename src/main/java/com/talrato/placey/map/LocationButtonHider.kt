/*
 * Fades the location button out and, once the animation finishes, sets it to GONE so it takes no
 * layout space.
 */
package com.talrato.placey.map

import android.view.View
import android.view.animation.Animation
import com.talrato.app.function.Consumer
import com.talrato.placey.map.widget.MyLocationButton
import com.talrato.placey.util.AnimationUtils2

internal class LocationButtonHider(private val button: MyLocationButton) : Runnable {
    override fun run() {
        AnimationUtils2.fadeOut(button, null, Consumer<Animation> { button.setVisibility(View.GONE) })
    }
}
