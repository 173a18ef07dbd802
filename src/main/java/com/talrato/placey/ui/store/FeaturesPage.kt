/*
 * Shows a store page where the user spends reward points on feature subscriptions. On load it
 * requests the user's rewards and the subscription list in parallel; both callbacks count down a
 * shared barrier of two, and the loading indicator hides once both have finished.
 * SubscriptionAdapter chooses each row's layout from the subscription status and sends button
 * clicks to an ActionDelegate that onCreate installs. That delegate opens RedeemHelper dialogs,
 * which lead to subscribe or renewSubscription, and a broadcast receiver patches rows and the
 * points label when update events arrive. onCreate must build mAdapter before onViewCreated
 * attaches it and before the receiver reads it.
 */
package com.talrato.placey.ui.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.function.Callback
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.reward.Subscription
import com.talrato.placey.model.reward.SubscriptionResult
import com.talrato.placey.model.reward.UserRewards
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.avatar.AvatarWardrobePage
import com.talrato.placey.ui.profile.ProfileSettingPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.util.formatThousands
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.RoundedAppDialog
import com.talrato.placey.widget.haptic.BaseHapticPage
import com.talrato.placey.widget.rounded.RoundedButton
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.Points
import com.talrato.sdk.api.Subscriptions
import com.google.common.collect.Lists
import org.parceler.Parcels
import java.text.SimpleDateFormat
import java.util.Date

class FeaturesPage : BaseHapticPage(R.layout.features_page) {

    companion object {
        private val TAG = FeaturesPage::class.java.simpleName
    }

    override val layoutResId: Int get() = R.layout.features_page

    /**
     * Shows the cached point total from UserConfig first and marks loading complete, then starts
     * the two network requests. refreshPoints calls requireView, so the view must already exist
     * when this runs.
     */
    override fun onLoadData() {
        refreshPoints()
        setLoadCompleted(true)

        // both requests count down; the loading indicator hides once both are done
        val barrier = CompletionBarrier(2)
        // Whichever callback counts down second fires this listener, and the hide is posted
        // through runOnMainThread.
        barrier.setOnCompleteListener(object : Callback {
            override fun call() {
                runOnMainThread(HideLoadingTask)
            }
        })

        LoadingIndicator.show(context)
        ServiceRegistry.getInstance(context).accountManager.let {
            // On success the label is refreshed from UserConfig.getRewards() again; the
            // userRewards argument itself is not read here.
            Points.getUserRewards().then(object : ApiCallback<UserRewards>() {
                override fun onCompleted(userRewards: UserRewards) {
                    runOnMainThread { refreshPoints() }
                    barrier.countDown()
                }

                // The error path also counts down, so one failed request cannot leave the loading
                // indicator on screen.
                override fun onError(e: ResponseException) {
                    super.onError(e)
                    barrier.countDown()
                }
            })
        }

        Subscriptions.getSubscriptions().then(object : ApiCallback<List<Subscription>>() {
            override fun onCompleted(source: List<Subscription>) {
                // Appends to the adapter's list, which onCreate creates empty.
                runOnMainThread { mAdapter.appendItems(source) }
                barrier.countDown()
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                barrier.countDown()
            }
        })
    }

    /**
     * Row click callbacks. The adapter's view holders call these, and onCreate supplies the
     * implementation.
     */
    interface ActionDelegate {
        fun onSubscribeClick(item: Subscription)
        fun onUnsubscribeClick(item: Subscription)
    }

    class SubscriptionAdapter(fragment: Fragment, objects: List<Subscription>) :
            AppRecyclerView.ObjectListAdapter<Subscription, AppRecyclerView.ItemViewHolder>(fragment, objects) {

        /**
         * The view type is the status value itself. onCreateViewHolder maps status 1 to the
         * unsubscribe layout and every other status, for example 0 or 2, to the subscribe layout.
         */
        override fun getItemViewType(position: Int) = getItem(position)!!.status

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder = when (viewType) {
            1 -> UnsubscribeViewHolder(inflateView(viewGroup, R.layout.redeem_unsubscribe_view))
            else -> SubscribeViewHolder(inflateView(viewGroup, R.layout.redeem_subscribe_view))
        }

        /**
         * The cast holds because both holder classes that onCreateViewHolder creates extend
         * SubscriptionViewHolder.
         */
        override fun onBindViewHolder(viewHolder: AppRecyclerView.ItemViewHolder, position: Int) {
            (viewHolder as SubscriptionViewHolder).bind(this, getItem(position)!!)
        }

        /**
         * Must be assigned before any row is clicked, or reading it throws
         * UninitializedPropertyAccessException; onCreate assigns it right after building the
         * adapter.
         */
        lateinit var actionDelegate: ActionDelegate
    }

