package com.talrato.placey.ui.home.view

import com.talrato.placey.map.BaseMapPage
import com.talrato.placey.util.ToastUtils

/** Map page helpers: the developer's map info after a camera stop. */
object MapPageNavigator {
    /** Shows the text (the visible area) briefly over the page. */
    @JvmStatic
    fun showMapInfo(page: BaseMapPage, info: String) {
        ToastUtils.show(page.requireContext(), info)
    }
}
