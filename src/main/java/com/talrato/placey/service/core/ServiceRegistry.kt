package com.talrato.placey.service.core

import android.content.Context
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.sdk.UserConfig

/**
 * The app's background managers, made and started together once per process: the scheduler
 * first (the pollers register their tasks with it), the account manager last (its
 * "ev.ApiReady" starts the pollers).
 */
class ServiceRegistry private constructor(val context: Context) {

    val scheduleService = ScheduleService(this)
    val requestManager = RequestManager(this)
    val eventManager = EventManager(this)
    val chatManager = ChatManager(this)
    val messageManager = MessageManager(this)
    val bonusManager = BonusManager(this)
    val purchaseManager = PurchaseManager(this)
    val socialNetworkService = SocialNetworkService(this)
    val accountManager = AccountManager(this)

    /** Whether a campaign charge failed (payment pages). */
    @JvmField
    val paymentState = PaymentState(context)

    val userConfig: UserConfig get() = UserConfig

    val settings: AppConfig get() = AppConfig.getInstance(context)

    private val all: List<BaseManager>
        get() = listOf(scheduleService, requestManager, eventManager, chatManager, messageManager, bonusManager,
            purchaseManager, socialNetworkService, accountManager)

    var started = false
        private set

    /** Runs one hook of each manager; a manager that fails is logged and the others still run. */
    private fun each(managers: List<BaseManager>, hook: (BaseManager) -> Unit) = managers.forEach {
        try {
            hook(it)
        } catch (e: Exception) {
            Logger.error(TAG, "${it.javaClass.simpleName}: $e", e)
        }
    }

    fun start() {
        if (started) return
        started = true
        each(all) { it.onInit() }
        each(all) { it.onStart() }
        each(all) { it.register() }
    }

    fun stop() {
        if (!started) return
        started = false
        each(all.asReversed()) {
            it.onStop()
            it.unregister()
            it.onDestroy()
        }
    }

    /** Forgets the session state of every manager (account switched or logged out). */
    fun reset() {
        each(all) {
            it.onReset()
            it.clearState()
            it.onClear()
        }
    }

    fun logout() {
        reset()
        UserConfig.clear()
    }

    companion object {
        private const val TAG = "ServiceRegistry"

        @Volatile
        private var instance: ServiceRegistry? = null

        /** The registry once its start() has run; read without the lock. */
        @Volatile
        private var ready: ServiceRegistry? = null

        /** The registry, made and started on first use. */
        @JvmStatic
        fun getInstance(context: Context?): ServiceRegistry {
            ready?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                val registry = ServiceRegistry((context ?: ApplicationLoader.context).applicationContext)
                instance = registry
                registry.start()
                ready = registry
                return registry
            }
        }

        /** Unread direct messages or a new message request (the news-feed tab dot). */
        @JvmStatic
        fun hasNewMessages(context: Context?): Boolean = getInstance(context).messageManager.hasNewMessages()

        /** Stops the managers and drops the registry (tests, process restart). */
        @JvmStatic
        fun shutdown() {
            synchronized(this) {
                instance?.stop()
                ready = null
                instance = null
            }
        }
    }
}
