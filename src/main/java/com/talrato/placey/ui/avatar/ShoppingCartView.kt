/*
 * Shows a full-page cart of the accessories picked in the wardrobe, with their total price, item
 * count and the user's points, and lets the user buy them. setItems fills the cart and stores the
 * page. The points and purchase buttons both read that page, so setItems must run before they are
 * used. Tapping an item toggles whether it is worn and whether it is in the cart. Totals refresh
 * when the wearing-updated broadcast arrives, and purchase checks the user's points before asking
 * the page to redeem.
 */
package com.talrato.placey.ui.avatar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.service.avatar.Accessory
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.ui.store.PurchasePointsPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.formatThousands
import com.talrato.app.base.ClickLock
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.SnackbarUtil
import com.talrato.placey.widget.rounded.RoundedTextView
import com.talrato.sdk.UserConfig
class ShoppingCartView(context: Context)
    : RelativeLayout(context) {

    /**
     * Set only in setItems; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mPage: AvatarWardrobePage

    private var totalPrice = 0

    /**
     * selectedIds keeps every id passed to setItems. accessories is the subset still in the cart,
     * and the two are compared at purchase to find cancelled items.
     */
    private val selectedIds = arrayListOf<String>()
    private val accessories = arrayListOf<Accessory>()

    private val adapter: AccessoryAdapter = ShoppingCartAdapter(context, arrayListOf()).apply {
        setAccessoryListener(object : AccessoryAdapter.AccessoryListener {
            override fun onAccessoryClick(accessory: Accessory) {
                // Only the cart list and worn state change here. The price and count update later,
                // through the wearing-updated broadcast.
                if (accessories.contains(accessory)) {
                    AvatarManager.getInstance(context).removeAccessory(accessory)
                    accessories.remove(accessory)
                } else {
                    AvatarManager.getInstance(context).wearAccessory(accessory)
                    accessories.add(accessory)
                }
            }
        })
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.UserRewardsChanged" -> updatePoints()
                "ev_acc_wearing_updated" -> {
                    updateTotals()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    init {
         // With this view as root, inflate attaches the layout to it and returns it, so the apply
         // block sets up the cart view itself.
         inflate(context, R.layout.shopping_cart_view, this).apply {
            setPadding(0, 0, 0, DisplayUtils.dpToPx(16f))
            setBackgroundColor(Color.WHITE)

            // swallow all touch events
            setOnTouchListener(TouchConsumer)

            (findViewById<TextView>(R.id.myPointsTextView).parent as ViewGroup).setOnClickListener {
                Analytics.logEvent("AvatarWardrobe_PurchaseCoins_SC")
                PurchasePointsPage.show(mPage)
            }

            findViewById<RecyclerView>(R.id.recyclerView).apply {
                layoutManager = GridLayoutManager(context, 3)
                itemAnimator = DefaultItemAnimator()
                addItemDecoration(AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(16f), true))
                adapter = this@ShoppingCartView.adapter
            }

            findViewById<RoundedTextView>(R.id.purchaseTextView).setOnClickListener { ClickLock.tryLock(it) { purchase() } }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Analytics.logScreen(screenName = "AvatarWardrobeShoppingCartView")

        // Points are read again on every attach, because they may have changed while the view was
        // detached.
        updatePoints()

        // register recipient
        LocalBroadcast.register(context, broadcastReceiver, "ev_acc_wearing_updated",
                "ev.UserRewardsChanged")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // unregister recipient
        LocalBroadcast.unregister(context, broadcastReceiver)
    }

    /**
     * Both lists are cleared first, so calling setItems again replaces the cart instead of adding
     * to it.
     */
    fun setItems(page: AvatarWardrobePage, ids: List<String>) {
        this.mPage = page

        selectedIds.clear()
        selectedIds.addAll(ids)

        accessories.clear()
        accessories.addAll(AvatarManager.getInstance(context).convertAccessories(ids))

        adapter.clearItems()
        adapter.setItems(accessories)

        updateTotals()
    }

    private fun updatePoints() {
        // user points
        findViewById<TextView>(R.id.myPointsTextView).text = formatThousands(UserConfig.getRewards().points)
    }

    private fun updateTotals() {
        val itemCount = accessories.size
        // reduce throws on an empty list, so that case gives 0. For example, prices 100 and 250
        // make totalPrice 350.
        totalPrice = if (accessories.isEmpty()) 0 else accessories.map { it.price }.reduce { acc, i -> acc + i }

        findViewById<TextView>(R.id.totalPriceTextView).text = formatThousands(totalPrice)
        // Only counts above 1 use the plural string, so 0 and 1 both use count_of_one_item.
        findViewById<TextView>(R.id.itemCountTextView).text = context.getString(
                if (itemCount > 1) R.string.count_of_items else R.string.count_of_one_item,
                itemCount.toString())

        // An empty cart disables the purchase button.
        findViewById<RoundedTextView>(R.id.purchaseTextView).isEnabled = itemCount > 0

        Logger.debug(TAG, "invalidateSelectedAccessories { size: $itemCount, total_price: $totalPrice }")
    }

    // 總計 x [使用點點 購買]
    private fun purchase() {
        // (一) 按下購買鈕
        Analytics.logEvent("AvatarWardrobe_PurchaseClick")

        val userPoints = UserConfig.getRewards().points
        // For example, with 300 points and a total of 350 the redeem is skipped and the error
        // dialog is shown.
        if (userPoints >= totalPrice) {
            // If the user selected a, b and c but left only a and c in the cart, b is logged as
            // SCCancel.
            if (accessories.size < selectedIds.size) {
                ArrayList(selectedIds).apply {
                    removeAll(accessories.map { it.id })
                }.forEach { Analytics.logEvent("AvatarWardrobe", "SCCancel", it) }
            }
            // The cart removes itself before either branch runs, so it is gone on failure as well
            // as on success.
            mPage.redeemAccessories(accessories) { success ->
                removeFromParent()

                if (success) {
                    SnackbarUtil.make(mPage.activity, R.string.purchased).show()

                    // (三) 負責換裝
                    mPage.saveChanges(withAnimation = true)
                } else {
                    mPage.showPurchaseErrorDialog()
                }
            }
        } else {
            mPage.showPurchaseErrorDialog()
        }
    }

    /**
     * Throws if the view has no parent, because the cast requires an attached ViewGroup.
     */
    fun removeFromParent() {
        (parent as ViewGroup).removeView(this)
    }

    companion object {
        private val TAG = ShoppingCartView::class.java.simpleName
    }

    /**
     * Returning true consumes any touch that reaches this view, so the touch does not pass to
     * views behind the cart.
     */
    private object TouchConsumer : OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent) = true
    }

    class ShoppingCartAdapter(context: Context, objects: List<Accessory>)
        : AccessoryAdapter(context, objects, false) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessoryViewHolder {
            val viewHolder = super.onCreateViewHolder(parent, viewType)
            viewHolder.itemView.findViewById<ImageView>(R.id.iconImageView).apply {
                // New layout params give every cart icon a fixed 98dp by 98dp size.
                layoutParams = ConstraintLayout.LayoutParams(DisplayUtils.dpToPx(98f), DisplayUtils.dpToPx(98f))
            }
            return viewHolder
        }
    }
}
