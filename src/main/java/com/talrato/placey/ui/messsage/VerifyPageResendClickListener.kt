/*
 * On click, shows a confirmation dialog that offers to resend the verification email, with the
 * account email embedded in its HTML message. Confirming calls AccountApi.resendVerificationEmail
 * for the page user's id and dismisses the dialog at once, without waiting for the reply. A true
 * result then shows a non-cancelable notice that the email was sent, and a false result shows
 * nothing. Cancel only dismisses the dialog.
 */
package com.talrato.placey.ui.messsage

import android.text.Html
import android.view.View
import com.talrato.placey.R
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.callback.BooleanCallback

class VerifyPageResendClickListener(private val page: VerifyPage) : View.OnClickListener {

    override fun onClick(v: View) {
        val contentBuilder = v.context.getString(R.string.content_resend_verify_your_email)
        // The email is wrapped in line breaks and a black font tag and is put into the format
        // string's placeholder, so the string resource needs one placeholder that takes a string.
        val content = String.format(contentBuilder, "<br><font color=\"#000000\">${page.requireAccountDetail().email}</font><br>")
        val builder = ConfirmDialog.ConfirmDialogBuilder(v.context)
        builder.setTitle(page.getString(R.string.title_verify_your_email))
        builder.setMessage(Html.fromHtml(content))
        builder.setPositiveButton(page.getString(R.string.resend_email))
        builder.setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
            override fun onClick(dialog: ConfirmDialog?) {
                AccountApi.resendVerificationEmail(page.user.id).then(object : BooleanCallback() {
                    override fun onSuccess(result: Boolean) {
                        if (result) {
                            page.runWhenAdded {
                                // The sent notice is built from v.context, the clicked view's
                                // context, which the callback keeps.
                                val sentBuilder = ConfirmDialog.ConfirmDialogBuilder(v.context)
                                sentBuilder.setTitle(R.string.title_verify_your_email)
                                sentBuilder.setCancelable(false)
                                sentBuilder.setMessage(R.string.email_sent_content)
                                sentBuilder.setPositiveButton(R.string.ok)
                                sentBuilder.show()
                            }
                        }
                    }
                })
                dialog?.dismiss()
            }
        })
        builder.setNegativeText(page.getString(R.string.cancel))
        // The negative button's text and background colors are passed as resource ids.
        builder.setNegativeTextColor(R.color.white)
        builder.setNegativeBackgroundColor(R.color.label_l2)
        builder.setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
            override fun onClick(dialog: ConfirmDialog?) {
                dialog?.dismiss()
            }
        })
        builder.show()
    }
}
