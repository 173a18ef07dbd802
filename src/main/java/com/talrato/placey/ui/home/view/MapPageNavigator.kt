package com.talrato.placey.ui.home.view

import android.widget.Toast
import com.talrato.placey.map.BaseMapPage

/** Map page helpers (written from their callers): the developer's map info after a camera stop. */
object MapPageNavigator {
    /** Shows the text (the visible area) briefly over the page. */
    @JvmStatic
    fun showMapInfo(page: BaseMapPage, info: String) {
        Toast.makeText(page.requireContext(), info, Toast.LENGTH_SHORT).show()
    }
}
