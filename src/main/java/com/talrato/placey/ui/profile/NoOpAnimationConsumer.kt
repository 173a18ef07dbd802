/*
 * A Consumer of Animation that does nothing; the private constructor leaves NO_OP as its only
 * instance.
 */
package com.talrato.placey.ui.profile

import android.view.animation.Animation
import com.talrato.app.function.Consumer

internal class NoOpAnimationConsumer private constructor() : Consumer<Animation> {
    companion object {
        val NO_OP = NoOpAnimationConsumer()
    }

    override fun accept(t: Animation?) {
        // no-op
    }
}
