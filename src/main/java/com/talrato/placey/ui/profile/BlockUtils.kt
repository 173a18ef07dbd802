/*
 * Shows confirmation dialogs for blocking and unblocking another user, built with
 * ConfirmDialogBuilder and titled with the user's uid. Two of the helpers confirm and then call
 * ProfileApi.changeUserState with the "user_block" state, showing a LoadingIndicator until success
 * and tracking analytics events. The other two make no request and hand the decision straight to
 * the caller's callback. Every helper runs the caller's cancelCallback when the negative button is
 * pressed, and cancelCallback defaults to a no-op.
 */
package com.talrato.placey.ui.profile

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ConfirmDialog.ConfirmDialogBuilder
import com.talrato.placey.widget.dialog.ConfirmDialog.ConfirmDialogListener
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.callback.BooleanCallback

object BlockUtils {

    private val TAG = BlockUtils::class.java.simpleName

    /**
     * The positive button sends the block request. blockCallback runs only from the request's
     * onSuccess, after a non-cancelable "user blocked" notice has been queued through the
     * fragment.
     */
    @JvmStatic
    fun showBlockUserDialog(
        context: Context,
        fragment: LayerFragment,
        user: User,
        blockCallback: () -> Unit,
        cancelCallback: () -> Unit = {}
    ) {
        ConfirmDialogBuilder(context).apply {
            setTitle(fragment.getString(R.string.block_user, user.uid))
            setMessage(fragment.getString(R.string.block_user_description))
            setPositiveButton(fragment.getString(R.string.block))
            setCancelable(true)
            setPositiveListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    // The indicator is shown before the request and hidden only in onSuccess. It
                    // therefore stays up until that callback arrives.
                    LoadingIndicator.show(context)
                    Analytics.track("OthersProfile_MoreBlock_Sure")
                    // Passing true sets the "user_block" state. onSuccess does not inspect the
                    // Boolean result, so the notice and blockCallback run whatever value comes
                    // back.
                    ProfileApi.changeUserState(user.id, "user_block", true).then(object : BooleanCallback() {
                        override fun onSuccess(result: Boolean) {
                            LoadingIndicator.hide()
                            // The notice is not shown directly from the network callback. It is
                            // passed to fragment.postAction instead.
                            fragment.postAction({
                                ConfirmDialogBuilder(context).apply {
                                    setTitle(fragment.getString(R.string.user_be_blocked, user.uid))
                                    setMessage(fragment.getString(R.string.user_be_blocked_description))
                                    setPositiveButton(fragment.getString(R.string.ok))
                                    setCancelable(false)
                                    show()
                                }
                            })
                            // This runs right after the notice is handed to postAction. It may
                            // therefore run before the notice actually appears.
                            blockCallback()
                        }
                    })
                    // The confirm dialog is dismissed as soon as the request starts, without
                    // waiting for the response. The callbacks keep their own references to context
                    // and fragment.
                    dialog?.dismiss()
                }
            })
            setNegativeText(fragment.getString(R.string.cancel))
            // These colour arguments are resource ids (R.color), not resolved colour values.
            setPositiveTextColor(R.color.white)
            setNegativeTextColor(R.color.label_l2)
            setNegativeListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    Analytics.track("OthersProfile_MoreBlock_No")
                    cancelCallback()
                    dialog?.dismiss()
                }
            })
            show()
        }
    }

    /**
     * This is the same dialog with no request and no analytics. On confirm it runs blockCallback,
     * closes the dialog and then shows the "user blocked" notice at once. Unlike
     * showBlockUserDialog, it does not call setCancelable on the notice.
     */
    @JvmStatic
    fun showBlockUserDialogWithoutAction(context: Context, fragment: LayerFragment, user: User, blockCallback: () -> Unit, cancelCallback: () -> Unit = {}) {
        ConfirmDialogBuilder(context).apply {
            setTitle(fragment.getString(R.string.block_user, user.uid))
            setMessage(fragment.getString(R.string.block_user_description))
            setPositiveButton(fragment.getString(R.string.block))
            setCancelable(true)
            setPositiveListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    blockCallback()
                    dialog?.dismiss()
                    ConfirmDialogBuilder(context).apply {
                        setTitle(fragment.getString(R.string.user_be_blocked, user.uid))
                        setMessage(fragment.getString(R.string.user_be_blocked_description))
                        setPositiveButton(fragment.getString(R.string.ok))
                        show()
                    }
                }
            })
            // This uses the resource-id overload of setNegativeText rather than a resolved string.
            setNegativeText(R.string.cancel)
            setNegativeListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    cancelCallback()
                    dialog?.dismiss()
                }
            })
            show()
        }
    }

    /**
     * This unblock confirmation makes no request and tracks nothing. It only runs unBlockCallback
     * or cancelCallback and then dismisses, so the caller performs any state change itself.
     */
    @JvmStatic
    fun showUnblockDialogWithoutAction(context: Context, fragment: LayerFragment, user: User, unBlockCallback: () -> Unit, cancelCallback: () -> Unit = {}) {
        ConfirmDialogBuilder(context).apply {
            setTitle(fragment.getString(R.string.unblock_user, user.uid))
            setMessage(fragment.getString(R.string.unblock_user_description))
            setPositiveButton(fragment.getString(R.string.unblock))
            setCancelable(true)
            setPositiveListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    unBlockCallback()
                    dialog?.dismiss()
                }
            })
            setNegativeText(R.string.cancel)
            setNegativeListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    cancelCallback()
                    dialog?.dismiss()
                }
            })
            show()
        }
    }

    /**
     * The confirm button clears the block through ProfileApi and runs unBlockCallback in
     * onSuccess. fromMore only selects the analytics event names. For example, fromMore = true
     * tracks "OthersProfile_MoreUnBlock_Sure" or "OthersProfile_MoreUnBlock_No", and false tracks
     * the names without "More".
     */
    @JvmStatic
    fun showUnblockUserDialog(context: Context, fragment: LayerFragment, user: User, fromMore: Boolean, unBlockCallback: () -> Unit, cancelCallback: () -> Unit = {}) {
        ConfirmDialogBuilder(context).apply {
            setTitle(fragment.getString(R.string.unblock_user, user.uid))
            setCancelable(true)
            setMessage(fragment.getString(R.string.unblock_user_description))
            setPositiveButton(fragment.getString(R.string.unblock))
            setPositiveListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    LoadingIndicator.show(context)
                    Analytics.track(if (fromMore) "OthersProfile_MoreUnBlock_Sure" else "OthersProfile_UnBlock_Sure")
                    // Passing false clears the "user_block" state. No follow-up notice is shown
                    // here, unlike the blocking path.
                    ProfileApi.changeUserState(user.id, "user_block", false).then(object : BooleanCallback() {
                        override fun onSuccess(result: Boolean) {
                            LoadingIndicator.hide()
                            unBlockCallback()
                        }
                    })
                    // The dialog closes immediately while the request is still pending, and the
                    // loading indicator stays visible in the meantime.
                    dialog?.dismiss()
                }
            })
            setNegativeText(R.string.cancel)
            setNegativeListener(object : ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    Analytics.track(if (fromMore) "OthersProfile_MoreUnBlock_No" else "OthersProfile_UnBlock_No")
                    cancelCallback()
                    dialog?.dismiss()
                }
            })
            show()
        }
    }
}
