/*
 * EditTextListener that returns false from onBackKey and does nothing on the search action.
 */
package com.talrato.placey.ui.post.view.commentview

import android.widget.EditText
import com.talrato.placey.widget.AppEditText

class NoOpEditTextListener : AppEditText.EditTextListener {

    override fun onBackKey(editText: EditText): Boolean {
        return false
    }

    override fun onSearchAction(editText: EditText) {
    }
}
