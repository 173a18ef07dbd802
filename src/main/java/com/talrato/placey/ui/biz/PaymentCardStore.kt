package com.talrato.placey.ui.biz

import com.talrato.placey.model.payment.card.CreditCard2
import com.talrato.sdk.UserConfig

/**
 * The user's saved payment cards as the payment methods page last listed them: kept for the app
 * session, so reopening the page shows them without asking the server; they
 * are the cards of the account signed in when they were kept, and no other account's.
 */
object PaymentCardStore {
    private var cards: List<CreditCard2>? = null
    private var userId: String? = null

    @JvmStatic
    fun save(list: List<CreditCard2>) {
        cards = ArrayList(list)
        userId = UserConfig.getUserId()
    }

    @JvmStatic
    fun hasCache(): Boolean = cards != null && userId == UserConfig.getUserId()

    @JvmStatic
    fun load(): List<CreditCard2> = ArrayList(cards ?: emptyList())
}
