package com.talrato.placey.widget.haptic

/**
 * A page shown as a tab of a HapticTabFragment: when it
 * becomes the current tab the host hands it its action bar ([setActionBar]), and the page sets
 * the bar up in [onPrepareActionBar].
 */
abstract class BaseHapticPage(layoutId: Int = 0) : HapticFragment(layoutId) {
    private var hapticActionBar: HapticActionBar? = null

    open fun setActionBar(actionBar: HapticActionBar?) {
        hapticActionBar = actionBar
        actionBar?.let { onPrepareActionBar(it) }
    }

    open fun onPrepareActionBar(actionBar: HapticActionBar) {}

    override fun configureActionBar(actionBar: HapticActionBar) {
        setActionBar(actionBar)
    }

    /** Sets the page's action bar up again from a clean bar (no custom view). */
    fun refreshActionBar() {
        hapticActionBar?.let {
            it.setCustomView(null, false)
            onPrepareActionBar(it)
        }
    }
}
