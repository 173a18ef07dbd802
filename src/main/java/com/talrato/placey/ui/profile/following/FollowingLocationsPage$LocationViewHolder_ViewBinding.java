/*
 * Butter Knife binding for the location row holder. The constructor finds the icon, name, address,
 * distance and follow button inside one inflated row and stores them on the holder, so
 * onBindViewHolder can write to them without further lookups. Every lookup is required, so a row
 * layout that lacks one of these ids, or holds a different view type under it, fails at
 * construction.
 */
package com.talrato.placey.ui.profile.following;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.styled.FollowButton;

public class FollowingLocationsPage$LocationViewHolder_ViewBinding implements Unbinder {
  private FollowingLocationsPage.LocationViewHolder target;

  public FollowingLocationsPage$LocationViewHolder_ViewBinding(FollowingLocationsPage.LocationViewHolder locationViewHolder, View view) {
    this.target = locationViewHolder;
    locationViewHolder.icon = (ImageView) Utils.findRequiredViewAsType(view, R.id.icon, "field 'icon'", ImageView.class);
    locationViewHolder.name = (TextView) Utils.findRequiredViewAsType(view, R.id.text_location_name, "field 'name'", TextView.class);
    locationViewHolder.address = (TextView) Utils.findRequiredViewAsType(view, R.id.textview_address, "field 'address'", TextView.class);
    locationViewHolder.distance = (TextView) Utils.findRequiredViewAsType(view, R.id.textview_distance, "field 'distance'", TextView.class);
    locationViewHolder.followButton = (FollowButton) Utils.findRequiredViewAsType(view, R.id.image_view_follow, "field 'followButton'", FollowButton.class);
  }

  /**
   * Nulls the same five fields. After the first call target is null, so a repeated call throws
   * IllegalStateException instead of clearing again.
   */
  public void unbind() {
    FollowingLocationsPage.LocationViewHolder locationViewHolder = this.target;
    if (locationViewHolder != null) {
      this.target = null;
      locationViewHolder.icon = null;
      locationViewHolder.name = null;
      locationViewHolder.address = null;
      locationViewHolder.distance = null;
      locationViewHolder.followButton = null;
      return;
    }
    throw new IllegalStateException("Bindings already cleared.");
  }
}
