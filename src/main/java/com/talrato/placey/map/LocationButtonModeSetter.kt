/*
 * Sets the given location button's mode to 1 each time it runs.
 */
package com.talrato.placey.map

import com.talrato.placey.map.widget.MyLocationButton

internal class LocationButtonModeSetter(private val button: MyLocationButton) : Runnable {
    override fun run() {
        button.mode = 1
    }
}