    /**
     * Base holder that fills the picture, title and description from the resource ids on
     * subscription.type. When type is null, these views keep whatever they showed before.
     */
    open class SubscriptionViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
        private val picImageView: ImageView = itemView.findViewById(R.id.picImageView)
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)

        /**
         * Not private, so subclasses can set its text and visibility for their own wording.
         */
        val expiringOnTextView: TextView = itemView.findViewById(R.id.expiringOnTextView)

        open fun bind(adapter: SubscriptionAdapter, subscription: Subscription) {
            subscription.type?.let {
                picImageView.setImageResource(it.picResId)
                titleTextView.setText(it.titleResId)
                descriptionTextView.setText(it.descResId)
            }
        }

        /**
         * Callers pass every subscription through here; an expiry of 0 formats the epoch date. The
         * subscribe row hides that line, but the unsubscribe row does not change its visibility.
         */
        fun formatExpiringDate(subscription: Subscription): String {
            // expiry is taken as epoch milliseconds and formatted in the default locale's date
            // style.
            val df = SimpleDateFormat.getDateInstance().format(Date(subscription.expiry))
            return df
        }
    }

    class SubscribeViewHolder(view: View) : SubscriptionViewHolder(view) {
        private val costTextView: TextView = itemView.findViewById(R.id.costTextView)
        private val subscribeButton: RoundedButton = itemView.findViewById(R.id.subscribeButton)

        override fun bind(adapter: SubscriptionAdapter, subscription: Subscription) {
            super.bind(adapter, subscription)

            costTextView.text = formatThousands(subscription.points)

            // Visible only when expiry > 0, but the text below is set either way, so a hidden line
            // still holds a formatted date.
            expiringOnTextView.visibility = if (subscription.expiry > 0) View.VISIBLE else View.GONE
            expiringOnTextView.text = adapter.getFormattedString(R.string.expiring_on, formatExpiringDate(subscription))

            // The button is selected for every status except 2, the same status that
            // onSubscribeClick sends to the unavailable dialog.
            subscribeButton.isSelected = 2 != subscription.status

            subscribeButton.setOnClickListener { adapter.actionDelegate.onSubscribeClick(subscription) }

            // AVATAR_FIT rows hide the cost and read "lets go". Other rows show the cost and
            // choose the label: expiry > 0 with status 0 gives resubscribe, while expiry > 0 with
            // status 2, or expiry 0, gives subscribe.
            if (Subscription.Type.AVATAR_FIT == subscription.type) {
                itemView.findViewById<LinearLayout>(R.id.costContainer).visibility = View.GONE
                subscribeButton.setText(R.string.lets_go)
            } else {
                // Both branches set the container's visibility, because a holder that last showed
                // an AVATAR_FIT row would otherwise keep its cost hidden.
                itemView.findViewById<LinearLayout>(R.id.costContainer).visibility = View.VISIBLE
                subscribeButton.setText(if (subscription.expiry > 0 && 2 != subscription.status) R.string.resubscribe else R.string.subscribe)
            }
        }

    }

    class UnsubscribeViewHolder(view: View) : SubscriptionViewHolder(view) {
        private val subscribedTextView: TextView = itemView.findViewById(R.id.subscribedTextView)

        override fun bind(adapter: SubscriptionAdapter, subscription: Subscription) {
            super.bind(adapter, subscription)

            // The "subscribed" text is the tap target for the cancel flow. The expiry line uses
            // renewing_on wording instead of expiring_on.
            subscribedTextView.setOnClickListener { adapter.actionDelegate.onUnsubscribeClick(subscription) }
            expiringOnTextView.text = adapter.getFormattedString(R.string.renewing_on, formatExpiringDate(subscription))
        }
    }

    /**
     * Builds the adapter with an empty list and wires its delegate here, so both exist before
     * onViewCreated sets it on the RecyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = SubscriptionAdapter(this, Lists.newArrayList<Subscription>())
        mAdapter.actionDelegate = object : ActionDelegate {
            override fun onUnsubscribeClick(item: Subscription) {
                // A two-step confirmation: the cancel dialog's action opens a confirm dialog, and
                // only its action runs renewSubscription, which calls accountManager.unsubscribe.
                showDialog(RedeemHelper.getCancelSubscriptionDialog(context!!, item) {
                    showDialog(RedeemHelper.getConfirmCancelDialog(context!!) {
                        renewSubscription(item)
                    })
                })
            }

            override fun onSubscribeClick(item: Subscription) {
                // item.type!! throws if the subscription has no type. Analytics is recorded before
                // any branching.
                Analytics.trackEvent("Redeem", "Click", item.type!!.id)
                when (item.type) {
                    Subscription.Type.AVATAR_FIT -> Analytics.logEvent("Profile_Store_AvatarWardrobe")
                    Subscription.Type.COVER -> Analytics.logEvent("Profile_Store_CoverPhoto")
                    Subscription.Type.CONTACT -> Analytics.logEvent("Profile_Store_Contact")
                    else -> {
                    }
                }
                // The branches are checked in order. AVATAR_FIT always opens the wardrobe whatever
                // its status. Next, status 2, or a business user on any type except PROMOTE, gets
                // the unavailable dialog. Then expiry > 0 gets the resubscribe dialog, and
                // anything else gets the subscribe dialog. For example, a business user tapping
                // PROMOTE with status 0 and expiry 0 reaches the subscribe dialog.
                if (Subscription.Type.AVATAR_FIT == item.type) {
                    // The hard cast throws ClassCastException if the parent fragment is not a
                    // LayerFragment.
                    AvatarWardrobePage.show(parentFragment as LayerFragment)
                } else if (item.status == 2 || (UserConfig.getUser().isBiz && Subscription.Type.PROMOTE != item.type)) {
                    showDialog(RedeemHelper.getUnavailableDialog(context!!))
                } else if (item.expiry > 0) {
                    showDialog(RedeemHelper.getResubscribeDialog(context!!, item) {
                        subscribe(item)
                    })
                } else {
                    showDialog(RedeemHelper.getSubscribeDialog(context!!, item) {
                        subscribe(item)
                    })
                }
            }

        }
    }

    /**
     * Assigned in onCreate; onViewCreated and the broadcast receiver both read it.
     */
    lateinit var mAdapter: SubscriptionAdapter

    /**
     * Clears the navigation icon and title; onPause repeats the same two calls.
     */
    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        toolbar.setNavigationIcon(null)
        toolbar.hideTitle()
    }

    /**
     * Reads the point total from UserConfig rather than from any response. requireView throws
     * IllegalStateException if this is called when the fragment has no view.
     */
    fun refreshPoints() {
        val myPointsTextView: TextView = requireView().findViewById(R.id.myPointsTextView)
        myPointsTextView.text = formatThousands(UserConfig.getRewards().points)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Converts 24dp to pixels for the vertical spacing between rows.
        recyclerView.addItemDecoration(AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(24f), false, true))
        recyclerView.adapter = mAdapter

        val myPointsTextView: TextView = view.findViewById(R.id.myPointsTextView)
        (myPointsTextView.parent as ViewGroup).setOnClickListener {
            Analytics.logEvent("Profile_Store_PurchaseCoins")
            PurchasePointsPage.show(this@FeaturesPage)
        }

        // Listens for two actions. Only the subscription update changes rows, but both end with
        // refreshPoints.
        registerAlwaysReceiver(broadcastReceiver, *arrayOf(
                "ev.RedeemSubscriptionUpdated",
                "ev.UserRewardsChanged"
        ))
    }

    override fun onPause() {
        super.onPause()

        // The toolbar may be null here, so the reset is skipped when there is none.
        toolbar?.apply {
            setNavigationIcon(null)
            hideTitle()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A single shared Runnable that the barrier listener posts once both loads have finished.
     */
    private object HideLoadingTask : Runnable {
        override fun run() {
            LoadingIndicator.hide()
        }
    }

    /**
     * Patches adapter rows when subscription broadcasts arrive and refreshes the points label for
     * both actions.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.RedeemSubscriptionUpdated" -> {
                    val type = intent.getStringExtra("type")
                    // The payload is a Parceler-wrapped Subscription that is unwrapped before
                    // lookup.
                    val data = Parcels.unwrap<Subscription>(intent.getParcelableExtra<Parcelable>("data"))

                    // The match depends on how indexOfItem compares items. A subscription not in
                    // the list gives a negative index and is ignored.
                    val index = mAdapter.indexOfItem(data)
                    if (index >= 0) {
                        // An expired item is reset in place to status 0 and expiry 0. It then
                        // rebinds as a subscribe row with no expiry line, showing "subscribe"
                        // rather than "resubscribe".
                        if ("expired" == type) {
                            mAdapter.getItem(index).status = 0
                            mAdapter.getItem(index).expiry = 0
                            mAdapter.notifyItemChanged(index)
                        } else {
                            // Any type other than "expired", including a missing extra, replaces
                            // the row with the received object.
                            mAdapter.setItem(index, data)
                        }
                    }
                }
            }
            // Runs for both registered actions, so a rewards change updates the label even though
            // no row changes.
            refreshPoints()
        }
    }

    /**
     * Shows the indicator and calls accountManager.subscribe. A result code of 0 opens the success
     * dialog, 1 opens the insufficient-points dialog, and any other code only hides the indicator.
     * On error the indicator is dismissed.
     */
    fun subscribe(subscription: Subscription) {
        Logger.debug(TAG, "subscribe: $subscription")
        LoadingIndicator.show(context)
        ServiceRegistry.getInstance(context).accountManager.subscribe(subscription).then(object : ApiCallback<SubscriptionResult>() {
            override fun onCompleted(result: SubscriptionResult) {
                LoadingIndicator.hide()
                runOnMainThread {
                    when (result.code) {
                        0 -> {
                            // CONTACT subscriptions point the user to settings; every other type
                            // points to the profile.
                            val titleResId = if (Subscription.Type.CONTACT == subscription.type) R.string.feature_subscribed_goto_settings else R.string.feature_subscribed_goto_profile
                            val titleResbutton = if (Subscription.Type.CONTACT == subscription.type) R.string.goto_settings else R.string.goto_profile
                            refreshPoints()
                            // The dialog's action looks up the root fragment of the parent layer
                            // and waits until it is added. Only for CONTACT does it then open
                            // ProfileSettingPage for a result.
                            showDialog(RedeemHelper.getSubscribedDialog(context!!, titleResId, titleResbutton) {
                                // reach the host layer through parentFragment
                                val parentPage = parentFragment as? LayerFragment
                                // The safe cast yields null when the parent is not a
                                // LayerFragment, and then nothing happens after the dialog.
                                parentPage?.let { layer ->
                                    layer.getRootFragment()?.apply {
                                        runWhenAdded {
                                            if (Subscription.Type.CONTACT == subscription.type) {
                                                this@apply.startFragmentForResult(ProfileSettingPage(), ProfileSettingPage.REQUEST_SOCIAL_BIND, null)
                                            }
                                        }
                                    }

                                }
                            })
                        }

                        // type!! throws if the subscription has no type, even though the server
                        // reported code 1.
                        1 -> showInsufficientPointsDialog(subscription.type!!)
                    }
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.dismiss(false)
            }
        })
    }

    /**
     * Tracks a view event for COVER, ALBUM, CONTACT and PROMOTE, then offers a dialog. Confirming
     * opens the purchase page, and declining only logs. Button events are logged only for COVER
     * and CONTACT.
     */
    fun showInsufficientPointsDialog(type: Subscription.Type) {
        when (type) {
            Subscription.Type.COVER -> Analytics.trackEvent("Redeem", "ProfileCoverError", "View")
            Subscription.Type.ALBUM -> Analytics.trackEvent("Redeem", "AlbumsError", "View")
            Subscription.Type.CONTACT -> Analytics.trackEvent("Redeem", "ContactError", "View")
            Subscription.Type.PROMOTE -> Analytics.trackEvent("Redeem", "PromoteError", "View")
            else -> {
            }
        }
        with(RoundedAppDialog(context!!)) {
            setDescription(R.string.insufficient_points_to_purchase)
            setPositiveButton(R.string.sure, object : Callback {
                override fun call() {
                    when (type) {
                        Subscription.Type.COVER -> Analytics.logEvent("Profile_Store_CoverPhoto_SubscribeError_Sure")
                        Subscription.Type.CONTACT -> Analytics.logEvent("Profile_Store_Contact_SubscribeError_Sure")
                        else -> {
                        }
                    }
                    PurchasePointsPage.show(this@FeaturesPage)
                }
            })
            setNegativeButton(R.string.no, object : Callback {
                override fun call() {
                    when (type) {
                        Subscription.Type.COVER -> Analytics.logEvent("Profile_Store_CoverPhoto_SubscribeError_No")
                        Subscription.Type.CONTACT -> Analytics.logEvent("Profile_Store_Contact_SubscribeError_No")
                        else -> {
                        }
                    }
                }
            })
            showDialog(this)
        }
    }

    /**
     * Despite its name, this calls accountManager.unsubscribe. Code 0 shows the cancelled dialog
     * and any other code shows a toast; the row itself is not changed here.
     */
    fun renewSubscription(subscription: Subscription) {
        LoadingIndicator.show(context)
        ServiceRegistry.getInstance(context).accountManager.unsubscribe(subscription).then(object : ApiCallback<SubscriptionResult>() {
            override fun onCompleted(result: SubscriptionResult) {
                LoadingIndicator.hide()
                runOnMainThread {
                    if (result.code == 0) {
                        showDialog(RedeemHelper.getCancelledDialog(context!!))
                    } else {
                        ToastUtils.show(context!!)
                    }
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                // The error path calls dismiss(false) rather than hide(), as subscribe does.
                LoadingIndicator.dismiss(false)
            }
        })
    }

}
