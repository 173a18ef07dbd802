package com.talrato.placey.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert builder (framework AlertDialog, so any theme will do). A page shows it through
 * its popup host, which calls build(); show() builds and shows directly.
 */
public class DialogBuilder extends AlertDialog.Builder {

    private boolean dismissOnTouchOutside;

    protected DialogBuilder(Context context) {
        super(context);
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    @Override
    public DialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public DialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public DialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    /** One "OK" button that closes the dialog. */
    public DialogBuilder addOkButton() {
        setPositiveButton(android.R.string.ok, null);
        return this;
    }

    /** A "Cancel" button that closes the dialog. */
    public DialogBuilder setNegativeButton() {
        setNegativeButton(android.R.string.cancel, null);
        return this;
    }

    /** A tap outside the dialog closes it too. */
    public DialogBuilder dismissOnClick() {
        dismissOnTouchOutside = true;
        return this;
    }

    public AlertDialog build() {
        AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
        return dialog;
    }

    /** Drops what a built builder still holds (its view and listeners), so it keeps no page alive. */
    public static void recycle(DialogBuilder builder) {
        builder.setView(null);
        builder.setOnDismissListener(null);
        builder.setOnCancelListener(null);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = build();
        dialog.show();
        return dialog;
    }

    /** An alert saying there is no network, with one OK button (for CommentsView). */
    public static void showNetworkError(Context context) {
        create(context).setMessage(com.talrato.placey.R.string.no_available_network).addOkButton().show();
    }
}
