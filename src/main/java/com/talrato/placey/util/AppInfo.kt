package com.talrato.placey.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import java.util.Locale

/**
 * The installed app's version (from the package manager) and the device locale.
 */
object AppInfo {

    @JvmStatic
    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    @JvmStatic
    fun getVersionCode(context: Context): Int = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    /** "Version 1.2.3 (45)" as shown on the support page. */
    @JvmStatic
    fun versionText(context: Context): String = "Version ${getVersionName(context)} (${getVersionCode(context)})"

    /** The device locale as "en_US". */
    @JvmStatic
    fun getLocale(context: Context): String {
        val locales = context.resources.configuration.locales
        return (if (locales.isEmpty) Locale.getDefault() else locales[0]).toString()
    }
}
