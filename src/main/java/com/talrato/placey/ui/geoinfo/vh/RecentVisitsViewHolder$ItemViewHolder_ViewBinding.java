/*
 * Looks up the four views of a recent-visit row by resource id and assigns them to the row
 * holder's fields. A lookup fails and names the field when a view is absent or of the wrong type.
 * unbind nulls those fields and the stored holder, so it can run only once; a repeat call throws
 * IllegalStateException.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.color.BizColorIcon;

public class RecentVisitsViewHolder$ItemViewHolder_ViewBinding implements Unbinder {
  private RecentVisitsViewHolder.ItemViewHolder target;

  public RecentVisitsViewHolder$ItemViewHolder_ViewBinding(RecentVisitsViewHolder.ItemViewHolder target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.imageview_icon, "field 'icon'", ImageView.class);
    target.uid = Utils.findRequiredViewAsType(source, R.id.textview_uid, "field 'uid'", TextView.class);
    target.stats = Utils.findRequiredViewAsType(source, R.id.textview_stats, "field 'stats'", TextView.class);
    target.bizColorIcon = Utils.findRequiredViewAsType(source, R.id.biz_color_icon, "field 'bizColorIcon'", BizColorIcon.class);
  }

  @Override
  public void unbind() {
    RecentVisitsViewHolder.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Once the target is null, any later unbind hits the check above.
    this.target = null;

    target.icon = null;
    target.uid = null;
    target.stats = null;
    target.bizColorIcon = null;
  }
}
