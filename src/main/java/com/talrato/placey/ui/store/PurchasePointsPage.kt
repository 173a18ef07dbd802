/*
 * Shows a store page of in-app point products, laid out three per row, under a header with the
 * user's current point balance. onFragmentCreated registers a receiver for three broadcasts, and
 * later broadcasts refresh the balance, subscription prices or the rating prompt. onLoadData
 * builds the page in order: debug buttons when enabled, the header, then a loading indicator while
 * the product query runs. The query result is posted to build the product cards, and a one-count
 * CompletionBarrier then hides the indicator and stops the trace that Launcher.show started.
 * Tapping a card starts the purchase flow for its SkuDetails.
 */
package com.talrato.placey.ui.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.android.billingclient.api.SkuDetails
import com.talrato.app.function.Callback
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.AppRater
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.app.base.ClickLock
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.formatThousands
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.RoundedAppDialog
import com.talrato.placey.widget.rounded.RoundedTextView
import com.talrato.sdk.UserConfig
class PurchasePointsPage : LayerFragment(R.layout.purchase_points_page, false) {

    /**
     * Everything here is appended to containerView, so the call order sets the vertical order:
     * debug controls, then the points header, then the product rows.
     */
    override fun onLoadData() {
        super.onLoadData()

        if (AppConfig.getInstance(context!!).isDebugEnabled) {
            addDebugPurchaseModeButtons()
        }

        addMyPointsHeader()

        LoadingIndicator.show(context)

        // The count of 1 matches the single product query below, so one countDown completes it.
        val observer = CompletionBarrier(1)
        observer.setOnComplete(object : Callback {
            override fun call() {
                LoadingIndicator.hide()
                setLoadCompleted(true)
                // Ends the trace opened in Launcher.show, so the trace covers the time from launch
                // to the products arriving.
                Analytics.stopTrace("Accessories_purchase")
            }
        })
        ServiceRegistry.getInstance(context).purchaseManager.queryInappProducts { items ->
            postAction {
                // At i = 0, 0 % 3 is 0, so this initial value is replaced before use and every
                // card goes into a horizontal row. With 7 products, rows are created at i = 0, 3
                // and 6, holding 3, 3 and 1 cards.
                var container = requireView().findViewById(R.id.containerView) as LinearLayout
                for (i in items.indices) {
                    // Three products per row
                    if (i % 3 == 0) {
                        container = LinearLayout(context)
                        container.orientation = LinearLayout.HORIZONTAL
                        container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        requireView().findViewById<LinearLayout>(R.id.containerView).addView(container)
                    }
                    // The index is passed on so each card gets the coin icon for its position.
                    createIapProductView(container, items[i], i)
                }
            }
            // Runs after the row building has been handed to postAction.
            observer.countDown()
        }
    }

    /**
     * Handles the three actions registered in onFragmentCreated. Each branch touches views or the
     * fragment, so it relies on the page still being attached.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.UserRewardsChanged" -> updateMyPointsText()
                "ev.InappSubscriptionStateChanged" -> updateSubscriptionPrices(intent.getStringExtra("data"), intent.getBooleanExtra("subscribed", false))
                "ev.InappPointsPurchased" -> {
                    // Counts the purchase as a rating action before asking the rater to show its
                    // alert for this fragment.
                    val rater = AppRater.newInstance(context)
                    rater.increaseActionCount("PURCHASE_IAP")
                    rater.showRatingAlertForFragment(this@PurchasePointsPage, "PURCHASE_IAP")
                }
            }
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setScreenName("PurchaseCoinsView")
        Analytics.logEvent("PurchaseCoins_Main")
        // The action list must match the branches in broadcastReceiver, or the extra actions are
        // never delivered.
        registerAlwaysReceiver(broadcastReceiver, *arrayOf("ev.UserRewardsChanged", "ev.InappSubscriptionStateChanged", "ev.InappPointsPurchased"))
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        toolbar.setTitle(R.string.get_talrato_points)
    }

    /**
     * Looks only at direct children of containerView. It changes a child only when its tag is a
     * SkuDetails whose sku is listed in subs_sku_list. The price text becomes the "subscribed"
     * string or the product description, and clickability follows the subscribed flag.
     */
    private fun updateSubscriptionPrices(key: String, subscribed: Boolean) {
        val subsSkuList = resources.getStringArray(R.array.subs_sku_list)
        val container = requireView().findViewById<LinearLayout>(R.id.containerView)
        for (v in container.children) {
            val tag = v.tag
            if (tag is SkuDetails) {
                if (subsSkuList.contains(tag.sku)) {
                    val priceTextView = v.findViewById<RoundedTextView>(R.id.priceTextView)
                    priceTextView.text = if (subscribed) getString(R.string.subscribed) else tag.description
                    v.isClickable = subscribed
                }
            }
        }
    }

