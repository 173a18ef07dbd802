/*
 * Builds a title bar by inflating haptic_action_bar into itself in the constructor, keeping the
 * XML attributes in nullable fields and applying them to the inflated children in onFinishInflate.
 * Buttons are addressed by integer tags 0 to 5, and every accessor maps the same tag to the same
 * child view. Red-dot and warning badges are created the first time they are shown, placed in
 * rightButtonLayout, and found again later by a tag string built from the button tag. Global
 * layout listeners keep the title's maximum width clear of the button groups, and the haptic
 * setting is applied each time the bar is attached.
 */
package com.talrato.placey.widget.haptic

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils

class HapticActionBar : RelativeLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * readAttributes inflates the children before reading attrs, so both happen before
     * onFinishInflate looks the children up.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        readAttributes(context, attrs)
    }

    /**
     * These fields are filled by readAttributes and read only in onFinishInflate, apart from
     * hapticEnabled, which is read on attach; a null means the attribute was absent, and that part
     * of the inflated layout is then left as it is.
     */
    private var showBackground = false
    private var backVisible = false
    /**
     * Inside this class the name background refers to this field, not to the bar's own View
     * background; it is applied to the inner backgroundLayout.
     */
    private var background: Drawable? = null
    private var backTint: Int? = null
    private var leftIcon: Int? = null
    private var rightIcon1: Int? = null
    private var rightIcon2: Int? = null
    private var leftTint: Int? = null
    private var rightTint1: Int? = null
    private var rightTint2: Int? = null
    private var moreTint: Int? = null
    private var title: String? = null
    private var titleColor: ColorStateList? = null
    private var hapticEnabled: Boolean = true

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // With attrs null, as when the bar is built in code, every field keeps its default.
        RelativeLayout.inflate(this.context, R.layout.haptic_action_bar, this)

        attrs?.also {
            val a = context.obtainStyledAttributes(attrs, R.styleable.HapticActionBar)

            // Each value is copied only when present, so an absent attribute leaves the field null
            // rather than storing the -1 or 0 fallback.
            if (a.hasValue(R.styleable.HapticActionBar_hab_f_leftIcon)) {
                leftIcon = a.getResourceId(R.styleable.HapticActionBar_hab_f_leftIcon, -1)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_i_rightIcon1)) {
                rightIcon1 = a.getResourceId(R.styleable.HapticActionBar_hab_i_rightIcon1, -1)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_j_rightIcon2)) {
                rightIcon2 = a.getResourceId(R.styleable.HapticActionBar_hab_j_rightIcon2, -1)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_e_backTint)) {
                backTint = a.getColor(R.styleable.HapticActionBar_hab_e_backTint, 0)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_g_leftTint)) {
                leftTint = a.getColor(R.styleable.HapticActionBar_hab_g_leftTint, 0)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_k_rightTint1)) {
                rightTint1 = a.getColor(R.styleable.HapticActionBar_hab_k_rightTint1, 0)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_l_rightTint2)) {
                rightTint2 = a.getColor(R.styleable.HapticActionBar_hab_l_rightTint2, 0)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_h_moreTint)) {
                moreTint = a.getColor(R.styleable.HapticActionBar_hab_h_moreTint, 0)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_b_background)) {
                background = a.getDrawable(R.styleable.HapticActionBar_hab_b_background)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_d_title)) {
                title = a.getString(R.styleable.HapticActionBar_hab_d_title)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_a_titleColor)) {
                titleColor = a.getColorStateList(R.styleable.HapticActionBar_hab_a_titleColor)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_c_hapticEnabled)) {
                hapticEnabled = a.getBoolean(R.styleable.HapticActionBar_hab_c_hapticEnabled, true)
            }

            if (a.hasValue(R.styleable.HapticActionBar_hab_m_backVisible)) {
                backVisible = a.getBoolean(R.styleable.HapticActionBar_hab_m_backVisible, false)
            }

            // The fallback true is never used because hasValue has already confirmed the value;
            // without the attribute, showBackground stays false.
            if (a.hasValue(R.styleable.HapticActionBar_hab_n_showBackground)) {
                showBackground = a.getBoolean(R.styleable.HapticActionBar_hab_n_showBackground, true)
            }

            a.recycle()
        }
    }

    /**
     * Android calls this after the bar is inflated from a layout, so a bar built in code gets none
     * of this setup. The order matters: the back button's visibility set below overrides the
     * visible=true that the backTint step passes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        Logger.debug(TAG, "onFinishInflate mBackButtonTint $backTint isShowBackground $showBackground")
        backTint?.apply {
            setImageButton(0, true, R.drawable.icon_general_arrow_arrow_left, this)
        }
        // For the left and right buttons a tint is applied only together with its icon, and an
        // icon with no tint clears any tint, because setImageButton always assigns the tint list.
        leftIcon?.apply {
            setImageButton(1, true, this, leftTint)
        }
        rightIcon1?.apply {
            setImageButton(2, true, this, rightTint1)
        }
        rightIcon2?.apply {
            setImageButton(3, true, this, rightTint2)
        }
        moreTint?.apply {
            findViewById<HapticButton>(R.id.moreButton).imageTintList = ColorStateList.valueOf(this)
        }

        title?.apply {
            findViewById<TextView>(R.id.titleTextView).text = this
        }

        titleColor?.apply {
            findViewById<TextView>(R.id.titleTextView).setTextColor(this)
        }

        // Runs after the backTint block, so backVisible alone decides; without that attribute the
        // back button is GONE.
        findViewById<HapticButton>(R.id.backButton).visibility = if (backVisible) View.VISIBLE else View.GONE

        if (showBackground) {
            findViewById<FrameLayout>(R.id.backgroundLayout).background = background
        } else {
            // Resource 0 removes any background that the layout file gave backgroundLayout.
            findViewById<FrameLayout>(R.id.backgroundLayout).setBackgroundResource(0)
        }

        // The view tree observer reports layout anywhere in the window, so both listeners run on
        // every layout pass; they are never removed, and each call of onFinishInflate adds another
        // pair.
        findViewById<LinearLayout>(R.id.leftButtonLayout).viewTreeObserver.addOnGlobalLayoutListener {
            updateTitleMaxWidth()
        }

        // 設定 右側 layout 監聽器監控 title 長度
        findViewById<ConstraintLayout>(R.id.rightButtonLayout).viewTreeObserver.addOnGlobalLayoutListener {
            updateTitleMaxWidth()
        }
    }

    /**
     * Tags are 0 back, 1 left, 2 right 1, 3 right 2, 4 more and 5 text button; any other tag gives
     * null. The badge methods use this to find the button to pin to.
     */
    fun getButton(buttonTag: Int): View? {
        return when (buttonTag) {
            0 -> findViewById(R.id.backButton)
            1 -> findViewById(R.id.leftButton)
            2 -> findViewById(R.id.rightButton1)
            3 -> findViewById(R.id.rightButton2)
            4 -> findViewById(R.id.moreButton)
            5 -> findViewById(R.id.textButton)
            else -> {
                Logger.debug(TAG, "setImageButton buttonTag invalid")
                return null;
            }
        }
    }

    fun getSubTitle(): String {
        return findViewById<TextView>(R.id.subTitleTextView).text.toString()
    }

    /**
     * TextView text is never null, so this gives an empty string when no title is set.
     */
    fun getTitle(): String {
        return findViewById<TextView>(R.id.titleTextView).text.toString()
    }

    fun saveState(state: Bundle) {
    }

    fun restoreState(state: Bundle) {

    }

    /**
     * Android's setOnClickListener also marks the view clickable, so for tag 5 a
     * setTextButtonClickable(false) must come after this call to take effect.
     */
    fun setButtonClickListener(buttonTag: Int, clickListener: View.OnClickListener) {
        when (buttonTag) {
            0 -> findViewById<HapticButton>(R.id.backButton).setOnClickListener(clickListener)
            1 -> findViewById<HapticButton>(R.id.leftButton).setOnClickListener(clickListener)
            2 -> findViewById<HapticButton>(R.id.rightButton1).setOnClickListener(clickListener)
            3 -> findViewById<HapticButton>(R.id.rightButton2).setOnClickListener(clickListener)
            4 -> findViewById<HapticButton>(R.id.moreButton).setOnClickListener(clickListener)
            5 -> findViewById<TextView>(R.id.textButton).setOnClickListener(clickListener)
            else -> Logger.debug(TAG, "setImageButton buttonTag invalid")
        }
    }

    /**
     * Hidden means GONE, so a hidden button takes no space.
     */
    fun setButtonVisible(buttonTag: Int, visible: Boolean) {
        when (buttonTag) {
            0 -> findViewById<HapticButton>(R.id.backButton).visibility = if (visible) View.VISIBLE else View.GONE
            1 -> findViewById<HapticButton>(R.id.leftButton).visibility = if (visible) View.VISIBLE else View.GONE
            2 -> findViewById<HapticButton>(R.id.rightButton1).visibility = if (visible) View.VISIBLE else View.GONE
            3 -> findViewById<HapticButton>(R.id.rightButton2).visibility = if (visible) View.VISIBLE else View.GONE
            4 -> findViewById<HapticButton>(R.id.moreButton).visibility = if (visible) View.VISIBLE else View.GONE
            5 -> findViewById<TextView>(R.id.textButton).visibility = if (visible) View.VISIBLE else View.GONE
            else -> Logger.debug(TAG, "setImageButton buttonTag invalid")
        }
    }

    /**
     * Tag 5 is refused here because the text button is a TextView. A null icon keeps the current
     * image, but the tint is always replaced and null clears it: setImageButton(2, false) hides
     * right button 1 and drops its tint but keeps its icon. tint is a colour value, not a resource
     * id.
     */
    fun setImageButton(buttonTag: Int, visible: Boolean, icon: Int? = null, tint: Int? = null) {
        val button = when (buttonTag) {
            0 -> findViewById<HapticButton>(R.id.backButton)
            1 -> findViewById<HapticButton>(R.id.leftButton)
            2 -> findViewById<HapticButton>(R.id.rightButton1)
            3 -> findViewById<HapticButton>(R.id.rightButton2)
            4 -> findViewById<HapticButton>(R.id.moreButton)
            else -> {
                Logger.debug(TAG, "setImageButton buttonTag invalid")
                return
            }
        }

        button.visibility = if (visible) View.VISIBLE else View.GONE

        icon?.apply {
            button.setImageResource(this)
        }
        button.imageTintList = tint?.let { ColorStateList.valueOf(it) }
    }

    /**
     * On the first visible call this creates a dot tagged "redPoint" plus the tag in
     * rightButtonLayout, pinned 9dp inside the button's top and right edges; later calls find it
     * by tag and only toggle it. Hiding before it was ever shown creates nothing, and an unknown
     * tag does nothing.
     */
    fun setRedPointVisible(buttonTag: Int, visible: Boolean) {
        Logger.debug(TAG, "setRedPointVisible buttonTag $buttonTag isVisible $visible")
        val warnTag = "redPoint$buttonTag"
        var warnView: ImageView? = findViewById<ConstraintLayout>(R.id.rightButtonLayout).findViewWithTag(warnTag)
        val button = getButton(buttonTag)
        // Inside this block id, context and resources are the button's, so the constraints target
        // the button's id.
        button?.apply {
            if (warnView == null) {
                if (visible) {
                    warnView = ImageView(context).apply {
                        this.id = ViewCompat.generateViewId()
                        this.tag = warnTag
                        this.setImageResource(R.drawable.highlight_dot)
                    }
                    this@HapticActionBar.findViewById<ConstraintLayout>(R.id.rightButtonLayout).addView(
                        warnView,
                        resources.getDimensionPixelSize(R.dimen.dot_size),
                        resources.getDimensionPixelSize(R.dimen.dot_size)
                    )
                    // Cloning the live layout and then applying keeps the existing children's
                    // constraints and adds only the two for the new dot.
                    ConstraintSet().also {
                        it.clone(this@HapticActionBar.findViewById<ConstraintLayout>(R.id.rightButtonLayout))
                        it.connect(warnView!!.id, ConstraintSet.TOP, id, ConstraintSet.TOP, DisplayUtils.dpToPx(9))
                        it.connect(warnView!!.id, ConstraintSet.RIGHT, id, ConstraintSet.RIGHT, DisplayUtils.dpToPx(9))
                        it.applyTo(this@HapticActionBar.findViewById<ConstraintLayout>(R.id.rightButtonLayout))
                    }
                }
            }
            warnView?.apply {
                this.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }

    fun setRightButtonLayoutVisible(visible: Boolean) {
        findViewById<ConstraintLayout>(R.id.rightButtonLayout).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSubTitle(s: CharSequence?) {
        findViewById<TextView>(R.id.subTitleTextView).text = s
    }

    fun setSubtitleVisible(visible: Boolean) {
        findViewById<TextView>(R.id.subTitleTextView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * tint is a colour resource id resolved on each call, unlike setImageButton's colour value;
     * text and colour are set even when hiding.
     */
    fun setTextButton(visible: Boolean, text: String, @ColorRes tint: Int = R.color.label_l1) {
        findViewById<TextView>(R.id.textButton).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.textButton).text = text
        findViewById<TextView>(R.id.textButton).setTextColor(ContextCompat.getColor(context, tint))
    }

    /**
     * A later setButtonClickListener(5, …) turns clicking back on, because setting a listener
     * marks the view clickable.
     */
    fun setTextButtonClickable(clickable: Boolean) {
        findViewById<TextView>(R.id.textButton).isClickable = clickable
    }

    fun setTextButtonColor(@ColorRes color: Int) {
        findViewById<TextView>(R.id.textButton).setTextColor(ContextCompat.getColor(context, color))
    }

    fun setTitle(s: CharSequence?) {
        findViewById<TextView>(R.id.titleTextView).text = s
    }

    /**
     * Passing null removes the listener, but the title stays clickable, since setOnClickListener
     * marks it clickable in either case.
     */
    fun setTitleClickListener(listener: OnClickListener? = null) {
        findViewById<TextView>(R.id.titleTextView).setOnClickListener(listener)
    }

    fun setTitleVisible(visible: Boolean) {
        findViewById<TextView>(R.id.titleTextView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Same scheme as setRedPointVisible, but with the tag prefix "warning", half icon size and
     * 7.5dp insets; because the prefixes differ, a red dot and a warning can both exist on one
     * button.
     */
    fun setWarningVisible(buttonTag: Int, visible: Boolean) {
        Logger.debug(TAG, "setWarningVisible buttonTag $buttonTag isVisible $visible")
        val warnTag = "warning$buttonTag"
        var warnView: ImageView? = findViewById<ConstraintLayout>(R.id.rightButtonLayout).findViewWithTag(warnTag)
        val button = getButton(buttonTag)
        button?.apply {
            if (warnView == null) {
                if (visible) {
                    warnView = ImageView(context).apply {
                        this.id = ViewCompat.generateViewId()
                        this.tag = warnTag
                        this.setImageResource(R.drawable.icon_general_warning_r_warning_rou_f_red)
                    }
                    this@HapticActionBar.findViewById<ConstraintLayout>(R.id.rightButtonLayout).addView(
                        warnView,
                        resources.getDimensionPixelSize(R.dimen.icon_size_half),
                        resources.getDimensionPixelSize(R.dimen.icon_size_half)
                    )
                    ConstraintSet().also {
                        it.clone(this@HapticActionBar.findViewById<ConstraintLayout>(R.id.rightButtonLayout))
                        it.connect(warnView!!.id, ConstraintSet.TOP, id, ConstraintSet.TOP, DisplayUtils.dpToPx(7.5f))
                        it.connect(warnView!!.id, ConstraintSet.RIGHT, id, ConstraintSet.RIGHT, DisplayUtils.dpToPx(7.5f))
                        it.applyTo(this@HapticActionBar.findViewById<ConstraintLayout>(R.id.rightButtonLayout))
                    }
                }
            }
            warnView?.apply {
                this.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Skipped in the layout editor preview, where isInEditMode is true; hapticEnabled comes only
     * from XML, so each attach applies the same value.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            DisplayUtils.setHapticFeedback(this, hapticEnabled)
        }
    }

    /**
     * Reserves the wider group's width on both sides: a bar 1080 wide with groups of 144 and 288
     * gives 1080 − 2 × 288 = 504. The result is zero or negative once twice the wider group
     * reaches the bar width.
     */
    private fun updateTitleMaxWidth() {
        // 以左右兩個 buttonLayout 較大的 width 計算
        val buttonWidth = if (findViewById<LinearLayout>(R.id.leftButtonLayout).width > findViewById<ConstraintLayout>(R.id.rightButtonLayout).width) {
            findViewById<LinearLayout>(R.id.leftButtonLayout).width
        } else {
            findViewById<ConstraintLayout>(R.id.rightButtonLayout).width
        }

        val maxWidth = findViewById<FrameLayout>(R.id.backgroundLayout).width - (buttonWidth * 2)
        // Set only on a change: setMaxWidth asks for a new layout, and this runs on every layout.
        val title = findViewById<TextView>(R.id.titleTextView)
        if (title.maxWidth != maxWidth) title.maxWidth = maxWidth
    }

    fun setSubTitle(resId: Int) {
        findViewById<TextView>(R.id.subTitleTextView).setText(resId)
    }

    fun setTitle(resId: Int) {
        findViewById<TextView>(R.id.titleTextView).setText(resId)
    }

    companion object {
        private val TAG: String = HapticActionBar::class.java.simpleName
    }

    /**
     * Holds the view that setCustomView last added, so the next call can remove it; null while the
     * title is shown.
     */
    private var customView: View? = null

    /**
     * Shows [view] in the bar in place of the title, across the whole bar when [fill]; null takes
     * the shown one away and brings the title back.
     */
    fun setCustomView(view: View?, fill: Boolean) {
        // The previous view is removed before the new one is stored, so passing the same view
        // again removes it and adds it back.
        customView?.let { removeView(it) }
        customView = view
        setTitleVisible(view == null)
        if (view == null) return
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        // Inside this class LayoutParams is RelativeLayout.LayoutParams; with no rules the view
        // sits at the bar's top-start corner at full height, and it is drawn after the inflated
        // children because it is added last.
        addView(view, LayoutParams(if (fill) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }
}
