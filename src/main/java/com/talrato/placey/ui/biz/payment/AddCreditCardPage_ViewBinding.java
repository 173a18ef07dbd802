/*
 * Connects AddCreditCardPage to its layout. It fills the card widget, save button and button
 * container fields, and routes save clicks to onSaveClick. unbind clears those fields and detaches
 * the click listener, and may run only once.
 */
package com.talrato.placey.ui.biz.payment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.biz.view.CreditCardWidget;

public class AddCreditCardPage_ViewBinding implements Unbinder {
  private AddCreditCardPage target;

  /**
   * Kept apart from the target's saveButton so the listener can still be detached after that field
   * is nulled.
   */
  private View saveButtonView;

  public AddCreditCardPage_ViewBinding(final AddCreditCardPage target, View source) {
    this.target = target;

    target.cardWidget = Utils.findRequiredViewAsType(source, R.id.card_widget, "field 'cardWidget'", CreditCardWidget.class);
    View view;
    // The lookup and the cast are split so the same view is stored as saveButton and also kept for
    // cleanup; a missing id or a non-Button view fails here.
    target.saveButton = Utils.castView(view = Utils.findRequiredView(source, R.id.button_save, "field 'saveButton' and method 'onSaveClick'"), R.id.button_save, "field 'saveButton'", Button.class);
    saveButtonView = view;
    // The debouncing listener drops clicks that arrive right after a handled one, which limits
    // duplicate saves from double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    target.buttonContainer = Utils.findRequiredView(source, R.id.button_container, "field 'buttonContainer'");
  }

  @Override
  public void unbind() {
    AddCreditCardPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cardWidget = null;
    target.saveButton = null;
    target.buttonContainer = null;

    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
  }
}
