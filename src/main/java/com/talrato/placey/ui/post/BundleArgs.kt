package com.talrato.placey.ui.post

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * A fragment's arguments to write into, made and set first when the fragment has none yet.
 */
object BundleArgs {
    @JvmStatic
    fun get(fragment: Fragment): Bundle {
        return fragment.arguments ?: Bundle().also { fragment.arguments = it }
    }
}
