/*
 * Lets the user pick a category on a full-page search screen and returns the choice to the
 * launching fragment as a result. On creation it loads every category group, then builds a
 * CategoryListAdapter with two callbacks: one sets the result bundle and one runs a server-side
 * search for a query. Typing filters the loaded list inside the adapter, and a server search puts
 * that adapter into show-more mode, which back closes before the page is left. Each network call
 * shows the loading indicator and dismisses it when its result arrives.
 */
package com.talrato.placey.ui.poieditor.category

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.CategoryGroup
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.Geo
import kotlinx.android.synthetic.main.category_search_page.*

class CategorySearchPage : LayerFragment(R.layout.category_search_page) {
    companion object {
        private val TAG = CategorySearchPage::class.java.simpleName
        /**
         * The result returns to onFragmentResult under requestCode; no arguments are passed to the
         * page.
         */
        fun launch(fragment: LayerFragment, requestCode: Int, onFragmentResult: LayerFragment.ResultListener) {
            fragment.startFragmentForCallback(CategorySearchPage(), requestCode, null, onFragmentResult)
        }
    }
    // Null until the first category load completes, so filtering before then does nothing and back
    // falls through to the default.
    private var categoryAdapter: CategoryListAdapter? = null
    private fun searchCategories(query: String) {
        LoadingIndicator.show(context)
        // context!! requires the fragment to still be attached when a search starts.
        Geo.getCategories(context!!, query).then(object : ApiCallback<List<CategoryGroup>>() {
            override fun onCompleted(categoryGroupList: List<CategoryGroup>) {
                LoadingIndicator.dismiss()
                postAction {
                    // Passing false empties the box without submitting the empty query, before the
                    // show-more results are displayed.
                    searchView.setQuery("", false)
                    categoryAdapter?.showMore(query, categoryGroupList)
                }
            }
        })
    }

    // Always reports the press as handled: an open show-more view is closed first, and the default
    // back handling runs otherwise.
    override fun onBackPressed(): Boolean {
        val adapter = categoryAdapter
        if (adapter == null) {
            super.onBackPressed()
        } else if (adapter.isShowingMore()) {
            adapter.closeShowMore()
        } else {
            super.onBackPressed()
        }
        return true
    }

    override fun onFragmentCreated(view: View, bundle: Bundle?) {
        super.onFragmentCreated(view, bundle)
        // Toolbar button 0 behaves like the back key, so it also closes show-more before leaving.
        actionBar.setButtonClickListener(0, object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                Logger.log(TAG, "onQueryTextChange:$query")
                // Filtering happens only in the adapter; onQueryTextSubmit returns true, so
                // submitting triggers nothing more.
                categoryAdapter?.filter(query)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })
        LoadingIndicator.show(context)
        Geo.getCategories(context!!).then(object : ApiCallback<List<CategoryGroup>>() {
            override fun onCompleted(categoryGroupList: List<CategoryGroup>) {
                LoadingIndicator.dismiss()
                // The UI setup goes through postAction instead of running directly inside the
                // network callback.
                postAction {
                    categoryList.layoutManager = LinearLayoutManager(context)
                    // Choosing a category stores key and value under "categoryKey" and "category"
                    // with RESULT_OK; the second lambda runs searchCategories with the query the
                    // adapter passes.
                    categoryAdapter = CategoryListAdapter(this@CategorySearchPage, categoryGroupList, { key, value ->
                        setResult(Activity.RESULT_OK, bundleOf("categoryKey" to key, "category" to value))
                    }, { searchCategories(it) })
                    categoryList.adapter = categoryAdapter
                }
            }
        })
    }

override fun onFragmentInvisible() {
    super.onFragmentInvisible()
    // From here on, typed text no longer filters the adapter, because the listener is set again
    // only in onFragmentCreated.
    searchView.setOnQueryTextListener(null)
    DisplayUtils.hideKeyboard(searchView)
}

override fun onInvalidateToolbar(toolbar: AppToolbar) {
    // This page uses its own actionBar and searchView, so the shared toolbar is hidden and its
    // menu emptied.
    toolbar.hide()
    toolbar.clearMenu()
}
}
