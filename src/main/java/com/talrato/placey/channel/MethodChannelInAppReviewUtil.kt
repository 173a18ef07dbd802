/*
 * Lets Flutter start the Play in-app review flow through the "launch" method. The handler creates
 * a review manager and asks it for a ReviewInfo. When that request completes successfully, it
 * launches the flow with that info. The reply is sent asynchronously from the completion
 * listeners, as a map whose "result" holds the outcome. Any failed step along the way, whether a
 * failed request or a thrown exception, replies with result=false.
 */
package com.talrato.placey.channel

import android.app.Activity
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.JvmStatic

/* MethodChannel of In-App Reviews. */
object MethodChannelInAppReviewUtil {
    private const val TAG = "MethodChannelInAppReviewUtil";

    // method
    const val METHOD_LAUNCH = "launch";

    /** Init method. */
    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {

        // A failure while registering the handler is only logged, so the channel then stays
        // without a handler.
        try {
            MethodChannel(binaryMessenger, ChannelName.CHANNEL_IN_APP_REVIEW).setMethodCallHandler {
                    call: MethodCall,
                    result: MethodChannel.Result,
                ->

                Log.d(TAG, "call.method:${call.method}");

                when (call.method) {
                    METHOD_LAUNCH -> {

                        try {
                            // The review request is asynchronous, so this branch returns at once
                            // and the reply comes later from a completion listener.
                            val manager = ReviewManagerFactory.create(activity)

                            val request = manager.requestReviewFlow()

                            request.addOnCompleteListener { task: Task<ReviewInfo> ->
                                if (task.isSuccessful) {
                                    val reviewInfo = task.result
                                    val askFlow = manager.launchReviewFlow(activity, reviewInfo)
                                    // The flow's completion decides the reply: a successful task
                                    // gives {result: true}, otherwise {result: false}.
                                    askFlow.addOnCompleteListener { task: Task<Void?> ->
                                        Log.d(TAG, "inAppReview askFlow.isSuccessful : " + task.isSuccessful)
                                        result.success(getCallbackResult(task.isSuccessful));
                                    }
                                } else {
                                    // The exception may be absent, in which case the logged
                                    // message is null.
                                    val reviewErrorCode = task.exception?.message
                                    Log.d(TAG, "reviewErrorCode: " + reviewErrorCode)
                                    result.success(getCallbackResult(false));
                                }
                            }
                        } catch (e: Exception) {
                            // Catches exceptions thrown synchronously while creating the manager
                            // or starting the request; exceptions raised inside the listeners are
                            // not caught here.
                            Log.d(TAG, "METHOD_LAUNCH e:$e");
                            result.success(getCallbackResult(false));
                        }
                    }
                    else -> {

                    }
                }
            }

        }catch (e: Exception) {
            Log.d(TAG, "initMethod e:$e");
        }
    }

    /** Get callback result */
    @JvmStatic
    fun getCallbackResult(isSuccess: Boolean = true, arguments: MutableMap<String, Any?> = mutableMapOf()): MutableMap<String, Any?> {
        // Builds the same shape as the AdMob helper, using the literal key "result" and returning
        // the map it was given.
        arguments["result"] = isSuccess;
        return arguments;
    };
}
