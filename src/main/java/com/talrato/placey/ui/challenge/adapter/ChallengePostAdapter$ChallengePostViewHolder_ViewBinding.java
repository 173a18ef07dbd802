/*
 * Binds the five views of a grid post cell by id, failing through Butter Knife's required-view
 * lookup if one is missing from the layout. unbind sets all five back to null and throws if it is
 * called again.
 */
package com.talrato.placey.ui.challenge.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class ChallengePostAdapter$ChallengePostViewHolder_ViewBinding implements Unbinder {
  private ChallengePostAdapter.ChallengePostViewHolder target;

  public ChallengePostAdapter$ChallengePostViewHolder_ViewBinding(ChallengePostAdapter.ChallengePostViewHolder target, View source) {
    this.target = target;

    // ChallengePostAdapter uses this FreeLayout to fix the thumbnail height at 160dp, and it takes
    // the cell's click listener.
    target.baseLayout = Utils.findRequiredViewAsType(source, R.id.base_layout, "field 'baseLayout'", FreeLayout.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'thumbnail'", ImageView.class);
    target.officialIcon = Utils.findRequiredViewAsType(source, R.id.official_icon, "field 'officialIcon'", ImageView.class);
    target.pinIcon = Utils.findRequiredViewAsType(source, R.id.pin_icon, "field 'pinIcon'", ImageView.class);
    target.poiNameText = Utils.findRequiredViewAsType(source, R.id.poi_name_text, "field 'poiNameText'", TextView.class);
  }

  @Override
  public void unbind() {
    ChallengePostAdapter.ChallengePostViewHolder target = this.target;
    // target is cleared below, so a repeated unbind reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.baseLayout = null;
    target.thumbnail = null;
    target.officialIcon = null;
    target.pinIcon = null;
    target.poiNameText = null;
  }
}
