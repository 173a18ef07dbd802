/*
 * Composite text input: a FrameLayout that inflates a layout holding a label row, an
 * AppCompatEditText, left and right images, a password toggle, an alert image and an error line,
 * and offers setters that reach into those children. Each constructor runs readAttributes, which
 * reads the XML attributes into the private fields and then calls setupEditText to apply them to
 * the inflated views. Most public setters change the child views directly and leave the fields
 * untouched. Error handling is the exception: setError and resetError rewrite strokeColor and
 * strokeWidth, then rebuild the GradientDrawable background from the corner, fill and padding
 * fields.
 */
package com.talrato.placey.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppImageView

class CustomEditText : FrameLayout {

    companion object {

        private val TAG = CustomEditText::class.java.simpleName
    }

    /**
     * Fixed pixel height for the inner field; 0 keeps the height from the inflated layout.
     */
    private var editTextHeight = 0

    /**
     * Per-side padding in pixels, read with defaults of 14 for left and right and 11 for top and
     * bottom. updatePadding adds a 5-pixel offset to the left or the bottom side, depending on the
     * background mode.
     */
    private var paddingTop: Int = 0
    private var paddingBottom: Int = 0
    private var paddingLeft: Int = 0
    private var paddingRight: Int = 0

    /**
     * When true, setupEditText replaces the field background with the GradientDrawable built from
     * the stroke, corner and fill fields.
     */
    private var hasCustomBackground = false

    /**
     * Border width and color used by createBackground; setError and resetError overwrite both.
     */
    private var strokeWidth = 0f
    private var strokeColor = 0

    private var cornerRadius = 0f
    private var backgroundColor: Int = 0

    /**
     * Drawable resource for the text cursor; 0 keeps the platform cursor.
     */
    private var cursorResId: Int = 0

    private var imeOptions: Int = 0
    private var inputType: Int = 0

    private val defaultColor = Color.TRANSPARENT

    private var nameText: String? = ""
    private var subNameText: String? = ""
    private var hintText: String? = ""

    private var hintColor: Int = 0
    private var textColor = Color.BLACK
    private var toggleTextColor = Color.BLACK
    private var textSize = 0f
    private var backgroundTint = Color.WHITE

    /**
     * Uniform padding for all four sides. -1 means unset; any other value makes updatePadding
     * ignore the four per-side fields.
     */
    private var paddingOverride = -1

    private var backgroundResId: Int = 0

    private var gravity: Int = 0

    private var lines: Int = 0
    private var minHeight = 0

    private var maxLength: Int = 0
    private var maxLines: Int = 0

    private var editable = true

    /**
     * Resource ids for the side images; 0 means none was given. A non-zero right id makes
     * readAttributes show the right image at once.
     */
    private var imageLeftResId: Int = 0
    private var imageLeftTint: Int = 0
    private var imageRightResId: Int = 0

    /**
     * Allowed characters. When non-empty, this replaces the key listener so only these characters
     * can be typed.
     */
    private var digits: String? = null

    /**
     * Installs TouchInterceptor on the field.
     */
    private var interceptTouch = false

    /**
     * Chooses how a hidden error line is hidden: GONE frees its space, while INVISIBLE keeps the
     * space so the layout does not jump when an error appears. Only the default true applies
     * during construction, because readAttributes runs before any setter can change it.
     */
    private var errorCanGone = true

    constructor(context: Context) : super(context) {
        readAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
    }

    /**
     * Builds a rounded rectangle filled with backgroundColor. The border is added only when the
     * given color is not Color.BLACK, so black can never be used as a border color. For example,
     * setError passes the primary_p1 color with a 1 dp width, and that border is drawn.
     */
    @SuppressLint("WrongConstant")
    private fun createBackground(strokeColor: Int): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = cornerRadius
        drawable.setColor(backgroundColor)
        if (strokeColor != Color.BLACK) {
            // strokeWidth is truncated to whole pixels, e.g. 2.75 becomes 2.
            drawable.setStroke(strokeWidth.toInt(), strokeColor)
        }

