/*
 * Runs the flow for changing the account's user ID. A confirm dialog first shows the current ID,
 * and a second tap reveals an edit field whose input is filtered, checked locally by checkUidError
 * and checked remotely by checkUserNameExist. Each check writes the single legalUid flag held by
 * this object, and saveUsername reads that flag to decide whether to send the request. On success
 * the new uid and profile flag are saved and a local broadcast is sent, then the dialog closes and
 * the success callback runs.
 */
package com.talrato.placey.util

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.component.CustomEditText
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ConfirmDialog.ConfirmDialogBuilder
import com.talrato.placey.widget.dialog.ConfirmDialog.ConfirmDialogListener
import com.talrato.placey.widget.dialog.ConfirmDialog.OnDismissListener
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi

object ChangeUidUtils {
    val TAG: String = ChangeUidUtils::class.java.simpleName
    /**
     * One flag for the whole object, so every dialog shown through it shares it. The text watcher,
     * the availability callback and a successful save all overwrite it, and the last one to write
     * wins.
     */
    private var legalUid = false

    @JvmStatic
    fun checkUidError(context: Context, uid: String): String {
        Logger.log(TAG, "ChangeUidUtils checkUidError uid: $uid")
        val user = UserConfig.getUser()
        val profile = UserConfig.getProfile()
        if (!Dumps.isValidUid(uid) || TextUtils.isEmpty(uid)) {
            Logger.log(TAG, "ChangeUidUtils checkUidError invalid_username")
            return context.getString(R.string.invalid_username)
        } else if (TextUtils.equals(user.uid, uid) && !profile.privateInfo.uidModified) {
            Logger.log(TAG, "ChangeUidUtils checkUidError warning_create_custom_userid")
            return context.getString(R.string.warning_create_custom_userid)
        } else if (!TextUtils.equals(user.uid, uid) && UserUtils.containsReservedWord(context, uid)) {
            Logger.log(TAG, "ChangeUidUtils checkUidError illegal_word")
            return context.getString(R.string.illegal_word)
        } else if (TextUtils.isEmpty(uid)) {
            Logger.log(TAG, "ChangeUidUtils checkUidError empty")
            return ""
        }
        Logger.log(TAG, "ChangeUidUtils checkUidError No Error")
        return ""
    }

    @JvmStatic
    fun checkUserNameExist(input: Editable, callback: (Boolean) -> Unit) {
        // When input equals the current uid, no request is made and callback is never invoked. The
        // caller's flag then keeps whatever the local check produced.
        if (TextUtils.equals(UserConfig.getUser().uid, input)) return
        AccountApi.checkUidAvailable(input.toString())
            .then(object : ApiCallback<Boolean>() {
                // A true value enables confirm and false shows an error in the dialog, so true is
                // treated as available.
                override fun onCompleted(value: Boolean) = callback(value)
            })
    }

    /**
     * @param layerFragment     对话框所在的Fragment
     * @param onSuccessCallback 需要监控确定修改之后的回调 设置成null也没关系
     * @param onCancelCallback  需要监控取消修改之后的回调 设置成null也没关系
     */
    @JvmOverloads
    @JvmStatic
    fun showChangeUserNameDialog(
        layerFragment: LayerFragment,
        onSuccessCallback: (() -> Unit)? = null,
        onCancelCallback: (() -> Unit)? = null
    ): ConfirmDialog {
        val context = layerFragment.requireContext()

        var dialog: ConfirmDialog? = null
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_change_username, null)
        val user = UserConfig.getUser()

        var isCancel = false

        contentView.findViewById<CustomEditText>(R.id.userNameEditText).setErrorCanGone(false)

