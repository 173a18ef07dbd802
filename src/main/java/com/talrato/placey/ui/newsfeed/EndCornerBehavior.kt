package com.talrato.placey.ui.newsfeed

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppCoordinatorLayout

// Behavior set up in NewNewsFeedPage.onFragmentCreated. Positions the child at the
// top-end corner of the Snappy header button once.
internal class EndCornerBehavior : AppCoordinatorLayout.Behavior<View>() {
    /**
     * Cleared after the first placement, so the child is pinned only once.
     */
    private var pending = true

    // Depends only on the Snappy header button.
    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: View,
        dependency: View
    ): Boolean {
        return dependency.id == R.id.action_snappy
    }

    // Pins the child to the dependency's top end corner, inset by 1dp, once.
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (pending) {
            // Button x=100, width 48, child width 16, 1dp as 3px gives 100 + 48 - 16 - 3 = 129.
            child.x = (dependency.x + dependency.width - child.width - DisplayUtils.dpToPx(1))
            child.y = (dependency.y + DisplayUtils.dpToPx(1))
            pending = false
            return true
        }
        // Nothing moves after the first call, so the layout is reported unchanged.
        return false
    }
}
