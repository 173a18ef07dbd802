/*
 * Backs a view pager with one fragment for each TabInfo. The pager asks getItem for a page, and
 * getItem builds the fragment once by reflection from the tab's class and arguments, then keeps it
 * in a position-keyed cache. getFragment reads that cache without creating anything, and release
 * empties it.
 */
package com.talrato.placey.widget;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The pages of a HapticTabFragment: one fragment per TabInfo, made on
 * first use from its class and arguments, titled by the tab.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    public static class TabInfo {
        public final CharSequence title;
        public final Class<? extends Fragment> fragmentClass;
        public final Bundle args;

        public TabInfo(CharSequence title, Class<? extends Fragment> fragmentClass, Bundle args) {
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    private final TabInfo[] tabs;
    /**
     * This cache is keyed by page position, so getFragment can return the same instance that
     * getItem handed to the pager.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public TabPagerAdapter(FragmentManager fm, TabInfo[] tabs) {
        // With this behaviour, only the page on screen is resumed, while the other pages stay at
        // most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position].title;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            try {
                // newInstance needs a public no-argument constructor, and any failure is rethrown
                // unchecked with the tab position in the message.
                fragment = tabs[position].fragmentClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("tab " + position + " can't be made", e);
            }
            // The tab's Bundle itself becomes the fragment's arguments, and a null Bundle leaves
            // the arguments unset.
            if (tabs[position].args != null) fragment.setArguments(tabs[position].args);
            fragments.put(position, fragment);
        }
        return fragment;
    }

    /** The tab's fragment if it was made, else null. */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    public void release() {
        // After this, getItem builds new instances for pages that are asked for again.
        fragments.clear();
    }
}
