package com.talrato.sdk.api

import android.content.Context
import com.talrato.sdk.ApiCallback

/**
 * Feedback the user sends: on a place's info, and through the feedback form.
 */
object FeedbackApi {

    /** The user's feedback text on the place geoId (e.g. its info is wrong). */
    @JvmStatic
    fun send(geoId: String, text: String): ApiCallback<Boolean> = ok("geo/feedback", params("place_id" to geoId, "text" to text))

    /** The feedback form: the reply address, the text and the chosen subject. */
    @JvmStatic
    fun sendFeedback(context: Context, email: String, message: String, subject: String): ApiCallback<Boolean> =
            ok("account/feedback", params("email" to email, "message" to message, "subject" to subject))
}
