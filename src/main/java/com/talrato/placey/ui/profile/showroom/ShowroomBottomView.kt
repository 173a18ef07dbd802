/*
 * A bottom swipe panel that shows one showroom: a header row with the owner's headshot, name, post
 * count, save count and save toggle, and below it a three-column grid of the showroom's posts
 * loaded page by page. The companion keeps at most one panel per LayerFragment, and setShowroom
 * and setListener look that panel up, so show must have created it first. Assigning showroomInfo
 * fills the header, resets paging and fetches the first page, and reaching the grid's bottom
 * fetches further pages. Each fetch remembers the pagination object it started with, and its
 * result is dropped once bindShowroom has swapped that object.
 */
package com.talrato.placey.ui.profile.showroom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout.ALIGN_PARENT_END
import android.widget.RelativeLayout.BELOW
import android.widget.RelativeLayout.CENTER_VERTICAL
import android.widget.RelativeLayout.END_OF
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.showroom.adapter.ShowroomPostAdapter
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.util.formatCompactNumber
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppGridLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.BottomSwipeView
import com.talrato.placey.widget.CircleImageView
import com.talrato.placey.widget.easyview.FreeLayout
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ShowroomApi
import com.google.common.collect.Lists

class ShowroomBottomView(fragment: LayerFragment) : BottomSwipeView(fragment) {
    /**
     * Receives clicks on the save icon; the panel does not toggle save state itself, so a caller
     * that changes showroomInfo's save fields can redraw them with refreshSaveState.
     */
    var onSaveClickListener: View.OnClickListener? = null
    /**
     * Called with the tapped grid position and the adapter's whole item list, so the position
     * indexes into the list passed alongside it.
     */
    var onPostClickListener: ((Int, List<Post>) -> Unit)? = null

    var showroomInfo: ShowroomInfo? = null
        set(value) {
            field = value
            // Every assignment rebinds the header and restarts post loading from the first page;
            // null throws inside bindShowroom, which dereferences it with !!.
            bindShowroom(value)
        }

    // top portion
    var infoLayout: FreeLayout? = null
    var headshotImage: CircleImageView? = null
    var nameText: TextView? = null
    var countText: TextView? = null
    var saveCountText: TextView? = null
    var saveIcon: ImageView? = null

    // bottom portion
    var showroomPostList: RecyclerView? = null
    var showroomPostAdapter: ShowroomPostAdapter? = null



    /**
     * Acts as an in-flight guard: true from the start of a fetch until its result or error is
     * handled on the UI thread, and onReachBottom only fetches while it is false. It starts true,
     * so scrolling cannot fetch before the first bindShowroom.
     */
    private var isPageReady: Boolean = true

    /**
     * bindShowroom swaps in a fresh object for each showroom, and the callbacks compare identity
     * against it to detect that they belong to an earlier showroom.
     */
    private var pagination: Pagination<String> = Pagination.create(30)


    private fun getShowroomPostListByPage(showroomInfo: ShowroomInfo) {
        isPageReady = true
        val user = UserConfig.getUser()
        // With no more pages the flag is cleared at once, so a later bottom-scroll re-enters here
        // and returns again without sending a request.
        if (!pagination.hasMore()) {
            isPageReady = false
            return
        }

        RecyclerViewKit.setLoading(showroomPostList!!, true)
        // Captured so the callbacks below can tell that bindShowroom replaced pagination while the
        // request was out.
        val requestPagination = pagination
        ShowroomApi.getShowroomPosts(user.id, showroomInfo.srmId,
                showroomInfo.type, pagination).then(object : ApiCallback<List<Post>>() {
            override fun onCompleted(showroomPosts: List<Post>) {
                if (requestPagination !== pagination) return
                RecyclerViewKit.setLoading(showroomPostList!!, false)

                post {
                    // Checked again inside post because bindShowroom can run between the callback
                    // and this queued block.
                    if (requestPagination !== pagination) return@post
                    isPageReady = false
                    showroomPostAdapter!!.appendItems(showroomPosts)
                    // The boundary is derived from the ids of every post loaded so far, through
                    // PostIdExtractor, and is skipped while the adapter is still empty.
                    if (showroomPostAdapter!!.items.isNotEmpty()) pagination.updateBoundary(showroomPostAdapter!!.items, PostIdExtractor)
                    // A short page ends paging: if size() is 30 and 12 posts arrive, hasMore
                    // becomes false, while exactly 30 keeps it true, and the next request may then
                    // return zero.
                    pagination.setHasMore(showroomPosts.size >= pagination.size())

                    // An empty page, including the first page of an empty showroom, is reported to
                    // the parent, which must be a ShowroomMapPage or the cast throws.
                    if (showroomPosts.isEmpty()) {
                        (parentFragment as ShowroomMapPage).onContentEmpty()
                    }
                }
            }

            // A failed page clears the indicator and the in-flight flag, so the next scroll asks
            // again.
            override fun onError(e: ResponseException) {
                if (requestPagination !== pagination) return
                post {
                    RecyclerViewKit.setLoading(showroomPostList!!, false)
                    isPageReady = false
                }
            }
        })
    }

