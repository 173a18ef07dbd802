/*
 * Registers a handler on the AdMob channel so Flutter can drive native ads built on the native
 * side. Each call names an ad by nativeAdId. The handler looks that id up in the sparse arrays
 * held by MainActivity's nativeAdFactoryExample, which store the CTA view, the copied ad data, the
 * video controller and the NativeAd itself. Replies are maps built by getCallbackResult, with a
 * boolean under "result". initMethod must run before invokeMethod, because methodChannel is
 * lateinit and is assigned only there.
 */
package com.talrato.placey.channel

import android.app.Activity
import android.util.Log
import com.talrato.placey.MainActivity
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.JvmStatic

/** MethodChannel of AdMob. */
object MethodChannelAdMob {
    private const val TAG = "MethodChannelAdMob";

    // method
    const val METHOD_GET_NATIVE_AD_OBJECT = "getNativeAdObject";
    /**
     * The incoming handler has branches only for click_cta, getNativeAdObject, play, stop, pause
     * and dispose, so an incoming call with any other name here falls to the empty else.
     */
    const val METHOD_ON_CLICK_CTA = "onClickCta";
    const val METHOD_ON_VIDEO_START = "onVideoStart";
    const val METHOD_ON_VIDEO_PLAY = "onVideoPlay";
    const val METHOD_ON_VIDEO_PAUSE = "onVideoPause";
    const val METHOD_ON_VIDEO_END = "onVideoEnd";
    const val METHOD_CLICK_CTA = "click_cta";
    const val METHOD_ON_MEDIA_BG_CLICK = "onMediaBgClick";
    const val METHOD_PLAY = "play";
    const val METHOD_STOP = "stop";
    const val METHOD_PAUSE = "pause";
    const val METHOD_DISPOSE = "dispose";

    // arguments
    const val ARGUMENT_AD_NATIVE_ID = "nativeAdId";

    // callback result
    const val CALLBACK_RESULT = "result";

