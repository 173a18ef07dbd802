/*
 * Watches layout passes of the comment list after the input opens. Once the list is more than
 * 100px shorter than the recorded height, it stops listening and allows keyboard hiding again
 * after 500ms.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import kotlin.jvm.internal.Ref

internal class GlobalLayoutWaiter internal constructor(
    val action: OpenInputAction,
    private val height: Ref.IntRef
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val commentView: NewCommentView = action.listener.commentView
        // Example: with a recorded height of 1200, a height of 700 gives a diff of 500 and
        // triggers. A height of 1150 gives 50 and keeps waiting.
        val diff =
            Math.abs(commentView.findViewById<RecyclerView>(R.id.recyclerView).getHeight() - height.element)
        // the list shrank by more than 100px, so the keyboard is shown
        if (commentView.findViewById<RecyclerView>(R.id.recyclerView).getHeight() < height.element && diff > 100) {
            commentView.findViewById<RecyclerView>(R.id.recyclerView).getViewTreeObserver()
                .removeOnGlobalLayoutListener(this)
            commentView.postDelayed(DelayedLayoutRunnable(this), 500)
        }
    }
}
