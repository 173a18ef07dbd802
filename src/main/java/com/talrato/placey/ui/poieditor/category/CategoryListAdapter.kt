package com.talrato.placey.ui.poieditor.category

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.CategoryGroup
import com.talrato.placey.model.LorvilioType

/**
 * CategorySearchPage's list: each group's key as a heading with its categories under it. Typing
 * filters the categories by name and adds a "more results" row that asks the page to search the
 * server; its answer is shown in place ("show more") until closed. A tapped category is reported
 * with its group key.
 */
class CategoryListAdapter(
    private val page: CategorySearchPage,
    private val groups: List<CategoryGroup>,
    private val onSelect: (String, LorvilioType) -> Unit,
    private val onSearchMore: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** A heading (type null), a category, or the "more results" row (key = the query). */
    private class Row(val key: String, val type: LorvilioType?, val more: Boolean = false)

    private var rows: List<Row> = rowsOf(groups, "")
    private var showingMore = false
    private var query = ""

    private fun rowsOf(source: List<CategoryGroup>, filter: String): List<Row> {
        val list = ArrayList<Row>()
        for (group in source) {
            val matching = group.categoryList.orEmpty().filter { filter.isEmpty() || it.name.contains(filter, ignoreCase = true) }
            if (matching.isEmpty()) continue
            list.add(Row(group.categoryKey, null))
            matching.forEach { list.add(Row(group.categoryKey, it)) }
        }
        return list
    }

    fun filter(query: String) {
        this.query = query
        if (showingMore) return
        rows = rowsOf(groups, query) + if (query.isNotEmpty()) listOf(Row(query, null, true)) else emptyList()
        notifyDataSetChanged()
    }

    fun showMore(query: String, result: List<CategoryGroup>) {
        showingMore = true
        rows = rowsOf(result, "")
        notifyDataSetChanged()
    }

    fun isShowingMore() = showingMore

    fun closeShowMore() {
        showingMore = false
        filter(query)
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val text = holder.itemView.findViewById<TextView>(R.id.nameTextView)
        when {
            row.more -> {
                text.text = page.getString(R.string.category_search_more, row.key)
                text.setTypeface(null, Typeface.ITALIC)
                holder.itemView.setOnClickListener { onSearchMore(row.key) }
            }
            row.type == null -> {
                text.text = row.key
                text.setTypeface(null, Typeface.BOLD)
                holder.itemView.setOnClickListener(null)
            }
            else -> {
                text.text = row.type.name
                text.setTypeface(null, Typeface.NORMAL)
                holder.itemView.setOnClickListener { onSelect(row.key, row.type) }
            }
        }
    }
}
