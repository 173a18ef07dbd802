/*
 * Builds a card dialog from the fields of a ConfirmDialogBuilder. The constructor reads each field
 * once and shows or hides each part: the title, the message, a custom content view, an option row
 * and two buttons. Colour fields hold resource ids, and 0 keeps the layout's own colour. Every tap
 * goes through click(), which hands the dialog to the listener or dismisses it when there is none.
 * The builder stays reachable from the dialog, and only the option icon and the positive button
 * can be changed after construction.
 */
package com.talrato.placey.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrato.placey.R;

/**
 * A card dialog: title, message or a custom content view, an optional option row (icon + text),
 * and positive/negative buttons. Built with ConfirmDialogBuilder; each button runs its listener
 * (the listener decides whether to dismiss; with no listener the button just dismisses).
 */
public class ConfirmDialog extends Dialog {

    /** A button of the dialog was tapped. */
    public interface ConfirmDialogListener {
        /**
         * The dialog is passed to the listener so it can dismiss, or keep the dialog open, for
         * example after disabling confirm.
         */
        void onClick(ConfirmDialog dialog);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * The builder is kept so callers can read its listeners and content view back through
     * getBuilder.
     */
    private final ConfirmDialogBuilder builder;
    private final ImageView optionIcon;
    private final Button positiveButton;

    public ConfirmDialog(ConfirmDialogBuilder builder) {
        super(builder.getContext());
        this.builder = builder;
        setContentView(R.layout.confirm_dialog);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // One flag controls both the back key and touches outside the card.
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);

        TextView title = findViewById(R.id.confirm_title);
        title.setText(builder.title);
        // A null title or message hides its view entirely, so the card takes no space for it.
        title.setVisibility(builder.title == null ? View.GONE : View.VISIBLE);
        if (builder.titleColor != 0) title.setTextColor(color(builder.titleColor));

        TextView message = findViewById(R.id.confirm_message);
        message.setText(builder.message);
        message.setVisibility(builder.message == null ? View.GONE : View.VISIBLE);
        if (builder.messageColor != 0) message.setTextColor(color(builder.messageColor));

        FrameLayout content = findViewById(R.id.confirm_content);
        if (builder.contentView != null) {
            // A view can have only one parent, and addView throws if it already has one, so the
            // view is first taken out of the layout it is in, for example a dialog shown before.
            if (builder.contentView.getParent() instanceof ViewGroup)
                ((ViewGroup) builder.contentView.getParent()).removeView(builder.contentView);
            content.addView(builder.contentView);
            if (builder.contentPadding != null)
                content.setPadding(builder.contentPadding[0], 0, builder.contentPadding[1], 0);
        } else {
            content.setVisibility(View.GONE);
        }

        View option = findViewById(R.id.confirm_option);
        optionIcon = findViewById(R.id.confirm_option_icon);
        TextView optionText = findViewById(R.id.confirm_option_text);
        // The option row shows only when it has text; an icon set without text is not shown.
        if (builder.optionText != null) {
            optionText.setText(builder.optionText);
            if (builder.optionIcon != 0) optionIcon.setImageResource(builder.optionIcon);
            if (builder.optionTextColor != 0) optionText.setTextColor(color(builder.optionTextColor));
            if (builder.optionBackgroundColor != 0) option.setBackgroundColor(color(builder.optionBackgroundColor));
            option.setOnClickListener(v -> click(builder.optionListener));
        } else {
            option.setVisibility(View.GONE);
        }

        positiveButton = findViewById(R.id.confirm_positive);
        // The positive and negative buttons share one setup, and a null text hides that button.
        setupButton(positiveButton, builder.positiveText, builder.positiveTextColor,
                builder.positiveBackgroundColor, builder.positiveListener);
        setupButton(findViewById(R.id.confirm_negative), builder.negativeText, builder.negativeTextColor,
                builder.negativeBackgroundColor, builder.negativeListener);

        // The builder's listener is read at dismiss time, so a listener set on the builder after
        // creation is still called.
        setOnDismissListener(d -> {
            if (builder.onDismissListener != null) builder.onDismissListener.onDismiss();
        });
    }

    private int color(int res) {
        // Resolves a colour resource id against the dialog's context; callers check for 0 first.
        return ContextCompat.getColor(getContext(), res);
    }

