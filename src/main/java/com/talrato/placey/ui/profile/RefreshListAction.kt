/*
 * Runs the same content refresh as the other-user refresh, driven directly by the page, then sets
 * the sort bar's visibility according to whether the user is blocked.
 */
package com.talrato.placey.ui.profile

import android.view.View
import android.widget.LinearLayout
import com.talrato.placey.R

class RefreshListAction(private val observer: RefreshListObserver) : () -> Unit {
    override fun invoke() = refreshListAndSort()

    private fun refreshListAndSort() {
        with (observer.page) {
            if (user.isBiz && !geoInfos.isEmpty()) {
                reloadPage()
            }
            if (!followByUsers.isEmpty() && !isBlocked()) {
                initFollowedBy()
            }
            if (!stories.isEmpty()) {
                expandIconsUpdate(true)
            }
            // This step runs after the content updates. A blocked user gets GONE and anyone else
            // gets VISIBLE.
            requireView().findViewById<LinearLayout>(R.id.sortLayout)
                .setVisibility(if (isBlocked()) View.GONE else View.VISIBLE)
        }
    }
}
