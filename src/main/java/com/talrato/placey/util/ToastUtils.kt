package com.talrato.placey.util

import android.content.Context
import android.widget.Toast

/**
 * Short toasts from a text or a string resource.
 */
object ToastUtils {
    @JvmStatic
    fun show(context: Context?, text: CharSequence?) {
        if (context == null || text == null) return
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun show(context: Context?, resId: Int) {
        context ?: return
        show(context, context.getString(resId))
    }

    /** The generic "something went wrong" message (= ErrorMessages.show(context)). */
    @JvmStatic
    fun show(context: Context?) = show(context, com.talrato.placey.R.string.error_generic)
}
