/*
 * Drives a horizontal carousel in a RecyclerView: as the list scrolls, it works out which item
 * sits in the middle and rescales, slides, shows or hides up to four items on each side, so the
 * middle item is largest and the others shrink with distance. Each onScrolled call adds dx to a
 * running total, turns it into a fractional item position using the fixed stride itemSize +
 * itemGap, and passes it to applyScrollAnimation, which restyles the views. onScrollStateChanged
 * reads the same position and reports a settled item only when scrolling stops exactly on a stride
 * boundary. onScrolled also tells the owner through ScrollCallback when the list nears either end,
 * unless suppressCallbacks is set.
 */
package com.talrato.placey.ui.home.goglobal

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.CircleImageView

/**
 * itemSize and itemGap must be in the same pixel units as the dx values RecyclerView reports,
 * because their sum is the stride that converts scrolled pixels into item positions.
 */
class AnimationScrollerListener(private val itemSize: Int, private val itemGap: Int) : RecyclerView.OnScrollListener() {
    /**
     * Must be assigned before the first horizontal scroll, since onScrolled calls it whenever dx
     * is non-zero and an unset lateinit throws.
     */
    lateinit var onScrollCallback: ScrollCallback
    /**
     * Running sum of every dx seen so far. It is never reset, so it stays correct only while this
     * listener sees every scroll from the start of the list.
     */
    private var scrollDistance: Int = 0
    /**
     * Scroll total divided by the stride. With stride 120 and a total of 330 it is 2.75.
     */
    private var fractionalPosition = 0f
    /**
     * Fractional part of fractionalPosition. It is exactly 0 only when the list rests on an item
     * boundary.
     */
    private var positionFraction = 0f

    var itemScrolledCallback: (position: Int) -> Unit = {}
    /**
     * Integer item position last reported through itemScrolledCallback.
     */
    var settledPosition = 0
    /**
     * Silences onNearEnd and onNearStart only. onAnyScroll still fires.
     */
    var suppressCallbacks = false

    companion object {
        private val TAG: String = AnimationScrollerListener::class.java.simpleName

        private var centerScale = 1f
        private var neighborScale = 11f / 14
        private var midScale = 0.5f
        private var farScale = 0.2f

        private val slideOffset = DisplayUtils.dpToPx(7)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        // State 0 is SCROLL_STATE_IDLE. A stop between two boundaries leaves positionFraction
        // non-zero, so nothing is reported until a later stop lands exactly on one.
        if (newState == 0 && positionFraction == 0f) {
            settledPosition = fractionalPosition.toInt()
            itemScrolledCallback.invoke(settledPosition)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // The restyling uses only dx, so the carousel must scroll horizontally.
        scrollDistance += dx
        applyScrollAnimation(recyclerView)

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.childCount
        // Despite its name, this holds the total item count, so the end check below compares
        // against the size of the whole list.
        val lastVisible = layoutManager.itemCount
        layoutManager.findFirstVisibleItemPosition()

        if(dx > 0) {
            onScrollCallback.onAnyScroll()

            if(!suppressCallbacks) {
                val lastCompletelyVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                // Fires when the last fully visible position is within 8 of the count. With 30
                // items, position 22 or beyond triggers it.
                if (lastCompletelyVisible >= lastVisible - 8) {
                    onScrollCallback.onNearEnd()
                }
            }
        }
        else if(dx < 0) {
            onScrollCallback.onAnyScroll()
            if(!suppressCallbacks) {
                // Mirror of the end check: any fully visible position below 7 counts as near the
                // start.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() < 7) {
                    onScrollCallback.onNearStart()
                }
            }
        }
    }

    fun applyScrollAnimation(recyclerView: RecyclerView) {
        // Pixels scrolled past the last boundary, used below to slide hidden items in step with
        // the scroll.
        val scrollOffset = scrollDistance % (itemSize + itemGap)
        fractionalPosition = scrollDistance.toFloat() / (itemSize + itemGap)
        positionFraction = fractionalPosition - fractionalPosition.toInt()

        val percent: Float
        val shiftDirection: Boolean
        val centerPosition: Int

        // Past halfway, the next item becomes the centre and percent counts the remaining distance
        // to it. With stride 120 and total 330, positionFraction 0.75 gives centre 3 and percent
        // 0.25. At exactly 0.5 the earlier item stays the centre.
        if (positionFraction > 0.5f) {
            centerPosition = fractionalPosition.toInt() + 1
            percent = 1 - positionFraction
            shiftDirection = true
        } else {
            centerPosition = fractionalPosition.toInt()
            percent = positionFraction
            shiftDirection = false
        }

        // findViewByPosition returns null for positions that are not laid out, including negative
        // ones near the list start. Every use below tolerates null.
        val centerItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition)