        // complete runs only after a successful request, and only from the posted block. On
        // failure or a blocked request the dialog stays open.
        fun saveUsername(complete: () -> Unit) {
            var uid = contentView.findViewById<CustomEditText>(R.id.userNameEditText).getText()
            val isSameUid = TextUtils.equals(uid, user.uid)
            Logger.log(TAG, "saveUid isSameUid:$isSameUid")
            // Whitespace-only input is sent as an empty string, while other input is sent
            // untrimmed.
            if (TextUtils.getTrimmedLength(uid) == 0) {
                uid = ""
            }

            LoadingIndicator.show(context)

            // If the text is neither legal nor the current ID, nothing is sent. The indicator is
            // closed straight away and complete is not called.
            if (!legalUid && !isSameUid) {
                LoadingIndicator.dismiss()
            } else {
                ServiceRegistry.getInstance(context).accountManager.requestUserAction(uid, Consumer { success: Boolean ->
                    LoadingIndicator.dismiss(success)
                    if (success) {
                        // Saving the unchanged ID still goes through the request, but it does not
                        // mark the profile as modified.
                        if (!isSameUid) {
                            UserConfig.getProfile().privateInfo.uidModified = true
                        }
                        user.uid = uid
                        UserConfig.save()

                        LocalBroadcast.send(
                            context,
                            Intent("ev.InvalidateProfileUidOrPassword").putExtra("uidModified", true)
                        )

                        // Keeps later confirms allowed for the value that was just saved.
                        legalUid = true
                    }
                    // The error state and confirm button are updated through the view's message
                    // queue rather than directly inside the consumer.
                    contentView.post {
                        if (!success) {
                            contentView.findViewById<CustomEditText>(R.id.userNameEditText)
                                .setError(context.getString(R.string.user_id_already_exist))
                            dialog?.setConfirmEnabled(false)
                        } else {
                            contentView.findViewById<CustomEditText>(R.id.userNameEditText).resetError()
                            dialog?.setConfirmEnabled(true)
                            complete()
                            Analytics.logEvent("ChangeUID_SaveSuccessfully")
                        }
                    }
                })
            }
        }

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                Logger.log(TAG, "ChangeUidUtils onTextChanged mLegalUid:$legalUid")
                // Starts as legal only when the text equals the current uid; afterTextChanged then
                // recomputes it.
                legalUid = TextUtils.equals(charSequence, user.uid)
                val builder = SpannableStringBuilder(charSequence)
                var j = 0
                // Strips every character that Dumps.isValidUid rejects on its own. j counts
                // deletions so far and shifts indices into the shrinking builder. For example,
                // with "ab#c" and '#' rejected, i=2 deletes builder range 2..3 and sets j=1,
                // leaving "abc".
                for (i in 0 until charSequence!!.length) {
                    if (!Dumps.isValidUid(charSequence[i].toString())) {
                        builder.delete(i - j, i + 1 - j)
                        j++
                    }
                }
                val editText = contentView.findViewById<CustomEditText>(R.id.userNameEditText)
                // Writing the cleaned text fires this watcher again. On that pass the text already
                // matches builder, so it does not loop, and the cursor goes to the end.
                if (!TextUtils.equals(charSequence, builder)) {
                    editText.clearText()
                    editText.setText(builder.toString())
                    editText.setSelection(builder.length)
                }
                // count is 0 when the change inserted nothing, such as a deletion, so the field is
                // flagged as invalid for now.
                if (count == 0) {
                    legalUid = false
                    editText.setError(context.getString(R.string.invalid_username))
                }
            }

            override fun afterTextChanged(editable: Editable?) {
                // Overrides the value set in onTextChanged with the result of the full local
                // check.
                legalUid = checkUidError(
                    context,
                    editable!!.toString()
                ).isEmpty()
                Logger.log(TAG, "ChangeUidUtils onTextChanged checkUidError:$legalUid")

                val queriedText = editable.toString()
                checkUserNameExist(editable) { value ->
                    layerFragment.runWhenAdded {
                        val editText = contentView.findViewById<CustomEditText>(R.id.userNameEditText)
                        // A response for text that has since changed is ignored, so a slow reply
                        // cannot overwrite the state for newer input.
                        val isSame = editText.getText() == queriedText
                        if (!isSame) return@runWhenAdded
                        // The server answer replaces the local result, including when the local
                        // check had failed.
                        legalUid = value
                        Logger.log(TAG, "ChangeUidUtils onTextChanged checkUserNameExist:$legalUid")
                        if (!value) {
                            // An empty field gets the invalid-name message instead of the
                            // already-exists one; confirm is disabled either way.
                            if (editText.getText().isEmpty()) {
                                editText.setError(context.getString(R.string.invalid_username))
                                dialog?.setConfirmEnabled(false)
                            } else {
                                editText.setError(
                                    context.getString(R.string.user_id_already_exist)
                                )
                                dialog?.setConfirmEnabled(false)
                            }
                        } else {
                            editText.resetError()
                            dialog?.setConfirmEnabled(true)
                        }
                    }
                }
            }
        }

        val confirmDialogListener = object : ConfirmDialogListener {
            override fun onClick(d: ConfirmDialog?) {
                // If the fragment is no longer added, the dialog just closes and is treated as a
                // cancel, with neither callback run.
                if (layerFragment.isAdded) {
                    val userNameEditText =
                        contentView.findViewById<CustomEditText>(R.id.userNameEditText)

                    // The positive button works in two stages. While the field is hidden, a tap
                    // reveals it and relabels the button as save; once it is shown, a tap saves.
                    if (userNameEditText.getVisibility() == View.VISIBLE) {
                        Analytics.logEvent("ChangeUID_SaveClick")
                        saveUsername {
                            contentView.findViewById<CustomEditText>(R.id.userNameEditText).clearInputFocus()
                            d?.dismiss()
                            onSuccessCallback?.invoke()
                        }
                    } else {
                        Analytics.logEvent("ChangeUID_ChangeClick")
                        userNameEditText.setVisibility(View.VISIBLE)
                        contentView.findViewById<TextView>(R.id.descriptionTextView).setVisibility(View.GONE)
                        userNameEditText.requestFocus()
                        userNameEditText.showKeyboard()
                        dialog?.findViewById<TextView>(R.id.confirm_positive)?.text = context.getString(R.string.save)
                        // Confirm stays disabled until an availability reply for the current text
                        // enables it.
                        dialog?.setConfirmEnabled(false)
                    }
                } else {
                    contentView.findViewById<CustomEditText>(R.id.userNameEditText).clearInputFocus()
                    d?.dismiss()
                    isCancel = true
                }
            }
        }

        val cancelListener = object : ConfirmDialogListener {
            override fun onClick(d: ConfirmDialog?) {
                // Set before dismiss so dismissListener does not log a second cancel event.
                isCancel = true
                val userNameEditText = contentView.findViewById<CustomEditText>(R.id.userNameEditText)
                if (userNameEditText.getVisibility() == View.VISIBLE) {
                    Analytics.logEvent("ChangeUID_SaveCancel")
                } else {
                    Analytics.logEvent("ChangeUID_ChangeCancel")
                }
                d?.dismiss()
                onCancelCallback?.invoke()
            }
        }

        // Initial state: the edit field is hidden, its hint shows the current uid and the
        // description is visible.
        contentView.findViewById<CustomEditText>(R.id.userNameEditText)
            .setVisibility(View.GONE)
        contentView.findViewById<CustomEditText>(R.id.userNameEditText)
            .setHint(user.uid)
        contentView.findViewById<CustomEditText>(R.id.userNameEditText)
            .addTextChangedListener2(textWatcher)

        contentView.findViewById<TextView>(R.id.descriptionTextView).apply {
            visibility = View.VISIBLE
            text = context.getString(R.string.change_username_description, user.uid)
        }

        // Logs a cancel event by stage only when the dismissal was not already marked as a cancel
        // by either listener.
        val dismissListener = object : OnDismissListener {
            override fun onDismiss() {
                if (!isCancel) {
                    val userNameEditText = contentView.findViewById<CustomEditText>(R.id.userNameEditText)
                    if (userNameEditText.getVisibility() == View.VISIBLE) {
                        Analytics.logEvent("ChangeUID_SaveCancel")
                    } else {
                        Analytics.logEvent("ChangeUID_ChangeCancel")
                    }
                }
            }
        }

        dialog = ConfirmDialogBuilder(context) // 为了setConfirmEnabled
            .setTitle(R.string.change_username)
            .setContentView(contentView)
            .setPositiveText(R.string.change)
            .setPositiveListener(confirmDialogListener)
            .setNegativeText(R.string.cancel)
            .setNegativeTextColor(R.color.label_l2)
            .setNegativeBackgroundColor(R.color.backgrounds_evevated_1st)
            .setNegativeListener(cancelListener)
            .setOnDismissListener(dismissListener)
            .setCancelable(false)
            .show()

        Analytics.logEvent("ChangeUID_Show")
        // dialog is assigned just above, so the non-null assertion holds; the listeners built
        // earlier reach it through nullable calls.
        return dialog!!
    }
}
