package com.talrato.placey.base

import android.content.DialogInterface

class OkClickListener(private val callback: ((Boolean) -> Unit)?) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        callback?.invoke(true)
        di.dismiss()
    }
}
