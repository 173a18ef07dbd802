/*
 * Places a view at the center of the recycler view's padded content box, as a coordinator behavior
 * tied to that list, once per behavior instance.
 */
package com.talrato.placey.ui.newsfeed

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout

// Centers the child within the padded area of its dependency, only on the first change
class ChildCenteringBehavior : AppCoordinatorLayout.Behavior<View>() {
    /**
     * Cleared after the first placement, so later list changes return false and leave the child
     * where it was.
     */
    private var needsCentering = true

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency.id == R.id.recyclerView
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        var changed = false
        if (needsCentering) {
            // E.g. dependency at x 0, width 432, both horizontal paddings 16, child width 100: 0 +
            // 16 + 400/2 - 50 = 166.
            child.x = dependency.x + dependency.paddingStart + (dependency.width - dependency.paddingStart -
                    dependency.paddingEnd) / 2 - child.width / 2
            child.y = dependency.y + dependency.paddingTop + (dependency.height - dependency.paddingTop -
                    dependency.paddingBottom) / 2 - child.height / 2
            needsCentering = false
            changed = true
        }
        return changed
    }
}
