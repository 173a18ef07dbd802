package com.talrato.placey.ui.newsfeed

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout

// Behavior set up in NewNewsFeedPage.onFragmentCreated. Centers the child over the
// secondary Snappy header button once.
internal class CenterOnSecondaryBehavior : AppCoordinatorLayout.Behavior<View>() {
    /**
     * Cleared after the first placement; later moves of the secondary button do not reposition the
     * child.
     */
    private var pending = true

    // Depends on the secondary Snappy header button.
    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: View,
        dependency: View
    ): Boolean {
        return dependency.id == R.id.action_snappy_2
    }

    // Centers the child over the secondary Snappy header button once.
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (pending) {
            child.x = (dependency.x + dependency.width / 2 - child.width / 2)
            // Integer halves: button y=50, height 40, child height 10 gives 50 + 20 - 5 = 65.
            child.y = (dependency.y + dependency.height / 2 - child.height / 2)
            pending = false
            return true
        }
        // Nothing moves after the first call, so the layout is reported unchanged.
        return false
    }
}