    /**
     * Redraws only the save count, the save icon's visibility and its filled or outline image from
     * the current showroomInfo, leaving the grid and paging untouched; does nothing when no
     * showroom is bound.
     */
    fun refreshSaveState() {
        if (showroomInfo == null) return

        saveCountText!!.text = formatCompactNumber(showroomInfo!!.saveCnt)
        saveCountText!!.visibility = if (showroomInfo!!.saveCnt > 0) View.VISIBLE else View.INVISIBLE
        saveIcon!!.visibility = if (showroomInfo!!.owner.isMe) View.GONE else View.VISIBLE
        saveIcon!!.setImageResource(if (showroomInfo!!.isSave) R.drawable.ic_collect_f else R.drawable.ic_collect_s)
    }

    fun bindShowroom(showroomInfo: ShowroomInfo?) {
        val showroomUser = showroomInfo!!.owner
        UserUtils.loadHeadshot(context!!, showroomInfo.owner, headshotImage!!)
        nameText!!.text = Html.fromHtml("<b>" + showroomUser.uid + "</b>")
        countText!!.text = formatCompactNumber(showroomInfo.count)
        saveCountText!!.text = formatCompactNumber(showroomInfo.saveCnt)
        saveCountText!!.visibility = if (showroomInfo.saveCnt > 0) View.VISIBLE else View.INVISIBLE
        saveIcon!!.visibility = if (showroomUser.isMe) View.GONE else View.VISIBLE
        saveIcon!!.setImageResource(if (showroomInfo.isSave) R.drawable.ic_collect_f else R.drawable.ic_collect_s)
        // The name's width cap is 80% of the screen minus room kept for the trailing views: 56dp
        // with neither save view, 100dp with the count only, 88dp with the icon only, 132dp with
        // both. On a 1080px screen at 3px per dp with both visible, 864 - 396 = 468px.
        if (saveIcon!!.visibility == View.GONE && saveCountText!!.visibility == View.INVISIBLE) {
            nameText!!.maxWidth = DisplayUtils.getScreenWidth() * 80 / 100 - DisplayUtils.dpToPx(56f)
        } else if (saveIcon!!.visibility == View.GONE) {
            nameText!!.maxWidth = DisplayUtils.getScreenWidth() * 80 / 100 - DisplayUtils.dpToPx(100f)
        } else if (saveCountText!!.visibility == View.INVISIBLE) {
            nameText!!.maxWidth = DisplayUtils.getScreenWidth() * 80 / 100 - DisplayUtils.dpToPx(88f)
        } else {
            nameText!!.maxWidth = DisplayUtils.getScreenWidth() * 80 / 100 - DisplayUtils.dpToPx(132f)
        }

        // The loading state and pagination are reset and the adapter cleared before the first
        // fetch, so the new request starts from an empty list and any reply for the previous
        // showroom fails its identity check.
        RecyclerViewKit.resetLoadingState(showroomPostList!!)
        pagination = Pagination.create(30)
        showroomPostAdapter!!.onShowroomInfoChanged(showroomInfo)
        showroomPostAdapter!!.clearItems()
        getShowroomPostListByPage(showroomInfo)

        // Matches the 48dp header height set in createContentView.
        contentSwipeTopMargin = DisplayUtils.dpToPx(48f)
    }