        val oneRightItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition + 1)
        val twoRightItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition + 2)
        val threeRightItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition + 3)
        val fourRightItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition + 4)

        val oneLeftItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition - 1)
        val twoLeftItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition - 2)
        val threeLeftItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition - 3)
        val fourLeftItem = recyclerView.layoutManager!!.findViewByPosition(centerPosition - 4)

        // The LeftNeighborWeaker values grow from the lower scale toward the next one as percent
        // goes from 0 to 1, and the RightNeighborWeaker values shrink the opposite way. Both meet
        // at percent 0.5, where the large scale is about 0.893.
        val midSizeLeftNeighborWeaker = midScale + (neighborScale - midScale) * percent
        val farSizeLeftNeighborWeaker = farScale + (midScale - farScale) * percent
        val largeSizeLeftNeighborWeaker = neighborScale + (centerScale - neighborScale) * percent

        val midSizeRightNeighborWeaker = midScale + (neighborScale - midScale) * (1 - percent)
        val farSizeRightNeighborWeaker = farScale + (midScale - farScale) * (1 - percent)
        val largeSizeRightNeighborWeaker = neighborScale + (centerScale - neighborScale) * (1 - percent)

        Logger.log(TAG, "setScrollAnimation centerPosition centerPosition $centerPosition percent $percent")

        // Side offsets scale with slideOffset (7 dp converted by DisplayUtils). At percent 0 the
        // first right neighbour sits a full slideOffset out, which matches the settled layout.
        val centerPositionShiftDistance = (percent * slideOffset.toFloat()).toFloat()
        val oneRightPositionShiftDistance = ((1 - percent) * slideOffset).toFloat()
        val threeRightPositionShiftDistance = 0f
        val fourRightPositionShiftDistance = 0f
        val oneLeftPositionShiftDistance = ((1 - percent) * -slideOffset).toFloat()
        val threeLeftPositionShiftDistance = 0f
        val fourLeftPositionShiftDistance = 0f

        // Settled exactly on an item: restore the resting layout
        if (positionFraction == 0f) {
            setItemScale(centerItem, centerScale, centerScale)

            setItemScale(oneRightItem, neighborScale, neighborScale)
            setItemScale(twoRightItem, midScale, midScale)
            setItemScale(threeRightItem, midScale, midScale)
            setItemScale(fourRightItem, farScale, farScale)

            setItemScale(oneLeftItem, neighborScale, neighborScale)
            setItemScale(twoLeftItem, midScale, midScale)
            setItemScale(threeLeftItem, midScale, midScale)
            setItemScale(fourLeftItem, farScale, farScale)

            centerItem?.let { applyItemState(it, 0f, true) }

            oneLeftItem?.let { applyItemState(it, 0f, true) }
            twoLeftItem?.let { applyItemState(it, 0f, true, true) }
            // Moves the third item one stride toward the centre, onto the second item's slot,
            // where the elevated second item draws above it. The fourth items are hidden.
            threeLeftItem?.let { applyItemState(it, (itemSize + itemGap).toFloat(), true) }
            fourLeftItem?.let { applyItemState(it, 0f, false) }

            oneRightItem?.let { applyItemState(it, 0f, true) }
            twoRightItem?.let { applyItemState(it, 0f, true, true) }
            threeRightItem?.let { applyItemState(it, -(itemSize + itemGap).toFloat(), true) }
            fourRightItem?.let { applyItemState(it, 0f, false) }

            centerItem?.let { setSideTranslation(it, 0f) }
            oneRightItem?.let { setSideTranslation(it, slideOffset.toFloat()) }
            twoRightItem?.let { setSideTranslation(it, 0f) }
            threeRightItem?.let { setSideTranslation(it, 0f) }
            fourRightItem?.let { setSideTranslation(it, 0f) }
            oneLeftItem?.let { setSideTranslation(it, -slideOffset.toFloat()) }
            twoLeftItem?.let { setSideTranslation(it, 0f) }
            threeLeftItem?.let { setSideTranslation(it, 0f) }
            fourLeftItem?.let { setSideTranslation(it, 0f) }

        } else if (shiftDirection) {
            setItemScale(centerItem, largeSizeRightNeighborWeaker, largeSizeRightNeighborWeaker)
            setItemScale(oneRightItem, midSizeRightNeighborWeaker, midSizeRightNeighborWeaker)
            setItemScale(twoRightItem, farSizeRightNeighborWeaker, farSizeRightNeighborWeaker)
            setItemScale(threeRightItem, farScale, farScale)

            setItemScale(oneLeftItem, largeSizeLeftNeighborWeaker, largeSizeLeftNeighborWeaker)
            setItemScale(twoLeftItem, midSizeLeftNeighborWeaker, midSizeLeftNeighborWeaker)
            setItemScale(threeLeftItem, farSizeLeftNeighborWeaker, farSizeLeftNeighborWeaker)

            twoLeftItem?.let { applyItemState(it, 0f, true) }
            threeLeftItem?.let { applyItemState(it, scrollOffset.toFloat(), true) }
            fourLeftItem?.let { applyItemState(it, 0f, false) }

            oneRightItem?.let { applyItemState(it, 0f, true, true) }
            // Starts near minus half a stride and moves toward 0 as scrollOffset grows, so the
            // item slides outward with the scroll. With stride 120 and offset 90 it is -30.
            twoRightItem?.let { applyItemState(it, -(itemSize + itemGap) + scrollOffset.toFloat(), true) }
            threeRightItem?.let { applyItemState(it, 0f, false) }

            centerItem?.let { setSideTranslation(it, centerPositionShiftDistance) }
            oneRightItem?.let { setSideTranslation(it, oneRightPositionShiftDistance) }
            twoRightItem?.let { setSideTranslation(it, 0f) }
            threeRightItem?.let { setSideTranslation(it, threeRightPositionShiftDistance) }
            fourRightItem?.let { setSideTranslation(it, fourRightPositionShiftDistance) }
            oneLeftItem?.let { setSideTranslation(it, oneLeftPositionShiftDistance) }
            twoLeftItem?.let { setSideTranslation(it, -centerPositionShiftDistance) }
            threeLeftItem?.let { setSideTranslation(it, threeLeftPositionShiftDistance) }
            fourLeftItem?.let { setSideTranslation(it, fourLeftPositionShiftDistance) }

        } else {
            setItemScale(centerItem, largeSizeRightNeighborWeaker, largeSizeRightNeighborWeaker)
            setItemScale(oneRightItem, largeSizeLeftNeighborWeaker, largeSizeLeftNeighborWeaker)
            setItemScale(twoRightItem, midSizeLeftNeighborWeaker, midSizeLeftNeighborWeaker)
            setItemScale(threeRightItem, farSizeLeftNeighborWeaker, farSizeLeftNeighborWeaker)

            setItemScale(oneLeftItem, midSizeRightNeighborWeaker, midSizeRightNeighborWeaker)
            setItemScale(twoLeftItem, farSizeRightNeighborWeaker, farSizeRightNeighborWeaker)
            setItemScale(threeLeftItem, farScale, farScale)

            oneLeftItem?.let { applyItemState(it, 0f, true) }
            twoLeftItem?.let { applyItemState(it, scrollOffset.toFloat(), true) }
            threeLeftItem?.let { applyItemState(it, 0f, false) }

            twoRightItem?.let { applyItemState(it, 0f, true, true) }
            // At scrollOffset 0 this equals minus one stride, the value the settled branch gives,
            // so the layout does not jump when leaving the boundary.
            threeRightItem?.let { applyItemState(it, -(itemSize + itemGap) + scrollOffset.toFloat(), true) }
            fourRightItem?.let { applyItemState(it, 0f, false) }

            centerItem?.let { setSideTranslation(it, -centerPositionShiftDistance) }
            oneRightItem?.let { setSideTranslation(it, oneRightPositionShiftDistance) }
            twoRightItem?.let { setSideTranslation(it, centerPositionShiftDistance) }
            threeRightItem?.let { setSideTranslation(it, threeRightPositionShiftDistance) }
            fourRightItem?.let { setSideTranslation(it, fourRightPositionShiftDistance) }
            oneLeftItem?.let { setSideTranslation(it, oneLeftPositionShiftDistance) }
            twoLeftItem?.let { setSideTranslation(it, 0f) }
            threeLeftItem?.let { setSideTranslation(it, threeLeftPositionShiftDistance) }
            fourLeftItem?.let { setSideTranslation(it, fourLeftPositionShiftDistance) }

        }
    }

    /**
     *  Sets the item's horizontal offset, visibility and elevation.
     *  @param isElevated Whether this view is raised above its neighbours
     */
    fun applyItemState(item: View?, translation: Float, showing: Boolean, isElevated: Boolean = false) {
        item?.apply {
            translationX = translation
            // INVISIBLE keeps the view's layout slot, so hiding an item does not move the others
            // or change the stride arithmetic.
            visibility = if (showing) View.VISIBLE else View.INVISIBLE
            // Only elevation 1f or 0f is used, which is enough to draw flagged items above their
            // unflagged neighbours.
            elevation = if (isElevated) 1f else 0f
        }
    }

    /**
     * Scales only the inner image and animation views, not the item root, so RecyclerView's layout
     * and the stride stay unchanged.
     */
    fun setItemScale(view: View?, scaleX: Float, scaleY: Float) {
        val imageView = view?.findViewById<CircleImageView>(R.id.iv)
        imageView?.scaleX = scaleX

        imageView?.scaleY = scaleY

        val animationView = view?.findViewById<LottieAnimationView>(R.id.iv_ani)
        animationView?.scaleX = scaleX

        animationView?.scaleY = scaleY
    }

    fun setSideTranslation(view: View?, translationX: Float) {
        // This translation is set on child views, so it adds to whatever translationX
        // applyItemState gives the item root.
        view?.findViewById<CircleImageView>(R.id.iv)?.translationX = translationX
        view?.findViewById<LottieAnimationView>(R.id.iv_ani)?.translationX = translationX
    }

    /**
     * Hooks through which the owner reacts to scrolling, such as loading more items near either
     * end.
     */
    interface ScrollCallback {
        fun onNearEnd()
        fun onNearStart()
        fun onAnyScroll()
    }
}
