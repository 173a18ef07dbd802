package com.talrato.placey.map

import com.talrato.app.function.Callback
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.renderer.MinorMarkerRenderer
import kotlin.jvm.internal.Ref

internal class MinorMarkerClickCallback(private val page: BaseMapPage, private val ref: Ref.ObjectRef<PointOfInterest?>) : Callback {
    override fun call() {
        page.resetFocus()
        // The highlight runs one second after the focus reset and reads ref.element only then, so
        // it uses the latest value.
        page.postDelayedAction({
            (page.minorClusterManager!!.renderer as MinorMarkerRenderer).highlight(ref.element)
        }, 1000)
    }
}
