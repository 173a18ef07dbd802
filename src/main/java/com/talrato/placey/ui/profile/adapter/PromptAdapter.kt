/*
 * Shows prompts as bare TextViews created in code, with no layout inflated. Binding lets the base
 * adapter run first, then sets the prompt's name and turns the strike-through flag on or off from
 * isAdd.
 */
package com.talrato.placey.ui.profile.adapter

import android.graphics.Paint
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrato.placey.model.PromptModel
import com.talrato.placey.widget.AppRecyclerView

/**
 * The profile's prompt cards (ProfilePageNew's prompts row): one card per prompt showing its text;
 * a prompt already done (isAdd) is struck through.
 */
class PromptAdapter(fragment: Fragment, prompts: MutableList<PromptModel>) :
        AppRecyclerView.ObjectListAdapter<PromptModel, AppRecyclerView.ItemViewHolder>(fragment, prompts) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder =
            AppRecyclerView.ItemViewHolder(TextView(parent.context))

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val prompt = getItem(position)
        val text = holder.itemView as TextView
        text.text = prompt.name
        // Both branches are needed because rows are recycled. Without the masked clear, a row that
        // once showed a done prompt would stay struck through. The other paint flags on the text
        // are kept in both cases.
        text.paintFlags = if (prompt.isAdd) text.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                          else text.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}
