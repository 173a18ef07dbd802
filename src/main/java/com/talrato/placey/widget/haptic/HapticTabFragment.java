/*
 * Abstract tab screen that fills a ViewPager from the subclass's getTabs, links it to a TabLayout
 * and forwards page selections to the overridable onPageSelected hook. Visibility changes, results
 * and toolbar setup are passed on to the page fragments. invalidateToolbar resets the toolbar and
 * lets the current page configure the shared HapticActionBar when that page is a HapticFragment.
 * Per-page action bar states are saved and restored in a map keyed by the page fragment's class
 * name.
 */
package com.talrato.placey.widget.haptic;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.widget.TabPagerAdapter;
import com.talrato.placey.widget.searchbar.SearchBar;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.Maps;

import java.util.Map;

public abstract class HapticTabFragment extends LayerFragment {

	/**
	 * Keyed by simple class name, so two pages of the same fragment class share, and overwrite,
	 * one saved state.
	 */
	private final Map<String, Bundle> actionBarStates = Maps.newHashMap();

	@BindView(R.id.tablayout) public TabLayout tabLayout;
	@BindView(R.id.action_bar) public HapticActionBar actionBar;
	@BindView(R.id.viewpager) public ViewPager viewPager;
	@BindView(R.id.search_bar) public SearchBar searchBar;

	/**
	 * Nothing here assigns it, so the pager always starts on the first page.
	 */
	private int currentPage = 0;

	@Override public final int getLayoutResId() {
		return R.layout.haptic_tab_fragment;
	}

	public abstract TabPagerAdapter.TabInfo[] getTabs();

	public void onPageSelected(int pos) {

	}

	public void selectTab(int pos) {
		viewPager.setCurrentItem(pos);
	}

	private void onBackClicked(View view) {
		super.onBackPressed();
	}

	@Override
	public void onFragmentCreated(View view, Bundle savedInstanceState) {
		super.onFragmentCreated(view, savedInstanceState);

		viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getTabs()));
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrollStateChanged(int state) {

			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override public void onPageSelected(int position) {
				HapticTabFragment.this.onPageSelected(position);
			}
		});

		viewPager.setCurrentItem(currentPage);

		// Action bar button 0 is wired to back navigation.
		if (actionBar != null)
			actionBar.setButtonClickListener(0, this::onBackClicked);
	}

	public void onConfigureActionBar(HapticActionBar actionBar) {
	}

	@Override public void onInvalidateToolbar(AppToolbar toolbar) {
		if (actionBar == null) {
			toolbar.reset();
		}
	}

	/**
	 * Does nothing until the fragment is added. With an action bar, this fragment's
	 * onConfigureActionBar runs before the current page's configureActionBar, so the page's
	 * settings are applied last.
	 */
	@Override public void invalidateToolbar() {
		if (isAdded()) {
			if (actionBar != null) {
				AppToolbar toolbar = getToolbar();
				toolbar.reset();
				onConfigureActionBar(actionBar);
				LayerFragment frag = getCurrentFragment();
				if (frag instanceof HapticFragment)
					((HapticFragment)frag).configureActionBar(actionBar);
			}
			else
				onInvalidateToolbar(getToolbar());
		}
	}

	public LayerFragment getCurrentFragment() {
		TabPagerAdapter tabPagerAdapter = (TabPagerAdapter) viewPager.getAdapter();
		if (tabPagerAdapter != null) {
			// Returns null when the pager has no adapter; the adapter may also return null for a
			// page, which callers here check.
			return (LayerFragment) tabPagerAdapter.getFragment(viewPager.getCurrentItem());
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the page listeners, including the one calling back into this fragment, before
		// the adapter is released.
		viewPager.clearOnPageChangeListeners();
		((TabPagerAdapter)viewPager.getAdapter()).release();
	}

	@Override public void onFragmentInvisible() {
		super.onFragmentInvisible();
		LayerFragment fragment = getCurrentFragment();
		if (fragment != null && fragment.isAdded())
			fragment.onFragmentInvisible();
	}

	@Override
	public void onFragmentVisible() {
		super.onFragmentVisible();
		LayerFragment fragment = getCurrentFragment();
		if (fragment != null && fragment.isAdded())
			fragment.onFragmentVisible();
	}

	@Override public void deliverResult(int requestCode, int resultCode, Bundle bundle) {
		super.deliverResult(requestCode, resultCode, bundle);

		// Every existing tab fragment gets the result, not only the current page.
		int count = viewPager.getAdapter().getCount();
		for (int i = 0; i < count; ++i) {
			LayerFragment fragment = (LayerFragment) ((TabPagerAdapter)viewPager.getAdapter()).getFragment(i);
			if (fragment != null) fragment.deliverResult(requestCode, resultCode, bundle);
		}
	}

	public void restoreActionBarState(HapticFragment fragment) {
		String key = fragment.getClass().getSimpleName();
		Bundle state = actionBarStates.get(key);
		Logger.log("HapticActionBar", "restoreActionBarInstanceState: " + key + " > " + state);
		// With no saved state for this fragment class, the action bar is rebuilt from scratch
		// through invalidateToolbar.
		if (state == null) {
			invalidateToolbar();
		}
		else {
			actionBar.restoreState(state);
		}
	}

	public void saveActionBarState(HapticFragment fragment) {
		String key = fragment.getClass().getSimpleName();
		Bundle state = new Bundle();
		actionBar.saveState(state);
		actionBarStates.put(key, state);
		Logger.log("HapticActionBar", "saveActionBarInstanceState: " + key + " > " + state);
	}
}