    private void setupButton(Button button, CharSequence text, int textColor, int backgroundColor,
                             ConfirmDialogListener listener) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        if (textColor != 0) button.setTextColor(color(textColor));
        if (backgroundColor != 0) button.setBackgroundColor(color(backgroundColor));
        button.setOnClickListener(v -> click(listener));
    }

    private void click(ConfirmDialogListener listener) {
        // A listener that does not call dismiss keeps the dialog open.
        if (listener != null) listener.onClick(this);
        else dismiss();
    }

    public void updateOptionIcon(int icon) {
        // This works whether or not the option row is shown, because the icon view is looked up in
        // every case.
        optionIcon.setImageResource(icon);
    }

    public void setConfirmEnabled(boolean enabled) {
        // Only the positive button can be toggled, for example while the input is not yet valid.
        positiveButton.setEnabled(enabled);
    }

    public ConfirmDialogBuilder getBuilder() {
        return builder;
    }

    /** Collects what the dialog shows; show() builds and shows it. */
    public static class ConfirmDialogBuilder {
        /**
         * The remaining fields are package-private so the dialog's constructor can read them
         * directly. Null texts and 0 colours mean "not set".
         */
        private final Context context;
        CharSequence title;
        int titleColor;
        CharSequence message;
        int messageColor;
        View contentView;
        /**
         * The array holds two entries, start then end, and stays null when no padding was set.
         */
        int[] contentPadding;
        CharSequence positiveText;
        int positiveTextColor;
        int positiveBackgroundColor;
        ConfirmDialogListener positiveListener;
        CharSequence negativeText;
        int negativeTextColor;
        int negativeBackgroundColor;
        ConfirmDialogListener negativeListener;
        CharSequence optionText;
        int optionIcon;
        int optionTextColor;
        int optionBackgroundColor;
        ConfirmDialogListener optionListener;
        OnDismissListener onDismissListener;
        /**
         * True by default, so a dialog can be dismissed with back or by touching outside unless a
         * caller turns that off.
         */
        boolean cancelable = true;

        public ConfirmDialogBuilder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        private CharSequence text(int res) {
            // Resource setters resolve the text right away with this context.
            return context.getString(res);
        }

        public ConfirmDialogBuilder setTitle(int res) { title = text(res); return this; }
        public ConfirmDialogBuilder setTitle(CharSequence text) { title = text; return this; }
        public ConfirmDialogBuilder setMessage(int res) { message = text(res); return this; }
        public ConfirmDialogBuilder setMessage(CharSequence text) { message = text; return this; }
        public ConfirmDialogBuilder setTitleColor(int colorRes) { titleColor = colorRes; return this; }
        public ConfirmDialogBuilder setMessageColor(int colorRes) { messageColor = colorRes; return this; }
        public ConfirmDialogBuilder setContentView(View view) { contentView = view; return this; }
        public View getContentView() { return contentView; }
        /** Horizontal padding (start, end) in px around the content view. */
        public ConfirmDialogBuilder setContentPadding(int start, int end) { contentPadding = new int[]{start, end}; return this; }
        public ConfirmDialogBuilder setPositiveButton(int res) { positiveText = text(res); return this; }
        public ConfirmDialogBuilder setPositiveButton(CharSequence text) { positiveText = text; return this; }
        public ConfirmDialogBuilder setPositiveText(int res) { return setPositiveButton(res); }
        public ConfirmDialogBuilder setPositiveText(CharSequence text) { return setPositiveButton(text); }
        public ConfirmDialogBuilder setPositiveTextColor(int colorRes) { positiveTextColor = colorRes; return this; }
        public ConfirmDialogBuilder setPositiveBackgroundColor(int colorRes) { positiveBackgroundColor = colorRes; return this; }
        public ConfirmDialogBuilder setPositiveListener(ConfirmDialogListener l) { positiveListener = l; return this; }
        /** The positive button's listener. */
        public ConfirmDialogBuilder setListener(ConfirmDialogListener l) { positiveListener = l; return this; }
        /**
         * Returns the positive button's listener, the same field that setListener and
         * setPositiveListener write.
         */
        public ConfirmDialogListener getListener() { return positiveListener; }
        public ConfirmDialogBuilder setNegativeText(int res) { negativeText = text(res); return this; }
        public ConfirmDialogBuilder setNegativeText(CharSequence text) { negativeText = text; return this; }
        public ConfirmDialogBuilder setNegativeTextColor(int colorRes) { negativeTextColor = colorRes; return this; }
        public ConfirmDialogBuilder setNegativeBackgroundColor(int colorRes) { negativeBackgroundColor = colorRes; return this; }
        public ConfirmDialogBuilder setNegativeListener(ConfirmDialogListener l) { negativeListener = l; return this; }
        public ConfirmDialogBuilder setOptionText(int res) { optionText = text(res); return this; }
        public ConfirmDialogBuilder setOptionIcon(int res) { optionIcon = res; return this; }
        public ConfirmDialogBuilder setOptionTextColor(int colorRes) { optionTextColor = colorRes; return this; }
        public ConfirmDialogBuilder setOptionBackgroundColor(int colorRes) { optionBackgroundColor = colorRes; return this; }
        public ConfirmDialogBuilder setOptionListener(ConfirmDialogListener l) { optionListener = l; return this; }
        public ConfirmDialogBuilder setOnDismissListener(OnDismissListener l) { onDismissListener = l; return this; }
        public OnDismissListener getOnDismissListener() { return onDismissListener; }
        public ConfirmDialogBuilder setCancelable(boolean value) { cancelable = value; return this; }

        public ConfirmDialog create() {
            // Each call builds a new dialog from the current fields. With a shared content view,
            // that view moves from the dialog it was in to the new one.
            return new ConfirmDialog(this);
        }

        public ConfirmDialog show() {
            // show() creates the dialog and shows it straight away, and returns it so the caller
            // can dismiss it or change it later.
            ConfirmDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
