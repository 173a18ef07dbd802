package com.talrato.placey.ui.post.view.commentview

import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.widget.RichTextView
import com.talrato.sdk.ApiCallback

/**
 * Sub-reply counterpart of ReplyTranslationCallback; errors fall to the base callback handling.
 */
class SubReplyTranslationCallback(private val subReply: SubReply, private val view: View) : ApiCallback<String>() {
    override fun onCompleted(source: String) {
        Logger.log(NewCommentView.CommentAdapter::class.java.simpleName, "SubReply translation onCompleted $source")

        subReply.translation = source
        subReply.isShowTranslation = true

        // Null when the view has no text child; then only the model is updated.
        val text = view.findViewById<View>(R.id.text) as RichTextView?
        text?.setRichText(subReply.displayText)
    }
}
