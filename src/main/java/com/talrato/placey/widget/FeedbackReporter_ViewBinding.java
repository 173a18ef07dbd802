/*
 * Finds each view that FeedbackReporter declares with @BindView inside the given source view and
 * stores it in the target's fields; unbind clears them again. ButterKnife.bind finds this class by
 * the target's class name plus _ViewBinding.
 */
package com.talrato.placey.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.R;

public class FeedbackReporter_ViewBinding implements Unbinder {
  private FeedbackReporter target;

  public FeedbackReporter_ViewBinding(FeedbackReporter target, View source) {
    this.target = target;

    // Each required lookup throws IllegalStateException naming the field when the id is missing,
    // and the AsType variants also check the view's class. A layout without these ids therefore
    // fails during binding rather than later.
    target.actionBar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
    target.emailAlertText = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.email_alert_text, "field 'emailAlertText'", TextView.class);
    target.emailEdit = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.email_edit, "field 'emailEdit'", EditText.class);
    target.emailClearButton = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.email_clear_btn, "field 'emailClearButton'", ImageView.class);
    // The subject views stay plain View, since FeedbackReporter only uses their children and their
    // clicks.
    target.subjectView1 = Utils.findRequiredView(source, com.talrato.placey.R.id.subject_view_1, "field 'subjectView1'");
    target.subjectView2 = Utils.findRequiredView(source, com.talrato.placey.R.id.subject_view_2, "field 'subjectView2'");
    target.subjectView3 = Utils.findRequiredView(source, com.talrato.placey.R.id.subject_view_3, "field 'subjectView3'");
    target.subjectView4 = Utils.findRequiredView(source, com.talrato.placey.R.id.subject_view_4, "field 'subjectView4'");
    target.subjectView5 = Utils.findRequiredView(source, com.talrato.placey.R.id.subject_view_5, "field 'subjectView5'");
    target.messageEdit = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.message_edit, "field 'messageEdit'", EditText.class);
    target.countText = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.count_text, "field 'countText'", TextView.class);
    target.sendButton = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.send_button, "field 'sendButton'", TextView.class);
  }

  @Override
  public void unbind() {
    FeedbackReporter target = this.target;
    // unbind works only once; a second call throws because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionBar = null;
    target.emailAlertText = null;
    target.emailEdit = null;
    target.emailClearButton = null;
    target.subjectView1 = null;
    target.subjectView2 = null;
    target.subjectView3 = null;
    target.subjectView4 = null;
    target.subjectView5 = null;
    target.messageEdit = null;
    target.countText = null;
    target.sendButton = null;
  }
}
