/*
 * Builds and sends one "event/log" request for every action that is logged. All of the named entry
 * points forward their arguments unchanged to log. That function replaces missing strings with "",
 * replaces a missing following flag with 0, and turns each extra into a string before it sends
 * anything. If building the parameters throws a JSONException, the exception is logged and the
 * caller still gets an ApiCallback, made by the exception response handler. Post insights is a
 * separate call whose answer is parsed into InsightsPostStruct.
 */
package com.talrato.sdk.api

import com.talrato.app.log.Logger
import com.talrato.sdk.ApiFactory
import com.talrato.sdk.RequestParams
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.handlers.SuccessResponseHandler
import org.json.JSONException

/**
 * Action log: the ~20 names callers use (logEvent, sendEvent, postEvent...) all log one event
 * (owner, code, post, place, campaign, following flag, ad id, placement[, extra...]).
 */
object EventApi2 {

    /**
     * Every field is always sent, even when empty. For example, log(null, "view", "p1", null,
     * null, null, null, null, 3, null) sends owner_id "", is_following 0 and extra ["3", ""].
     */
    @JvmStatic
    fun log(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?): ApiCallback<Boolean> {
        // The try block covers both building the parameters and sending the request, so a
        // JSONException from any put ends up in the catch below.
        try {
            val request = ApiFactory.newRequest("s1", "event/log")
            // The extras become a JSONArray of strings in their original order. Each null extra
            // becomes "", so the array length always equals the number of extras passed.
            request.params = RequestParams.create().put("owner_id", ownerId ?: "").put("code", code)
                    .put("post_id", postId ?: "").put("place_id", placeId ?: "").put("campaign_id", cmpId ?: "")
                    .put("is_following", isFollowing ?: 0).put("ad_id", adId ?: "").put("placement", placement ?: "")
                    .put("extra", org.json.JSONArray(extra.map { it?.toString() ?: "" }))
            // Waits for the JSON object response and passes it to a SuccessResponseHandler labeled
            // with the same path. The callback that handler produces is what the caller receives.
            return request.awaitJSONObjectResponse().into(SuccessResponseHandler("event/log"))
        } catch (e: JSONException) {
            Logger.error(e)
            // Returns a callback built from the exception rather than throwing, so callers handle
            // a failed log the same way as any other failed call.
            return com.talrato.sdk.EndPointConnector.newExceptionResponseHandler(e)
        }
    }

    /** Views and likes of the viewer's post. */
    @JvmStatic
    fun fetchPostInsights(postId: String): ApiCallback<com.talrato.placey.model.insight.InsightsPostStruct> =
            call("event/post_insights", params("post_id" to postId)) { com.talrato.placey.model.insight.InsightsPostStruct.parse(it) }

    /**
     * This and every wrapper below use the spread operator on extra. Without the *, the whole
     * array would arrive as one extra argument, and its toString would be logged in place of the
     * individual values.
     */
    @JvmStatic fun logEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun sendEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun postEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun trackEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun send(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun addRecord(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun logAd(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    /**
     * This has the same name as EventApi.logAdEvent, but it also accepts extras. EventApi's
     * version calls log without any.
     */
    @JvmStatic fun logAdEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun logInsight(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun logSearchAd(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun logSearchPlace(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun report(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun sendAdEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    /**
     * Impression, play, record and view-log events differ only in the code the caller passes. They
     * all reach the same endpoint.
     */
    @JvmStatic fun sendImpressionEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun sendPlayEvent(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun sendRecord(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
    @JvmStatic fun sendViewLog(ownerId: String?, code: String, postId: String?, placeId: String?, cmpId: String?, isFollowing: Int?, adId: String?, placement: String?, vararg extra: Any?) = log(ownerId, code, postId, placeId, cmpId, isFollowing, adId, placement, *extra)
}
