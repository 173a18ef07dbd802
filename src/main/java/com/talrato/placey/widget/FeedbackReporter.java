/*
 * Opens a full-screen translucent dialog where the user picks one of five subjects, enters an
 * email and a message, and sends them through FeedbackApi. create builds and shows the dialog,
 * ButterKnife fills the view fields, and then setupSubjects and setupListeners wire the form. Text
 * watchers and subject clicks recompute validity to restyle the send button, onClick dispatches
 * the remaining taps, and the chosen subject is kept in subjectType. The dialog closes from the
 * action bar or after a send that reports true.
 */
package com.talrato.placey.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.R;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.util.Dumps;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.sdk.api.FeedbackApi;
import com.talrato.sdk.callback.BooleanCallback;

public class FeedbackReporter implements View.OnClickListener {
    private final Context context;
    private final Dialog dialog;

    @BindView(R.id.action_bar)
    HapticActionBar actionBar;
    @BindView(R.id.email_alert_text)
    TextView emailAlertText;
    @BindView(R.id.email_edit)
    EditText emailEdit;
    @BindView(R.id.email_clear_btn)
    ImageView emailClearButton;
    @BindView(R.id.message_edit)
    EditText messageEdit;
    @BindView(R.id.count_text)
    TextView countText;
    @BindView(R.id.send_button)
    TextView sendButton;
    @BindView(R.id.subject_view_1)
    View subjectView1;
    @BindView(R.id.subject_view_2)
    View subjectView2;
    @BindView(R.id.subject_view_3)
    View subjectView3;
    @BindView(R.id.subject_view_4)
    View subjectView4;
    @BindView(R.id.subject_view_5)
    View subjectView5;

    /**
     * The subject code sent with the report: "1" to "5" match subjectView1 to subjectView5. It
     * starts at "1" because setupSubjects checks the first subject.
     */
    private String subjectType = "1";

