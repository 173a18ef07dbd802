package com.talrato.placey.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.talrato.app.function.Callback;
import com.talrato.app.function.Consumer;
import com.talrato.placey.R;
import com.talrato.placey.widget.DialogBuilder;

/**
 * The small dialogs shared by many pages: login required, report reason, report comment,
 * publishing in progress, and the error / user-not-found popups that close the page.
 */
public final class LoginDialogs {

    private LoginDialogs() {}

    /** Tells a guest that the action needs an account. */
    public static Dialog create(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.login_required_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /** A post is still uploading: a new one can't be started yet. */
    public static Dialog publishingDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.publishing_in_progress)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * Lists the report reasons. A preset reason hands its type code ("1", "2", ...) to the
     * consumer; the last item ("other") hands an empty string so the caller asks for a comment.
     */
    public static Dialog createReportDialog(Context context, final Consumer<String> onReason) {
        final String[] reasons = context.getResources().getStringArray(R.array.report_reasons);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.report)
                .setItems(reasons, (dialog, which) -> {
                    String type = which == reasons.length - 1 ? "" : String.valueOf(which + 1);
                    onReason.accept(type);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /** Asks for a free-text report; the text goes to the consumer on send. */
    public static Dialog createReportCommentDialog(Context context, final Consumer<String> onText) {
        final EditText input = new EditText(context);
        input.setHint(R.string.report_comment_hint);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.report)
                .setView(input)
                .setPositiveButton(R.string.send, (dialog, which) -> onText.accept(input.getText().toString()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    /** Something went wrong loading the page: OK runs onClose (the caller closes the page). */
    public static DialogBuilder createErrorDialog(Context context, Callback onClose) {
        return closingPopup(context, R.string.error_generic, onClose);
    }

    /** The user no longer exists: OK runs onClose. */
    public static DialogBuilder userNotFoundDialog(Context context, Callback onClose) {
        return closingPopup(context, R.string.user_not_found, onClose);
    }

    private static DialogBuilder closingPopup(Context context, int message, final Callback onClose) {
        DialogBuilder builder = DialogBuilder.create(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (onClose != null) onClose.call();
        });
        return builder;
    }
}
