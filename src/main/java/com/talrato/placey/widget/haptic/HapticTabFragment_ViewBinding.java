/*
 * Butter Knife binder that looks up the fragment's four views by id, assigns them to its fields
 * and clears them again on unbind. Each lookup throws when a view is missing or of the wrong type,
 * so every view is required.
 */
package com.talrato.placey.widget.haptic;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.widget.searchbar.SearchBar;
import com.google.android.material.tabs.TabLayout;
import com.talrato.placey.R;

public class HapticTabFragment_ViewBinding implements Unbinder {
  private HapticTabFragment target;

  public HapticTabFragment_ViewBinding(HapticTabFragment target, View source) {
    this.target = target;

    target.actionBar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.tablayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.searchBar = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.search_bar, "field 'searchBar'", SearchBar.class);
  }

  @Override
  public void unbind() {
    HapticTabFragment target = this.target;
    // A second unbind throws, because the first call nulls target before clearing the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionBar = null;
    target.tabLayout = null;
    target.viewPager = null;
    target.searchBar = null;
  }
}
