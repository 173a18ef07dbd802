/*
 * Dialog whose cancel button and ProgressWheel fields are filled by ButterKnife from views with
 * the matching ids.
 */
package com.talrato.placey.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import butterknife.BindView;

import com.talrato.placey.R;

public class LoadingProgressDialog extends Dialog {

    @BindView(R.id.loading_button_cancel)
    Button mCancelButton;

    @BindView(R.id.progressbar)
    ProgressWheel mWheel;

    protected LoadingProgressDialog(Context context) {
        super(context);
    }
}
