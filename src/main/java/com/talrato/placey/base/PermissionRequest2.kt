package com.talrato.placey.base

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talrato.app.util.RequestCode

/**
 * Asks for runtime permissions and hands the answers to a callback. Permissions already granted
 * are answered at once; the others go to the system dialog and come back through
 * LayerFragmentActivity.onRequestPermissionsResult. allGranted covers the required ones.
 */
open class PermissionRequest2(val activity: Activity) {

    class PermissionResult(@JvmField val permission: String, @JvmField val granted: Boolean) {
        val name: String get() = permission
        val isGranted: Boolean get() = granted
        override fun toString() = "$permission=$granted"
    }

    fun interface PermissionCallback {
        fun onResult(results: Array<PermissionResult>, allGranted: Boolean)
    }

    /** The same request, built step by step: add permissions, then setCallback/request starts it. */
    class Builder(activity: Activity) : PermissionRequest2(activity)

    private class Item(val permission: String, val rationaleResId: Int, val required: Boolean)

    private val items = ArrayList<Item>()
    private var callback: PermissionCallback? = null

    @JvmOverloads
    fun addPermission(permission: String, rationaleResId: Int = 0, required: Boolean = true): PermissionRequest2 {
        items.add(Item(permission, rationaleResId, required))
        return this
    }

    /** Sets the callback and starts the request. */
    fun request(callback: PermissionCallback) {
        this.callback = callback
        val missing = items.filter { !isGranted(activity, it.permission) }.map { it.permission }
        if (missing.isEmpty()) {
            deliver(items.map { it.permission }.toTypedArray(), IntArray(items.size) { PackageManager.PERMISSION_GRANTED })
            return
        }
        val code = RequestCode.generate() and 0xffff
        pending[code] = this
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), code)
    }

    private fun deliver(permissions: Array<out String>, grantResults: IntArray) {
        val answered = HashMap<String, Boolean>()
        permissions.forEachIndexed { i, p -> answered[p] = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        val results = items.map { PermissionResult(it.permission, answered[it.permission] ?: isGranted(activity, it.permission)) }
        val allGranted = items.indices.all { !items[it].required || results[it].granted }
        callback?.onResult(results.toTypedArray(), allGranted)
    }

    companion object {
        private val pending = HashMap<Int, PermissionRequest2>()

        @JvmStatic
        fun isGranted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        /** The system's answer to a request made here; other request codes are ignored. */
        @JvmStatic
        fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            pending.remove(requestCode)?.deliver(permissions, grantResults)
        }
    }
}
