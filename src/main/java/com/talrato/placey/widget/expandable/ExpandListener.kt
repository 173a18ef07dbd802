package com.talrato.placey.widget.expandable

/** Told when an ExpandableLinearLayout has finished expanding or collapsing. */
interface ExpandListener {
    fun onExpanded()
    fun onCollapsed()
}
