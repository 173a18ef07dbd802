/*
 * Binds the tab layout and view pager fields of a FindNewFriendPage from its root view and clears
 * them on unbind. findRequiredViewAsType throws when a view is missing or has another type.
 */
package com.talrato.placey.ui.invite;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.google.android.material.tabs.TabLayout;

public class FindNewFriendPage_ViewBinding implements Unbinder {
  private FindNewFriendPage target;

  public FindNewFriendPage_ViewBinding(FindNewFriendPage target, View source) {
    this.target = target;

    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tablayout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    FindNewFriendPage target = this.target;
    // Nulling target first makes any later unbind call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabLayout = null;
    target.mViewPager = null;
  }
}
