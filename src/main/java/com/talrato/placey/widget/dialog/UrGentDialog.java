/*
 * Declares a dialog with view fields for a title, description, terms text and yes and no rounded
 * buttons, annotated with their layout ids for binding.
 */
package com.talrato.placey.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.widget.rounded.RoundedButton;

public class UrGentDialog extends Dialog {

    /**
     * Protected, so only subclasses or same-package code can create it.
     */
    protected UrGentDialog(Context context) {
        super(context);
    }

    @BindView(R.id.tv_title) TextView tvTitle;
    @BindView(R.id.tv_description) TextView tvDescription;
    @BindView(R.id.tv_term) TextView tvTerm;
    @BindView(R.id.btn_yes) RoundedButton btnYes;
    @BindView(R.id.btn_no) RoundedButton btnNo;
}
