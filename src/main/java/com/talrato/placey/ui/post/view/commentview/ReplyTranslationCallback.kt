/*
 * When a reply's translation request completes, stores the translated text on the reply and turns
 * on translation display. If the row view still holds the text widget, it redraws that widget from
 * the reply's display text.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.post.Reply
import com.talrato.placey.widget.RichTextView
import com.talrato.sdk.ApiCallback

class ReplyTranslationCallback(private val reply: Reply, private val view: View) : ApiCallback<String>() {
    override fun onCompleted(source: String) {
        Logger.log(NewCommentView.CommentAdapter::class.java.simpleName, "Reply translation onCompleted $source")

        reply.translation = source
        reply.isShowTranslation = true

        // A missing R.id.text gives null and skips the redraw, but the reply state above is
        // already updated.
        val text = view.findViewById<View>(R.id.text) as RichTextView?
        text?.setRichText(reply.displayText)
    }
}
