/*
 * Runs Google Play in-app billing for the app: it builds the billing client in onInit, connects it
 * once an "ev.ApiReady" broadcast arrives, and then re-checks purchases the store still reports as
 * owned. Each purchase is verified through the server API, consumed once verified, and its
 * progress is tracked under its purchase token in the private "iap" SharedPreferences.
 * Subscription purchases are instead cached by their first sku as original JSON plus signature,
 * and that cache is re-verified before a new subscription flow is launched. Results leave the
 * class as broadcasts for points and subscription state. onInit must run before any method that
 * touches mBillingClient.
 */
package com.talrato.placey.service.core

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.reward.Subscription
import com.talrato.placey.model.VerifyResult
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.FeedbackReporter
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Points
import com.talrato.sdk.api.Subscriptions
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException

class PurchaseManager(managers: ServiceRegistry) : BaseManager(managers), PurchasesUpdatedListener {
    companion object {
        private val TAG = PurchaseManager::class.java.simpleName
    }
    /**
     * Assigned only in onInit; onDestroy checks isInitialized because it may run without onInit
     * having happened.
     */
    private lateinit var mBillingClient: BillingClient
    private val prefs: SharedPreferences = context.getSharedPreferences("iap", Context.MODE_PRIVATE)
    var initialized: Boolean = false
        private set
    /**
     * A manager-wide mode flag persisted through AppConfig. The value 1 replaces the billing flow
     * with a fixed verification, 2 makes a successful update be processed twice, and 3 blocks
     * consumption and the already-owned dialog.
     */
    var state: Int = 0
        set(value) {
            field = value
            AppConfig.getInstance(context).iapState = value
        }

    /**
     * Runs at most once per registration, because it unregisters itself first. It connects the
     * client only if it is not already ready, and it re-checks pending purchases only on a
     * successful setup.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            unregisterReceiver(this)

            val client = mBillingClient
            if (client.isReady) return
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {}
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK)
                        queryPendingPurchases()
                }
            })
        }
    }

    init {
        // Reading the stored value goes through the setter, so it is written back to AppConfig
        // unchanged.
        state = AppConfig.getInstance(context).iapState
    }

    override fun onInit() {
        val builder = BillingClient.newBuilder(context)
        builder.setListener(this)
        builder.enablePendingPurchases()
        mBillingClient = builder.build()

        registerReceiver(receiver, "ev.ApiReady")
    }

    override fun onClear() {
        // Clears every per-token state and every cached subscription, since both live in the same
        // preferences file.
        prefs.edit().clear().apply()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)

        if (::mBillingClient.isInitialized) {
            mBillingClient.endConnection()
        }
    }

    /**
     * queryPurchases returns results synchronously; a null result or null list skips the loop.
     * Example: a token stored as 2 is consumed without a new server call, while a token stored as
     * 0, 1, -1 or 3 is sent to verifyPurchase again.
     */
    private fun queryPendingPurchases() {
        val purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList
        Logger.i(TAG, "queryPendingPurchases: $purchases")
        purchases?.forEach {purchase ->
            // 2: verified but not yet consumed
            when (getPurchaseState(purchase)) {
                2 -> consumePurchase(purchase)
                else -> verifyPurchase(purchase)
            }
        }
    }

    private fun getPurchaseState(purchase: Purchase): Int {
        return prefs.getInt(purchase.purchaseToken, 0)
    }

    /**
     * On OK, each purchase is marked 1 before verification, so a later pending query still finds
     * and retries it if processing is interrupted. With state 2, times is 2 and the same list is
     * verified twice; each round dismisses the loading indicator in its callback.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Logger.v(TAG, "onPurchasesUpdated: ${result.responseCode} > $purchases")
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                LoadingIndicator.show(ApplicationLoader.currentActivity())

                purchases?.forEach {
                    savePurchaseState(it, 1)
                }
                val times = if (state == 2) 2 else 1

                0.until(times).forEach {
                    processPurchases(purchases) {
                        LoadingIndicator.dismiss(it)
                    }
                }
            }
            // The retry button re-runs the pending query, which re-verifies or consumes whatever
            // the store still holds.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                if (state != 3)
                    showOrderProcessingDialog { queryPendingPurchases() }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                ToastUtils.show(context)
        }
    }

    private fun verifySubscriptions(purchases: List<Purchase>?, callback: ((List<Subscription>) -> Unit)) {
        Logger.i(TAG, "verifySubscriptions: $purchases")
        Subscriptions.verify(purchases).then(VerifySubscriptionsCallback(callback))
    }

    /**
     * The returned callback lets callers chain further handling with then. An ApiError with code 8
     * marks the token -1. On success the token is marked 2 before consumeAsync, so a consume that
     * never finishes is picked up by queryPendingPurchases without verifying again. complete is
     * handed the result's points.
     */
    private fun verifyPurchase(purchase: Purchase): ApiCallback<VerifyResult> {
        return Points.verify(purchase).then(object : ApiCallback<VerifyResult>() {
            override fun onError(error: ResponseException) {
                super.onError(error)

                val response = error.getEvent<Any?>()
                if (response is ApiError) {
                    if (response.code == 8)
                        savePurchaseState(purchase, -1)
                }
            }

            override fun onCompleted(result: VerifyResult) {
                if (result.success) {
                    savePurchaseState(purchase, 2)
                    consumePurchase(purchase)

                    complete(result.points)
                }
            }
        })
    }