    /**
     * Assigned only in initMethod, so reading it earlier, as invokeMethod does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var methodChannel: MethodChannel

    // Init method.
    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {

        // An exception while creating the channel or setting the handler is only logged, so the
        // app keeps running without this channel.
        try {
            methodChannel =
                MethodChannel(binaryMessenger, ChannelName.CHANNEL_ADMOB);

            // Every branch casts activity to MainActivity to reach nativeAdFactoryExample, so the
            // activity passed to initMethod has to be a MainActivity.
            methodChannel.setMethodCallHandler { call, result ->

                Log.d(TAG, "call.method:${call.method}");

                when (call.method) {
                    METHOD_CLICK_CTA -> {

                        // call.argument yields null when the caller sends no nativeAdId, and a
                        // null id selects the failure reply.
                        val nativeAdId: Int? = call.argument(ARGUMENT_AD_NATIVE_ID)

                        Log.d(TAG, "click_cta");

                        val nativeAdFactoryExample =
                            ((activity) as MainActivity).nativeAdFactoryExample

                        if(nativeAdId != null) {
                            Log.d(TAG, "click_cta nativeAdId:$nativeAdId");

                            // SparseArray lookup gives null for an id with no stored CTA view; no
                            // click then happens, yet the reply below still reports success.
                            val cta = nativeAdFactoryExample.nativeAdIdToCtaViewSparseArray[nativeAdId];

                            if(cta != null) {
                                cta.performClick();
                            }

                            result.success(getCallbackResult(true));
                        } else {
                            result.success(getCallbackResult(false));
                        }
                    }
                    /**
                     * Send NativeAdObject to Flutter.
                     */
                    METHOD_GET_NATIVE_AD_OBJECT -> {

                        val nativeAdId: Int? = call.argument(ARGUMENT_AD_NATIVE_ID)

                        if (nativeAdId != null) { // Append native ad to connectedAdObject.
                            // Stays empty when no ad object is stored for the id, so Flutter then
                            // receives only {result: true}.
                            val connectedAdObject: MutableMap<String, Any?> = mutableMapOf()

                            // NativeAdObject that contains native ad data from Google Mobile Ads SDK.
                            val nativeAdObject =
                                (activity as MainActivity).nativeAdFactoryExample.nativeAdIdToObjectSparseArray[nativeAdId]

                            // Debug log
                            Log.d(
                                METHOD_GET_NATIVE_AD_OBJECT,
                                "nativeAdId:$nativeAdId" +
                                        " headline:${nativeAdObject?.headline}" +
                                        " body:${nativeAdObject?.body}"
                            )

                            // Copies the ten display fields out of the stored object so the reply
                            // holds only plain values that the channel codec can send.
                            if (nativeAdObject != null) {
                                connectedAdObject["headline"] = nativeAdObject.headline
                                connectedAdObject["icon"] = nativeAdObject.icon
                                connectedAdObject["store"] = nativeAdObject.store
                                connectedAdObject["advertiser"] = nativeAdObject.advertiser
                                connectedAdObject["imageUrl"] = nativeAdObject.imageUrl
                                connectedAdObject["body"] = nativeAdObject.body
                                connectedAdObject["callToAction"] = nativeAdObject.callToAction
                                connectedAdObject["duration"] = nativeAdObject.duration
                                connectedAdObject["aspectRatio"] = nativeAdObject.aspectRatio
                                connectedAdObject["hasVideoContent"] = nativeAdObject.hasVideoContent
                            }

                            // For a known id the reply holds the ten fields plus result=true; for
                            // an unknown id it is just {result: true}.
                            result.success(getCallbackResult(true, connectedAdObject))

                        } else {
                            // A missing id gives {result: false} with no ad fields.
                            result.success(getCallbackResult(false, mutableMapOf()))
                        }
                    }
                    METHOD_PLAY -> {

                        val nativeAdId: Int? = call.argument(ARGUMENT_AD_NATIVE_ID)

                        Log.d(TAG, "play");

                        if(nativeAdId != null) {
                            Log.d(TAG, "play nativeAdId:$nativeAdId");

                            // The id may have no video controller stored; the safe call below then
                            // skips play, but the reply is still success.
                            val vc =
                                ((activity) as MainActivity).nativeAdFactoryExample.nativeAdIdToVcSparseArray[nativeAdId]

                            vc?.play();

                            result.success(getCallbackResult(true));
                        } else {
                            result.success(getCallbackResult(false));
                        }
                    }
                    METHOD_STOP -> {
                        val nativeAdId: Int? = call.argument(ARGUMENT_AD_NATIVE_ID)

                        Log.d(TAG, "stop");

                        if(nativeAdId != null) {
                            Log.d(TAG, "stop nativeAdId:$nativeAdId");

                            val vc =
                                ((activity) as MainActivity).nativeAdFactoryExample.nativeAdIdToVcSparseArray[nativeAdId]

                            // Same lookup and null handling as play, ending in stop.
                            vc?.stop();

                            result.success(getCallbackResult(true));
                        } else {
                            result.success(getCallbackResult(false));
                        }
                    }
                    METHOD_PAUSE -> {
                        val nativeAdId: Int? = call.argument(ARGUMENT_AD_NATIVE_ID)

                        Log.d(TAG, "pause");

                        if(nativeAdId != null) {
                            Log.d(TAG, "pause nativeAdId:$nativeAdId");

                            val vc =
                                ((activity) as MainActivity).nativeAdFactoryExample.nativeAdIdToVcSparseArray[nativeAdId]

                            // Same lookup and null handling as play, ending in pause.
                            vc?.pause();

                            result.success(getCallbackResult(true));
                        } else {
                            result.success(getCallbackResult(false));
                        }
                    }
                    METHOD_DISPOSE -> {
                        val nativeAdId: Int? = call.argument(ARGUMENT_AD_NATIVE_ID)

                        Log.d(TAG, "dispose");

                        val nativeAdFactoryExample =
                            ((activity) as MainActivity).nativeAdFactoryExample

                        if(nativeAdId != null) {
                            Log.d(TAG, "dispose nativeAdId:$nativeAdId");

                            val nativeAd: NativeAd? = nativeAdFactoryExample.nativeAdIdToAdSparseArray[nativeAdId];
                            // Destroy runs before the entries are removed, while the NativeAd can
                            // still be read from its array.
                            nativeAd?.destroy(); // Must call destroy for a NativeAd object to release resources.

                            // Removes the id from all five arrays, so later click, play, stop,
                            // pause or getNativeAdObject calls find null for it.
                            nativeAdFactoryExample.nativeAdIdToAdSparseArray.remove(nativeAdId);
                            nativeAdFactoryExample.nativeAdIdToObjectSparseArray.remove(nativeAdId);
                            nativeAdFactoryExample.nativeAdIdToVcSparseArray.remove(nativeAdId);
                            nativeAdFactoryExample.nativeAdIdToCtaViewSparseArray.remove(nativeAdId);
                            nativeAdFactoryExample.nativeAdIdToMediaBgViewSparseArray.remove(nativeAdId);
                        }
                    }
                    else -> {

                    }
                }

            }
        } catch (e: Exception) {
            // The message includes the exception text, which helps trace a failed setup.
            Log.d(TAG, "initMethod e:$e");
        }
    }

    // Get callback result
    @JvmStatic
    fun getCallbackResult(isSuccess: Boolean = true, arguments: MutableMap<String, Any?> = mutableMapOf()): MutableMap<String, Any?> {
        // Writes the flag into the given map and returns that same map, so a caller's map gains
        // the "result" key. With both defaults, a fresh map is made per call and the return is
        // {result: true}.
        arguments[CALLBACK_RESULT] = isSuccess;
        return arguments;
    };

    // 對flutter端的MethodChannelAdMob的Listeners呼叫方法
    @JvmStatic
    fun invokeMethod(method: String, nativeAdId: Int) {
        // Sends the bare nativeAdId as the argument, not a map, and fails if initMethod has not
        // yet assigned methodChannel.
        methodChannel.invokeMethod(
            method,
            nativeAdId
        );
    }
}
