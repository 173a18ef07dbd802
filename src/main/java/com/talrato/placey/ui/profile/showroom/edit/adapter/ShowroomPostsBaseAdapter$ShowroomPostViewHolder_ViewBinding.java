/*
 * Looks up the five child views of a showroom post tile by resource id and stores them in the view
 * holder's fields, then clears them again on unbind. The constructor binds every field at once.
 * After that, unbind may be called exactly one time.
 */
package com.talrato.placey.ui.profile.showroom.edit.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class ShowroomPostsBaseAdapter$ShowroomPostViewHolder_ViewBinding implements Unbinder {
  private ShowroomPostsBaseAdapter.ShowroomPostViewHolder target;

  public ShowroomPostsBaseAdapter$ShowroomPostViewHolder_ViewBinding(ShowroomPostsBaseAdapter.ShowroomPostViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing under the source view or the view is not of the
    // given class; the quoted field name is used in that error message.
    target.baseLayout = Utils.findRequiredViewAsType(source, R.id.base_layout, "field 'baseLayout'", FreeLayout.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'thumbnail'", ImageView.class);
    target.pinIcon = Utils.findRequiredViewAsType(source, R.id.pin_icon, "field 'pinIcon'", ImageView.class);
    target.poiNameText = Utils.findRequiredViewAsType(source, R.id.poi_name_text, "field 'poiNameText'", TextView.class);
    target.selectIcon = Utils.findRequiredViewAsType(source, R.id.select_icon, "field 'selectIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The target is nulled before the fields are cleared, so a second unbind hits the null check
    // and throws instead of clearing twice.
    ShowroomPostsBaseAdapter.ShowroomPostViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.baseLayout = null;
    target.thumbnail = null;
    target.pinIcon = null;
    target.poiNameText = null;
    target.selectIcon = null;
  }
}
