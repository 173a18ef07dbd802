/*
 * Attaches a HapticActionBar's back and next buttons, action label, title and subtitle text views,
 * and two container groups to its fields, and detaches them again. Every lookup is required, so
 * the inflated layout must hold all seven ids with matching view types, or construction throws an
 * IllegalStateException naming the field. unbind works only once: it nulls the target first, so a
 * repeat call throws.
 */
package com.talrato.placey.widget.haptic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class HapticActionBar_ViewBinding implements Unbinder {
  private HapticActionBar target;

  public HapticActionBar_ViewBinding(HapticActionBar target, View source) {
    this.target = target;

    target.backButton = Utils.findRequiredViewAsType(source, R.id.button_back, "field 'backButton'", ImageButton.class);
    target.nextButton = Utils.findRequiredViewAsType(source, R.id.button_next, "field 'nextButton'", ImageButton.class);
    // actionButton is bound as a TextView, so the view at action_button only needs to be a
    // TextView or a subclass of it.
    target.actionButton = Utils.findRequiredViewAsType(source, R.id.action_button, "field 'actionButton'", TextView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.textview_title, "field 'titleTextView'", TextView.class);
    target.subTitleTextView = Utils.findRequiredViewAsType(source, R.id.textview_subtitle, "field 'subTitleTextView'", TextView.class);
    // Both containers are typed only as ViewGroup, so any layout container passes the cast.
    target.titleContainer = Utils.findRequiredViewAsType(source, R.id.title_container, "field 'titleContainer'", ViewGroup.class);
    target.viewContainer = Utils.findRequiredViewAsType(source, R.id.view_container, "field 'viewContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    HapticActionBar target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All seven fields set by the constructor are cleared, leaving the action bar with no
    // references to these views.
    target.backButton = null;
    target.nextButton = null;
    target.actionButton = null;
    target.titleTextView = null;
    target.subTitleTextView = null;
    target.titleContainer = null;
    target.viewContainer = null;
  }
}
