/*
 * Shows a tip bubble with a tinted arrow that fades in, hides itself after a timeout, and fades
 * out when tapped or asked to. Construction inflates the layout and then reads XML attributes for
 * the colour style, the text and the arrow offsets. setStyle recolours the text and the arrow.
 * show and hide animate this view, or the shadow layout once setShadowLayout has been called, and
 * isShowing checks that same target. Child views are fetched through findCachedView, which keeps
 * its lookups in a lazily created map.
 */
package com.talrato.placey.widget.styled

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.shadow.AppShadowLayout

class NotificationBoard : FrameLayout {
    enum class Style {
        GOGLOBAL,
        POST,
        PROFILE
    }

    /**
     * Filled lazily by findCachedView. A stored null is looked up again on the next call.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var style = Style.GOGLOBAL
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        Logger.log(TAG, "init")
        View.inflate(context, R.layout.noti_board, this)
        // Passes the board's own minimum width, which the superclass read from the attributes, on
        // to the inflated container.
        findCachedView<LinearLayout>(R.id.noti_board_container)?.minimumWidth = minimumWidth
        this.style = Style.GOGLOBAL

        // Runs last, so a style given in XML replaces the GOGLOBAL default set just above.
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        Logger.log(TAG, "init")
        View.inflate(context, R.layout.noti_board, this)
        findCachedView<LinearLayout>(R.id.noti_board_container)?.minimumWidth = minimumWidth
        this.style = Style.GOGLOBAL

        applyAttributes(attrs)
    }

    fun setTipSingleLine(singleLine: Boolean) {
        // Single line truncates with an ellipsis at the end. Otherwise the line count is unlimited
        // and no ellipsis is used.
        if (singleLine) {
            (findCachedView<View>(R.id.goTipText) as TextView).maxLines = 1
            (findCachedView<View>(R.id.goTipText) as TextView).ellipsize = TextUtils.TruncateAt.END
        } else {
            (findCachedView<View>(R.id.goTipText) as TextView).maxLines = Int.MAX_VALUE
            (findCachedView<View>(R.id.goTipText) as TextView).ellipsize = null
        }
    }

    private var shadowLayout: AppShadowLayout? = null
    private var pendingHide: Runnable? = null
    fun show(delay: Long = 0, clearText: Boolean = false) {
        // Animates the shadow layout when one was set, or else this board.
        val view = shadowLayout ?: this
        view.visibility = View.VISIBLE
        shadowLayout?.refresh()

        val set = AnimatorSet()
        // Holds alpha at 0 for the whole delay, so the view stays invisible although it is already
        // VISIBLE.
        val dummy =
            ObjectAnimator.ofFloat(view, View.ALPHA.name, 0f, 0f).setDuration(delay)
        val notification =
            ObjectAnimator.ofFloat(view, View.ALPHA.name, 0f, 1f).setDuration(200)
        set.play(dummy)
        // The fade-in starts once delay ms have passed and runs for 200 ms. With a delay of 300,
        // the board is fully shown at 500 ms.
        set.play(notification).after(delay)
        set.start()

        view.setOnClickListener {
            hide(clearText)
        }
        // Drops any earlier auto-hide, so calling show again restarts the timer instead of hiding
        // early.
        pendingHide?.let { view.removeCallbacks(it) }
        val hideTask = Runnable { hide(clearText) }
        pendingHide = hideTask
        // Auto-hide fires 5 s after the fade-in starts. A delay of 300 gives 5300 ms, well after
        // the fade-in has finished.
        view.postDelayed(hideTask, delay + 5000)

    }

    fun hide(clearText: Boolean = false) {
        val layout = shadowLayout ?: this
        // Fades out only a visible, fully opaque target. A call during the 200 ms fade-in, or
        // while the target is already hidden, does nothing.
        if (layout.visibility != View.GONE && layout.alpha == 1f) {
            val set = AnimatorSet()
            val anim = ValueAnimator.ofFloat(1f, 0f)
            anim.duration = 200
            anim.addUpdateListener(AlphaUpdateListener(layout))
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // GONE is set only when the fade ends, and only then is the text cleared, if
                    // that was asked for.
                    layout.visibility = View.GONE
                    if (clearText) {
                        findCachedView<TextView>(R.id.goTipText)?.text = ""
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }

            })
            set.play(anim)
            set.start()
        }
    }

    fun applyAttributes(attrs: AttributeSet?) {
        Logger.log(TAG, "initStyle")
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NotificationBoard)
        // Maps the XML value 1 to POST and 2 to PROFILE. Anything else, including a missing value,
        // maps to GOGLOBAL.
        val style = typedArray.getInt(R.styleable.NotificationBoard_nb_c_style, 0)
        setStyle(
            when (style) {
                1 -> Style.POST
                2 -> Style.PROFILE
                else -> Style.GOGLOBAL
            }
        )
        findCachedView<TextView>(R.id.goTipText)?.text =
            typedArray.getString(R.styleable.NotificationBoard_nb_d_text)
        val paddingToRight =
            typedArray.getDimensionPixelOffset(R.styleable.NotificationBoard_nb_b_arrowStartOffset, 0)
        // A positive start offset pins the arrow to the start edge with that margin.
        if (paddingToRight > 0) {
            (findCachedView<AppImageView>(R.id.arrow_down)?.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.gravity = Gravity.START
                it.marginStart = paddingToRight
            }
        }

        val paddingToLeft =
            typedArray.getDimensionPixelOffset(R.styleable.NotificationBoard_nb_a_arrowEndOffset, 0)
        typedArray.recycle()
        // This is applied after the start offset. When both offsets are positive, the gravity ends
        // as END and the start margin set above remains.
        if (paddingToLeft > 0) {
            (findCachedView<AppImageView>(R.id.arrow_down)?.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.gravity = Gravity.END
                it.marginEnd = paddingToLeft
            }
        }
    }

    fun getStyle(): Style = style

    fun isShowing() = (shadowLayout ?: this).visibility == View.VISIBLE

    /**
     * Once set, show, hide and isShowing act on this layout instead of on the board.
     */
    fun setShadowLayout(shadowLayout: AppShadowLayout) {
        this.shadowLayout = shadowLayout
    }

