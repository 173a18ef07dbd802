/*
 * Shows a horizontal list of hashtag chips, each with a post count, inside the
 * publish_hashtag_picker layout. An XML styleMode attribute is read in init and copied into the
 * adapter in onFinishInflate, where it picks one of two color schemes for every chip holder
 * created. The adapter exists only after onFinishInflate. Before that, clearItems, updateHashtags
 * (when its posted block runs) and getItemCount fail with a null assertion, and
 * setOnHashtagClickCallback does nothing. Null entries in the list render as a looping loading
 * animation instead of a chip.
 */
package com.talrato.placey.widget.commentpicker

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.talrato.placey.util.Analytics
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.google.common.collect.Lists

class HashtagPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private val TAG = RecommendUserPicker::class.java.simpleName
    }

    private class HashtagItemAnimator : androidx.recyclerview.widget.DefaultItemAnimator() {

        override fun canReuseUpdatedViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder): Boolean {
            return super.canReuseUpdatedViewHolder(holder)
        }
    }

    class ItemAdapter(context: Context, objects: List<HashtagInfo>) : AppRecyclerView.ObjectListAdapter<HashtagInfo, AppRecyclerView.ItemViewHolder>(context, objects) {
        /**
         * Starts as a no-op, and null disables clicks.
         */
        private var onItemClickCallback: ((HashtagInfo) -> Unit)? = { }

        /**
         * Zero selects the dark glass style and any other value the feed style. It is read only
         * when a holder is created, so changing it later leaves existing holders unchanged.
         */
        var styleMode: Int = 0

        fun setOnItemClickCallback(callback: ((HashtagInfo) -> Unit)?) {
            onItemClickCallback = callback
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
            when
            {
                // Every view type other than 1 gets a chip. Type 1 comes only from a null item in
                // getItemViewType.
                viewType != 1 -> {
                    val view = LayoutInflater.from(context).inflate(R.layout.publish_hashtag_item, parent, false)
                    val viewHolder = HashtagViewHolder(view)
                    if (styleMode != 0) {
                        viewHolder.backgroundLayout.setBackgroundResource(R.drawable.publish_hashtag_item_bg_feed)
                        // The tint is cleared so the feed drawable keeps its own colors, whereas
                        // the other branch tints its drawable glass_dark.
                        viewHolder.backgroundLayout.backgroundTintList = null
                        viewHolder.hashtagTextView.setTextColor(ContextCompat.getColor(context, R.color.label_l1))
                        viewHolder.postsTextView.setTextColor(ContextCompat.getColor(context, R.color.label_l2))
                    } else {
                        viewHolder.backgroundLayout.setBackgroundResource(R.drawable.button_small_tips_bg)
                        viewHolder.backgroundLayout.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.glass_dark))
                        viewHolder.hashtagTextView.setTextColor(ContextCompat.getColor(context, R.color.label_dark_l1))
                        viewHolder.postsTextView.setTextColor(ContextCompat.getColor(context, R.color.label_dark_l2))
                    }
                    return viewHolder
                }
                else -> {
                    val animationView = LottieAnimationView(context)
                    return LoadingViewHolder(animationView)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // A null entry maps to type 1 (loading) and anything else to 0 (chip).
            return when (getItem(position) == null) {
                true -> 1
                else -> 0
            }
        }

        override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
            when (getItemViewType(position)) {
                0 -> {
                    val viewHolder = holder as HashtagViewHolder
                    val item = getItem(position) as HashtagInfo
                    // A new listener with this position's item is set on every bind, so a recycled
                    // holder never reports the item it showed before.
                    holder.itemView.setOnClickListener {
                        onItemClickCallback?.invoke(item)
                    }
                    Logger.debug(TAG, "onBindViewHolder ${item.text}")
                    viewHolder.hashtagTextView.text = "#${item.text}"
                    val hashtagPostCount = item.hashtagCount.postCount
                    // For example, a postCount of 12 shows "12" followed by the posts string. A
                    // count of 0 or less shows the gallery_recent_title string instead.
                    if (hashtagPostCount > 0) {
                        val posts = hashtagPostCount.toString()
                        val postsLabel = getString(R.string.posts)
                        viewHolder.postsTextView.text = "$posts $postsLabel"
                    } else
                        viewHolder.postsTextView.text = getString(R.string.gallery_recent_title)
                }
                // The loading holder needs no binding because its animation starts when it is
                // created.
                1 -> {
                    // Loading
                }
            }
        }

        class HashtagViewHolder(v: View) : AppRecyclerView.ItemViewHolder(v) {
            val backgroundLayout: ConstraintLayout = itemView.findViewById(R.id.backgroundLayout)
            val hashtagTextView: TextView = itemView.findViewById(R.id.hashtagTextView)
            val postsTextView: TextView = itemView.findViewById(R.id.postsTextView)
        }

        class LoadingViewHolder(private val animationView: LottieAnimationView) : AppRecyclerView.ItemViewHolder(animationView) {
            init {
                // A 64dp square with margins of 10dp left and right, 8dp top and 25dp bottom, each
                // converted to pixels.
                val layoutParam = FrameLayout.LayoutParams(DisplayUtils.dpToPx(64f), DisplayUtils.dpToPx(64f)).apply {
                    this.setMargins(DisplayUtils.dpToPx(10f), DisplayUtils.dpToPx(8f), DisplayUtils.dpToPx(10f), DisplayUtils.dpToPx(25f))
                }
                this.animationView.layoutParams = layoutParam
                // Restarts endlessly, and playback begins when the holder is built rather than
                // when it is bound.
                this.animationView.repeatMode = LottieDrawable.RESTART
                this.animationView.repeatCount = LottieDrawable.INFINITE
                this.animationView.setImageAssetsFolder("images")
                this.animationView.setAnimation("72h_pre_loading.json")
                this.animationView.playAnimation()
            }
        }
    }

    fun setOnHashtagClickCallback(callback: ((HashtagInfo) -> Unit)?) {
        // The safe call makes this a silent no-op before onFinishInflate creates the adapter. A
        // later call replaces the previous callback.
        itemAdapter?.setOnItemClickCallback(callback)
    }

    private var itemAdapter: ItemAdapter? = null
    /**
     * Holds the attribute value between init and onFinishInflate, which copies it into the
     * adapter.
     */
    private var styleMode: Int? = 0

    init
    {
        // A missing attribute gives 0, the dark style. The TypedArray is recycled straight after
        // the read.
        val defaultAttributes = context.obtainStyledAttributes(attrs, R.styleable.HashtagPicker, defStyleAttr, 0)
        styleMode = defaultAttributes.getInt(R.styleable.HashtagPicker_hp_a_styleMode, 0)
        defaultAttributes.recycle()
    }

    fun clearItems() {
        itemAdapter!!.clearItems()
    }

    fun hideBackground() {
        findViewById<View>(R.id.backgroundView).visibility = View.GONE
    }

    fun updateHashtags(hashtags: List<HashtagInfo>) {
        // Runs later on the UI thread, so getItemCount called right after this still returns the
        // old count. Clearing first makes the new list replace the old one instead of extending
        // it.
        this.post {
            itemAdapter!!.clearItems()
            itemAdapter!!.appendItems(hashtags)
        }
    }

    fun getItemCount(): Int {
        return itemAdapter!!.itemCount
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The same event is logged every time the picker is detached.
        Analytics.logEvent("picker_refresh_timestamp")
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        FrameLayout.inflate(getContext(), R.layout.publish_hashtag_picker, this);

        // The adapter starts empty, and its style is fixed from the XML value before it is
        // attached.
        itemAdapter = ItemAdapter(getContext(), Lists.newArrayList())

        itemAdapter!!.styleMode = styleMode!!
        // A horizontal, non-reversed layout with 8dp spacing added between items below.
        findViewById<RecyclerView>(R.id.listview).layoutManager = AppLinearLayoutManager(getContext(), androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.listview).itemAnimator = HashtagItemAnimator()
        findViewById<RecyclerView>(R.id.listview).adapter = this.itemAdapter
        findViewById<RecyclerView>(R.id.listview).addItemDecoration(AppRecyclerView.SpacingItemDecoration(DisplayUtils.dpToPx(8f)))
    }

}
