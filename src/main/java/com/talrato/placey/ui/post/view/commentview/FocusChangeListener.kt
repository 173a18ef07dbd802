/*
 * Reacts to focus changes on the comment input. Gaining focus opens the input after a login-terms
 * check. Losing focus re-enables swipe and hides the emoji picker.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.View
import com.talrato.placey.R
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.commentpicker.EmojiPicker

class FocusChangeListener(val commentView: NewCommentView) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val focusAction = OpenInputAction(this)
            // If the check passes, the input opens at once. Otherwise PostFocusAction, which wraps
            // the same OpenInputAction, is handed to the check.
            if (UserUtils.checkLoginTermsOkWithAction(
                    commentView.context,
                    commentView.parentFragment!!,
                    PostFocusAction(this, focusAction)
                )
            ) {
                focusAction.openInput()
            }
        } else {
            commentView.setEnableSwipe(true)
            commentView.findViewById<EmojiPicker>(R.id.emojiPicker)
                .setVisibility(View.GONE)
        }
    }
}