    fun setStyle(value: Style) {
        Logger.log(TAG, "setStyle $value")
        style = value
        when (value) {
            Style.GOGLOBAL -> {
                findCachedView<TextView>(R.id.goTipText)?.let {
                    it.setTextColor(it.resources.getColor(R.color.label_dark_l1))
                    it.backgroundTintList = ColorStateList.valueOf(it.resources.getColor(R.color.floating_dark))
                }
                findCachedView<AppImageView>(R.id.arrow_down)?.let {
                    it.imageTintList = ColorStateList.valueOf(it.resources.getColor(R.color.floating_dark))
                }
            }

            Style.POST -> {
                findCachedView<TextView>(R.id.goTipText)?.let {
                    it.setTextColor(it.resources.getColor(R.color.label_l1))
                    it.backgroundTintList = ColorStateList.valueOf(it.resources.getColor(R.color.floating))
                }
                findCachedView<AppImageView>(R.id.arrow_down)?.let {
                    it.imageTintList = ColorStateList.valueOf(it.resources.getColor(R.color.floating))
                }
            }
            Style.PROFILE -> {
                findCachedView<TextView>(R.id.goTipText)?.let {
                    // Only PROFILE caps the text width at 240 dp. The other branches do not reset
                    // it, so the cap stays after switching away.
                    it.maxWidth = DisplayUtils.dpToPx(240)
                    it.setTextColor(it.resources.getColor(R.color.white))
                    it.backgroundTintList = ColorStateList.valueOf(it.resources.getColor(R.color.primary_p1))
                }
                findCachedView<AppImageView>(R.id.arrow_down)?.let {
                    it.imageTintList = ColorStateList.valueOf(it.resources.getColor(R.color.primary_p1))
                }
            }
        }
    }

    // Looks a view up once and caches the result, including a missing view
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(viewId: Int): T? {
        // Creates the map on first use.
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![viewId] as? T
        // A miss or a stored null calls findViewById again, and its result, which may be null,
        // overwrites the entry.
        if (view == null) {
            view = findViewById(viewId) as T?
            viewCache!![viewId] = view
        }
        return view
    }

    companion object {
        private val TAG = NotificationBoard::class.java.simpleName
    }
}
