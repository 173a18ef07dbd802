/*
 * Lets the Flutter side register plugins with the running engine on demand over a named method
 * channel, and lets native code call into Dart over the same channel. initMethod must run first:
 * it creates the channel, installs the handler and sets isInited, and invokeMethod relies on the
 * channel it created. Each add request checks MainActivity.flutterEngine for the plugin class and
 * adds a new instance only when the engine reports it absent. It replies true in that case and
 * when the plugin is already present, and false when the engine is null. Replies after an add go
 * through a main-thread coroutine, either GlobalScope or the object's own scope, which cleanUp
 * cancels.
 */
package com.talrato.placey.channel

import android.app.Activity
import android.util.Log

import app.meedu.flutter_facebook_auth.FlutterFacebookAuthPlugin

import com.flutter.stripe.StripeAndroidPlugin
import com.talrato.placey.MainActivity
import com.google_mlkit_face_detection.GoogleMlKitFaceDetectionPlugin
import com.google_mlkit_object_detection.GoogleMlKitObjectDetectionPlugin
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.googlesignin.GoogleSignInPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object MethodChannelPlugins {
    private const val TAG = "MethodChannelPlugins"
    /**
     * Main-thread scope with its own Job, used only by the remote config and ML Kit handlers to
     * send their replies after an add.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    /**
     * Assigned only by initMethod; reading it earlier, as invokeMethod does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var methodChannel: MethodChannel
    /**
     * Becomes true once initMethod has installed the handler; nothing here resets it, not even
     * cleanUp.
     */
    var isInited = false

    /**
     * Key under which getCallbackResult stores the success flag.
     */
    private const val CALLBACK_RESULT = "result"

    /**
     * Method names the Dart side sends on the plugins channel; each one selects a branch of the
     * handler in initMethod.
     */
    const val METHOD_ADD_INAPP_WEBVIEW_PLUGIN = "addInAppWebViewPlugin"
    const val METHOD_ADD_STRIPE_PLUGIN = "addStripePlugin"
    const val METHOD_ADD_FB_AUTH_PLUGIN = "addFbAuthPlugin"
    const val METHOD_ADD_GOOGLE_SIGNIN_PLUGIN = "addGoogleSignInPlugin"
    const val METHOD_ADD_FB_REMOTE_CONFIG_PLUGIN = "addFBRemoteConfigPlugin"
    const val METHOD_ADD_MLKIT_OBJECT_PLUGIN = "addMlkitObjectPlugin"
    const val METHOD_ADD_MLKIT_FACE_PLUGIN = "addMlkitFacePlugin"

    /**
     * Writes the flag into the given map and returns that same map, overwriting any earlier
     * "result" entry; the default builds a fresh map per call. For example,
     * getCallbackResult(false, mutableMapOf("id" to 1)) returns {id=1, result=false}.
     */
    @JvmStatic 
    fun getCallbackResult(isSuccess: Boolean = true, arguments: MutableMap<String, Any> = mutableMapOf()): MutableMap<String, Any> {
        arguments[CALLBACK_RESULT] = isSuccess
        return arguments
    }

    /**
     * 客製化約定channel
     */
    @JvmStatic 
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {
        // The Dart side must open its channel with this exact name for its calls to reach the
        // handler below.
        methodChannel = MethodChannel(binaryMessenger, "com.talrato.placey/plugins")
        // has() yields a nullable Boolean: true when the engine already holds the plugin, false
        // when it does not, and null when MainActivity.flutterEngine is null. The first three
        // branches map these to reply true, add then reply true, and reply false.
        methodChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                METHOD_ADD_INAPP_WEBVIEW_PLUGIN -> {
                    // A throwaway instance is built here only to obtain its class for the lookup.
                    val isInAppWebViewPluginHas = MainActivity.flutterEngine?.plugins?.has(InAppWebViewFlutterPlugin()::class.java)
                    if (isInAppWebViewPluginHas == true) {
                        result.success(true)
                    } else if (isInAppWebViewPluginHas == false) {

                        val inAppWebViewFlutterPlugin = InAppWebViewFlutterPlugin()
                        MainActivity.flutterEngine?.plugins?.add(inAppWebViewFlutterPlugin)
                        // 在主線程回覆結果
                        GlobalScope.launch(Dispatchers.Main) {
                            // Sent from a coroutine on the main dispatcher, so the reply arrives
                            // after the handler has already returned.
                            result.success(true)
                        }

                    } else {
                        // Reached only when flutterEngine is null, so nothing was added.
                        result.success(false)
                    }
                }
                METHOD_ADD_STRIPE_PLUGIN -> {
                    val isStripePluginHas = MainActivity.flutterEngine?.plugins?.has(StripeAndroidPlugin::class.java)
                    Log.d(TAG, "StripeAndroidPlugin has:" + isStripePluginHas)
                    if (isStripePluginHas == true) {
                        result.success(true)
                    } else if (isStripePluginHas == false) {

                        val stripeAndroidPlugin = StripeAndroidPlugin()
                        MainActivity.flutterEngine?.plugins?.add(stripeAndroidPlugin)
                        // 在主線程回覆結果
                        GlobalScope.launch(Dispatchers.Main) {
                            result.success(true)
                        }

                    } else {
                        result.success(false)
                    }
                }
                METHOD_ADD_GOOGLE_SIGNIN_PLUGIN -> {
                    val isGoogleSignInPluginHas = MainActivity.flutterEngine?.plugins?.has(GoogleSignInPlugin::class.java)
                    if (isGoogleSignInPluginHas == true) {
                        result.success(true)
                    } else if (isGoogleSignInPluginHas == false) {

                        val googleSignInPlugin = GoogleSignInPlugin()
                        MainActivity.flutterEngine?.plugins?.add(googleSignInPlugin)
                        // 在主線程回覆結果
                        GlobalScope.launch(Dispatchers.Main) {
                            result.success(true)
                        }

                    } else {
                        result.success(false)
                    }
                }
                METHOD_ADD_FB_REMOTE_CONFIG_PLUGIN -> {
                    val plugins = MainActivity.flutterEngine?.plugins
                    // Same check folded into two branches: only false leads to an add, while true
                    // and null both fall to the else branch.
                    val isFBRemoteConfigPlugin = plugins?.has(FirebaseRemoteConfigPlugin::class.java)
                    if (isFBRemoteConfigPlugin == false) {
                        val firebaseRemoteConfigPlugin = FirebaseRemoteConfigPlugin()
                        MainActivity.flutterEngine?.plugins?.add(firebaseRemoteConfigPlugin)
                        // Uses the cancellable scope rather than GlobalScope, so this reply is
                        // only sent while cleanUp has not run.
                        scope.launch { result.success(true) }
                    } else {
                        // Gives true when the plugin was already present and false when the engine
                        // is null.
                        result.success(isFBRemoteConfigPlugin == true)
                    }
                }
                METHOD_ADD_MLKIT_OBJECT_PLUGIN -> {
                    val plugins = MainActivity.flutterEngine?.plugins
                    val isMlkitObjectPlugin = plugins?.has(GoogleMlKitObjectDetectionPlugin::class.java)
                    if (isMlkitObjectPlugin == false) {
                        val mlkitObjectPlugin = GoogleMlKitObjectDetectionPlugin()
                        MainActivity.flutterEngine?.plugins?.add(mlkitObjectPlugin)
                        scope.launch { result.success(true) }
                    } else {
                        result.success(isMlkitObjectPlugin == true)
                    }
                }
                METHOD_ADD_MLKIT_FACE_PLUGIN -> {
                    val plugins = MainActivity.flutterEngine?.plugins
                    val isMlkitFacePlugin = plugins?.has(GoogleMlKitFaceDetectionPlugin::class.java)
                    if (isMlkitFacePlugin == false) {
                        val mlkitFacePlugin = GoogleMlKitFaceDetectionPlugin()
                        MainActivity.flutterEngine?.plugins?.add(mlkitFacePlugin)
                        scope.launch { result.success(true) }
                    } else {
                        result.success(isMlkitFacePlugin == true)
                    }
                }
                METHOD_ADD_FB_AUTH_PLUGIN -> {
                    val isFacebookAuthPluginHas = MainActivity.flutterEngine?.plugins?.has(FlutterFacebookAuthPlugin::class.java)
                    if (isFacebookAuthPluginHas == true) {
                        result.success(true)
                    } else if (isFacebookAuthPluginHas == false) {

                        val flutterFacebookAuthPlugin = FlutterFacebookAuthPlugin()
                        MainActivity.flutterEngine?.plugins?.add(flutterFacebookAuthPlugin)
                        // 在主線程回覆結果
                        GlobalScope.launch(Dispatchers.Main) {
                            result.success(true)
                        }

                    } else {
                        result.success(false)
                    }
                }
                else -> {
                    // Any method name not matched exactly above is reported back to Dart as not
                    // implemented.
                    result.notImplemented()
                }
            }
        }
        // Set only after the handler is in place, so a true value means incoming calls are being
        // served.
        isInited = true
    }

    @JvmStatic 
    fun invokeMethod(method: String, data: Any?) {

        Log.d(TAG, "invokeMethod method:" + method)
        // Sends without a result callback, so any reply or error from Dart is not observed here.
        methodChannel.invokeMethod(method, data)
    }

    fun cleanUp() {
        // Cancels the scope's Job together with any reply still pending in it; replies launched on
        // GlobalScope are not affected. A cancelled scope does not start new launches, so the
        // remote config and ML Kit add paths no longer reply afterwards.
        scope.cancel()
    }
}
