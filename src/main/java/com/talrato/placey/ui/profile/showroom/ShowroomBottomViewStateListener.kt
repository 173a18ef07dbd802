package com.talrato.placey.ui.profile.showroom

import com.talrato.placey.widget.BottomSwipeView

/**
 * Installed by ShowroomBottomView.setListener; it reacts to no transition.
 */
internal object ShowroomBottomViewStateListener : (BottomSwipeView, Int /* from state */, Int /* to state */) -> Unit {
    override fun invoke(bottomSwipeView: BottomSwipeView, from: Int, to: Int) {
        // state changes need no handling here
    }
}
