package com.talrato.placey.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Short toasts from a text or a string resource, shown on the main thread whichever thread asks.
 */
object ToastUtils {
    @JvmStatic
    fun show(context: Context?, text: CharSequence?) {
        if (context == null || text == null) return
        val toast = Runnable { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else Handler(Looper.getMainLooper()).post(toast)
    }

    @JvmStatic
    fun show(context: Context?, resId: Int) {
        context ?: return
        show(context, context.getString(resId))
    }

    /** The generic "something went wrong" message. */
    @JvmStatic
    fun show(context: Context?) = show(context, com.talrato.placey.R.string.error_generic)
}
