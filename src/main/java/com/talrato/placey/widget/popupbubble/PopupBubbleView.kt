/*
 * Presents a popup with a title, body text, up to three action buttons and a cancel button, using
 * R.layout.popup_bubble through the ViewFragment base. onViewReady binds this view as the click
 * listener, and then the cancel button removes the popup. setButton replaces that listener on an
 * action button with the caller's own. Setting a title, content or button label shows or hides the
 * matching view. updateTitleMargin drops the title's top spacing when every button is hidden.
 */
package com.talrato.placey.widget.popupbubble

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.ViewFragment
import kotlinx.android.synthetic.main.popup_bubble.view.*

class PopupBubbleView(context: Context) : ViewFragment(context), View.OnClickListener {

    override val layoutResource: Int
        get() = R.layout.popup_bubble

    private fun bindButtonClicks() {
        button1.setOnClickListener(this)
        button2.setOnClickListener(this)
        button3.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
    }
    public override fun onViewReady(view: View) {
        super.onViewReady(view)
        bindButtonClicks()
    }
    override fun onClick(view: View?) {
        when (view) {
            button1 -> {
            }
            button2 -> {
            }
            button3 -> {
            }
            cancelButton -> cancelPopup()
        }
    }
    var container: ViewGroup? = null
        private set
    var cancelCallback: () -> Unit = {}
    fun cancelPopup() {
        // When container is null, the parent of this view is used instead. The popup with that id
        // is removed, or this view when no view has the id.
        val container = container ?: parent as? ViewGroup ?: return
        val popup = container.findViewById<PopupBubbleView>(R.id.popup_bubble_view) ?: this
        Logger.debug(TAG, "cancel $popup")
        container.removeView(popup)
    }

    // These hold color resource ids, not color values. setButtonColor resolves them through
    // ContextCompat.
    var defaultTextColor = R.color.white
    var defaultButtonColor = R.color.red
    var suggestTextColor = R.color.red
    var suggestButtonColor = R.color.light_pink

    // buttonTag 0 to 2 selects button1 to button3. Any other tag, or an empty name, only logs and
    // leaves the popup unchanged.
    fun setButton(buttonTag: Int, name: String, suggest: Boolean, clickListener: View.OnClickListener) {
        val button: TextView
        when (buttonTag) {
            0 -> button = findViewById(R.id.button1)
            1 -> button = findViewById(R.id.button2)
            2 -> button = findViewById(R.id.button3)
            else -> {
                Logger.debug(TAG, "setButton buttonTag invalid")
                return
            }
        }
        if (name.isNotEmpty()) {
            button.visibility = View.VISIBLE
            button.text = name
            button.setOnClickListener(clickListener)
            // suggest true takes the default pair and false takes the suggest pair. With the
            // values above, suggest false gives red text on a light pink tint.
            setButtonColor(buttonTag, if (suggest) defaultTextColor else suggestTextColor, if (suggest) defaultButtonColor else suggestButtonColor)
            // Recomputed here because this button has just become visible, so the title needs its
            // top spacing.
            updateTitleMargin()
        } else {
            Logger.debug(TAG, "setButton name invalid")
        }
    }

    // Unlike setButton, tag 3 reaches the cancel button as well.
    fun setButtonColor(buttonTag: Int, textColor: Int = defaultTextColor, btnColor: Int = defaultButtonColor) {
        val button: TextView
        when (buttonTag) {
            0 -> button = findViewById(R.id.button1)
            1 -> button = findViewById(R.id.button2)
            2 -> button = findViewById(R.id.button3)
            3 -> button = findViewById(R.id.cancelButton)
            else -> {
                Logger.debug(TAG, "setButton buttonTag invalid")
                return
            }
        }
        // A single-color state list tints the background the same way in every state.
        val colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, btnColor))
        button.setTextColor(ContextCompat.getColor(context, textColor))
        button.backgroundTintList = colorStateList
    }

    // An empty title hides the title view with GONE so it takes no space, and any other text shows
    // it.
    var title: String
        get() = titleTextView.text.toString()
        set(title) {
            titleTextView.text = title
            if (title.isNotEmpty()) {
                titleTextView.visibility = View.VISIBLE
            } else {
                titleTextView.visibility = View.GONE
            }
        }

    // Follows the same visibility rule as title, applied to the body text.
    var content: String
        get() = contentTextView.text.toString()
        set(content) {
            contentTextView.text = content
            if (content.isNotEmpty()) {
                contentTextView.visibility = View.VISIBLE
            } else {
                contentTextView.visibility = View.GONE
            }
        }
    // The top margin is zero only when all four buttons are GONE. Reassigning layoutParams
    // requests a new layout.
    fun updateTitleMargin() {
        if (button1.visibility == View.GONE && button2.visibility == View.GONE && button3.visibility == View.GONE && cancelButton.visibility == View.GONE) {
            titleTextView.layoutParams = (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = 0
            }
        } else {
            titleTextView.layoutParams = (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.spacing)
            }
        }
    }
    // Changes only the cancel button's visibility. The title margin follows only on the next
    // updateTitleMargin call.
    var showCancel : Boolean  get() = cancelButton.visibility == View.VISIBLE
        set(value) {
            cancelButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    companion object {
        private val TAG = PopupBubbleView::class.java.simpleName
    }
}
