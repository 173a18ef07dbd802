/*
 * Gives a ViewPager a fixed array of ready-made fragments and titles. The page count is the array
 * length.
 */
package com.talrato.placey.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** Pages made beforehand, each with its title. */
public class AppFragmentPagerAdapter extends FragmentPagerAdapter {
    public static class Item {
        public final Fragment fragment;
        public final CharSequence title;

        Item(Fragment fragment, CharSequence title) {
            this.fragment = fragment;
            this.title = title;
        }
    }

    public static Item createItem(Fragment fragment, CharSequence title) {
        return new Item(fragment, title);
    }

    private final Item[] items;

    public AppFragmentPagerAdapter(FragmentManager fm, Item[] items) {
        // With this behavior only the shown page reaches RESUMED, and the others stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance. The position must be within 0..count-1.
        return items[position].fragment;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items[position].title;
    }
}