    fun setListener() {
        // Both profile listeners read showroomInfo at click time, so they follow the latest bind;
        // a click before any bind throws on the !!.
        headshotImage!!.setOnClickListener {
            ProfilePageNew.openUser(parentFragment!!, showroomInfo!!.owner)
        }

        nameText!!.setOnClickListener {
            ProfilePageNew.openUser(parentFragment!!, showroomInfo!!.owner)
        }

        saveIcon!!.setOnClickListener { onSaveClickListener?.onClick(it) }

        setContentSwipeListener(infoLayout!!)
        showroomPostAdapter!!.setItemListener(object : AppRecyclerView.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The panel moves to state 3 before the callback gets the position and the full
                // list of loaded posts.
                changeState(3)
                onPostClickListener?.invoke(position, showroomPostAdapter!!.items)
            }
        })

        onViewStateChangeListener = ShowroomBottomViewStateListener
        RecyclerViewKit.addScrollToBottomListener(showroomPostList!!, object : RecyclerViewKit.OnScrollToBottomListener {
            override fun onReachBottom() {
                // Fetches only when no request is in flight and a showroom is bound.
                if (!isPageReady && showroomInfo != null) {
                    getShowroomPostListByPage(showroomInfo!!)
                }
            }
        }, 10)
    }

    /**
     * Builds the whole tree in code: a 48dp header row whose views chain END_OF one after another
     * from the headshot, with the save icon pinned to the end, and a grid placed BELOW the header
     * with a 24dp top margin. setListener runs last because it dereferences the views created
     * here.
     */
    public override fun createContentView(context: Context): View {
        val root = FreeLayout(context)
        root.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)

        infoLayout = root.addFreeView(FreeLayout(context), MATCH_PARENT, WRAP_CONTENT) as FreeLayout
        root.setHeightInDp(infoLayout, 48f)

        headshotImage = infoLayout!!.addFreeViewWithRules(CircleImageView(context), WRAP_CONTENT, WRAP_CONTENT, intArrayOf(CENTER_VERTICAL)) as CircleImageView
        infoLayout!!.setWidthInDp(headshotImage, 30f)
        infoLayout!!.setHeightInDp(headshotImage, 30f)
        infoLayout!!.setMarginInDp(headshotImage, 16f, 0f, 0f, 0f)

        nameText = infoLayout!!.addFreeViewWithRulesRelativeTo(TextView(context), WRAP_CONTENT, WRAP_CONTENT, intArrayOf(CENTER_VERTICAL), headshotImage, intArrayOf(END_OF)) as TextView
        nameText!!.setTextColor(Color.BLACK)
        nameText!!.textSize = 14f
        nameText!!.gravity = Gravity.START
        nameText!!.typeface = Typeface.DEFAULT_BOLD
        nameText!!.isSingleLine = true
        nameText!!.ellipsize = TextUtils.TruncateAt.END
        // A starting cap only; bindShowroom replaces it according to which save views are showing.
        nameText!!.maxWidth = DisplayUtils.getScreenWidth() * 53 / 100
        infoLayout!!.setMarginInDp(nameText, 8f, 0f, 0f, 0f)

        countText = infoLayout!!.addFreeViewWithRulesRelativeTo(TextView(context), WRAP_CONTENT, WRAP_CONTENT, intArrayOf(CENTER_VERTICAL), nameText, intArrayOf(END_OF)) as TextView
        countText!!.typeface = Typeface.DEFAULT_BOLD
        countText!!.setTextColor(ContextCompat.getColor(context, R.color.text_a40))
        countText!!.textSize = 12f
        countText!!.gravity = Gravity.CENTER_VERTICAL
        // compoundDrawableTintList needs API 23, so from that level the drawable is tinted at
        // runtime, and earlier versions use a separate gray icon instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            countText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_video_f, 0, 0, 0)
            countText!!.compoundDrawableTintList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.brown_grey))
        } else {
            countText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.video_icon_gray_12, 0, 0, 0)
        }
        countText!!.compoundDrawablePadding = DisplayUtils.dpToPx(6f)
        infoLayout!!.setMarginInDp(countText, 12f, 0f, 0f, 0f)

        saveCountText = infoLayout!!.addFreeViewWithRulesRelativeTo(TextView(context), WRAP_CONTENT, WRAP_CONTENT, intArrayOf(CENTER_VERTICAL), countText, intArrayOf(END_OF)) as TextView
        saveCountText!!.typeface = Typeface.DEFAULT_BOLD
        saveCountText!!.setTextColor(ContextCompat.getColor(context, R.color.text_a40))
        saveCountText!!.textSize = 12f
        saveCountText!!.gravity = Gravity.CENTER_VERTICAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            saveCountText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_collect_f, 0, 0, 0)
            saveCountText!!.compoundDrawableTintList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.brown_grey))
        } else {
            saveCountText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.saved_icon_gray_12, 0, 0, 0)
        }
        saveCountText!!.compoundDrawablePadding = DisplayUtils.dpToPx(6f)
        infoLayout!!.setMarginInDp(saveCountText, 12f, 0f, 0f, 0f)

        saveIcon = infoLayout!!.addFreeViewWithRules(ImageView(context), WRAP_CONTENT, WRAP_CONTENT, intArrayOf(CENTER_VERTICAL, ALIGN_PARENT_END)) as ImageView
        saveIcon!!.setImageResource(R.drawable.ic_collect_s)
        saveIcon!!.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.brown_grey))
        infoLayout!!.setWidthInDp(saveIcon, 32f)
        infoLayout!!.setHeightInDp(saveIcon, 32f)
        infoLayout!!.setMarginInDp(saveIcon, 0f, 0f, 16f, 0f)
        infoLayout!!.visibility = View.GONE

        // Starts empty; bindShowroom clears and refills it for each showroom.
        showroomPostAdapter = ShowroomPostAdapter(parentFragment, Lists.newArrayList())
        showroomPostList = root.addFreeViewRelativeTo(RecyclerView(context), MATCH_PARENT, WRAP_CONTENT, infoLayout, intArrayOf(BELOW)) as RecyclerView

        val layoutManager = AppGridLayoutManager(getContext(), 3)
        root.setMarginInDp(showroomPostList, 0f, 24f, 0f, 0f)
        showroomPostList!!.layoutManager = layoutManager
        showroomPostList!!.itemAnimator = DefaultItemAnimator()
        showroomPostList!!.addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(1.5f), false))
        showroomPostList!!.adapter = showroomPostAdapter

        setListener()

        return root
    }

    override fun getPeekHeight(): Int {
        return DisplayUtils.dpToPx(240f)
    }

    override fun getMinOffset(): Int {
        // Without a parent fragment or an action_bar view the minimum offset is 0. Otherwise it is
        // twice the bar height less 50dp: a 168px bar at 3px per dp gives 168 - 150 + 168 = 186px.
        val actionBar = parentFragment?.findViewOnRoot<View>(R.id.action_bar) ?: return 0

        return actionBar.height - DisplayUtils.dpToPx(50f) + actionBar.height
    }

    override fun getRecyclerView(): RecyclerView? {
        return showroomPostList
    }

    /**
     * Keeps one panel per LayerFragment in a HashMap; entries are added by show and removed only
     * by hideIfShown.
     */
    companion object Registry {
        @JvmStatic
        val instanceMap = HashMap<LayerFragment, ShowroomBottomView>()

        fun getViewFor(fragment: LayerFragment): ShowroomBottomView? {
            return instanceMap[fragment]
        }

        fun getPostAdapter(fragment: LayerFragment): ShowroomPostAdapter? {
            return instanceMap[fragment]?.showroomPostAdapter
        }
        fun getPostList(fragment: LayerFragment): RecyclerView? {
            return instanceMap[fragment]?.showroomPostList
        }
        /**
         * Creates the panel on the first call for a fragment and reuses it on later calls while
         * its entry stays in the map.
         */
        fun show(fragment: LayerFragment) {
            if (instanceMap[fragment] == null) {
                instanceMap[fragment] = ShowroomBottomView(fragment)
            }

            instanceMap[fragment]!!.show()
        }
        /**
         * Returns true only when a panel existed and was showing, after hiding it; in every case
         * the fragment's entry is removed, so the next show builds a new panel.
         */
        fun hideIfShown(fragment: LayerFragment): Boolean {
            if (instanceMap[fragment] != null) {
                if (instanceMap[fragment]!!.isShown) {
                    instanceMap[fragment]!!.hide()

                    instanceMap.remove(fragment)

                    return true
                }
            }

            instanceMap.remove(fragment)

            return false
        }
        /**
         * Both setters need show to have created the panel first; with no entry the !! throws.
         */
        @JvmStatic
        fun setShowroom(fragment: LayerFragment, showroomInfo: ShowroomInfo) {
            instanceMap[fragment]!!.showroomInfo = showroomInfo
        }
        @JvmStatic
        fun setListener(fragment: LayerFragment, onSaveClickListener: View.OnClickListener, onPostClickListener: (Int, List<Post>) -> Unit) {
            instanceMap[fragment]!!.onSaveClickListener = onSaveClickListener
            instanceMap[fragment]!!.onPostClickListener = onPostClickListener
        }
    }
}
