package com.talrato.placey.model.payment.currency

import java.text.NumberFormat
import java.util.Currency

/**
 * An amount of money in a currency (its ISO 4217 code), shown as display text.
 */
class CurrencyFormatter(val currency: String, val amount: Double) {

    override fun toString(): String = format(currency, amount)

    companion object {
        /** The amount in the currency's format, e.g. "US$12.50"; "XYZ 12.5" for a code that isn't a currency. */
        @JvmStatic
        fun format(currency: String, amount: Double): String = try {
            NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency) }.format(amount)
        } catch (e: IllegalArgumentException) {
            "$currency $amount"
        }
    }
}
