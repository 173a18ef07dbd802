/*
 * Full-screen white panel that asks whether to accept, delete or block a message request from the
 * given user. The layout is inflated into this view, and the title and description are filled with
 * the user's uid in bold. The three button taps are reported to onActionClickListener as
 * positions. Every touch is consumed, so views underneath cannot be reached while the panel is
 * shown.
 */
package com.talrato.placey.ui.messsage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.placey.R
import com.talrato.placey.model.user.User
import com.talrato.placey.util.formatWithTypeface
import me.grantland.widget.AutofitTextView

/**
 * The only constructor takes a User, so this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class MessageRequestConfirmView(context: Context?, user: User) : ConstraintLayout(context!!) {

    /**
     * Positions sent by the buttons: 0 accept, 1 delete, 2 block.
     */
    fun interface OnActionClickListener {
        fun onAction(position: Int)
    }

    /**
     * While null, button taps are ignored.
     */
    var onActionClickListener: OnActionClickListener? = null

    init {
        View.inflate(context, R.layout.message_request_confirm_view, this)

        // 消耗 touch 事件，以免 touch 事件 pass through 到底層 view
        setOnTouchListener(ConsumeTouchListener)

        setBackgroundColor(Color.WHITE)

        // A null context throws here, as it already does in the superclass call.
        context!!.getString(R.string.message_request_from, user.uid)?.let { text ->
            findViewById<TextView>(R.id.titleTextView).text = formatWithTypeface(text, Typeface.BOLD, listOf(user.uid))
        }
        context!!.getString(R.string.message_request_from_desc, user.uid)?.let { text ->
            findViewById<TextView>(R.id.descriptionTextView).text = formatWithTypeface(text, Typeface.BOLD, listOf(user.uid))
        }

        findViewById<AutofitTextView>(R.id.acceptButton).setOnClickListener {
            onActionClickListener?.onAction(0)
        }

        findViewById<AutofitTextView>(R.id.deleteButton).setOnClickListener {
            onActionClickListener?.onAction(1)
        }

        findViewById<AutofitTextView>(R.id.blockButton).setOnClickListener {
            onActionClickListener?.onAction(2)
        }
    }

    fun refreshLayout() {
        requestLayout()
    }

    fun setBlockButtonText(text: String) {
        findViewById<AutofitTextView>(R.id.blockButton).text = text
    }

    private object ConsumeTouchListener: View.OnTouchListener {

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }
}
