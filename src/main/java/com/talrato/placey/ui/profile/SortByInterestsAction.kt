/*
 * Switches the video list to interest sorting and refreshes the videos. It then posts a sort-bar
 * visibility update and queries videos in the order chosen from getSortOrder.
 */
package com.talrato.placey.ui.profile

import android.view.View
import android.widget.LinearLayout
import com.talrato.placey.R

class SortByInterestsAction(private val observer: SortByInterestsObserver) : () -> Unit {
    override fun invoke() = sortByInterests()

    private fun sortByInterests() {
        observer.page.setSortBy("interests")
        observer.page.showVideosItem()
        observer.page.invalidateAllVideos()
        observer.page.postAction {
            val sortLayout = observer.page.requireView().findViewById<LinearLayout>(R.id.sortLayout)
            // The first term requires a non-self user, so the isMe alternative is always false
            // here. The bar is visible only when the user is not blocked, posts exist, and the
            // user is public or followed.
            sortLayout.setVisibility(
                if (!observer.page.user.isMe
                    && !observer.page.isBlocked()
                    && (observer.page.user.isMe
                            || !observer.page.posts2.isEmpty()
                            && (!observer.page.user.isPrivate
                            || observer.page.user.isFollowing))
                ) View.VISIBLE
                else View.GONE
            )
        }
        // The query uses the opposite of getSortOrder: "time" yields "interests", and any other
        // value yields "time".
        observer.page.queryOtherSortVideos(
            true,
            if (observer.page.getSortOrder() != "time") "time" else "interests"
        )
    }
}