        return drawable
    }

    /**
     * Inflates the child layout into this view, hides the optional children, reads every styled
     * attribute into the fields and then hands off to setupEditText. The single-argument
     * constructor passes null attrs, so every value falls back to its default.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val layout = LayoutInflater.from(context).inflate(R.layout.custom_edittext_view, this, true)

        // errorCanGone still holds its default true here, so the error line starts GONE.
        layout.findViewById<TextView>(R.id.textError).visibility = when {
            errorCanGone -> View.GONE
            else -> View.INVISIBLE
        }

        layout.findViewById<TextView>(R.id.textTogglePassword).also {
            it.visibility = View.GONE
            it.setOnClickListener { togglePasswordVisibility() }
        }

        layout.findViewById<AppImageView>(R.id.imageLeft).visibility = View.GONE
        layout.findViewById<AppImageView>(R.id.imageRight).visibility = View.GONE

        context.obtainStyledAttributes(attrs, R.styleable.CustomEditText).run {
            this@CustomEditText.resources.getDimension(R.dimen.app_theme_text_body)
            // The default of 14 is in raw pixels, not sp; setupEditText applies the value with
            // COMPLEX_UNIT_PX.
            textSize = getDimensionPixelSize(R.styleable.CustomEditText_cet_34_textSize, 14).toFloat()
            backgroundResId = getResourceId(R.styleable.CustomEditText_cet_08_background, 0)
            hintText = getString(R.styleable.CustomEditText_cet_20_hint)
            textColor = getColor(R.styleable.CustomEditText_cet_32_textColor, Color.BLACK)
            toggleTextColor = getColor(R.styleable.CustomEditText_cet_35_toggleTextColor, Color.BLACK)
            hintColor = getColor(R.styleable.CustomEditText_cet_33_hintColor, Color.TRANSPARENT)
            backgroundTint = getColor(R.styleable.CustomEditText_cet_10_backgroundTint, Color.TRANSPARENT)
            editable = getBoolean(R.styleable.CustomEditText_cet_18_editable, true)
            maxLength = getInteger(R.styleable.CustomEditText_android_maxLength, 10000)
            maxLines = getInteger(R.styleable.CustomEditText_android_maxLines, 100)
            imeOptions = getInt(R.styleable.CustomEditText_android_imeOptions, 0)
            // Falls back to the input type the inflated layout already declares for the field, so
            // a missing attribute keeps it.
            inputType = getInt(R.styleable.CustomEditText_android_inputType, layout.findViewById<AppCompatEditText>(R.id.editTextView).inputType)
            lines = getInt(R.styleable.CustomEditText_android_lines, 1)
            gravity = getInt(R.styleable.CustomEditText_android_gravity, Gravity.START)
            val showToggle = getBoolean(R.styleable.CustomEditText_cet_28_showToggle, false)
            paddingOverride = getDimensionPixelOffset(R.styleable.CustomEditText_cet_23_padding, -1)
            // These defaults are raw pixel counts, not dp.
            paddingLeft = getDimensionPixelOffset(R.styleable.CustomEditText_cet_26_paddingLeft, 14)
            paddingRight = getDimensionPixelOffset(R.styleable.CustomEditText_cet_25_paddingRight, 14)
            paddingTop = getDimensionPixelOffset(R.styleable.CustomEditText_cet_27_paddingTop, 11)
            paddingBottom = getDimensionPixelOffset(R.styleable.CustomEditText_cet_24_paddingBottom, 11)
            cursorResId = getResourceId(R.styleable.CustomEditText_cet_15_cursor, 0)
            backgroundColor = getColor(R.styleable.CustomEditText_cet_09_backgroundColor, Color.TRANSPARENT)
            strokeWidth = getDimension(R.styleable.CustomEditText_cet_30_strokeWidth, 0f)
            cornerRadius = getDimension(R.styleable.CustomEditText_cet_14_cornerRadius, 0f)
            // defaultColor is transparent, which is not Color.BLACK, so createBackground adds a
            // transparent border of strokeWidth when no color is set.
            strokeColor = getColor(R.styleable.CustomEditText_cet_11_strokeColor, defaultColor)
            imageLeftTint = getColor(R.styleable.CustomEditText_cet_21_imageLeftTint, Color.BLACK)
            hasCustomBackground = getBoolean(R.styleable.CustomEditText_cet_12_customBackground, false)
            digits = getString(R.styleable.CustomEditText_android_digits)
            interceptTouch = getBoolean(R.styleable.CustomEditText_cet_13_interceptTouch, false)
            editTextHeight = getDimensionPixelOffset(R.styleable.CustomEditText_cet_19_editTextHeight, 0)
            minHeight = getDimensionPixelOffset(R.styleable.CustomEditText_android_minHeight, 0)
            nameText = getString(R.styleable.CustomEditText_cet_22_name)
            subNameText = getString(R.styleable.CustomEditText_cet_31_subName)

            if (showToggle) {
                // Marks the toggle selected, which togglePasswordVisibility treats as the masked
                // state.
                showPasswordToggle()
            }
            // The id must be stored before showLeftImage, which reads this field.
            imageLeftResId = getResourceId(R.styleable.CustomEditText_cet_17_imageLeft, 0)
            if (getBoolean(R.styleable.CustomEditText_cet_29_showImageLeft, false)) {
                showLeftImage()
            }

            imageRightResId = getResourceId(R.styleable.CustomEditText_cet_16_imageRight, 0)
            if (imageRightResId != 0) {
                showRightImage()
            }

            // Returns the TypedArray; no attribute may be read after this call.
            recycle()
        }
        setupEditText()
    }

    /**
     * Applies the stored attribute fields to the inflated children. A few steps depend on their
     * order, as noted below.
     */
    private fun setupEditText() {
        val viewName = findViewById<LinearLayout>(R.id.viewName)
        // The label row and the sub-label are each hidden when their text is null or empty.
        viewName.visibility = if (nameText.isNullOrEmpty()) View.GONE else View.VISIBLE

        val textName = findViewById<TextView>(R.id.textName)
        textName.text = nameText

        val textSubName = findViewById<TextView>(R.id.textSubName)
        textSubName.visibility = if (subNameText.isNullOrEmpty()) View.GONE else View.VISIBLE

        textSubName.text = subNameText
        val editText = findViewById<AppCompatEditText>(R.id.editTextView)
        editText.hint = hintText
        editText.setTextColor(textColor)
        // Tints the inflated default background. If backgroundResId or a custom background is
        // applied below, that drawable replaces this one and the tint is lost.
        editText.background.setColorFilter(backgroundTint, PorterDuff.Mode.SRC_ATOP)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        editText.setLines(lines)
        editText.gravity = gravity

        if (backgroundResId != 0) {
            editText.setBackgroundResource(backgroundResId)
        }
        // Transparent doubles as "not set", so a transparent hint color cannot be chosen through
        // the attribute.
        if (hintColor != Color.TRANSPARENT) {
            editText.setHintTextColor(hintColor)
        }

        if (editTextHeight != 0) {
            // Uses FrameLayout's LayoutParams with full width; this replaces any margins the
            // layout gave the field.
            val params = LayoutParams(LayoutParams.MATCH_PARENT, editTextHeight)
            editText.layoutParams = params
        }

        if (minHeight != 0) {
            editText.minHeight = minHeight
        }
        if (interceptTouch) {
            editText.setOnTouchListener(TouchInterceptor(editText))
        }
        // A custom background gets padding with the 5-pixel left offset; the default background
        // gets the 5-pixel bottom offset instead.
        if (hasCustomBackground) {
            setBackGroundOfLayout(createBackground(strokeColor))
        } else {
            updatePadding(false)
        }
        // imageLeftTint defaults to Color.BLACK, so the left image is tinted black unless the
        // attribute sets another color or transparent.
        if (imageLeftTint != Color.TRANSPARENT) {
            findViewById<AppImageView>(R.id.imageLeft).setColorFilter(imageLeftTint)
        }
        if (cursorResId != 0) {
            // Applies the cursor drawable through TextView's private field
            try {
                // Any failure to reach the field is swallowed, and the default cursor stays.
                val textViewClass: Class<*> = TextView::class.java
                val mCursorDrawableResField = textViewClass.getDeclaredField("mCursorDrawableRes")
                mCursorDrawableResField.isAccessible = true
                mCursorDrawableResField[findViewById<AppCompatEditText>(R.id.editTextView)] = cursorResId
            } catch (ex: Exception) {
            }
        }
        findViewById<TextView>(R.id.textTogglePassword).setTextColor(toggleTextColor)
        // null leaves the transformation to the input type. This must run before the digits key
        // listener below, because setting the input type installs its own key listener.
        setInputType(inputType, null)
        if (!digits.isNullOrEmpty()) {
            editText.keyListener = DigitsKeyListener.getInstance(digits)
        }
        setImeOptions(imeOptions)
        setEditable(editable)
        setMaxLines(maxLines)
        // Replaces the whole filter array with one length filter.
        setMaxLength(maxLength)
    }

    /**
     * Example: paddingLeft 14 and paddingBottom 11 with a custom background give left 19 and
     * bottom 11; without one they give left 14 and bottom 16. An override of 8 with a custom
     * background gives (13, 8, 8, 8).
     */
    private fun updatePadding(hasCustomBackground: Boolean) {
        val offsetLeft = if (hasCustomBackground) 5 else 0
        val offsetBottom = if (hasCustomBackground) 0 else 5
        if (paddingOverride != -1) {
            setEditTextPadding(offsetLeft + paddingOverride, paddingOverride, paddingOverride, offsetBottom + paddingOverride)
        } else {
            setEditTextPadding(offsetLeft + paddingLeft, paddingTop, paddingRight, offsetBottom + paddingBottom)
        }
    }

    /**
     * Applies the custom-background padding on every call, even when hasCustomBackground was
     * false. After setError or resetError, the field therefore carries the left offset instead of
     * the bottom one.
     */
    private fun setBackGroundOfLayout(drawable: Drawable) {
        findViewById<AppCompatEditText>(R.id.editTextView).background = drawable
        updatePadding(true)
    }

    /**
     * Listeners accumulate on the inner field; none are removed here.
     */
    fun addTextChangedListener2(watcher: TextWatcher) {
        findViewById<AppCompatEditText>(R.id.editTextView).addTextChangedListener(watcher)
    }

    /**
     * Drops focus from the field and hides the soft keyboard through DisplayUtils.
     */
    fun clearInputFocus() {
        findViewById<AppCompatEditText>(R.id.editTextView).apply {
            clearFocus()
            DisplayUtils.hideKeyboard(this)
        }
    }

    /**
     * Empties and hides the error line, sets the border width to 0 and rebuilds the
     * GradientDrawable background. This also replaces any background set through
     * setEditTextBackground or backgroundResId.
     */
    fun resetError() {
        findViewById<TextView>(R.id.textError).also {
            it.text = ""
            it.visibility = when {
                errorCanGone -> View.GONE
                else -> View.INVISIBLE
            }
        }
        this.strokeColor = R.color.transparent
        this.strokeWidth = 0f
        this.setBackGroundOfLayout(createBackground(R.color.transparent))
    }

    /** Clears the error and empties the field. */
    fun clearState() {
        resetError()
        // Clearing edits the field's Editable, so attached TextWatchers fire.
        clearText()
    }

    fun clearText() {
        findViewById<AppCompatEditText>(R.id.editTextView).text?.clear()
    }

    /**
     * Only VISIBLE counts; an INVISIBLE or GONE line reads as no error, even if it still holds
     * text.
     */
    fun isErrorShown(): Boolean = findViewById<TextView>(R.id.textError).visibility == View.VISIBLE

    /**
     * Returns the field's live Editable; edits to it change the field directly.
     */
    fun getEditable(): Editable = findViewById<AppCompatEditText>(R.id.editTextView).editableText

    fun getErrorTextView(): TextView {
        return findViewById(R.id.textError)
    }

    /**
     * The result is trimmed, e.g. "  ab " returns "ab", so its length can be shorter than the
     * field's content.
     */
    fun getText(): String {
        return findViewById<AppCompatEditText>(R.id.editTextView).text.toString().trim()
    }

    /**
     * Reuses the right image slot. Showing it replaces the right image with the clear icon, and
     * hiding it does not restore the earlier image.
     */
    fun setClearButtonVisible(visible: Boolean) {
        if (visible) {
            findViewById<AppImageView>(R.id.imageRight).setImageResource(R.drawable.ic_clear_black_24dp)
            findViewById<AppImageView>(R.id.imageRight).visibility = View.VISIBLE
        } else {
            findViewById<AppImageView>(R.id.imageRight).visibility = View.GONE
        }
    }

    /**
     * Shows the left image using the id read from cet_17_imageLeft; no setter changes that id.
     */
    fun showLeftImage() {
        findViewById<AppImageView>(R.id.imageLeft).also {
            it.visibility = View.VISIBLE
            findViewById<AppImageView>(R.id.imageLeft).setImageResource(imageLeftResId)
        }
    }

    fun showKeyboard() {
        DisplayUtils.showKeyboard(findViewById<AppCompatEditText>(R.id.editTextView))
    }

    /**
     * Only shows the toggle and marks it masked; it does not itself change the field's
     * transformation method.
     */
    fun showPasswordToggle() {
        findViewById<TextView>(R.id.textTogglePassword).also {
            it.visibility = View.VISIBLE
            it.isSelected = true
        }
    }

    fun showRightImage() {
        findViewById<AppImageView>(R.id.imageRight).also {
            it.visibility = View.VISIBLE
            findViewById<AppImageView>(R.id.imageRight).setImageResource(imageRightResId)
        }
    }

    /**
     * When selected, switches to plain text and labels the toggle "hide"; when unselected,
     * switches back to masked and labels it "show". setSelection then puts the cursor at the end
     * of the text.
     */
    fun togglePasswordVisibility() {
        findViewById<TextView>(R.id.textTogglePassword).also {
            when {
                it.isSelected -> {
                    it.isSelected = false
                    it.text = "hide"
                    findViewById<AppCompatEditText>(R.id.editTextView).transformationMethod = HideReturnsTransformationMethod.getInstance()
                }
                else -> {
                    it.isSelected = true
                    it.text = "show"
                    findViewById<AppCompatEditText>(R.id.editTextView).transformationMethod = PasswordTransformationMethod.getInstance()
                }
            }
        }
        setSelection()
    }

    fun setAlertDotVisible(visible: Boolean) {
        // readAttributes does not hide imgAlert, so its starting visibility comes from the layout.
        findViewById<AppImageView>(R.id.imgAlert).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setCompoundDrawablesWithIntrinsicBounds(left: Int, top: Int, right: Int, bottom: Int) {
        // Takes drawable resource ids, with 0 for no drawable on that side.
        findViewById<AppCompatEditText>(R.id.editTextView).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }

    /**
     * Padding is left unchanged, and a later setError or resetError replaces this drawable with
     * the GradientDrawable.
     */
    fun setEditTextBackground(drawable: Drawable) {
        findViewById<AppCompatEditText>(R.id.editTextView).background = drawable
    }

    /**
     * With focus in touch mode turned off, the first tap delivers a click instead of taking focus
     * and opening the keyboard.
     */
    fun setEditTextOnClickListener(listener: OnClickListener) {
        findViewById<AppCompatEditText>(R.id.editTextView).also {
            it.isFocusableInTouchMode = false
            it.setOnClickListener(ClickForwarder(listener))
        }
    }

    /**
     * The padding is applied directly and not stored, so setError and resetError later recompute
     * it from the attribute fields.
     */
    fun setEditTextPadding(padding: Int) {
        setEditTextPadding(padding, padding, padding, padding)
    }

    /**
     * Disabling also blocks input and click handling on the field.
     */
    fun setEditable(editable: Boolean) {
        findViewById<AppCompatEditText>(R.id.editTextView).also {
            it.isFocusable = editable
            it.isFocusableInTouchMode = editable
            it.isEnabled = editable
        }
    }

    /**
     * A null or empty error hides the line according to errorCanGone, yet the primary_p1 border 1
     * dp wide is still drawn. A non-empty message shows the line with that text. The border stays
     * until resetError.
     */
    fun setError(error: String?) {
        if (error.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textError).also {
                it.visibility = when {
                    errorCanGone -> View.GONE
                    else -> View.INVISIBLE
                }
            }
        } else {
            findViewById<TextView>(R.id.textError).also {
                it.visibility = View.VISIBLE
                it.text = error
            }
        }
        this.strokeColor = ContextCompat.getColor(context, R.color.primary_p1)
        this.strokeWidth = DisplayUtils.dpToPx(1).toFloat()
        this.setBackGroundOfLayout(createBackground(this.strokeColor))
    }

    /**
     * Stores the mode, then re-hides the line only when it is not shown. isShown is also false
     * when an ancestor is hidden or the view is detached, so a VISIBLE line can still be switched.
     */
    fun setErrorCanGone(errorCanGone: Boolean) {
        this.errorCanGone = errorCanGone
        findViewById<TextView>(R.id.textError).also {
            if (!it.isShown) {
                it.visibility = when {
                    errorCanGone -> View.GONE
                    else -> View.INVISIBLE
                }
            }
        }
    }

    /**
     * Toggles the line without touching its text or the border, so enabling shows whatever text it
     * last held.
     */
    fun setErrorEnabled(enabled: Boolean) {
        findViewById<TextView>(R.id.textError).also {
            it.visibility = when {
                enabled -> View.VISIBLE
                errorCanGone -> View.GONE
                else -> View.INVISIBLE
            }
        }
    }

    fun setErrorPadding(left: Int, top: Int, right: Int, bottom: Int) {
        findViewById<TextView>(R.id.textError).also {
            it.setPadding(left, top, right, bottom)
        }
    }

    /**
     * Replaces all filters, including the length filter from setMaxLength; a later setMaxLength
     * replaces these in turn.
     */
    fun setFilters(filters: Array<InputFilter>?) {
        findViewById<AppCompatEditText>(R.id.editTextView).filters = filters
    }

    fun setGravity(gravity: Int) {
        // Changes only the field; the stored gravity field keeps its attribute value.
        findViewById<AppCompatEditText>(R.id.editTextView).setGravity(gravity)
    }

    fun setHint(hintText: String) {
        findViewById<AppCompatEditText>(R.id.editTextView).hint = hintText
    }

    fun setImageRightOnClickListener(listener: OnClickListener) {
        findViewById<AppImageView>(R.id.imageRight).also {
            it.setOnClickListener(ImageClickForwarder(listener))
        }
    }

    fun setImeActionLabel(label: String, actionId: Int) {
        findViewById<AppCompatEditText>(R.id.editTextView).setImeActionLabel(label, actionId)
    }

    fun setImeOptions(options: Int) {
        findViewById<AppCompatEditText>(R.id.editTextView).also {
            it.imeOptions = options
        }
    }

    /**
     * true forces masked text; false or null leaves whatever transformation the input type
     * produced.
     */
    fun setInputType(inputType: Int, isPassword: Boolean?) {
        findViewById<AppCompatEditText>(R.id.editTextView).also {
            it.setInputType(inputType)
            if (isPassword != null && isPassword) {
                it.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }

    fun setLines(lines: Int) {
        findViewById<AppCompatEditText>(R.id.editTextView).run {
            // Single-line mode is switched off first, since it would hold the field to one line.
            setSingleLine(false)
            setLines(lines)
        }
    }

    /**
     * Builds a one-element filter array holding a LengthFilter. For example, the attribute default
     * 10000 caps input at 10000 characters.
     */
    fun setMaxLength(maxLength: Int) {
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(maxLength)
        val filters: Array<InputFilter> = filterArray.filterNotNull().toTypedArray()
        findViewById<AppCompatEditText>(R.id.editTextView).filters = filters
    }

    fun setMaxLines(maxLines: Int) {
        findViewById<AppCompatEditText>(R.id.editTextView).setMaxLines(maxLines)
    }

    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) {
        // Wrapped so the callback runs but the field always receives false, which keeps the
        // default editor action handling.
        findViewById<AppCompatEditText>(R.id.editTextView).setOnEditorActionListener(EditorActionForwarder(listener))
    }

    fun setRightDrawable(drawableResId: Int) {
        // Changes only the image; visibility stays as it was.
        findViewById<AppImageView>(R.id.imageRight).setImageResource(drawableResId)
    }

    fun setRightDrawableVisible(visible: Boolean) {
        findViewById<AppImageView>(R.id.imageRight).visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmOverloads
    fun setSelection(position: Int? = -1) {
        val count = findViewById<AppCompatEditText>(R.id.editTextView).text.toString().length
        if (count > 0) {
            val index = when {
                position != null && position != -1 -> position
                else -> findViewById<AppCompatEditText>(R.id.editTextView).text.toString().length
            }
            Selection.setSelection(findViewById<AppCompatEditText>(R.id.editTextView).text, index)
        }
    }

    /**
     * Null or empty input is ignored, so this cannot clear the field; use clearText for that.
     */
    fun setText(text: CharSequence?) {
        text?.takeIf { it.isNotEmpty() }?.also {
            findViewById<AppCompatEditText>(R.id.editTextView).setText(it)
        }
    }

    fun setTextColor(textColor: Int) {
        findViewById<AppCompatEditText>(R.id.editTextView).setTextColor(textColor)
    }

    fun setTextSize(size: Float) {
        // The size is taken in pixels, matching the attribute handling in setupEditText.
        findViewById<AppCompatEditText>(R.id.editTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    fun setTransformationMethod(transformationMethod: TransformationMethod) {
        findViewById<AppCompatEditText>(R.id.editTextView).transformationMethod = transformationMethod
    }

    /**
     * Applies the typeface to the field, the toggle and the error line; the label texts are not
     * changed.
     */
    fun setTypeface(typeface: Typeface) {
        findViewById<AppCompatEditText>(R.id.editTextView).also {
            it.typeface = typeface
        }
        findViewById<TextView>(R.id.textTogglePassword).typeface = typeface
        findViewById<TextView>(R.id.textError).typeface = typeface
    }

    fun setEditTextPadding(left: Int, top: Int, right: Int, bottom: Int) {
        findViewById<AppCompatEditText>(R.id.editTextView).setPadding(left, top, right, bottom)
    }

    fun setHint(hintText: SpannableStringBuilder) {
        findViewById<AppCompatEditText>(R.id.editTextView).setHint(hintText)
    }

    fun setText(text: String?) {
        text?.takeIf { it.isNotEmpty() }?.also {
            findViewById<AppCompatEditText>(R.id.editTextView).setText(it)
        }
    }

    fun setHint(stringId: Int) {
        // Resolves the string resource through this view's context before setting it.
        findViewById<AppCompatEditText>(R.id.editTextView).setHint(context.resources.getString(stringId))
    }

    /**
     * The value is treated as a string resource id; null is ignored.
     */
    fun setText(text: Int?) {
        text?.also {
            findViewById<AppCompatEditText>(R.id.editTextView).setText(it)
        }
    }
}
