/*
 * Decides per touch gesture whether the sticky nested layout or the list's layout manager gets to
 * scroll. It does this by comparing vertical and horizontal travel from the down point. The
 * listener keeps no state of its own; positions, deltas and flags live in the Ref holders passed
 * in, so they persist between events. It always returns false, so the touched view still handles
 * every event itself.
 */
package com.talrato.placey.ui.profile

import android.view.MotionEvent
import android.view.View
import com.talrato.placey.R
import com.talrato.placey.ui.newsfeed.manager.ScrollEnableLayoutManager
import com.talrato.placey.ui.profile.view.StickyNestedLayout
import kotlin.math.abs

internal class StickyTouchListener(
    private val startY: kotlin.jvm.internal.Ref.FloatRef,
    private val startX: kotlin.jvm.internal.Ref.FloatRef,
    private val deltaY: kotlin.jvm.internal.Ref.FloatRef,
    private val deltaX: kotlin.jvm.internal.Ref.FloatRef,
    private val stickyHandled: kotlin.jvm.internal.Ref.BooleanRef,
    private val gestureDecided: kotlin.jvm.internal.Ref.BooleanRef,
    private val profilePage: ProfilePageNew,
    private val manager: ScrollEnableLayoutManager
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        event.also {
            when (it.action) {
                // Deltas are measured in raw screen coordinates from the down point. With deltaY
                // 30 and deltaX 10, vertical wins. The nested layout then scrolls, list scrolling
                // stops, the event is forwarded, and gestureDecided is cleared again so the next
                // move is judged anew.
                MotionEvent.ACTION_MOVE -> {
                    deltaY.element = it.rawY - startY.element
                    deltaX.element = it.rawX - startX.element
                    if (!gestureDecided.element) {
                        gestureDecided.element = true
                        if (abs(deltaY.element) > abs(deltaX.element)) {
                            stickyHandled.element = true
                            gestureDecided.element = false
                            (profilePage.requireView().findViewById<StickyNestedLayout>(
                                R.id.nestedLayout
                            )).canScroll = true
                            manager.setScrollEnabled(false)

                            (profilePage.requireView()
                                .findViewById<StickyNestedLayout>(R.id.nestedLayout)).onTouchEvent(
                                it
                            )
                        } else {
                            // When the moves are not mostly vertical (a tie counts here), what
                            // happens depends on the earlier moves. If one already went vertical,
                            // the event still goes to the nested layout. Otherwise the nested
                            // layout is locked and list scrolling is re-enabled. Either way
                            // gestureDecided stays set, so later moves in that gesture are
                            // ignored.
                            if (stickyHandled.element) {
                                profilePage.requireView()
                                    .findViewById<StickyNestedLayout>(R.id.nestedLayout)
                                    .onTouchEvent(it)
                            } else {
                                (profilePage.requireView().findViewById<StickyNestedLayout>(
                                    R.id.nestedLayout
                                )).canScroll = false
                                manager.setScrollEnabled(true)
                            }
                        }
                    }
                }
                // Each new gesture starts from fresh origins and flags, and the nested layout sees
                // the down event.
                MotionEvent.ACTION_DOWN -> {
                    startY.element = it.rawY
                    startX.element = it.rawX
                    deltaY.element = 0f
                    deltaX.element = 0f
                    stickyHandled.element = false
                    gestureDecided.element = false
                    profilePage.requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout)
                        .onTouchEvent(it)
                }
                // Lifting the finger unlocks both scrollers for the next gesture.
                MotionEvent.ACTION_UP -> {
                    gestureDecided.element=false
                    stickyHandled.element=false
                    profilePage.requireView().findViewById<StickyNestedLayout>(R.id.nestedLayout).canScroll=true
                    manager.setScrollEnabled(true)
                }

            }
        }

        return false
    }
}
