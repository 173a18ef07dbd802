package com.talrato.placey.widget.customPageIndicator

/**
 * The dots of a [CustomPageIndicator]: which page is current and which
 * five slots are in view. types[i] is 1 for the current page, 2 for a dot in view, 3 for a dot at
 * the window's edge with more pages beyond it, 0 for a dot out of view. When the window moves,
 * the target scrolls by whole slots (dotSize + dotSpacing).
 */
class DotModel(
    private val count: Int,
    private val dotSize: Int,
    private val dotSpacing: Int,
    private val windowWidth: Int,
    private val sizeByType: Map<Byte, Int>,
    private val target: PageScrollTarget
) {
    interface PageScrollTarget {
        fun setScrollOffset(offset: Int)
        fun animateScrollTo(offset: Int)
    }

    var position = 0
        private set
    private var windowStart = 0
    val types = ByteArray(count)

    init {
        update()
    }

    fun getSize(type: Byte): Int = sizeByType[type] ?: 0

    fun forward() {
        if (position >= count - 1) return
        position++
        if (position > windowStart + VISIBLE - 2 && windowStart + VISIBLE < count) {
            windowStart++
            target.animateScrollTo(windowStart * (dotSize + dotSpacing))
        }
        update()
    }

    fun backward() {
        if (position <= 0) return
        position--
        if (position < windowStart + 1 && windowStart > 0) {
            windowStart--
            target.animateScrollTo(windowStart * (dotSize + dotSpacing))
        }
        update()
    }

    fun moveTo(position: Int) {
        this.position = position.coerceIn(0, maxOf(0, count - 1))
        windowStart = (this.position - VISIBLE / 2).coerceIn(0, maxOf(0, count - VISIBLE))
        target.setScrollOffset(windowStart * (dotSize + dotSpacing))
        update()
    }

    private fun update() {
        val windowEnd = windowStart + VISIBLE - 1
        for (i in 0 until count) {
            types[i] = when {
                i == position -> 1
                i < windowStart || i > windowEnd -> 0
                (i == windowStart && windowStart > 0) || (i == windowEnd && windowEnd < count - 1) -> 3
                else -> 2
            }
        }
    }

    companion object {
        private const val VISIBLE = 5
    }
}
