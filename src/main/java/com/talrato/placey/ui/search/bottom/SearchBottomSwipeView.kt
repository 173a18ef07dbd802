/*
 * Base bottom sheet for search results: it lays items out in a three-column grid whose adapter
 * each subclass supplies through createAdapter. Assigning items replaces the adapter's contents,
 * swaps the grid for a no-results label when the list is empty and lowers the peek height that
 * getPeekHeight reports; updateState then reapplies the current state. Tapping a cell moves the
 * sheet to state 3 and forwards the position, item and list to onItemClickListener. Subclasses
 * turn post-viewer callbacks into a position for showPostAt, which closes the viewer toward that
 * cell's on-screen rectangle.
 */
package com.talrato.placey.ui.search.bottom

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppGridLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.BottomSwipeView
import com.talrato.placey.widget.CircleImageView

abstract class SearchBottomSwipeView<T>(fragment: LayerFragment) : BottomSwipeView(fragment), PostCubePresenter.OnPostActionListener {

    /**
     * Called after a tap has already moved the sheet to state 3; while null, taps only move the
     * sheet.
     */
    var onItemClickListener: BottomItemClickListener<T>? = null
    /**
     * The items setter sets this to 240dp when the grid is shown and to 90dp when only the
     * no-results label is.
     */
    var middleHeight: Int = DisplayUtils.dpToPx(240)
    /**
     * Created on the first lookup. Ids that resolve to null are not kept and are looked up again
     * on the next call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun showPostAt(presenter: PostCubePresenter<*, *>?, pos: Int) {
        // Negative positions, such as the -1 that a failed index search gives, are ignored.
        if (pos < 0) return
        val holder = (findViewCached(R.id.recyclerView) as RecyclerView).findViewHolderForAdapterPosition(pos)
        // With no holder for pos, the list scrolls to pos and the lookup is retried after 100 ms.
        // If there is still no holder, the presenter opens from this whole view instead.
        if (holder != null) {
            // The visible part of the cell, in screen coordinates, is the rectangle the presenter
            // closes toward. parentFragment must be set, or the !! throws.
            val r = Rect()
            holder.itemView.getGlobalVisibleRect(r)

            presenter?.closeWithRect(parentFragment!!, r)
        } else {
            (findViewCached(R.id.recyclerView) as RecyclerView).scrollToPosition(pos)
            postDelayed({
                val h = (findViewCached(R.id.recyclerView) as RecyclerView).findViewHolderForAdapterPosition(pos)
                h?.let {
                    val rr = Rect()
                    it.itemView.getGlobalVisibleRect(rr)
                    presenter?.closeWithRect(parentFragment!!, rr)
                } ?: presenter?.closeWithView(parentFragment!!, this)
            }, 100)
        }
    }

    /** Puts the sheet back in place for its current state (the peek follows the items). */
    fun updateState() {
        changeState(state)
    }

    fun collapseIfOpen(): Boolean {
        // Only state 3, the state an item tap moves to, is collapsed and reported as true. Any
        // other state is left alone and false is returned.
        return if (state == 3) {
            changeState(STATE_COLLAPSED)
            true
        } else {
            false
        }
    }

