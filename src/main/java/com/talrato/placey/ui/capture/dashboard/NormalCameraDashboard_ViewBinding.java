/*
 * Extends the base binding with the four views that only the normal camera dashboard declares. The
 * constructor binds the base fields through super first, then these. unbind() clears these first
 * and then calls super.unbind(), which releases the base fields. A repeated unbind() throws before
 * it reaches the base class.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.support.rastermill.FrameSequenceImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;

public class NormalCameraDashboard_ViewBinding extends BaseCameraDashboard_ViewBinding {
  /**
   * Kept apart from the base class's private target, so each level checks and clears its own
   * reference.
   */
  private NormalCameraDashboard target;

  public NormalCameraDashboard_ViewBinding(NormalCameraDashboard target, View source) {
    super(target, source);

    this.target = target;

    target.bonusText = Utils.findRequiredViewAsType(source, R.id.textview_bonus, "field 'bonusText'", TextView.class);
    target.popInSquadText = Utils.findRequiredViewAsType(source, R.id.textview_popin_squad, "field 'popInSquadText'", TextView.class);
    target.movingTipsLayout = Utils.findRequiredViewAsType(source, R.id.moving_tips, "field 'movingTipsLayout'", FrameLayout.class);
    target.movingImage = Utils.findRequiredViewAsType(source, R.id.iv_moving, "field 'movingImage'", FrameSequenceImageView.class);
  }

  @Override
  public void unbind() {
    NormalCameraDashboard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bonusText = null;
    target.popInSquadText = null;
    target.movingTipsLayout = null;
    target.movingImage = null;

    // Called last, so the base check and clearing run after these fields are released.
    super.unbind();
  }
}
