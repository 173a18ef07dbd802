/*
 * Bridges share actions between a Flutter channel and Android share dialogs. initMethod must run
 * first: it sets up the channel and answers calls from Dart. showShareDialog and shareToApp add
 * their arguments to ShareUtils.argMap and then open a dialog. That same map is later sent back to
 * Dart by invokeMethod and invokeMethodWithResult, so state set by one call carries into the
 * replies of later calls.
 */
package com.talrato.placey.channel

import androidx.fragment.app.FragmentActivity
import com.talrato.placey.MainActivity
import com.talrato.placey.share.PublishShareDialogFragment
import com.talrato.placey.share.ShareBottomSheetDialogFragment
import com.talrato.placey.share.ShareInvokeEvent
import com.talrato.placey.share.ShareUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object MethodChannelShare {

    /**
     * Set only by initMethod, so calling either invoke method before initMethod throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var methodChannel: MethodChannel

    private const val TAG = "MethodChannelShare"
    private const val CALLBACK_RESULT = "result"
    private const val CALLBACK_DATA = "data"

    /**
     * Public key-name constants, each equal to its own name.
     */
    const val shareUrl = "shareUrl"
    const val repostedTitle = "repostedTitle"
    const val shareTitle = "shareTitle"
    const val shareImageUrl = "shareImageUrl"
    const val shareAppName = "shareAppName"
    const val dmTitle = "dmTitle"
    const val repostTitle = "repostTitle"
    const val emailTitle = "emailTitle"
    const val moreTitle = "moreTitle"
    const val emailDescription = "emailDescription"
    const val copyLinkTitle = "copyLinkTitle"
    const val embedTitle = "embedTitle"
    const val isDarkMode = "isDarkMode"
    const val cancelText = "cancelText"
    const val description = "description"

    const val id = "id"
    const val type = "type"
    const val filePath = "filePath"
    const val ownerUid = "ownerUid"
    const val videoUrl = "videoUrl"
    const val isRepostedByMe = "isRepostedByMe"
    const val ownerId = "ownerId"
    const val score = "score"
    const val isMine = "isMine"
    const val isShareClick = "isShareClick"
    const val shareToTracker = "shareToTracker"

    /**
     * Names of methods that Kotlin invokes on the Dart side through the same channel.
     */
    private const val METHOD_MAKE_PIC = "makePic"
    private const val METHOD_DID_CLOSED = "didClosed"
    private const val METHOD_ON_ERROR = "onError"
    private const val METHOD_GET_SHARE_LIST = "getShareList"
    private const val METHOD_SHARE_TO_APP = "shareToApp"
    private const val METHOD_INIT_GALLERY_SHARE = "initGalleryShare"
    private const val METHOD_SHOW_SHARE_DIALOG = "showShareDialog"


    @JvmStatic
    fun initMethod(activity: FragmentActivity, binaryMessenger: BinaryMessenger) {
        val fragmentManager = activity.supportFragmentManager
        methodChannel = MethodChannel(binaryMessenger, "com.talrato.placey/share")
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                METHOD_SHARE_TO_APP -> {
                    @Suppress("UNCHECKED_CAST")
                    ShareUtils.argMap.putAll(call.arguments as Map<String, String>)
                    PublishShareDialogFragment().show(fragmentManager, "PublishShareDialogFragment")
                    result.success(true)
                }

                METHOD_GET_SHARE_LIST -> {
                    // Returns only the activity class names of the resolved share targets, so Dart
                    // receives a list of plain strings.
                    val list = ShareUtils.getShareInfoList(activity).map { it.activityInfo.name }
                    result.success(list)
                }

                METHOD_INIT_GALLERY_SHARE -> {
                    // Needs the hosting activity to be a MainActivity, or the cast throws.
                    result.success((activity as MainActivity).initialGallerySharing)
                }

                METHOD_SHOW_SHARE_DIALOG -> {
                    // Refuse to open a second share sheet while one is already attached
                    val isDialogShown = fragmentManager.fragments.map { it.tag }.contains("ShareBottomSheetDialogFragment")
                    if (isDialogShown) {
                        result.success(false)
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        ShareUtils.argMap.putAll(call.arguments as Map<String, String>)
                        ShareBottomSheetDialogFragment().show(fragmentManager, "ShareBottomSheetDialogFragment")
                        result.success(true)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }


    /**
     * Writes "result" and "data" into the given map and returns that same map. Keys already there
     * with those names are overwritten. For example, getCallbackResult(false) returns
     * {result=false, data={}}.
     */
    @JvmStatic
    fun getCallbackResult(isSuccess: Boolean = true,
                          data : Map<String, String> = mutableMapOf(),
                          arguments: MutableMap<String, Any> = mutableMapOf(),
    ): Map<String, Any> {
        arguments[CALLBACK_RESULT] = isSuccess
        arguments[CALLBACK_DATA] = data

        return arguments
    }


    /**
     * Only Snapshot sends makePic, with the current argMap. Dart's reply goes to result. For any
     * other event, result is never completed.
     */
    fun invokeMethodWithResult(event: ShareInvokeEvent, result: MethodChannel.Result) {
        when (event) {
            ShareInvokeEvent.Snapshot -> {
                methodChannel.invokeMethod(METHOD_MAKE_PIC, ShareUtils.argMap, result)
            }

            else -> {}
        }
    }

    /**
     * Close and Error each send the whole argMap as their argument. Other events send nothing.
     */
    fun invokeMethod(event: ShareInvokeEvent) {
        when (event) {
            ShareInvokeEvent.Close -> {
                methodChannel.invokeMethod(METHOD_DID_CLOSED, ShareUtils.argMap)
            }

            ShareInvokeEvent.Error -> {
                methodChannel.invokeMethod(METHOD_ON_ERROR, ShareUtils.argMap)
            }

            else -> {}
        }
    }

}