    override fun createContentView(context: Context): View {
        val view = LayoutInflater.from(context).inflate(R.layout.search_bottom_swipe_content_view, this, false)

        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
        // The three columns here must match the span count given to the spacing decoration below.
        rv.layoutManager = AppGridLayoutManager(context, 3)
        rv.itemAnimator = DefaultItemAnimator()
        rv.addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(2), false))
        rv.adapter = createAdapter()

        // The label starts hidden, and only the items setter shows it.
        view.findViewById<View>(R.id.noResultsTextView).visibility = View.GONE

        return view
    }

    // Looks up child views by id once and keeps them for later calls
    override fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = hashMapOf()

        // For example, the first call with R.id.recyclerView runs findViewById and stores the
        // result, and later calls return the stored view.
        return viewCache!![id] ?: findViewById<View>(id).also { viewCache!![id] = it }
    }

    override fun getPeekHeight(): Int {
        return middleHeight
    }

    override fun getRecyclerView(): RecyclerView = findViewCached(R.id.recyclerView) as RecyclerView

    abstract fun createAdapter(): SearchAdapter<T>

    var items: List<T>
        get() {
            val rv = findViewCached(R.id.recyclerView) as RecyclerView
            // If the adapter is not an ObjectListAdapter, reads return an empty list.
            return (rv.adapter as? AppRecyclerView.ObjectListAdapter<T, *>)?.items ?: listOf()
        }
        set(value) {
            val rv = findViewCached(R.id.recyclerView) as RecyclerView
            (rv.adapter as? AppRecyclerView.ObjectListAdapter<T, *>)?.let {
                // Clearing before appending makes an assignment replace the old results rather
                // than add to them; without such an adapter the setter does nothing.
                it.clearItems()
                it.appendItems(value)
                findViewCached(R.id.noResultsTextView)!!.visibility = if (it.isItemListEmpty) View.VISIBLE else View.GONE
                (findViewCached(R.id.recyclerView) as RecyclerView).visibility = if (it.isItemListEmpty) View.GONE else View.VISIBLE
                // Example: assigning an empty list hides the grid, so middleHeight becomes
                // dpToPx(90), while a single result keeps it at dpToPx(240).
                middleHeight = DisplayUtils.dpToPx(if ((findViewCached(R.id.recyclerView) as RecyclerView).visibility == View.VISIBLE) 240 else 90)
            }
        }

    override fun getMinOffset(): Int {
        // Finds the action bar on the parent fragment's root and subtracts 26dp from its height.
        // The result is 0 with no fragment or no such view, and negative when the bar is shorter
        // than 26dp.
        return parentFragment?.findViewOnRoot<View>(com.hbb20.R.id.action_bar)?.let {
            it.height - DisplayUtils.dpToPx(26)
        } ?: 0
    }

    interface BottomItemClickListener<T> {
        fun onItemClick(pos: Int, item: T, items: List<T>)
    }

    abstract class SearchAdapter<T>(private val bottomSwipeView: SearchBottomSwipeView<T>, objects: List<T>) : AppRecyclerView.ObjectListAdapter<T, ItemHolder>(bottomSwipeView.context, objects) {
        private val itemClickListener = object: AppRecyclerView.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The sheet changes state before the listener is told about the tap.
                bottomSwipeView.changeState(3)
                bottomSwipeView.onItemClickListener?.onItemClick(position, getItem(position), items)
            }
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = getItem(position)
            bindPreview(item, holder.previewImageView)
            // Stories show the user's headshot in the round view in place of the type icon. Both
            // visibilities are set on every bind because a recycled holder may last have shown the
            // other kind.
            if (item is UserStory) {
                holder.typeImageView.visibility = View.GONE
                holder.userImageView.visibility = View.VISIBLE
                holder.userImageView.setBorderWidth(DisplayUtils.dpToPx(1f))
                item.user?.let { user -> UserUtils.loadHeadshot(context, user, holder.userImageView) }
            } else {
                holder.typeImageView.visibility = View.VISIBLE
                holder.userImageView.visibility = View.GONE
                holder.typeImageView.setImageResource(getItemIconRes(item))
            }
            holder.nameTextView.text = getItemTitle(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = inflateView(parent, R.layout.search_bottom_swipe_item_view)
            return ItemHolder(view).apply {
                // All holders share one listener, which looks the item up by the position it
                // receives.
                setOnItemClickListener(itemClickListener)
            }
        }

        abstract fun getItemTitle(item: T): String
        abstract fun bindPreview(item: T, preview: ImageView)
        abstract fun getItemIconRes(item: T): Int
    }

    class ItemHolder(itemView: View) : AppRecyclerView.ItemViewHolder(itemView) {
        val previewImageView: ImageView = itemView.findViewById(R.id.previewImageView)
        val typeImageView: ImageView = itemView.findViewById(R.id.typeImageView)
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val userImageView: CircleImageView = itemView.findViewById(R.id.userImageView)
    }

    companion object {
        private val TAG = SearchBottomSwipeView::class.java.simpleName
    }
}