    private fun startPurchase(details: SkuDetails, type: String) {
        // activity!! throws if the fragment is no longer attached to an activity.
        ServiceRegistry.getInstance(context).purchaseManager.launchPurchaseFlow(activity!!, details, type)
    }

    // The description holds the points, optionally followed by a bracketed bonus.
    private fun parsePoints(details: SkuDetails): Pair<Int, String> {
        // Example: "500 (+50)" has "(" at 4, so substring(0, 3) gives 500, and substring(6, 8)
        // gives "50", returned as "+50". The format needs one character before "(" and one after
        // it to be skipped. A description without "(" must be a whole integer, or toInt throws,
        // and the caller catches that.
        val desc = details.description
        val punctPos = desc.indexOf("(")
        val points: Int
        var extraPoints = ""
        if (punctPos >= 0) {
            points = desc.substring(0, punctPos - 1).toInt()
            extraPoints = "+" + desc.substring(punctPos + 2, desc.length - 1)
        } else {
            points = desc.toInt()
        }

        return Pair(points, extraPoints)
    }

    private fun createIapProductView(container: ViewGroup, details: SkuDetails, i: Int) {
        Logger.log(TAG, "createIapProductView[$i]: $details")
        // Cards are 96dp wide and 192dp tall, and the margin below assumes three cards per row.
        val viewWidth = DisplayUtils.dpToPx(96)
        val view: View = View.inflate(context, R.layout.bank_iap_product, null)
        view.tag = details
        // Logs the product's sku before starting the purchase as an "inapp" product.
        view.setOnClickListener(View.OnClickListener { v -> ClickLock.tryLock(v) {
            val params = Bundle()
            params.putString("id", details.sku)
            Analytics.logEvent("PurchaseCoins", params)
            startPurchase(details, "inapp")
        } })
        container.addView(view, ViewGroup.LayoutParams(viewWidth, DisplayUtils.dpToPx(192)))
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        val containerView = requireView().findViewById<LinearLayout>(R.id.containerView)
        // Splits the width left over after three cards into four gaps and applies one gap as each
        // card's start margin. Example: a 1080px container with 288px cards gives (1080 - 864) / 4
        // = 54px. The result depends on containerView already having been measured.
        layoutParams.marginStart = (containerView.width - viewWidth * 3) / 4
        layoutParams.bottomMargin = DisplayUtils.dpToPx(9)
        // Top and bottom margins are both 9dp, so stacked rows are separated by 18dp.
        layoutParams.topMargin = layoutParams.bottomMargin
        view.layoutParams = layoutParams
        val iconImageView = view.findViewById<ImageView>(R.id.iconImageView)
        // Icons are numbered from 1, so the product at index 0 uses talrato_coin_level1.
        iconImageView.setImageResource(getCoinLevelIcon(i))
        val priceTextView = view.findViewById<RoundedTextView>(R.id.priceTextView)
        priceTextView.text = details.price
        // If parsing fails, the card shows the raw description and hides the bonus text.
        try {
            val pointsPair = parsePoints(details)
            val pointsTextView = view.findViewById<TextView>(R.id.pointsTextView)
            pointsTextView.text = formatThousands(pointsPair.first)
            val extraPointsTextView = view.findViewById<TextView>(R.id.extraPointsTextView)
            extraPointsTextView.text = pointsPair.second
            // The bonus string is empty when the description had no bracket, so the bonus view is
            // removed from layout.
            extraPointsTextView.visibility = if (TextUtils.isEmpty(pointsPair.second)) View.GONE else View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
            val pointsTextView = view.findViewById<TextView>(R.id.pointsTextView)
            pointsTextView.text = details.description
            val extraPointsTextView = view.findViewById<TextView>(R.id.extraPointsTextView)
            extraPointsTextView.visibility = View.GONE
        }
    }

