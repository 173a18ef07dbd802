package com.talrato.placey.ui.post

/**
 * The view trackers of the post list and of the post pager, used by LayerFragment:
 * each page switches them on or off as it becomes visible, so only the shown kind of post view is tracked.
 */
object PostTrackers {
    class Tracker {
        private var enabled = false

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        fun isEnabled(): Boolean = enabled
    }

    private val list = Tracker()
    private val post = Tracker()

    @JvmStatic
    fun listTracker(): Tracker = list

    @JvmStatic
    fun postTracker(): Tracker = post
}
