package com.talrato.placey.ui.common.search

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.talrato.app.core.store.ResultTracker
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.widget.AppFragmentPagerAdapter
import com.talrato.placey.widget.searchbar.SearchBar

/**
 * A search screen with one search bar over tabs of SearchPages (MapSearchPage). While the tab layer
 * is on screen, the bar types into the tab that is shown.
 */
abstract class BaseSearchPage : LayerFragment(R.layout.base_search_page) {

    private var searchTabShown = false

    /** Where this screen keeps what it remembers between openings. */
    abstract fun createPreferences(): ResultTracker

    /** The tabs, in order. */
    abstract fun createPagerItems(): Array<AppFragmentPagerAdapter.Item>

    private val viewPager: ViewPager? get() = view?.findViewById(R.id.viewPager)

    /** The tab on screen. */
    val currentChild: LayerFragment?
        get() {
            val pager = viewPager ?: return null
            return (pager.adapter as? AppFragmentPagerAdapter)?.getItem(pager.currentItem) as? LayerFragment
        }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = AppFragmentPagerAdapter(childFragmentManager, createPagerItems())
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(pager)
        pager.currentItem = arguments?.getInt("default_id", 0) ?: 0
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onTabSelected(position)
            }
        })
    }

    /** The tab layer was shown (true) or hidden; the bar follows the tab on screen while shown. */
    fun setSearchTabState(shown: Boolean) {
        searchTabShown = shown
        val child = currentChild
        if (shown && child is SearchPage<*>) attachSearchPage(child)
    }

    /** SearchPage asks this when it becomes visible: the bar is its only while the tabs are shown. */
    fun needsSearchPage(): Boolean = searchTabShown

    fun attachSearchPage(page: SearchPage<*>) {
        view?.findViewById<SearchBar>(R.id.searchBar)?.let { page.bindSearchBar(it) }
    }

    /** Recent results, shared by the tabs. */
    fun getResultTracker(): ResultTracker = ResultTracker.create(requireContext(), "search_results")

    /** A tab came on screen with the tab layer. */
    open fun onPageShown(page: SearchPage<*>) {
        attachSearchPage(page)
    }

    open fun onTabSelected(position: Int) {
        val child = currentChild
        if (searchTabShown && child is SearchPage<*>) attachSearchPage(child)
    }
}
