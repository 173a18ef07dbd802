/*
 * Dialog that holds a country code picker, found by the R.id.ccp view id and kept in the picker
 * field.
 */
package com.talrato.placey.ui.invite;

import android.app.Dialog;

import butterknife.BindView;

import com.talrato.placey.R;
import com.hbb20.CountryCodePicker;

public class CountryCodeDialog extends Dialog {

    @BindView(R.id.ccp) CountryCodePicker picker;

    protected CountryCodeDialog() {
        super(null);
    }
}
