/*
 * Connects the single explanation TextView of InsightsQAPage on binding, nulls it again on unbind,
 * and throws IllegalStateException if unbind runs twice.
 */
package com.talrato.placey.ui.biz;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class InsightsQAPage_ViewBinding implements Unbinder {
  private InsightsQAPage target;

  public InsightsQAPage_ViewBinding(InsightsQAPage target, View source) {
    this.target = target;

    // Throws IllegalStateException if the layout has no view with this id.
    target.insightsQaText = Utils.findRequiredViewAsType(source, R.id.insights_qa_text, "field 'insightsQaText'", TextView.class);
  }

  @Override
  public void unbind() {
    InsightsQAPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.insightsQaText = null;
  }
}
