package com.talrato.sdk.api

import com.talrato.placey.model.payment.card.CreditCard2
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import org.json.JSONObject

/**
 * Payment cards of a business account and its transactions.
 */
object CardApi {

    @JvmStatic
    fun list(size: Int): ApiCallback<List<CreditCard2>> =
            call("card/list", params(), Pagination.create<Long>(size)) { msg -> items(msg, "card_list") { CreditCard2().fromJSONObject(it) } }

    /** Adds the card a payment provider tokenised; the first card becomes the default. */
    @JvmStatic
    fun createCard(token: String): ApiCallback<CreditCard2> = call("card/create_card", params("token" to token)) { CreditCard2().fromJSONObject(it) }

    @JvmStatic
    fun setDefault(cardId: String): ApiCallback<Boolean> = ok("card/set_default", params("card_id" to cardId))

    @JvmStatic fun setDefaultCard(cardId: String) = setDefault(cardId)

    @JvmStatic
    fun delete(cardId: String): ApiCallback<Boolean> = ok("card/delete", params("card_id" to cardId))

    /** Whether the default card can be charged. */
    @JvmStatic
    fun validate(): ApiCallback<Boolean> = ok("card/validate")

    /** {p: [transactions]} matching query. */
    @JvmStatic
    fun transactions(pagination: Pagination<*>, query: String?): ApiCallback<JSONObject> =
            call("card/transactions", params("keyword" to query), pagination) { it }
}
