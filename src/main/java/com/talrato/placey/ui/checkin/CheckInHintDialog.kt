package com.talrato.placey.ui.checkin

import android.app.Dialog
import android.content.Context
import com.talrato.placey.R
import com.talrato.placey.widget.HintDialogView

/**
 * The check-in page's (CheckInRecordPage's) first-time hint: a hint bubble explaining
 * that recording near a place earns its pop-in; closing it runs the close action.
 */
class CheckInHintDialog(context: Context) : Dialog(context) {

    private var onClose: (() -> Unit)? = null

    init {
        val hint = HintDialogView(context)
        hint.setHintText(context.getString(R.string.checkin_hint))
        hint.setTrianglePositionInCenter()
        hint.setOnClickListener { dismiss() }
        setContentView(hint)
        setOnDismissListener { onClose?.invoke() }
    }

    fun setOnClose(action: () -> Unit) {
        onClose = action
    }
}
