package com.talrato.placey.util

import android.app.Activity
import android.content.pm.PackageManager

/** The studio (camera capture) helpers. */
object StudioUtils {

    /** Whether the studio can record on this device now: an activity and a camera. */
    @JvmStatic
    fun canRecord(activity: Activity?): Boolean =
            activity != null && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}