    private FeedbackReporter(Context context) {
        this.context = context;
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The content view must be set before ButterKnife.bind, which looks the bound ids up in
        // the dialog's views.
        dialog.setContentView(R.layout.feed_back_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // bind
        ButterKnife.bind(this, dialog);

        setupSubjects();
        setupListeners();
    }

    public static FeedbackReporter create(Context context) {
        return new FeedbackReporter(context);
    }

    private void updateSendButton() {
        // Only the background changes; the button stays clickable, and submitReport checks
        // isFormValid again before sending.
        sendButton.setBackgroundResource(isFormValid() ? R.drawable.claim_place_action_bg : R.drawable.claim_place_non_action_bg);
    }

    private boolean isFormValid() {
        // A visible alert means the last email text was empty or failed Dumps.isValidEmail, so the
        // form is invalid even before the empty checks below.
        if(emailAlertText.isShown())
            return false;
        if(emailEdit.getEditableText().toString().trim().isEmpty())
            return false;
        if(messageEdit.getEditableText().toString().trim().isEmpty())
            return false;
        return true;
    }

    private void onCloseClicked(View v) {
        dialog.dismiss();
    }

    private void onSubjectClicked(View v) {
        setSubjectChecked(subjectView1, false);
        setSubjectChecked(subjectView2, false);
        setSubjectChecked(subjectView3, false);
        setSubjectChecked(subjectView4, false);
        setSubjectChecked(subjectView5, false);
        // Clearing all five and then checking the clicked view keeps exactly one subject marked.
        setSubjectChecked(v, true);

        updateSendButton();

    }

    private void submitReport() {
        if(isFormValid()) {
            // The email and message are sent untrimmed, although validity was judged on trimmed
            // text.
            String email = emailEdit.getEditableText().toString();
            String message = messageEdit.getEditableText().toString();
            String subject = subjectType;

            // Only a true result posts the toast and the dismissal through ApplicationLoader's
            // handler; a false result leaves the dialog open with the form as typed.
            FeedbackApi.sendFeedback(context, email, message, subject).then(new BooleanCallback() {
                private void showSuccess() {
                    ToastUtils.show(context, R.string.report_successfully);
                    dialog.dismiss();
                }

                @Override
                public void onSuccess(boolean result) {
                    if (result) {
                        ApplicationLoader.getHandler().post(() -> showSuccess());
                    }
                }
            });
        }
    }

    private void setupListeners() {
        // Button index 0 of the action bar closes the dialog without sending.
        actionBar.setButtonClickListener(0, view -> onCloseClicked(view));
        emailClearButton.setOnClickListener(this);

        subjectView1.setOnClickListener(this);
        subjectView2.setOnClickListener(this);
        subjectView3.setOnClickListener(this);
        subjectView4.setOnClickListener(this);
        subjectView5.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String email = editable.toString().trim();
                // Hidden first so that a valid address clears an alert left by an earlier
                // keystroke; both failing cases show it again before updating the button.
                emailAlertText.setVisibility(View.GONE);
                if (email.length() == 0) {
                    emailAlertText.setVisibility(View.VISIBLE);
                    updateSendButton();
                    return;
                } else if (!Dumps.isValidEmail(email)) {
                    emailAlertText.setVisibility(View.VISIBLE);
                    updateSendButton();
                    return;
                } else {
                    updateSendButton();
                }
            }
        });

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString().trim();
                // Text longer than 320 characters after trimming is replaced by its first 320
                // characters. That edit fires this watcher again, which then finds 320 or fewer
                // and stops. Example: 330 characters with no edge spaces become 320, and the
                // counter reads "320 / 320".
                if(text.length() > 320) {
                    editable.clear();
                    editable.append(text.substring(0, 320));
                }
                // The counter uses the untrimmed length, so "hi " reads "3 / 320", while the limit
                // check above uses the trimmed length.
                countText.setText(editable.toString().length() + " / 320");
                updateSendButton();
            }
        });
    }

    private void setSubjectChecked(View subjectView, boolean checked) {
        // Each subject view must contain a check_icon child, and setupSubjects also needs a
        // subject_text child.
        ImageView checkIcon = subjectView.findViewById(R.id.check_icon);
        checkIcon.setImageResource(checked ? R.drawable.select_sticker_20 : R.drawable.circle_white_dark_border);
    }

    private void setupSubjects() {
        ((TextView)subjectView1.findViewById(R.id.subject_text)).setText(R.string.user_feedback_support);
        ((TextView)subjectView2.findViewById(R.id.subject_text)).setText(R.string.user_safety_privacy);
        ((TextView)subjectView3.findViewById(R.id.subject_text)).setText(R.string.report_violation);
        ((TextView)subjectView4.findViewById(R.id.subject_text)).setText(R.string.business_engagement);
        ((TextView)subjectView5.findViewById(R.id.subject_text)).setText(R.string.career_opportunities);
        setSubjectChecked(subjectView1, true);
        countText.setText("0 / 320");

        emailEdit.setFocusable(true);
        emailEdit.setFocusableInTouchMode(true);
    }

    @Override
    public void onClick(View v) {
        // equals on views compares identity, so each branch matches one bound view.
        if(v.equals(emailClearButton)) {
            emailEdit.setText("");
        } else if (v.equals(subjectView1)) {
            subjectType = "1";
            onSubjectClicked(v);
        } else if (v.equals(subjectView2)) {
            subjectType = "2";
            onSubjectClicked(v);
        } else if (v.equals(subjectView3)) {
            subjectType = "3";
            onSubjectClicked(v);
        } else if (v.equals(subjectView4)) {
            subjectType = "4";
            onSubjectClicked(v);
        } else if (v.equals(subjectView5)) {
            subjectType = "5";
            onSubjectClicked(v);
        } else if(v.equals(sendButton)) {
            submitReport();
        }
    }
}
