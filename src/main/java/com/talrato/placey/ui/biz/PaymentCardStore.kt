package com.talrato.placey.ui.biz

import com.talrato.placey.model.payment.card.CreditCard2

/**
 * The user's saved payment cards as the payment methods page last listed them (written from that
 * page): kept for the app session, so reopening the page shows them without asking the server.
 */
object PaymentCardStore {
    private var cards: List<CreditCard2>? = null

    @JvmStatic
    fun save(list: List<CreditCard2>) {
        cards = ArrayList(list)
    }

    @JvmStatic
    fun hasCache(): Boolean = cards != null

    @JvmStatic
    fun load(): List<CreditCard2> = ArrayList(cards ?: emptyList())
}
