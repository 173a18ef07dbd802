/*
 * Shows challenges as a horizontally paged 180 dp strip with a white page indicator, and turns the
 * pages automatically. setChallenges passes each list to the ChallengeAdapter created in init,
 * rebinds the pager and indicator, and on the first non-empty list starts a timer that reposts
 * itself every second. A page-change listener and that timer share lastInteractionTime and
 * scrollState, so any drag holds the automatic advance back until 4 s pass with no scrolling.
 * disableAutoScroll and enableAutoScroll only flip a flag the timer reads; they never start or
 * stop the timer.
 */
package com.talrato.placey.ui.notification.challenge

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import com.talrato.placey.model.Challenge
import com.talrato.placey.widget.PageIndicator
import com.talrato.placey.widget.easyview.FreeLayout
import com.talrato.placey.widget.rtlviewpager.RtlViewPager
import com.google.common.collect.Lists

class ChallengeGallery(context: Context) : FreeLayout(context) {

    interface OnChallengeClickListener {
        fun onChallengeClick(challenge: Challenge)
    }

    companion object

    private val viewPager: RtlViewPager
    private val pageIndicator: PageIndicator
    private var adapter: ChallengeAdapter?
    private var lastInteractionTime = 0L
    /**
     * Set once the timer runs, so later setChallenges calls never start a second loop.
     */
    private var autoScrollStarted = false
    private var autoScrollEnabled = true
    private var scrollState = ViewPager.SCROLL_STATE_IDLE

    init {
        val layout = addChild(FreeLayout(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) as FreeLayout
        setHeightInDp(layout, 180f)
        viewPager = layout.addChild(RtlViewPager(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) as RtlViewPager
        pageIndicator = layout.addChildWithRules(PageIndicator(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, intArrayOf(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL)) as PageIndicator
        pageIndicator.setColor(Color.WHITE)
        setMarginInDp(pageIndicator, 0f, 0f, 0f, 16f)
        // Starts with an empty list so a click listener can be attached before any challenges
        // arrive.
        adapter = ChallengeAdapter(getContext(), Lists.newArrayList())
    }

    fun setChallenges(challenges: List<Challenge>) {
        // Updates the existing adapter in place, so a listener set earlier stays attached; the
        // create branch runs only if adapter is null.
        adapter?.updateChallenges(challenges) ?: run { adapter = ChallengeAdapter(context, challenges) }
        viewPager.adapter = adapter
        // The indicator is rebound to page 0 after every list change.
        pageIndicator.setViewPager(viewPager, 0)

        if (autoScrollStarted) return

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // The end of every drag or settle (idle) restarts the 4 s quiet period.
                scrollState = state
                if (state == ViewPager.SCROLL_STATE_IDLE) lastInteractionTime = System.currentTimeMillis()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {}
        })

        // With an empty list the timer is not started and autoScrollStarted stays false, so a
        // later call tries again.
        if ((viewPager.adapter?.count ?: 0) > 0) {
            autoScrollStarted = true
            lastInteractionTime = System.currentTimeMillis()
            scheduleAutoAdvance()
        }
    }

    fun setOnChallengeClickListener(onChallengeClickListener: OnChallengeClickListener) {
        adapter?.setOnChallengeClickListener(onChallengeClickListener)
    }

    // Checks once per second and moves to the next page after 4 s without scrolling.
    private fun scheduleAutoAdvance() {
        // Read when the check is scheduled, one second before it runs; the next page is computed
        // from this value.
        val currentItem = viewPager.currentItem
        postDelayed({
            if (!autoScrollEnabled) {
                // While disabled, the quiet period keeps restarting, so the first advance after
                // enableAutoScroll comes at least 4 s later.
                lastInteractionTime = System.currentTimeMillis()
            } else if (scrollState == ViewPager.SCROLL_STATE_IDLE && System.currentTimeMillis() - lastInteractionTime >= 4000 && (viewPager.adapter?.count ?: 0) > 0) {
                lastInteractionTime = System.currentTimeMillis()
                // Wraps to the first page: with 3 pages at index 2, (2 + 1) % 3 gives 0.
                viewPager.currentItem = (currentItem + 1) % viewPager.adapter!!.count
            }
            // Reposts itself every second, whether or not it advanced.
            scheduleAutoAdvance()
        }, 1000)
    }

    /**
     * Only pauses advancing; the one-second checks keep running.
     */
    fun disableAutoScroll() {
        autoScrollEnabled = false
    }

    fun enableAutoScroll() {
        autoScrollEnabled = true
    }
}
