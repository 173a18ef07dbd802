/*
 * Opens the comment input. It disables swipe, blocks keyboard hiding, records the list height, and
 * registers a GlobalLayoutWaiter to detect the keyboard. It then shows the keyboard and the emoji
 * picker.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.UserInputView
import com.talrato.placey.widget.commentpicker.EmojiPicker
import kotlin.jvm.internal.Ref

class OpenInputAction internal constructor(val listener: FocusChangeListener) :
    Function0<Unit> {

    fun openInput() {
        val commentView: NewCommentView = listener.commentView
        commentView.setEnableSwipe(false)
        // Keyboard hiding stays blocked until GlobalLayoutWaiter sees the list shrink and
        // DelayedLayoutRunnable sets this back to true.
        commentView.allowHideKeyboard = false
        // list height before the keyboard opens
        val height = Ref.IntRef()
        height.element = commentView.findViewById<RecyclerView>(R.id.recyclerView).getHeight()

        // The listener is added before the keyboard is shown, so it is already registered for the
        // layout pass in which the list shrinks.
        commentView.findViewById<RecyclerView>(R.id.recyclerView).getViewTreeObserver()
            .addOnGlobalLayoutListener(
                GlobalLayoutWaiter(
                    this,
                    height
                )
            )

        DisplayUtils.showKeyboard(commentView.findViewById<UserInputView>(R.id.userInputView).getEditText())
        commentView.findViewById<EmojiPicker>(R.id.emojiPicker).setVisibility(View.VISIBLE)
    }

    override fun invoke() {
        openInput()
    }
}
