/*
 * CoordinatorLayout behavior for a FloatingActionButton that depends on every sibling and reports
 * each sibling change as a change, without moving or altering the button.
 */
package com.talrato.placey.widget.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabScrollBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    public FabScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Returning true for any view ties the button to every sibling in the coordinator.
        return true;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View dependency) {
        return true;
    }
}
