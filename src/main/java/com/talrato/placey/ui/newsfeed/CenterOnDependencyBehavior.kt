package com.talrato.placey.ui.newsfeed

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout

// Behavior set up in NewNewsFeedPage.onFragmentCreated. Centers the child over the
// Snappy header button once.
internal class CenterOnDependencyBehavior : AppCoordinatorLayout.Behavior<View>() {
    /**
     * Cleared after the first placement, so later moves of the button no longer move the child.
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

    // Centers the child over the Snappy header button once.
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (pending) {
            // Integer halves: button x=100, width 41, child width 20 gives 100 + 20 - 10 = 110.
            child.x = (dependency.x + dependency.width / 2 - child.width / 2)
            child.y = (dependency.y + dependency.height / 2 - child.height / 2)
            pending = false
            // true reports that the child's position changed.
            return true
        }
        return false
    }
}