    private fun getCoinLevelIcon(i: Int): Int {
        // The drawable is looked up by a name built at runtime, so each product position needs a
        // matching talrato_coin_level resource.
        return DisplayUtils.getResourceId(context!!, "talrato_coin_level" + (i + 1))
    }


    private fun showWaysToEarnDialog() {
        Analytics.logEvent("Store", "WaysToEarn")
        val dialog = RoundedAppDialog(context!!)
        val descView: TextView = dialog.descriptionTextView
        // Aligns the description to the start of the view rather than using the dialog's default
        // alignment.
        descView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        dialog.setTitle(R.string.ways_to_earn_points)
        dialog.setDescription(R.string.ways_to_earn_points_desc)
        dialog.setPositiveButton(R.string.got_it, null)
        showDialog(dialog)
    }

    private fun addMyPointsHeader() {
        // With a non-null root, View.inflate attaches the layout to containerView and returns
        // containerView itself, so the lookups below search the whole container.
        val view: View = View.inflate(context, R.layout.bank_my_points, requireView().findViewById<LinearLayout>(R.id.containerView))
        val infoButton = view.findViewById<View>(R.id.iv_question)
        infoButton.setOnClickListener { showWaysToEarnDialog() }

        // Sets the first value, and later changes arrive through the "ev.UserRewardsChanged"
        // broadcast.
        updateMyPointsText()
    }

    private fun updateMyPointsText() {
        // Finds myPointsTextView inside containerView, so this only works after addMyPointsHeader
        // has inflated the header.
        val points = UserConfig.getRewards().points
        val pointsLayout: LinearLayout = requireView().findViewById(R.id.containerView)
        val myPointsTextView = pointsLayout.findViewById<TextView>(R.id.myPointsTextView)
        myPointsTextView.text = formatThousands(points)
    }

    // Debug controls for switching the purchase manager's mode.
    private fun addDebugPurchaseModeButtons() {
        val scrollView = HorizontalScrollView(context)
        requireView().findViewById<LinearLayout>(R.id.containerView).addView(scrollView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val wrapper = LinearLayout(context)
        wrapper.orientation = LinearLayout.HORIZONTAL
        wrapper.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        wrapper.setPadding(DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8))
        scrollView.addView(wrapper)

        val label = TextView(context)

        // Only 0, 1 and 2 have their own labels, and any other state is shown as "Consume". The
        // buttons below set states 0 to 3.
        val stateText = when (ServiceRegistry.getInstance(label.context).purchaseManager.state)
        {
            0 ->
                "Normal"
            1 ->
                "Fake"
            2 ->
                "Repeat"
            else ->
                "Consume"
        }
        label.text = stateText
        wrapper.addView(label)

        val normal = Button(context)
        normal.text = "Normal"
        normal.setOnClickListener(View.OnClickListener {
            label.text = "Normal"
            // Each button updates the label and the purchase manager's state together, so the
            // label matches the state set by the last tap.
            ServiceRegistry.getInstance(normal.context).purchaseManager.state = 0
        })
        wrapper.addView(normal)

        val fake = Button(context)
        fake.text = "Fake"
        fake.setOnClickListener(View.OnClickListener {
            label.text = "Fake"
            ServiceRegistry.getInstance(fake.context).purchaseManager.state = 1
        })
        wrapper.addView(fake)

        val repeat = Button(context)
        repeat.text = "Repeat"
        repeat.setOnClickListener(View.OnClickListener {
            label.text = "Repeat"
            ServiceRegistry.getInstance(repeat.context).purchaseManager.state = 2
        })
        wrapper.addView(repeat)

        val consume = Button(context)
        consume.text = "Consume"
        consume.setOnClickListener(View.OnClickListener {
            label.text = "Consume"
            ServiceRegistry.getInstance(consume.context).purchaseManager.state = 3
        })
        wrapper.addView(consume)
    }

    companion object Launcher {

        private val TAG = PurchasePointsPage::class.java.simpleName

        fun show(fragment: LayerFragment) {
            // Starts the trace that the CompletionBarrier callback in onLoadData stops once
            // products are loaded.
            Analytics.startTrace("Accessories_purchase")
            fragment.startFragment(PurchasePointsPage())
        }
    }
}
