package com.talrato.placey.ui.profile.vh

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.adapter.ProfileAdapter

/**
 * Prompts card of the profile list (ProfileAdapter PROMPTS): one line per prompt, a done prompt
 * struck through; a tap on a line goes to the adapter's action delegate as a prompt click.
 */
class PromptsViewHolder(adapter: ProfileAdapter, parent: ViewGroup, view: View) : BaseViewHolder<User>(adapter, parent, view) {

    fun bindPrompts(adapter: ProfileAdapter, prompts: List<PromptModel>) {
        val row = itemView as ViewGroup
        row.removeAllViews()
        row.visibility = if (adapter.showPromptCard && prompts.isNotEmpty()) View.VISIBLE else View.GONE
        for (prompt in prompts) {
            row.addView(TextView(row.context).apply {
                text = prompt.name
                if (prompt.isAdd) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                setOnClickListener { adapter.actionDelegate.onPromptClick() }
            })
        }
    }

    override fun onBindViewHolder(adapter: ProfileAdapter, item: User) {
    }
}
