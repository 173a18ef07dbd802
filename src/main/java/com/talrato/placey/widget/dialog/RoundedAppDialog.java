/*
 * Shows a non-cancelable dialog built from a layout resource, with a title that starts hidden, a
 * description whose links are clickable, and positive, optional second positive and negative
 * buttons. The constructors chain down to the three-argument one, which sets the content view,
 * binds the view fields and wires each button's click handler. Each click handler dismisses the
 * dialog and then runs the callback stored by the matching setter, if one is set. Setters may
 * therefore be called at any time before the user clicks.
 */
package com.talrato.placey.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.function.Callback;
import com.talrato.placey.R;

public class RoundedAppDialog extends Dialog {
    @BindView(R.id.tv_title) TextView titleTextView;
    @BindView(R.id.tv_description) public TextView descriptionTextView;
    @BindView(R.id.tv_negative) TextView negativeTextView;
    @BindView(R.id.btn_positive) Button positiveButton;
    @BindView(R.id.btn_positive_2) Button positiveButton2;

    private Callback negativeAction, positiveAction, positiveSecondaryAction;

    /**
     * Uses the default rounded dialog layout; a custom layout passed to the other constructors
     * must contain the same required view ids.
     */
    public RoundedAppDialog(Context context) {
        this(context, R.layout.rounded_app_dialog);
    }

    public RoundedAppDialog(Context context, int rid) {
        // Defaults to a translucent theme without a title bar.
        this(context, android.R.style.Theme_Translucent_NoTitleBar, rid);
    }

    public RoundedAppDialog(Context context, int themeResId, int rid) {
        super(context, themeResId);

        // The content view must be set before binding, since binding looks the views up inside it;
        // a missing required id fails here.
        setContentView(rid);
        ButterKnife.bind(this);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The title stays hidden until setTitle fills it and makes it visible.
        titleTextView.setVisibility(View.GONE);

        // Lets link spans in the description text respond to taps.
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        positiveButton.setOnClickListener(this::onPositiveClick);
        // The second positive button is optional in the layout, so it is null when absent.
        if (positiveButton2 != null)
             positiveButton2.setOnClickListener(this::onPositiveSecondaryClick);
        negativeTextView.setOnClickListener(this::onNegativeClick);
    }

    private void onPositiveClick(View v) {
        // Dismissing first means a null callback still closes the dialog.
        dismiss();
        if (positiveAction != null)
            positiveAction.call();
    }

    private void onPositiveSecondaryClick(View v) {
        dismiss();
        if (positiveSecondaryAction != null)
            positiveSecondaryAction.call();
    }

    private void onNegativeClick(View v) {
        dismiss();
        if (negativeAction != null)
            negativeAction.call();
    }

    public void setDescription(int rid) {
        descriptionTextView.setText(rid);
    }

    public void setDescription(CharSequence txt) {
        descriptionTextView.setText(txt);
    }

    public void setPositiveAction(Callback action) {
        positiveAction = action;
    }

    public void setPositiveButton(int rid, Callback action) {
        setPositiveButton(getContext().getString(rid), action);
    }

    public void setPositiveButton(CharSequence txt, Callback action) {
        positiveButton.setText(txt);
        this.setPositiveAction(action);
    }

    @Override
    public void setTitle(int rid) {
        setTitle(getContext().getString(rid));
    }

    @Override
    public void setTitle(CharSequence txt) {
        titleTextView.setText(txt);
        titleTextView.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int rid, Callback action) {
        negativeTextView.setText(rid);
        negativeAction = action;
    }
}
