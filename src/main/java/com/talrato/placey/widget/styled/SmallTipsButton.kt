/*
 * A compound button that inflates a layout with a text view between two optional images inside a
 * background container, and exposes setters for its text, images, tints, background and click
 * listeners. XML attributes are read into nullable fields in the constructor and applied later in
 * onFinishInflate, once the inflated children exist. Showing or hiding either image also rewrites
 * that side's text padding, so changing visibility on the image views directly would leave the
 * padding unchanged. Every setter looks its child up by id on each call.
 */
package com.talrato.placey.widget.styled

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils

class SmallTipsButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private val TAG = SmallTipsButton::class.java.simpleName
    }

    /**
     * Attribute values captured in init. Each stays null unless its attribute is present, which
     * lets onFinishInflate skip anything not set in XML and keep the layout's own defaults.
     */
    private var leftImageRes: Int? = null
    private var rightImageRes: Int? = null
    private var backgroundTint: ColorStateList? = null
    private var leftImageTint: Int? = null
    private var rightImageTint: Int? = null

    init {
        // Inflates the layout into this view itself, so the child ids used below resolve through
        // findViewById on this instance.
        inflate(context, R.layout.small_tips_button, this)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.SmallTipsButton)

            if (array.hasValue(R.styleable.SmallTipsButton_LeftImage)) {
                leftImageRes = array.getResourceId(R.styleable.SmallTipsButton_LeftImage, -1)
            }
            if (array.hasValue(R.styleable.SmallTipsButton_RightImage)) {
                rightImageRes =  array.getResourceId(R.styleable.SmallTipsButton_RightImage, -1)
            }
            if (array.hasValue(R.styleable.SmallTipsButton_BackgroundTint)) {
                backgroundTint = array.getColorStateList(R.styleable.SmallTipsButton_BackgroundTint)
            }
            if (array.hasValue(R.styleable.SmallTipsButton_LeftImageTint)) {
                leftImageTint = array.getColor(R.styleable.SmallTipsButton_LeftImageTint, 0)
            }
            if (array.hasValue(R.styleable.SmallTipsButton_RightImageTint)) {
                rightImageTint =  array.getColor(R.styleable.SmallTipsButton_RightImageTint, 0)
            }
            // Returns the TypedArray to the framework. The values were already copied into fields,
            // so nothing reads the array after this.
            array.recycle()
        }
    }

    /**
     * Sets the text and both images in one call. A null resource hides that image and widens the
     * text padding on that side to 12dp. For example, a non-null left id with a null right id
     * shows the left image with 4dp left padding and hides the right image with 12dp right
     * padding.
     */
    fun setContent(text: String, leftImageRes: Int?, rightImageRes: Int?) {
        findViewById<TextView>(R.id.textView).text = text
        if (leftImageRes == null) {
            setLeftImageVisiable(false)
        } else {
            setLeftImageRes(leftImageRes)
            setLeftImageVisiable(true)
        }
        if (rightImageRes == null) {
            setRightImageVisiable(false)
        } else {
            setRightImageRes(rightImageRes)
            setRightImageVisiable(true)
        }
    }

    fun getText(): String {
        return findViewById<TextView>(R.id.textView).text.toString()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // An image given in XML is made visible here, which also sets 4dp text padding on its
        // side. An absent image keeps whatever visibility and padding the layout declares.
        leftImageRes?.let { setLeftImageRes(it); setLeftImageVisiable(true) }
        rightImageRes?.let { setRightImageRes(it); setRightImageVisiable(true) }
        backgroundTint?.let { setBackgroundTint(it) }
        // The tint attributes hold resolved color values, not color resource ids
        leftImageTint?.let { findViewById<ImageView>(R.id.leftImage).imageTintList = ColorStateList.valueOf(it) }
        rightImageTint?.let { findViewById<ImageView>(R.id.rightImage).imageTintList = ColorStateList.valueOf(it) }
    }

    /**
     * Takes a drawable resource id and applies it to the inner background container rather than to
     * this LinearLayout. setBackgroundTint targets the same container.
     */
    fun setBackground(res: Int) {
        findViewById<LinearLayout>(R.id.backgroundLayout).setBackgroundResource(res)
    }

    fun setBackgroundTint(color: ColorStateList) {
        findViewById<LinearLayout>(R.id.backgroundLayout).backgroundTintList = color
    }

    fun setLeftImageClickListener(listener: OnClickListener) {
        findViewById<ImageView>(R.id.leftImage).setOnClickListener(listener)
    }

    fun setLeftImageRes(res: Int) {
        findViewById<ImageView>(R.id.leftImage).setImageResource(res)
    }

    /**
     * Expects a color resource id and resolves it through the context, unlike the XML tint
     * attributes, which already hold a color value. A raw color passed here would be looked up as
     * an id.
     */
    fun setLeftImageTint(color: Int) {
        findViewById<ImageView>(R.id.leftImage).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, color))
    }

    /**
     * Hiding the image gives the text 12dp left padding and showing it gives 4dp. The current
     * right padding is kept, and top and bottom padding are reset to 0.
     */
    fun setLeftImageVisiable(visiable: Boolean) {
        val padding: Int
        if (visiable) {
            findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
            padding = DisplayUtils.dpToPx(4)
        } else {
            findViewById<ImageView>(R.id.leftImage).visibility = View.GONE
            padding = DisplayUtils.dpToPx(12)
        }
        findViewById<TextView>(R.id.textView).setPadding(
            padding,
            0,
            findViewById<TextView>(R.id.textView).paddingRight,
            0
        )
    }

    fun setRightImageClickListener(listener: OnClickListener) {
        findViewById<ImageView>(R.id.rightImage).setOnClickListener(listener)
    }

    fun setRightImageRes(res: Int) {
        findViewById<ImageView>(R.id.rightImage).setImageResource(res)
    }

    fun setRightImageTint(color: Int) {
        findViewById<ImageView>(R.id.rightImage).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, color))
    }

    /**
     * Mirror of setLeftImageVisiable for the right side: only the right padding changes, and the
     * current left padding is preserved.
     */
    fun setRightImageVisiable(visiable: Boolean) {
        val padding: Int
        if (visiable) {
            findViewById<ImageView>(R.id.rightImage).visibility = View.VISIBLE
            padding = DisplayUtils.dpToPx(4)
        } else {
            findViewById<ImageView>(R.id.rightImage).visibility = View.GONE
            padding = DisplayUtils.dpToPx(12)
        }
        findViewById<TextView>(R.id.textView).setPadding(
            findViewById<TextView>(R.id.textView).paddingLeft,
            0,
            padding,
            0
        )
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.textView).text = text
    }

    /**
     * Takes a resolved color value, not a resource id, unlike setLeftImageTint and
     * setRightImageTint.
     */
    fun setTextColor(color: Int) {
        findViewById<TextView>(R.id.textView).setTextColor(color)
    }
}
