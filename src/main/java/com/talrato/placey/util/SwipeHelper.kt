package com.talrato.placey.util

import android.view.View
import com.talrato.placey.widget.BottomSwipeView

/**
 * Which views drag a bottom sheet: touches on each handle given drag the sheet as touches on the
 * sheet itself do; null handles are skipped.
 */
object SwipeHelper {
    @JvmStatic
    fun updateSwipe(sheet: BottomSwipeView, vararg handles: View?) {
        for (handle in handles) if (handle != null) sheet.setContentSwipeListener(handle)
    }
}
