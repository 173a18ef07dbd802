package com.talrato.placey.ui.profile

import android.app.Activity
import android.content.Context
import android.view.View
import com.talrato.placey.ui.common.BrowserActivity

/**
 * Taps on the map provider's logo: opens the map data attribution page in the in-app browser.
 */
class MapboxLogoHandler(private val context: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        (context as? Activity)?.let { BrowserActivity.launchUrl(it, ATTRIBUTION_URL) }
    }

    companion object {
        const val ATTRIBUTION_URL = "https://www.mapbox.com/about/maps/"
    }
}
