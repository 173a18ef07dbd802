/*
 * Full-screen page with two tabs, contacts and Facebook, shown in a ViewPager that is linked to a
 * TabLayout. Once the view is ready it builds a pager adapter from two parallel arrays, one of tab
 * titles and one of page class names. The adapter creates each page by reflection and gives a
 * menu-visibility flag to pages that are InviteBasePage. The toolbar title is the invite-friends
 * string, and back closes the page.
 */
package com.talrato.placey.ui.invite;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.google.android.material.tabs.TabLayout;

public class FindNewFriendPage extends LayerFragment {

    @BindView(R.id.tablayout) TabLayout mTabLayout;
    @BindView(R.id.viewpager) ViewPager mViewPager;

    /**
     * Calls finish() and returns true, so the back press is consumed here and not passed on.
     */
    @Override public boolean onBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);
        final String packageName = getActivity().getPackageName();
        // The class names are built from the application package name, so Class.forName finds the
        // pages only while that name equals the Java package that holds ui.invite. Titles and
        // classes are matched by index.
        mViewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(),
                new String[] { getString(R.string.contacts), getString(R.string.facebook)},
                new String[] { packageName + ".ui.invite.ContactsPage",
                               packageName + ".ui.invite.FacebookPage"}));

        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // setupWithViewPager creates the tabs from the adapter's getPageTitle values.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
        toolbar.setTitle(R.string.invite_friends);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.find_new_friends_page;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    private static class TabPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles;
        private final String[] fragmentClassNames;

        /**
         * titles and klasses must be the same length: getCount uses klasses, while getPageTitle
         * indexes titles.
         */
        public TabPagerAdapter (FragmentManager fm, String[] titles, String[] klasses) {
            super(fm);
            this.titles = titles;
            this.fragmentClassNames = klasses;
        }

        @Override
        public int getCount() {
            return fragmentClassNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment page;
            try {
                // newInstance needs a public no-argument constructor; any failure is printed and
                // page is left null.
                page = (Fragment) Class.forName(fragmentClassNames[position]).newInstance();
                if (page instanceof InviteBasePage) {
                    Bundle args = new Bundle();
                    args.putBoolean("set_menu_visibility", true);
                    page.setArguments(args);
                }
            } catch (Exception e) {
                e.printStackTrace();
                page = null;
            }
            return page;
        }
    }
}
