package com.talrato.placey.ui.profile.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.placey.widget.AppRecyclerView

/**
 * A row holder of the profile list (ProfileAdapter): knows its adapter, and through it the profile
 * view fragment it shows; onBindViewHolder binds the row's item.
 */
abstract class BaseViewHolder<T>(
    private val profileAdapter: ProfileAdapter,
    protected val parent: ViewGroup,
    view: View
) : AppRecyclerView.ItemViewHolder(view) {

    fun getAdapter(): ProfileAdapter = profileAdapter

    fun getFragment(): ViewFragment = profileAdapter.viewFragment

    abstract fun onBindViewHolder(adapter: ProfileAdapter, item: T)
}