    /**
     * Pairs with savePurchase and removeCachedPurchase through the "subs:json:" and
     * "subs:signature:" keys. An empty or missing JSON yields null, and no Purchase is built.
     */
    private fun restorePurchase(sku: String): Purchase? {
        val orderJson = prefs.getString("subs:json:$sku", "")
        val signature = prefs.getString("subs:signature:$sku", "")
        Logger.i(TAG, "restorePurchase { sku: $sku, originalJson: $orderJson, signature: $signature }")

        return if (!TextUtils.isEmpty(orderJson))
            Purchase(orderJson, signature)
        else null
    }

    private fun consumePurchase(purchase: Purchase) {
        // This checks the manager-wide state, not the token's stored value.
        if (state == 3) return

        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, purchaseToken ->
            Logger.d(TAG, "consume: ${result.responseCode}, $purchaseToken")
            // Response codes other than OK and ITEM_NOT_OWNED leave the stored value as it is, so
            // the next pending query tries again.
            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> savePurchaseState(purchase, 3)
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> savePurchaseState(purchase, -1)
            }
        }
    }

    private fun processPurchases(purchases: List<Purchase>?, callback: ((Boolean) -> Unit)?) {
        // A null or empty list returns before the callback is ever invoked.
        if (purchases.isNullOrEmpty()) return

        val points = AtomicInteger(0)
        val skus = ArrayList<String>()
        // Sized to the number of purchases, and each SubscriptionCheckCallback counts it down
        // once. The completion handler is registered before any verification is started.
        val completionBarrier = CompletionBarrier(purchases.size)
        completionBarrier.onComplete(Callback {
            val coins = points.get()
            // Points from all non-subscription purchases are summed. Example: purchases worth 100
            // and 50 give one broadcast carrying 150 and one profile reload.
            if (coins > 0) {
                sendBroadcast(Intent("ev.InappPointsPurchased").putExtra("data", coins))
                managers.accountManager.loadUserProfile()
            }

            skus.forEach { sendSubscriptionState(it, true) }

            callback?.invoke(true)
        })

        val subsSkuList = context.resources.getStringArray(R.array.subs_sku_list)

        purchases.forEach {
            verifyPurchase(it).then(SubscriptionCheckCallback(it, this, subsSkuList, skus, points, completionBarrier))
        }
    }

    /**
     * Sorts one verified purchase using only its first sku. A sku in the subscription list is
     * recorded and cached for later restore. Otherwise a positive Int is added to the shared
     * total, while zero or negative adds nothing. Both paths count the barrier down.
     */
    private class SubscriptionCheckCallback(private val purchase: Purchase,
                                            private val manager: PurchaseManager,
                                            private val skus: Array<String>,
                                            private val purchasedSkus: ArrayList<String>,
                                            private val coins: AtomicInteger,
                                            private val barrier: CompletionBarrier) : ApiCallback<Int>() {

        override fun onCompleted(integer: Int) {
            if (skus.contains(purchase.skus[0])) {
                purchasedSkus.add(purchase.skus[0])

                manager.savePurchase(purchase)
            } else if (integer > 0) {
                coins.addAndGet(integer)
            }

            barrier.countDown()
        }
    }

    /**
     * Forwards the server's list of subscriptions; an empty list is what launchPurchaseFlow reads
     * as "no longer active".
     */
    private class VerifySubscriptionsCallback(private val callback: ((List<Subscription>) -> Unit)) : ApiCallback<List<Subscription>>() {
        override fun onCompleted(subscriptions: List<Subscription>) {
            Logger.i(TAG, "  >> verifySubscriptions: $subscriptions")
            callback(subscriptions)
        }

    }

    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails, type: String) {
        // test mode: verify a fixed sample purchase instead of launching the billing flow
        if (state == 1) {
            try {
                verifyPurchase(Purchase("""{"orderId":"GPA.6666-0096-1234-91271","packageName":"com.talrato.moment","productId":"com.talrato.points001","purchaseTime":1551855531105,"purchaseState":0,"purchaseToken":"idfbfhpgijcpedjkohodcenn.AO-J1OwFQ8PAuKAX27lr9_8klH_FCu8R34AV-Uljuix6LereNfvvpH49DdJF6IH0eCZf1ADW2TR420tl_gWAQ7Cq7K6C-GvcyG4w1xC5G1DdJEtcrhTy0J4qn2g7qOptUAGm8N_L08aM"}""","fake"))
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }

            return
        }

        // Kept as a lambda so the network check and the subscription branch can each decide
        // whether the billing flow is started.
        val performPurchase = {
            mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        }

        NetworkUtils.checkConnection(context, {
            // INAPP purchases go straight to the flow. For a subscription with a cached purchase,
            // a non-empty server result re-caches it and broadcasts subscribed=true without
            // charging again. An empty result drops the cache and starts a new purchase. No cache
            // means a new purchase.
            if (BillingClient.SkuType.INAPP == type)
                performPurchase()
            else {
                val sku = skuDetails.sku
                val oldPurchase = restorePurchase(sku)

                if (oldPurchase != null)
                    verifySubscriptions(listOf(oldPurchase)) {
                        if (it.isNotEmpty()) {
                            savePurchase(oldPurchase)

                            sendSubscriptionState(oldPurchase.skus[0], true)
                        } else {
                            removeCachedPurchase(oldPurchase.skus[0])

                            performPurchase()
                        }
                    }
                else
                    performPurchase()
            }
        })
    }

    /**
     * The sku list comes from R.array.inapp_sku_list. The callback runs only when the query
     * succeeds with a non-null list; otherwise it is never called.
     */
    fun queryInappProducts(callback: (List<SkuDetails>) -> Unit) {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(context.resources.getStringArray(R.array.inapp_sku_list).toList())
        params.setType(BillingClient.SkuType.INAPP)
        mBillingClient.querySkuDetailsAsync(params.build(), IapProductsListener(callback))
    }

    private class IapProductsListener(private val callback: (List<SkuDetails>) -> Unit) : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
            val responseCode = result.responseCode
            Logger.i(TAG, "queryIapProducts { responseCode=$responseCode, skuDetailsList=$skuDetailsList }")
            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                callback(skuDetailsList)
        }
    }

    /**
     * Listeners read the sku from "data" and the flag from "subscribed".
     */
    private fun sendSubscriptionState(id: String, subscribed: Boolean) {
        sendBroadcast(Intent("ev.InappSubscriptionStateChanged")
                .putExtra("data", id)
                .putExtra("subscribed", subscribed))
    }

    /**
     * The loading indicator is dismissed first so the dialog is not hidden behind it. Both buttons
     * and the dialog itself use whichever activity ApplicationLoader reports as current.
     */
    fun showOrderProcessingDialog(retry: (() -> Unit)?) {
        LoadingIndicator.dismiss()

        val retryListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                Logger.v(TAG, "showRetryDialog: positive")
                retry?.invoke()
            }
        }

        val contactUs = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                FeedbackReporter.create(ApplicationLoader.currentActivity())
            }
        }

        AlertDialog.Builder(ApplicationLoader.currentActivity())
                .setMessage(R.string.order_is_being_processed)
                .setPositiveButton(R.string.try_again, retryListener)
                .setNegativeButton(R.string.contact_us, contactUs)
                .create()
                .show()
    }

    /**
     * Keyed by purchase token. The values written are 1 (update received), 2 (verified), 3
     * (consumed) and -1 (rejected or not owned), and getPurchaseState falls back to 0 for unknown
     * tokens.
     */
    private fun savePurchaseState(purchase: Purchase, value: Int) {
        prefs.edit().putInt(purchase.purchaseToken, value).apply()
    }

    /**
     * Keyed by the first sku, so a later purchase of the same sku overwrites the earlier one.
     */
    fun savePurchase(purchase: Purchase) {
        Logger.i(TAG, "savePurchase { sku: ${purchase.skus[0]}, originalJson: ${purchase.originalJson}, signature: ${purchase.signature} }")
        prefs.edit()
                .putString("subs:json:${purchase.skus[0]}", purchase.originalJson)
                .putString("subs:signature:${purchase.skus[0]}", purchase.signature)
                .apply()
    }

    /**
     * Removes both keys together so restorePurchase never sees JSON without its signature.
     */
    private fun removeCachedPurchase(sku: String) {
        Logger.i(TAG, "removeCachedPurchase: $sku")
        prefs.edit()
                .remove("subs:json:$sku")
                .remove("subs:signature:$sku")
                .apply()
    }
}
