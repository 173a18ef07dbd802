/*
 * Binds the header's points and description TextViews by id, and unbind clears them. Calling
 * unbind a second time throws, because target is nulled on the first call.
 */
package com.talrato.placey.ui.challenge.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ChallengePostAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private ChallengePostAdapter.HeaderViewHolder target;

  public ChallengePostAdapter$HeaderViewHolder_ViewBinding(ChallengePostAdapter.HeaderViewHolder target, View source) {
    this.target = target;

    target.pointText = Utils.findRequiredViewAsType(source, R.id.point_text, "field 'pointText'", TextView.class);
    target.descriptionText = Utils.findRequiredViewAsType(source, R.id.description_text, "field 'descriptionText'", TextView.class);
  }

  @Override
  public void unbind() {
    ChallengePostAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pointText = null;
    target.descriptionText = null;
  }
}
