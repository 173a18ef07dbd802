/*
 * A CountDownTimer that fades the feed header's avatar and direct-message icons, their dots and
 * their backgrounds in or out by 0.2 alpha per tick, then sets final alphas in onFinish. The tick
 * and the finish both branch on whether the bottom of recyclerViewDm lies above the coordinator's
 * scrollY: if so, backgrounds move with the icons and are capped by computeDmProgress on fade-in;
 * otherwise backgrounds move opposite to the icons. After each change, the click area's and DM
 * button's visibility follow whether their alpha is exactly 0, and the search icon and its
 * background copy the DM button's values. Set isFadeIn before start(), because every tick reads
 * it.
 */
package com.talrato.placey.ui.newsfeed

import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.widget.AppCoordinatorLayout
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView

/**
 * The tick count, and so how far alpha moves before onFinish sets it outright, depends on the
 * ratio of millisInFuture to countDownInterval: five ticks of 0.2 carry an alpha from 0 to 1.
 */
class AvatarFadeTimer(private val scrollHandler: NewsFeedScrollBehavior, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Picks the direction for both onTick and onFinish; true raises icon alpha, false lowers it.
     */
    var isFadeIn = true

    override fun onTick(millisUntilFinished: Long) {
        // Alphas are changed by adding this step, not by setting targets, so each tick builds on
        // whatever the views currently show.
        val step = if (isFadeIn) 0.2f else -0.2f
        // This case applies when recyclerViewDm's bottom edge is above the coordinator's scroll
        // offset; the same test in onFinish decides the final values.
        if (scrollHandler.feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerViewDm).bottom < scrollHandler.feedPage.requireView().findViewById<AppCoordinatorLayout>(R.id.coordinatorLayout).scrollY) {
            scrollHandler.feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon).alpha += step
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconDot).alpha += step
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha += step

            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnDot).alpha += step
            // On fade-in, backgrounds may not pass computeDmProgress (itself capped at 1): with
            // progress 0.5 and a background at 0.4, 0.4 + 0.2 = 0.6 is cut to 0.5.
            if (step > 0f) {
                val progress = scrollHandler.feedPage.computeDmProgress().coerceAtMost(1f)
                val alpha = (scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha + step).coerceAtMost(progress)
                scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha = alpha

                val alpha2 = (scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha + step).coerceAtMost(progress)
                scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha = alpha2
            } else {
                // Fade-out lowers backgrounds by the plain step, with no cap.
                scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha += step
                scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha += step
            }
        } else {
            // Here backgrounds run against the icons: a fade-in tick raises each icon by 0.2 and
            // lowers its background by 0.2.
            scrollHandler.feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon).alpha += step
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconDot).alpha += step
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha -= step
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha += step
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnDot).alpha += step
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha -= step
        }
        // The comparison is exact, so after repeated 0.2 additions the click area may only become
        // GONE once onFinish writes 0f directly.
        scrollHandler.feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).visibility = if (scrollHandler.feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon).alpha == 0f) View.GONE else View.VISIBLE

        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).visibility = if (scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha == 0f) View.GONE else View.VISIBLE
        // The search icon mirrors the DM button's alpha and visibility instead of being stepped on
        // its own.
        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.searchImageView).alpha = scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha
        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.searchImageView).visibility = scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).visibility

        // The search background mirrors the DM background after that background has been updated
        // above.
        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.searchImageViewBg).alpha = scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha
    }

    override fun onFinish() {
        // The target alpha is used only in the DM-scrolled case below.
        val newAlpha = if (isFadeIn) 1f else 0f
        if (scrollHandler.feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerViewDm).bottom < scrollHandler.feedPage.requireView().findViewById<AppCoordinatorLayout>(R.id.coordinatorLayout).scrollY) {
            val progress = scrollHandler.feedPage.computeDmProgress().coerceAtMost(1f)
            scrollHandler.feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon).alpha = newAlpha
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconDot).alpha = newAlpha
            // Fade-in with progress 0.3 leaves the background at 0.3; fade-out gives 0 whatever
            // the progress.
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha = newAlpha.coerceAtMost(progress)

            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha = newAlpha
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnDot).alpha = newAlpha
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha = newAlpha.coerceAtMost(progress)
        } else {
            // This branch ignores isFadeIn: icons end fully shown and backgrounds hidden in either
            // direction.
            scrollHandler.feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon).alpha = 1f
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconDot).alpha = 1f
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.userIconBg).alpha = 0f
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha = 1f
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnDot).alpha = 1f
            scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha = 0f
        }
        // Repeats the tick's visibility sync so the final alphas, not the last tick's, decide what
        // is shown.
        scrollHandler.feedPage.requireView().findViewById<FrameLayout>(R.id.userIconClickLayout).visibility = if (scrollHandler.feedPage.requireView().findViewById<CircleImageView>(R.id.userIcon).alpha == 0f) View.GONE else View.VISIBLE

        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).visibility = if (scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha == 0f) View.GONE else View.VISIBLE
        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.searchImageView).alpha = scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).alpha
        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.searchImageView).visibility = scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtn).visibility

        scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.searchImageViewBg).alpha = scrollHandler.feedPage.requireView().findViewById<ImageView>(R.id.directMessageBtnBg).alpha
    }

}
