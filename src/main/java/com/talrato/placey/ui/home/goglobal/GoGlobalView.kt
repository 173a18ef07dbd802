/*
 * Shows a horizontal, snapping carousel of GoGlobal places that loads more places as the user
 * nears either end. The view and GoGlobalAdapter share one `items` list, so each change to the
 * list is followed by a notify call. AnimationScrollerListener tracks `settledPosition`. When it
 * reaches an edge, it mutes its callbacks and calls queryData, which asks GoGlobalApi for the next
 * page. DataCallback stores the new page token and posts addData, which appends or prepends the
 * places and then unmutes the listener. setItems must run first: scrolling starts disabled, and
 * queryData reads the first or last item.
 */
package com.talrato.placey.ui.home.goglobal

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.model.goglobal.GoGlobal
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.CircleImageView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.GoGlobalApi

class GoGlobalView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

  /**
   * Scrolling stays off from initView until setItems supplies items.
   */
  private val layoutManager = CustomLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
  private val items = mutableListOf<GoGlobal>()
  /**
   * The adapter holds this same list instance, not a copy, so it sees every change made to
   * `items`.
   */
  private val adapter = GoGlobalAdapter(items)
  private val scrollerListener = AnimationScrollerListener(evenWidth, evenSpacing)
  /**
   * Sent with every fetch and replaced by each successful response.
   */
  var pageToken = ""
  var mLastTouchTime = 0L
    private set

  init {
    initView(context)
  }

  fun setItemScrolledCallback(callback: (position: Int) -> Unit) {
    scrollerListener.itemScrolledCallback = callback
  }

  fun setItemClickCallback(callback: (position: Int, goGlobal: GoGlobal) -> Unit) {
    adapter.itemClickCallback = callback
  }

  /**
   * Replaces the whole list and makes the carousel visible and scrollable. Positions from before
   * the call are not adjusted.
   */
  fun setItems(newItems: List<GoGlobal>, goGlobalPageToken: String) {
    Logger.log(TAG, "GoGlobalView setItems newItemsSize ${newItems.size}")

    this.pageToken = goGlobalPageToken

    setGoGlobalCanScroll(true)

    hideLoadingViews()

    findViewById<RecyclerView>(R.id.listView).visibility = View.VISIBLE

    items.clear()
    items.addAll(newItems)

    layoutManager.setCanScroll(newItems.size != 0)

    adapter.notifyDataSetChanged()
  }

  val size: Int
    get() = items.size

  /**
   * Clamps out-of-range positions to the nearest end. With 5 items, -2 gives item 0 and 7 gives
   * item 4. Null comes back only when the list is empty.
   */
  fun getItem(position: Int): GoGlobal? {
    return when {
      items.isNotEmpty() -> {
        when {
          position < 0 -> items[0]
          position >= items.size -> items[items.size - 1]
          else -> items[position]
        }
      }
      else -> null
    }
  }

  fun smoothScrollToPosition(position: Int) {
    Logger.log(TAG, "smoothScrollToPosition position $position $currentPosition")

    // The distance is measured from the settled position, one item plus one gap per step. With
    // evenWidth 146 and evenSpacing 54, going from 2 to 5 scrolls 3 × 200 = 600 px, and a negative
    // offset scrolls left.
    val offset = position - currentPosition

    findViewById<RecyclerView>(R.id.listView).smoothScrollBy((evenWidth + evenSpacing) * offset, 0)
  }

  fun scrollToPosition(position: Int, isInit: Boolean) {
    Logger.log(TAG, "scrollToPosition position $position isInit $isInit")

    val offset = position - currentPosition

    findViewById<RecyclerView>(R.id.listView).scrollBy((evenWidth + evenSpacing) * offset, 0)

    // Only an initial jump writes the position directly. Otherwise currentPosition keeps whatever
    // the scroll listener last recorded.
    if (isInit) scrollerListener.settledPosition = position
  }

  fun showLeftLoading() {
    findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
    findViewById<LottieAnimationView>(R.id.left1LoadingItemImageView).visibility = View.VISIBLE
    findViewById<LottieAnimationView>(R.id.left2LoadingItemImageView).visibility = View.VISIBLE
  }

  fun showRightLoading() {
    findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
    findViewById<LottieAnimationView>(R.id.right1LoadingItemImageView).visibility =
        View.VISIBLE
    findViewById<LottieAnimationView>(R.id.right2LoadingItemImageView).visibility =
        View.VISIBLE
  }

  fun setActivate(activate: Boolean) {
    findViewById<AppImageView>(R.id.centerBorderImageView).isActivated = activate
  }

  val activate
    get() = findViewById<AppImageView>(R.id.centerBorderImageView).isActivated

  val currentPosition
    get() = scrollerListener.settledPosition

  private fun setGoGlobalCanScroll(canScroll: Boolean) {
    layoutManager.setCanScroll(canScroll)
  }

  /**
   * Appending only needs a range insert. Prepending shifts every index, so it rebinds everything
   * and then compensates.
   */
  private fun addData(isEnd: Boolean, newItems: MutableList<GoGlobal>) {
    Logger.log(TAG, "addData isEnd: $isEnd oldItemsSize ${items.size} newItems: ${newItems.size}")

    hideLoadingViews()

    if (isEnd) {
      val oldItemsSize = items.size
      items.addAll(newItems)
      adapter.notifyItemRangeInserted(oldItemsSize, newItems.size)
    }
    else {
      // For example, prepending 4 items with 146 + 54 px per slot gives 800 px. Scrolling by that
      // much keeps the same place under the centre border.
      val scrollByX = (evenWidth + evenSpacing) * newItems.size

      items.addAll(0, newItems)
      adapter.notifyDataSetChanged()

      findViewById<RecyclerView>(R.id.listView).scrollBy(scrollByX, 0)
      // This keeps the settled index pointing at the same item. With 4 items prepended, position 0
      // becomes 4.
      scrollerListener.settledPosition = scrollerListener.settledPosition + newItems.size

      Logger.log(TAG, "GoGlobalView addData scrollBy offset $scrollByX")
    }

    // Re-enables the edge callbacks that onNearEnd or onNearStart muted before fetching.
    scrollerListener.suppressCallbacks = false
  }

  /**
   * Hides the container and every placeholder, including the centre one, which no show method in
   * this class makes visible.
   */
  private fun hideLoadingViews() {
    findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
    findViewById<LottieAnimationView>(R.id.left1LoadingItemImageView).visibility = View.INVISIBLE
    findViewById<LottieAnimationView>(R.id.left2LoadingItemImageView).visibility = View.INVISIBLE
    findViewById<LottieAnimationView>(R.id.centerLoadingItemImageView).visibility = View.INVISIBLE
    findViewById<LottieAnimationView>(R.id.right1LoadingItemImageView).visibility = View.INVISIBLE
    findViewById<LottieAnimationView>(R.id.right2LoadingItemImageView).visibility = View.INVISIBLE
  }

  @SuppressLint("ClickableViewAccessibility")
  private fun initView(context: Context) {
    inflate(context, R.layout.goglobal_view, this)

    // Runs after the superclass constructor, so it replaces any id set through XML attributes with
    // a freshly generated one.
    id = ViewCompat.generateViewId()

    adjustLoadingMargins()
    val snapHelper = LinearSnapHelper()
    // attachToRecyclerView throws if the RecyclerView already has an onFlingListener, so it is
    // cleared before each snap helper is attached.
    findViewById<RecyclerView>(R.id.listView).onFlingListener = null
    findViewById<RecyclerView>(R.id.listView).setOnTouchListener { view, motionEvent ->
      mLastTouchTime = if (mLastTouchTime % 3 == 0.toLong()) {
        System.currentTimeMillis()
      }
      else {
        mLastTouchTime + 1
      }

      // Returning false leaves the event unconsumed, so the RecyclerView still scrolls and flings.
      false
    }
    snapHelper.attachToRecyclerView(findViewById(R.id.listView))

    findViewById<RecyclerView>(R.id.listView).apply {
      val listSnapHelper = LinearSnapHelper()
      onFlingListener = null
      listSnapHelper.attachToRecyclerView(this)
      this.adapter = this@GoGlobalView.adapter
      this.layoutManager = this@GoGlobalView.layoutManager
      this@GoGlobalView.layoutManager.setCanScroll(false)
      // The decoration, scroll listener and edge callbacks are installed in a later message on the
      // UI thread, not during construction.
      post {
        addItemDecoration(AppRecyclerView.SpacingItemDecoration(evenSpacing))
        addOnScrollListener(scrollerListener)
        scrollerListener.applyScrollAnimation(this)
        scrollerListener.onScrollCallback = (object : AnimationScrollerListener.ScrollCallback {
          override fun onNearEnd() {
            Logger.log(TAG, "GoGlobalView onScrollToEnd")
            // Muting comes before the fetch. addData or DataCallback.onError lifts it once the
            // response is handled.
            scrollerListener.suppressCallbacks = true
            queryData(true)
          }

          override fun onNearStart() {
            Logger.log(TAG, "GoGlobalView onScrollToStart")
            scrollerListener.suppressCallbacks = true
            queryData(false)
          }

          override fun onAnyScroll() {
            hideLoadingViews()
          }
        })
      }
    }
  }

  /**
   * Items must not be empty. The place id of the first or last item anchors the requested page in
   * that direction.
   */
  fun queryData(isEnd: Boolean) {
    Logger.log(TAG, "GoGlobalView queryData")

    val action: String
    val placeId: String
    if (isEnd) {
      action = GoGlobal.ACTION_TYPE_BACK
      placeId = items[items.size - 1].geoInfo.place.id
    }
    else {
      action = GoGlobal.ACTION_TYPE_FRONT
      placeId = items[0].geoInfo.place.id
    }

    // The callback carries `isEnd`, so the result is added to the same side that was requested.
    GoGlobalApi.fetch(action, placeId, pageToken)
        .then(DataCallback(this, isEnd))
  }

  /**
   * For example, on a 1080 px screen at density 3: (1080 − 600 − 144) / 4 − 18 = 66 px.
   */
  private fun adjustLoadingMargins() {
    // Margin that spaces the side loading placeholders
    val space = (DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(200) - DisplayUtils.dpToPx(48)) / 4 - DisplayUtils.dpToPx(6)

    (findViewById<LottieAnimationView>(R.id.left1LoadingItemImageView).layoutParams as RelativeLayout.LayoutParams).apply {
      marginEnd = space
      // Assigning layoutParams back requests a new layout, so the changed margin takes effect.
      findViewById<LottieAnimationView>(R.id.left1LoadingItemImageView).layoutParams = this
    }

    (findViewById<LottieAnimationView>(R.id.left2LoadingItemImageView).layoutParams as RelativeLayout.LayoutParams).apply {
      marginEnd = space
      findViewById<LottieAnimationView>(R.id.left2LoadingItemImageView).layoutParams = this
    }

    (findViewById<LottieAnimationView>(R.id.right1LoadingItemImageView).layoutParams as RelativeLayout.LayoutParams).apply {
      marginStart = space
      findViewById<LottieAnimationView>(R.id.right1LoadingItemImageView).layoutParams = this
    }

    (findViewById<LottieAnimationView>(R.id.right2LoadingItemImageView).layoutParams as RelativeLayout.LayoutParams).apply {
      marginStart = space
      findViewById<LottieAnimationView>(R.id.right2LoadingItemImageView).layoutParams = this
    }
  }

  /**
   * RecyclerView checks canScrollHorizontally before a drag, scrollBy or smoothScrollBy. Turning
   * it off therefore blocks programmatic scrolls in this class as well as touches.
   */
  class CustomLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
      AppLinearLayoutManager(context, orientation, reverseLayout) {
    private var canScroll = true

    fun setCanScroll(canScroll: Boolean) {
      this.canScroll = canScroll
    }

    override fun canScrollHorizontally(): Boolean {
      return canScroll && super.canScrollHorizontally()
    }
  }

  class GoGlobalAdapter(
      var items: MutableList<GoGlobal>,
      var itemClickCallback: (position: Int, goGlobal: GoGlobal) -> Unit = { _, _ -> }
  ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // With no data, three placeholder slots are shown so the carousel has loading content.
    override fun getItemCount(): Int {
      return if (this.items.size == 0) {
        3
      }
      else {
        this.items.size
      }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      if (this.items.size == 0) {
        (holder as ItemViewHolder).loadingView.visibility =
            View.VISIBLE
      }
      else {
        (holder as ItemViewHolder).loadingView.visibility =
            View.GONE

        // The bound position is stored on the image view as its tag.
        holder.imageView.tag = position

        val goGlobal = items[position]
        // This post id keys both the thumbnail source path and the local file the loader writes
        // to.
        val goglobalMinPostId = goGlobal.geoInfo.postMin.id

        val request = ImageLoader.with(holder.imageView.context)
        request.from(FeedUtils.getStickerThumbnailPath(holder.imageView.context, goglobalMinPostId))
        request.to(FileSystem.getVideoThumbnailById(goglobalMinPostId).path)
        request.placeholder(R.drawable.pre_loading_72h)
        request.error(R.drawable.pre_loading_72h)
        request.into(holder.imageView)

        // The position is captured at bind time. Prepends rebind all rows through
        // notifyDataSetChanged, and appends leave existing positions unchanged.
        holder.layout.setOnClickListener { itemClickCallback.invoke(position, items[position]) }
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return LayoutInflater.from(parent.context)
          .inflate(R.layout.goglobal_item, parent, false)
          .also { it.layoutParams.width = evenWidth }
          .run { ItemViewHolder(this) }
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val layout: ConstraintLayout = itemView.findViewById(R.id.backgroundLayout)
      val imageView: CircleImageView = itemView.findViewById(R.id.goGlobalItemImageView)
      val loadingView: LottieAnimationView = itemView.findViewById(R.id.loadingItemImageView)
    }
  }

  /**
   * Holds the view and the requested direction for one fetch.
   */
  class DataCallback(private val goGlobalView: GoGlobalView, private val isEnd: Boolean) :
      ApiCallback<Pair<ArrayList<GoGlobal>, String>>() {

    // GoGlobalApi answers (places, next page token).
    override fun onCompleted(data: Pair<ArrayList<GoGlobal>, String>) {
      // Copies the received places into a new mutable list for addData.
      val newItems = mutableListOf<GoGlobal>().apply { addAll(data.first) }

      goGlobalView.pageToken = data.second

      // Posting moves the list and view changes onto the UI thread, whatever thread the callback
      // runs on.
      goGlobalView.post {
        goGlobalView.addData(isEnd, newItems)
      }
    }

    // A failed fetch lifts the muting too, so the next scroll to an edge asks again.
    override fun onError(e: ResponseException) {
      goGlobalView.post { goGlobalView.scrollerListener.suppressCallbacks = false }
    }
  }

  /**
   * Both sizes are computed once per process from the screen width. At density 3.5 on a 1440 px
   * screen, (1440 − 1148) / 4 = 73, which is rounded down to 72.
   */
  companion object {
    private val TAG = GoGlobalView::class.java.simpleName

    // Item width, rounded down to an even number
    val evenWidth = DisplayUtils.dpToPx(56).let { if (it % 2 != 0) it - 1 else it }

    // Spacing between items, rounded down to an even number
    val evenSpacing = ((DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(328)) / 4).let { if (it % 2 != 0) it - 1 else it }
  }
}
