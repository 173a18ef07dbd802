/*
 * Wraps UserInputView with the same three constructors and makes isFocused always return false,
 * whatever the view's real focus state.
 */
package com.talrato.placey.ui.chat

import android.content.Context
import android.util.AttributeSet
import com.talrato.placey.widget.UserInputView

class ChatUserInputView : UserInputView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun isFocused(): Boolean {
        return false
    }

}
