/*
 * A horizontal tab strip for a paged view. setTitles builds one equal-width TextView per title and
 * sizes the indicator to the screen width divided by the title count. onPageScrolled takes a page
 * position and scroll fraction, recolors the tabs (only when there are two) and moves the
 * indicator. dispatchDraw then paints a full-width background line and the indicator along the
 * bottom, over the children. Taps are reported through TabClickListener. parentView must be set
 * before setTitles whenever there are one or two titles.
 */
package com.talrato.placey.ui.profile.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.BubbleTouchListener

class ViewPagerTableLayout : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private val unselectedTextColor = ContextCompat.getColor(context, R.color.label_l2)
    private val selectedTextColor = ContextCompat.getColor(context, R.color.label_l1)
    private val secondaryBackgroundColor = ContextCompat.getColor(context, R.color.backgrounds_2nd)
    /**
     * Interpreted as sp, since every tab applies it with COMPLEX_UNIT_SP.
     */
    private val textSize = 14f

    /**
     * Horizontal shift in pixels applied to the indicator in dispatchDraw; it stays 0 until
     * onPageScrolled runs.
     */
    private var indicatorOffset: Float = 0f
    /**
     * Taken from the screen width, not this view's width, and left at 0 until setTitles receives a
     * non-empty list, so the indicator has zero length before then.
     */
    private var indicatorWidth: Int = 0
    private var titleCount = 0

    private var firstTab: TextView? = null
    private var secondTab: TextView? = null

    /**
     * Read with !! by the touch listeners built for one or two titles, so setting it after
     * setTitles is too late and throws.
     */
    var parentView: View? = null
    private var titles: List<String> = mutableListOf()

    fun setTitles(titles: List<String>) {
        this.titles = titles
        this.titleCount = titles.size
        populateTabs()

        // Skipping an empty list avoids dividing by zero.
        if (titleCount > 0) {
            // For example, a 1080 px screen with 2 titles gives 540 px.
            indicatorWidth = DisplayUtils.getScreenWidth() / titleCount
        }
    }

    private val indicatorPaint = Paint()
    private val linePaint = Paint()
    private var indicatorColor = selectedTextColor
    private var lineBackgroundColor = secondaryBackgroundColor
    private var tabClickListener: TabClickListener? = null

    fun setIndicatorColor(color: Int) {
        indicatorColor = color
        indicatorPaint.color = color
        invalidate()
    }

    fun setLineBackgroundColor(color: Int) {
        lineBackgroundColor = color
        linePaint.color = color
        invalidate()
    }

    fun setTabClickListener(listener: TabClickListener) {
        tabClickListener = listener
    }

    interface TabClickListener {
        fun onTabClick(index: Int)
    }

    /**
     * Runs after the property initializers declared above it, so both paints exist and the colors
     * already hold their defaults; both lines get a 2 dp stroke.
     */
    init {
        indicatorPaint.color = indicatorColor
        indicatorPaint.strokeWidth = DisplayUtils.dpToPx(2).toFloat()

        linePaint.color = lineBackgroundColor
        linePaint.strokeWidth = DisplayUtils.dpToPx(2).toFloat()
    }

    private fun populateTabs() {
        // Clear previously created tabs, if any
        if (childCount > 0) {
            removeAllViews()
        }

        val tabCount = titles.size
        var textView: TextView
        // A weight sum equal to the tab count, with weight 1 per tab, splits the width evenly.
        weightSum = tabCount.toFloat()

        // In the one- and two-tab branches, every tab shares this single LayoutParams instance.
        val params = LayoutParams(0, LayoutParams.MATCH_PARENT)
        params.weight = 1f

        when (tabCount) {
            1 -> {
                textView = TextView(context)
                textView.gravity = Gravity.CENTER
                textView.setTextColor(unselectedTextColor)
                textView.text = titles[0]
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize)
                textView.layoutParams = params
                textView.setOnTouchListener(BubbleTouchListener(parentView!!, object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        tabClickListener?.onTabClick(0)
                    }
                }))
                firstTab = textView

                addView(textView)
            }
            2 -> {
                // First tab is unselected color and second tab is selected color by default

                textView = TextView(context)
                textView.gravity = Gravity.CENTER
                textView.setTextColor(unselectedTextColor)
                textView.text = titles[0]
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize)
                textView.layoutParams = params
                textView.setOnTouchListener(BubbleTouchListener(parentView!!, object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        tabClickListener?.onTabClick(0)
                    }
                }))
                firstTab = textView

                textView = TextView(context)
                textView.gravity = Gravity.CENTER
                textView.setTextColor(selectedTextColor)
                textView.text = titles[1]
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize)
                textView.layoutParams = params
                textView.setOnTouchListener(BubbleTouchListener(parentView!!, object : BubbleTouchListener.Callback {
                    override fun onClick() {
                        tabClickListener?.onTabClick(1)
                    }
                }))
                secondTab = textView

                // Added after both are built, so firstTab is child 0 and secondTab is child 1,
                // which is the order onPageScrolled relies on.
                addView(firstTab)
                addView(secondTab)
            }
            else -> {
                // Covers both zero titles, where the loop adds nothing, and three or more titles.
                for (i in 0 until tabCount) {
                    textView = TextView(context)

                    val params = LayoutParams(0, LayoutParams.MATCH_PARENT)
                    params.weight = 1f

                    textView.gravity = Gravity.CENTER

                    textView.setTextColor(unselectedTextColor)
                    textView.text = titles[i]
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize)
                    textView.layoutParams = params

                    // The activity tab maps to position 0, any other tab to position 1
                    textView.setOnClickListener { v: View ->
                        val title = (v as TextView).text.toString()
                        // Uses a plain click listener, so this branch does not need parentView;
                        // two non-activity tabs both report position 1.
                        val position =
                            if (title == context.resources.getString(R.string.activity)) 0
                            else 1
                        tabClickListener?.onTabClick(position)
                    }
                    addView(textView)
                }
            }
        }
    }

    /**
     * The typeface is reset to default in both selectTab and deselectTab, so only color and the
     * selected state tell tabs apart.
     */
    private fun selectTab(textView: TextView) {
        textView.isSelected = true
        textView.setTextColor(selectedTextColor)
        textView.setTypeface(Typeface.DEFAULT)
    }

    private fun deselectTab(textView: TextView) {
        textView.isSelected = false
        textView.setTextColor(unselectedTextColor)
        textView.setTypeface(Typeface.DEFAULT)
    }

    fun onPageScrolled(position: Int, offset: Float) {
        // Colors change only for two titles; with any other count, every tab keeps the color it
        // was created with.
        if (titles.size == 2) {
            when (position) {
                0 -> {
                    // Page 0 highlights the first child; any position other than 0 or 1 leaves the
                    // colors unchanged.
                    selectTab(getChildAt(0) as TextView)
                    deselectTab(getChildAt(1) as TextView)
                }
                1 -> {
                    selectTab(getChildAt(1) as TextView)
                    deselectTab(getChildAt(0) as TextView)
                }
            }
        }

        // width / titleCount is integer division done before the float multiply. For example,
        // width 1080, 2 titles, position 0 and offset 0.5 give 540 * 0.5 = 270.
        indicatorOffset = width / this.titleCount * (position + offset)
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the lines below paint over them.
        super.dispatchDraw(canvas)
        canvas.save()
        // Moves the origin to 2 px above the bottom edge so both lines sit along the bottom.
        canvas.translate(0f, height.toFloat() - 2)

        // Draw the background line
        canvas.drawLine(0f, 0f, width.toFloat(), 0f, linePaint)

        // Draw selected tab indicator line
        canvas.translate(indicatorOffset, 0f)
        // Drawn after the second translate, so the indicator starts at indicatorOffset and runs
        // for indicatorWidth.
        canvas.drawLine(0f, 0f, indicatorWidth.toFloat(), 0f, indicatorPaint)

        // Undoes both translations so later drawing on this canvas is unaffected.
        canvas.restore()
    }
}
