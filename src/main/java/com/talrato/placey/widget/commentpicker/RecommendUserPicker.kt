/*
 * Shows a horizontal row of recommended users, with looping loading placeholders until real users
 * arrive. onFinishInflate inflates the layout, builds the ItemAdapter and wires it to the
 * RecyclerView, so it must run before any method that dereferences the adapter with !!. When the
 * view is attached, initialize posts a check that fills an empty list with six placeholder users.
 * setUsers later replaces them, also through post, so list changes run in queue order on the UI
 * thread. The adapter treats users with an empty id as placeholders (view type 1) and binds real
 * users with uid, headshot, check mark and click callback.
 */
package com.talrato.placey.widget.commentpicker

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.talrato.placey.util.Analytics
import com.talrato.app.log.Logger
import java.util.stream.Collectors
import com.talrato.app.stream.Stream
import com.talrato.placey.R
import com.talrato.placey.model.user.User
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.CircleImageView
import com.google.common.collect.Lists
import kotlinx.android.synthetic.main.publish_recommend_picker.view.*
import com.talrato.app.base.DataCache

class RecommendUserPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Item layout for real users, read from the rup_a_itemLayout attribute and falling back to
     * publish_recommend_user_item.
     */
    private var itemLayoutRes: Int? = 0
    private var adapter: ItemAdapter? = null

    private var textColor: Int = 0

    init {
        // Runs in the constructor, before onFinishInflate, so the layout id is known when the
        // adapter is built; recycle releases the TypedArray.
        context.obtainStyledAttributes(attrs, R.styleable.RecommendUserPicker, defStyleAttr, 0).apply {
            itemLayoutRes =
                getResourceId(R.styleable.RecommendUserPicker_rup_a_itemLayout, R.layout.publish_recommend_user_item)
            recycle()
        }
    }

    private fun initialize() {
        // Only logged. For example, a 1080 px screen at density 3 gives 1080 / (192 + 36) = 4 by
        // integer division.
        val itemCount = DisplayUtils.getScreenWidth() / (DisplayUtils.dpToPx(64f) + DisplayUtils.dpToPx(12f))
        Logger.debug(TAG, "initialize: $itemCount")
        // Posting after attach lets users posted earlier by setUsers be applied first, so the
        // empty check then skips the placeholders.
        post {
            // Placeholders are added only to an empty list; range(0, 6) excludes 6, giving six
            // loading items.
            if (adapter!!.getItemCount() == 0) {
                adapter!!.clearItems()
                adapter!!.appendItems(
                    Stream
                        .range(0L, 6L).map<LoadingUser> { _ -> LoadingUser() }
                        .collect(Collectors.toList())
                )
            }
        }
    }

    /**
     * initialize posts again, so the placeholders appear one message after the clear.
     */
    fun resetUsers() {
        post {
            adapter!!.clearItems()
            initialize()
        }
    }

    fun hideBackground() {
        backgroundView.visibility = View.GONE
    }

    /**
     * Replaces the whole list, placeholders included.
     */
    fun setUsers(users: List<User>) {
        post {
            adapter!!.clearItems()
            adapter!!.appendItems(users)
        }
    }

    fun clearItems() {
        adapter!!.clearItems()
    }

    fun getItemCount(): Int {
        return adapter!!.getItemCount()
    }

    fun getTextColor() = textColor

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (!isInEditMode) {
            initialize()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Drops the shared cache entry when the picker leaves the window.
        DataCache.getInstance().remove<Any>("picker_refresh_timestamp")
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inflates into this view; listview and backgroundView are synthetic properties from this
        // layout.
        inflate(context, R.layout.publish_recommend_picker, this)
        adapter = ItemAdapter(context, Lists.newArrayList()).apply {
            // Applies a color set through setTextColor before inflation, when the adapter was
            // still null.
            this.setTextColor(this@RecommendUserPicker.textColor)
            this.setItemLayoutId(itemLayoutRes!!)
        }
        listview.run {
            layoutManager = AppLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = NoChangeItemAnimator()
            adapter = this@RecommendUserPicker.adapter
            addItemDecoration(AppRecyclerView.SpacingItemDecoration(DisplayUtils.dpToPx(8f)))
        }
    }

    fun setOnUserClickCallback(l: ((User) -> Unit)?) {
        adapter?.setOnItemClickCallback(l)
    }

    fun setTextColor(color: Int) {
        // The adapter uses the color only when it creates view holders, so rows that already exist
        // keep their old color.
        adapter?.setTextColor(color)
        textColor = color
    }

    /** Placeholder user shown with the loading animation. */
    private inner class LoadingUser : User() {
        /**
         * An empty id is what getItemViewType uses to pick the loading view type.
         */
        init { id = "" }
    }

    private class NoChangeItemAnimator : androidx.recyclerview.widget.DefaultItemAnimator() {
        override fun canReuseUpdatedViewHolder(holder: RecyclerView.ViewHolder): Boolean {
            return super.canReuseUpdatedViewHolder(holder)
        }
    }

    /**
     * Adapter with a loading view type for placeholder users without an id
     */
    class ItemAdapter(context: Context, objects: List<User>) :
        AppRecyclerView.ObjectListAdapter<User, AppRecyclerView.ItemViewHolder>(context, objects) {

        // default on empty action, overridden by [RecommendUserPicker.setOnUserClickCallback]
        private var onItemClickCallback: ((User) -> Unit)? = {}
        private var itemLayoutId = 0
        private var textColor: Int = 0

        class LoadingViewHolder(itemView: LottieAnimationView) : AppRecyclerView.ItemViewHolder(itemView) {
            init {
                // Fixed 64 dp square with 4/8/4/25 dp margins, so placeholders take up about the
                // space of a user item.
                itemView.layoutParams = FrameLayout.LayoutParams(DisplayUtils.dpToPx(64f), DisplayUtils.dpToPx(64f)).apply {
                    setMargins(DisplayUtils.dpToPx(4f), DisplayUtils.dpToPx(8f), DisplayUtils.dpToPx(4f), DisplayUtils.dpToPx(25f))
                }
                itemView.repeatMode = LottieDrawable.RESTART
                itemView.repeatCount = LottieDrawable.INFINITE
                itemView.setImageAssetsFolder("images")
                itemView.setAnimation("72h_pre_loading.json")
                itemView.playAnimation()
            }
        }

        class UserViewHolder(itemView: View) : AppRecyclerView.ItemViewHolder(itemView) {
            val container: ConstraintLayout = itemView.findViewById(R.id.recommendUserLayout)
            val avatarView: CircleImageView = itemView.findViewById(R.id.userImageView)
            val uidView: TextView = itemView.findViewById(R.id.uidTextView)
            val checkMarkView: ImageView = itemView.findViewById(R.id.checkMarkImageView)
        }

        override fun getItemViewType(position: Int): Int {
            // isEmpty is true for both a null and an empty id, and both give the loading type 1.
            return if (TextUtils.isEmpty(getItem(position).id)) 1 else 0
        }

        override fun onCreateViewHolder(group: ViewGroup, type: Int): AppRecyclerView.ItemViewHolder {
            return when (type) {
                1 -> {
                    LoadingViewHolder(LottieAnimationView(context))
                }
                else -> {
                    val view = LayoutInflater.from(context).inflate(itemLayoutId, group, false)
                    // Zero means no color was set, so the layout's own color is kept; a color
                    // value of 0 can't be applied here.
                    if (textColor != 0)
                        view.findViewById<AppTextView>(R.id.uidTextView).setTextColor(textColor)
                    UserViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
            // Placeholders need no binding, because their animation starts in the
            // LoadingViewHolder constructor.
            if (holder !is UserViewHolder) return
            val user = getItem(position)
            // The callback field is read at click time, so a later setOnItemClickCallback applies
            // to rows already bound, and setting it to null makes clicks do nothing.
            holder.container.setOnClickListener { onItemClickCallback?.invoke(user) }
            holder.uidView.text = user.uid
            UserUtils.loadHeadshot(context, user, holder.avatarView)
            holder.checkMarkView.visibility = if (user.isShowBizIcon) View.VISIBLE else View.GONE
        }

        fun setOnItemClickCallback(callback: ((User) -> Unit)?) {
            this.onItemClickCallback = callback
        }

        fun setItemLayoutId(layoutId: Int) {
            this.itemLayoutId = layoutId
        }

        fun setTextColor(color: Int) {
            textColor = color
        }

    }


    companion object {
        /**
         * Log tag for Logger.debug in initialize.
         */
        private val TAG: String = RecommendUserPicker::class.java.getSimpleName()
    }
}
